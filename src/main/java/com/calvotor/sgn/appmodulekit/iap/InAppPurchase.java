/*
 * Drives in-app billing for the Unity side through an IabHelper. IabSetup builds the helper on the
 * UI thread from the configured public key. getItemDetails queries owned purchases and product
 * details, StartPurchase launches a purchase flow, and results go out through the
 * IAPCallbackInterface. Owned purchases are kept in a map keyed by developer payload, which the
 * caller reads back as transaction IDs. Consuming is queued: consumePurchase appends to a list
 * that a background thread drains one purchase per polling period, and Create, Instance and
 * Destroy keep a single instance registered for activity lifecycle callbacks.
 */
package com.calvotor.sgn.appmodulekit.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.calvotor.sgn.appmodulekit.AppModuleHook;
import com.calvotor.sgn.appmodulekit.CallbackHandleActivityResult;
import com.calvotor.sgn.appmodulekit.CallbackOnCreate;
import com.calvotor.sgn.appmodulekit.CallbackOnResume;
import com.calvotor.sgn.appmodulekit.DefinitionFactoryInterface;
import com.calvotor.sgn.appmodulekit.debug.DebugLog;
import com.calvotor.sgn.appmodulekit.iap.billing.util.Base64;
import com.calvotor.sgn.appmodulekit.iap.billing.util.IabHelper;
import com.calvotor.sgn.appmodulekit.iap.billing.util.IabResult;
import com.calvotor.sgn.appmodulekit.iap.billing.util.Inventory;
import com.calvotor.sgn.appmodulekit.iap.billing.util.Purchase;
import com.calvotor.sgn.appmodulekit.iap.billing.util.SkuDetails;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppPurchase 
	implements CallbackOnCreate,
			   CallbackOnResume,
			   CallbackHandleActivityResult {
	
	/**
	 * Create fills this only while it is null, so a second Create returns the first instance and
	 * ignores its hook.
	 */
	private static InAppPurchase m_instance = null;
	private static String TAG = "IAPPlugin";
	public static InAppPurchase 
	Create(AppModuleHook frmHook) {
		if ( m_instance == null ) {
			m_instance = new InAppPurchase(frmHook);
		}
		return m_instance;
	}
	
	public static void
	Destroy() {
		// Disposes the helper before clearing the reference; Instance returns null afterwards
		// until Create runs again.
		if ( m_instance != null ) {
			m_instance.dispose();
		}
		m_instance = null;		
	}
	
	public static InAppPurchase
	Instance() {
		return m_instance;
	}

	/**
	 * Takes the activity, its application context, the key definition and the callback from
	 * frmHook. It then registers with the hook returned by AppModuleHook.Instance(), not with
	 * frmHook itself. The chained calls rely on each add method returning that hook.
	 */
	private InAppPurchase(AppModuleHook frmHook) {
		mActivity = frmHook.getActivity();
		mContext = mActivity.getApplicationContext();
		mDefinition = frmHook.getDefinitionFactory().getIAPDefinition();
		mCallback   = frmHook.getDefinitionFactory().getIAPCallback();
		
		AppModuleHook.Instance().
		addCallbackOnCreate(this).
		addCallbackOnResume(this).
		addCallbackHandleActivityResult(this);
	}

	private IAPDefinitionInterface mDefinition;
	private IAPCallbackInterface mCallback;
	private Activity mActivity;
	private Context mContext;
	private String mUnityObserver;
	private IabHelper mHelper = null;

    private List<String> mPid_list = new ArrayList<String>();
    private String mSku;
    private String mPayloadContents;

    // (arbitrary) request code for the purchase flow
    final static int RC_REQUEST = 10001;


	// Set once the product list has been received
	private boolean canPayment;

	/**
	 * Owned purchases keyed by developer payload. LinkedHashMap keeps insertion order, so
	 * getPurchaseID indexes stay stable while nothing is added or removed. Created in
	 * IabHelperSetup.
	 */
	private Map<String,Purchase> mPurchase;
	/**
	 * Queue of purchases waiting for the consume thread; every access synchronizes on the list
	 * itself.
	 */
	private List<Purchase> m_purchase_list;
	/**
	 * Milliseconds the consume thread sleeps after each pass, so at most about one purchase is
	 * consumed per second.
	 */
	private int purchase_polling_period = 1000;
	/**
	 * The consume loop keeps running while this is false.
	 */
	private boolean m_consume_sync_terminate = false;
	private Boolean m_consume_sync_started = false;
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			DebugLog.d(TAG, "Query inventory finished.");
			
			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}
			
			DebugLog.d(TAG, "Query inventory was successful.");
			
			List<Purchase> _purchase = inventory.getAllPurchases();
			if (_purchase != null) {
				for ( Purchase p:_purchase) {
					DebugLog.d(TAG, p.getSku() + " owned. tid:" + p.getDeveloperPayload());
					mPurchase.put(p.getDeveloperPayload(), p);
				}
			}
			
			JSONObject json_root = new JSONObject();
			JSONArray  jarray	 = new JSONArray();
			try {
				json_root.put("detail", jarray);
				
				// For a request of "a,b" where only a is returned, the array holds one entry and b
				// is logged as not found.
				for ( String sku : mPid_list ) {
					SkuDetails detail = inventory.getSkuDetails(sku);
					if ( detail != null ) {
						DebugLog.d(TAG, detail.getSku() + ":" + detail.getTitle() + ":" + detail.getPrice());
						JSONObject jo = new JSONObject();
						jo.put("product_id", detail.getSku());
						jo.put("name", detail.getTitle());
						jo.put("price", detail.getPrice());
						jarray.put(jo);
					} else {
						DebugLog.d(TAG, sku + " not found.");
					}
				}

				/// Unity側に送信
				String json_enc_str = URLEncoder.encode(json_root.toString(), "UTF-8");
				DebugLog.d(TAG, "itemlist: " + json_enc_str);
				mCallback.onUpdatedProductList(json_enc_str);

				canPayment = true;
			} catch ( Exception e ){ }

		}
	};
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			DebugLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				mCallback.onPurchaseFailure(mPayloadContents);
				return;
			}
			
			DebugLog.d(TAG, "Purchase successful.");
			DebugLog.d(TAG, "Json: " + purchase.getOriginalJson());

			try {
				mCallback.onPurchaseSuccess(mPayloadContents);
				mPurchase.put(mPayloadContents, purchase);

			} catch ( Exception e ){
				
			}
		}
	};
	
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mOnConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			String payload = purchase.getDeveloperPayload();
			mPurchase.remove(payload);
		}
	};

	
	/**
	 * Starts the consume thread only while m_consume_sync_started is false; the thread resets the
	 * flag when its loop ends.
	 */
	private void 
	StartConsumeASyncOperation() {
		synchronized ( m_consume_sync_started ) {
			if ( m_consume_sync_started == false ) {
				m_consume_sync_started = true;
				// Background thread that consumes queued purchases one at a time
				new Thread( new Runnable() {
					@Override
					public void
					run() {
						do {
							synchronized ( m_purchase_list ) {
								try {
									if ( m_purchase_list.size() > 0 ) {
										// Consumes the head of the queue, then removes it. If
										// consumeAsync throws IllegalStateException, the remove is
										// skipped and the same purchase is retried on the next
										// pass.
										Purchase _purchase = m_purchase_list.get(0);
										mHelper.consumeAsync(_purchase, mOnConsumeFinishedListener);
										m_purchase_list.remove(0);
										DebugLog.d(TAG, "Consume: " + _purchase.getDeveloperPayload());
									}
								} catch ( IllegalStateException e ) {
									
								}
							}
							// Sleeping outside the list lock lets consumePurchase add entries
							// between passes.
							try { Thread.sleep(purchase_polling_period); } catch ( InterruptedException e ) {}
						} while ( m_consume_sync_terminate == false);
						m_consume_sync_started = false;
					}
				}).start();
			}
		}
	}
	

	@Override
	public void onCreate(Activity activity, DefinitionFactoryInterface defFactory) {
		DebugLog.d(TAG,"@onCreate");
		// Payment stays unavailable until the inventory listener has delivered a product list.
		canPayment=false;
	}

	@Override
	public void onResume() {
		DebugLog.d(TAG,"@onResume");
		getUserData();
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		DebugLog.d(TAG,"@handleActivityResult");
		
		boolean b_res = false;
		
		try {
			// Pass on the activity result to the helper for handling
			b_res = mHelper.handleActivityResult(requestCode, resultCode, data);
		} catch ( Exception e ) {
		}

		return b_res;

	}

	
	private void
	IabHelperSetup(String Publickey) {
    	if ( mHelper == null ) {
			// Create the helper, passing it our context and the public key to verify signatures with
			DebugLog.d(TAG, "IabHelper Setup: key=" + Publickey);
			mHelper = new IabHelper(mContext, Publickey);
			
			// enable debug logging (for a production application, you should set this to false).
			mHelper.enableDebugLogging(true);
			
			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						complain("Problem setting up in-app billing: " + result);
						mCallback.onSetupFailed(result.getResponse(), result.getMessage());
						
						dispose();
						return;
					}
					
					mCallback.onSetupFinished();
				}
			});

			mPurchase = new LinkedHashMap<String, Purchase>();
			m_purchase_list = new ArrayList<Purchase>();
			m_purchase_list.clear();
			StartConsumeASyncOperation();
    	}
	}

	private void
	dispose() {
		DebugLog.d(TAG, "Destroying helper.");
		if ( mHelper != null ) {
			mHelper.dispose();
		}
		mHelper = null;		
	}

	public IAPCallbackInterface
	getCallback() {
		return mCallback;
	}

	// 初期化
	public void 
	IabSetup() {
		// Runs on the UI thread. An empty public key leaves the helper null, so later calls that
		// use mHelper fail inside their try blocks and return false or nothing.
		mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
    			if ( mHelper == null ) {
    	    		String pubkey = mDefinition.getBase64EncodedPublicKey();
    	    		if ( pubkey.length() > 0 ) {
    	    			IabHelperSetup(pubkey);
    	    		} else {
    	    			DebugLog.i(TAG, "@IabSetup: public key empty");
    	    		}
    			}
            }
        });
	}

	public static void 
	getUserData() { 
	}

	public void setRecieverClass(String observer_class) {
		mUnityObserver = observer_class;
		DebugLog.d(TAG, "Observer name = " + mUnityObserver);
	}

	/**
	 * True only after a product list has reached the callback since the last onCreate.
	 */
	public boolean canMakePayments() {
		return canPayment;
	}

	// リクエストした商品詳細の送信
	public void getItemDetails(String pid_lists ) {
		// Splits on commas without trimming, so "a, b" requests "a" and " b". The list is kept for
		// the inventory listener, which reports details in this order. With no helper the call
		// throws, and the exception is swallowed.
		DebugLog.d(TAG, "pid_lists: " + pid_lists);
		String[] pid_array;
		mPid_list.clear();
		pid_array = pid_lists.split(",");
		for ( String pid : pid_array ) {
			mPid_list.add(pid);
		}
		
		try {
			mHelper.queryInventoryAsync(true, mPid_list, mGotInventoryListener);
		} catch (Exception e) {
		}
		
	}


	// 購入の開始
	public boolean StartPurchase(String sku, String payloadContents ) {
		// Remembers the SKU and payload for the finish listener, then starts the flow with request
		// code RC_REQUEST. True means the flow was launched, not that the purchase succeeded.
		mSku = sku;
		mPayloadContents = payloadContents;
		
		DebugLog.d(TAG, "StartPurchase: " + sku + " " + payloadContents);
		
		boolean b_res = false;
		try {
			mHelper.launchPurchaseFlow(mActivity, sku, RC_REQUEST, mPurchaseFinishedListener, payloadContents);
			b_res = true;
		} catch ( Exception e ) {
		}

		return b_res;
	}


	// 課金済のTransactionID数
	public int getPurchaseNum() {
		// Counts payload-keyed purchases currently held: owned at query time or newly bought, and
		// not yet removed by a consume.
		return mPurchase.size();
	}

	// 課金済のTransactionID
	public String getPurchaseID(int index) {

		// Copies the keys in insertion order and indexes them, returning "" for an out-of-range
		// index instead of throwing. With payloads t1 and t2 stored, index 1 returns t2 and index
		// 2 returns "".
		List<String> purchaseKeys = new ArrayList<String>(mPurchase.keySet());
		
		if ( index >= 0 && index < purchaseKeys.size() ) {
			return purchaseKeys.get(index);
		} else {
			return "";
		}
	}

	// 課金済のTransaction情報
	public String getTransactionString(String tid){  
		// Returns URL-encoded JSON holding the base64 original purchase JSON as data, the base64
		// signature and the product_id. Returns null when tid is unknown or encoding fails.
		String res_str = null;
		Purchase purchase = mPurchase.get(tid);
		
		if ( purchase != null ) {
			JSONObject json_root = new JSONObject();
			
			try {
				String enc_data = Base64.encode(purchase.getOriginalJson().getBytes());
				String enc_sign = Base64.encode(purchase.getSignature().getBytes());
				json_root.put("data", enc_data);
				json_root.put("signature", enc_sign);
				json_root.put("product_id", purchase.getSku());
				res_str = URLEncoder.encode(json_root.toString(), "UTF-8");
			} catch ( Exception e ) { }
		}
		return res_str;
	}

	// 課金済商品のconsume
	public boolean consumePurchase(String tid) {
		// Queues the purchase for the background thread instead of consuming it now. True means
		// queued; false means the helper or activity is missing or tid is unknown. The map entry
		// stays until the consume listener removes it.
		boolean b_res = false;
		if ( mHelper != null && mActivity != null ) {
			Purchase purchase = mPurchase.get(tid);
			if ( purchase != null ) {
				synchronized ( m_purchase_list ) {
					DebugLog.d(TAG, "Add: " + purchase.getDeveloperPayload());
					m_purchase_list.add(purchase);
					b_res = true;
				}
			}
		}
		return b_res;
	}

	public void
	consumePurchaseAll() {
		// Consumes every held purchase directly, bypassing the queue; the first exception stops
		// the loop and leaves later purchases unconsumed.
		for ( Map.Entry<String, Purchase> entry: mPurchase.entrySet() ) {
			Purchase purchase = entry.getValue();
			
			try {
				mHelper.consumeAsync(purchase, mOnConsumeFinishedListener);
			} catch ( Exception e) {
				break;
			}
		}
	}

	private void alert(String message) {
		DebugLog.w(TAG, message);
	}
	
	/**
	 * Errors are only logged as warnings; nothing is thrown or sent to the callback.
	 */
	private void complain(String message) {
		alert("Error: " + message);
	}
}
