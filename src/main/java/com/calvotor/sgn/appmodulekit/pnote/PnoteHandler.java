/*
 * Manages push registration for the host activity as a process-wide singleton hooked into its
 * lifecycle through AppModuleHook. When the activity is created, it checks Google Play services
 * and, given a sender ID, starts RegistrationIntentService, whose completion callback sets
 * mRegistDone. Intents passed to handleIntent are queued. After a successful registration, each
 * queued intent with a mid extra is reported through PnoteUtil.sendMessageCounter on a background
 * thread. Setting a GUID or NoahID reruns registration until one succeeds.
 */
package com.calvotor.sgn.appmodulekit.pnote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.calvotor.sgn.appmodulekit.AppModuleHook;
import com.calvotor.sgn.appmodulekit.CallbackHandleActivityResult;
import com.calvotor.sgn.appmodulekit.CallbackHandleIntent;
import com.calvotor.sgn.appmodulekit.CallbackOnCreate;
import com.calvotor.sgn.appmodulekit.CallbackOnResume;
import com.calvotor.sgn.appmodulekit.DefinitionFactoryInterface;
import com.calvotor.sgn.appmodulekit.debug.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PnoteHandler
implements CallbackOnCreate, CallbackOnResume, CallbackHandleIntent, CallbackHandleActivityResult
{
	//indicate register done
	private boolean mRegistDone;

	/**
	 * 初期化用の構造体
	 */
	public class RegisterContext {
		public int	_PLAY_SERVICES_RESOLUTION_REQUEST;

		public RegisterContext(int _play_services_resolution_request) {
			_PLAY_SERVICES_RESOLUTION_REQUEST	= _play_services_resolution_request;
		}
	};
	
	/**
	 * 外部参照用
	 */
	private static PnoteHandler m_instance	= null;
	private static String TAG = "PnoteHandler";

	/**
	 * 外部に公開可能コンストラクタ
	 */
	public static PnoteHandler Create(AppModuleHook frmHook)
	{
		// Later calls return the existing instance and ignore frmHook; Destroy must run first to
		// rebuild it with a different hook.
		if ( m_instance == null )
		{
			m_instance = new PnoteHandler(frmHook);
		}

		return (m_instance);
	}

	/**
	 * 外部に公開可能デストラクタ
	 */
	public static void Destroy()
	{
		if ( m_instance != null ){
			m_instance.dispose();
		}

		// After Destroy, Instance returns null until Create is called again.
		m_instance = null;
	}

	public static PnoteHandler Instance()
	{
		return ( m_instance );
	}
	
	/**
	 * コンストラクタ
	 * 
	 * @param frmHook
	 */
	private PnoteHandler(AppModuleHook frmHook)
	{
		mActivity	= frmHook.getActivity();
		mContext	= mActivity.getApplicationContext();
		mDefinition	= frmHook.getDefinitionFactory().getPnoteDefinition();
		mIntentList	= new ArrayList<>();
		// PnoteUtil receives the definition here, before any registration can start.
		PnoteUtil.SetDefinition(mDefinition);
		
		// Hook callback functions.
		AppModuleHook.Instance()
		.addCallbackOnCreate(this)
		.addCallbackOnResume(this)
		.addCallbackHandleIntent(this)
		.addCallbackHandleActivityResult(this);
	}

	/**
	 * ファイナライザ
	 */
	private void dispose()
	{
		;
	}
	public void RegisterGUID(String guid)
	{
		PnoteUtil.setGUID(guid);
		DebugLog.d(TAG, "GUID=" + guid);
		// Each new ID restarts registration unless a success has already been recorded.
		registerIfNotDone();
	}
	
	public void RegisterNoahID(String noahid)
	{
		PnoteUtil.setNoahID(noahid);
		DebugLog.d(TAG, "NoahID=" + noahid);
		registerIfNotDone();
	}
	
	/**
	 * 初期化
	 */
	public boolean register(RegisterContext registerContext) throws PnoteUnavailableException
	{
		// Stored first so that handleActivityResult can match the request code;
		// handleActivityResult relies on register having run.
		mRegisterContext = registerContext;

		// Check device for Play Services APK. If check succeeds, proceed with
		//  GCM registration.
		if (checkPlayServices()) {
			mGcm = GoogleCloudMessaging.getInstance(mActivity);

			// An empty sender ID returns false without starting the service.
			if (mDefinition.getSenderID().length() != 0) {
				registerInBackground();
				return true;
			}
			Log.d(TAG, "PNOTEDEF.SENDER_ID not defined." );
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
		return false;
	}
	public void onCreate(Activity activity, DefinitionFactoryInterface defFactory) {
		try {
			register(new PnoteHandler.RegisterContext(PLAY_SERVICES_RESOLUTION_REQUEST));
		}
		catch (PnoteUnavailableException e)
		{
			mActivity.finish();
		}
	}
	@Override
	public void onResume() {
		;	//nop
	}
	public void handleIntent(Intent intent) {
		// 登録完了後にメッセージカウンタを送れるように保存する
		mIntentList.add(intent);
		sendMessageCounterWhenReady();
	}
	
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean	result = false;
		// Only the request code given to register is handled, and any other returns false;
		// onCreate passes the same constant, 9000, that the dialogs use.
		if (requestCode == mRegisterContext._PLAY_SERVICES_RESOLUTION_REQUEST) {
			GoogleApiAvailability googleApiAvailability	= GoogleApiAvailability.getInstance();
			int resultFromPlay	= googleApiAvailability.isGooglePlayServicesAvailable(mActivity);
			if (resultFromPlay != ConnectionResult.SUCCESS) {
				if (googleApiAvailability.isUserResolvableError(resultFromPlay)) {
					// Shows the dialog again while services are still unavailable; true is
					// returned only on SUCCESS.
					googleApiAvailability.getErrorDialog(mActivity, resultFromPlay, PLAY_SERVICES_RESOLUTION_REQUEST).show();
				} else {
					Log.i(TAG, "This device is not supported.");
				}
			} else {
				result = true;
			}
		}
		return result;
	}

	//--------------------
	//privates
	//--------------------

	/** 初期化時必要な情報 */
	private PnoteDefinitionInterface	mDefinition;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private GoogleCloudMessaging mGcm;
	private Context mContext;
	private Activity mActivity;
	private RegisterContext		mRegisterContext;
	private List<Intent> mIntentList;
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() throws PnoteUnavailableException {
		GoogleApiAvailability googleApiAvailability	= GoogleApiAvailability.getInstance();
		int resultFromPlay	= googleApiAvailability.isGooglePlayServicesAvailable(mActivity);
		// A resolvable error shows the dialog and returns false. An unresolvable one throws
		// PnoteUnavailableException, which onCreate answers by finishing the activity.
		if (resultFromPlay != ConnectionResult.SUCCESS) {
			if (googleApiAvailability.isUserResolvableError(resultFromPlay)) {
				googleApiAvailability
				.getErrorDialog(mActivity, resultFromPlay, PLAY_SERVICES_RESOLUTION_REQUEST)
				.show();
			} else {
				Log.i(TAG, "This device is not supported.");
				throw new PnoteUnavailableException();
			}
			return false;
		}
		return true;
	}

	public void registerIfNotDone() {
		// mRegistDone starts false and is set only by OnRegistDeviceFinished, so calls made before
		// completion can start the service again.
		if (!mRegistDone) {
			Log.d(TAG, "registerIfNotDone");
			registerInBackground();
		}
	}
	
	/**
	 * Registers the application with GCM servers asynchronously.
	 */
	private void registerInBackground() {
		// Static setters hand over the sender ID and a new completion callback before the service
		// is started.
		RegistrationIntentService.setSenderID(mDefinition.getSenderID());
		RegistrationIntentService.setRegistFinished(new OnRegistDeviceFinished());
		Intent intent = new Intent(mActivity, RegistrationIntentService.class);
		mActivity.startService(intent);
	}

	/**
	 * unregister device with GCM servers asynchronously.
	 * 
	 * @param context - Context of Activity.
	 * @param senderID - Project Number of Google Developers Console.
	 */
	private void unregisterInBackground(final Context context, final String senderID) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				String msg = "";
				try {
					if (mGcm == null) {
						mGcm = GoogleCloudMessaging.getInstance(context);
					}
					
					InstanceID instanceID = InstanceID.getInstance(context);
					instanceID.deleteToken(senderID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
					PnoteUtil.unregistDevice(context);
					mRegistDone = false;
					Log.d(TAG, msg);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
	            Log.d(TAG, msg);
			}
		}).start();
	}
	
	public class OnRegistDeviceFinished implements RegistrationIntentService.OnRegistDeviceFinished {
		
		@Override
		public void OnRegistDevice(boolean succeed){
			// A failure leaves queued intents in place, so they are sent after a later successful
			// registration.
			mRegistDone = succeed;
			if (mRegistDone) {
				sendMessageCounterWhenReady();
			}
		}
	}
	
	public void sendMessageCounterWhenReady() {
		Log.d(TAG, "sendMessageCounterWhenReady: registDone=" + mRegistDone + ", no. of intent=" + mIntentList.size());
		if (mRegistDone && mIntentList.size() > 0) {
			
			// The queue is copied so the worker thread reads its own array while the list is
			// cleared on the calling thread below.
			final Intent[] intentList_f = new Intent[mIntentList.size()];
			for (int i=0;i<mIntentList.size();i++) {
				intentList_f[i] = mIntentList.get(i);
			}

			new Thread(new Runnable() {
				@Override
				public void run() {
					
					for(Intent intent_f:intentList_f) {
						Bundle extras = intent_f.getExtras();
						if (extras != null) {
							String launch = extras.getString("launch");
							Log.d("Pnote", "Launch Option: " + launch);
							String mid = extras.getString("mid");
							Log.d("Pnote", "mid : " + mid);
							// Intents without extras or without a mid are dropped without any
							// request.
							if (mid != null) {
								PnoteUtil.sendMessageCounter(mContext, mid);
							}
						}
					}
				}
				
			}).start();
			
			// Runs right after the thread starts; the thread uses only the copy.
			mIntentList.clear();
		}
	}
}
