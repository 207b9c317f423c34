/*
 * Hosts the game player activity and wires the app-module framework into its lifecycle. The
 * constructor creates the AppModuleHook singleton and the debug log definition before any
 * lifecycle call. onCreate then reads boolean manifest meta-data flags, creates the optional
 * handlers against that hook, and only after that calls the hook's onCreate and dispatches the
 * launch intent. Intents with extras go to handleIntent, and extra-less VIEW intents that carry a
 * scheme go to handleIntentNoExtras. Resume, pause, destroy and activity results are forwarded to
 * the hook too, and results reach the superclass only when the hook does not consume them.
 */
package com.calvotor.sgn.appmodulekit.sampleapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.calvotor.sgn.appmodulekit.AppModuleHook;
import com.calvotor.sgn.appmodulekit.application.BundleVersion;
import com.calvotor.sgn.appmodulekit.atom.AtomHandler;
import com.calvotor.sgn.appmodulekit.config.DebugLogDefinition;
import com.calvotor.sgn.appmodulekit.config.DefinitionFactory;
import com.calvotor.sgn.appmodulekit.debug.DebugLog;
import com.calvotor.sgn.appmodulekit.iap.InAppPurchase;
import com.calvotor.sgn.appmodulekit.pnote.PnoteHandler;
import com.calvotor.sgn.appmodulekit.urlscheme.URLSchemeHandler;
import com.unity3d.player.UnityPlayerNativeActivity;

public class SampleAppActivity extends UnityPlayerNativeActivity
{
	private static String TAG = "UnityActivity";
	
	/**
	 * Runs before onCreate, so AppModuleHook.Instance() is already set when onCreate passes it to
	 * each handler's Create and calls its lifecycle methods.
	 */
	public SampleAppActivity() {
		AppModuleHook.Create(this, new DefinitionFactory());
		DebugLog.SetDefinition(new DebugLogDefinition());
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	DebugLog.d(TAG, "onCreate");
    	super.onCreate(savedInstanceState);
    	
        // Each flag starts false, so a missing key, a null meta-data bundle or a failed package
        // lookup leaves that module switched off.
        boolean use_iap = false;
        boolean use_pnote = false;
        boolean use_atom = false;
        boolean use_noah = false;
        boolean use_urlscheme = false;

    	PackageManager pm = getPackageManager();
    	try {
    	    // GET_META_DATA is needed for appinfo.metaData to be filled in; without it the bundle
    	    // stays null and every flag remains false.
    	    ApplicationInfo appinfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
    	    if (appinfo != null) {
                DebugLog.d(TAG, "appInfo:" + appinfo.toString());
	    	    
	    	    Bundle metadata = appinfo.metaData;
	    	    if (metadata != null) {
	    	        // Only logs the value type of each key, which helps spot a flag declared as a
	    	        // string instead of a boolean.
	    	        for (String meta_key : metadata.keySet()) {
	    	            Object meta_value = metadata.get(meta_key);
	    	            DebugLog.d(TAG, "meta-data[" + meta_key + "]" + "type=" + meta_value.getClass().getName());
	    	        }
	    	    }
	    	    if (metadata != null) {
                    // Bundle.getBoolean returns the default false when the key is absent or holds
                    // a non-boolean value, so only a real boolean true enables a module.
                    use_iap = metadata.getBoolean("com.calvotor.sgn.appmodulekit.APPMODULEKIT_IAP", false);
                    use_pnote = metadata.getBoolean("com.calvotor.sgn.appmodulekit.APPMODULEKIT_PNOTE", false);
                    use_atom = metadata.getBoolean("com.calvotor.sgn.appmodulekit.APPMODULEKIT_ATOM", false);
                    use_noah = metadata.getBoolean("com.calvotor.sgn.appmodulekit.APPMODULEKIT_NOAH", false);
                    use_urlscheme = metadata.getBoolean("com.calvotor.sgn.appmodulekit.APPMODULEKIT_URLSCHEME", false);
	    	    }
	      	}
    	}
    	catch (PackageManager.NameNotFoundException e) {
    	}
        DebugLog.d(TAG, "use_iap=" + use_iap + " use_pnote=" + use_pnote + " use_atom=" + use_atom + " use_noah=" + use_noah + " use_urlscheme=" + use_urlscheme);

        // Handlers are created before the hook's onCreate and before the launch intent is
        // dispatched, because URLSchemeHandler registers its intent callbacks in its constructor
        // and would otherwise miss the intent that started the activity.
        if(use_iap) {
            InAppPurchase.Create(AppModuleHook.Instance());
        }

        if (use_pnote) {
            PnoteHandler.Create(AppModuleHook.Instance());
        }
        if (use_atom) {
			AtomHandler.Create(AppModuleHook.Instance());
		}
        if(use_urlscheme) {
            URLSchemeHandler.Create(AppModuleHook.Instance());
        }
        // Unlike the handlers above, this is created on every launch, whatever the flags say.
        BundleVersion.Create(this);
        AppModuleHook.Instance().onCreate();

        Intent intent = getIntent();
        if (intent != null) {
            // An intent with extras goes to handleIntent; without extras it is forwarded only if
            // it is a VIEW intent with a scheme, such as a custom-scheme link that opened the app.
            if (intent.getExtras() != null) {
                DebugLog.d(TAG, "onCreate() : " + intent.getExtras());
                AppModuleHook.Instance().handleIntent(intent);
            }
            else {
                DebugLog.d(TAG, "onCreate() : getExtras == NULL");
                if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW) && intent.getScheme() != null) {
                    AppModuleHook.Instance().handleIntentNoExtras(intent);
                }
            }
        }
        else {
            DebugLog.d(TAG, "onCreate() : intent == NULL");
        }
    }
    
    @Override
	protected void onDestroy() {
    	DebugLog.d(TAG, "onDestroy");
    	// The hook is torn down before the superclass finishes destroying the activity.
    	AppModuleHook.Destroy();
    	super.onDestroy();
	}
    
    @SuppressLint("NewApi")
	@Override
    protected void onResume()
    {
    	DebugLog.d(TAG, "onResume");
        super.onResume();
        // SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists only from API 19, which is why the check and the
        // NewApi suppression are both needed.
        if (Build.VERSION.SDK_INT >= 19) {
                    View decorView = findViewById(android.R.id.content);
                    // Hide both the navigation bar and the status bar.
                    int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                  | View.SYSTEM_UI_FLAG_FULLSCREEN
                                  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    decorView.setSystemUiVisibility(uiOptions);
              }
        // The hook is notified only after the superclass has resumed and the system UI flags have
        // been applied.
        AppModuleHook.Instance().onResume();
    }
    
    @Override
	protected void onPause() {
    	DebugLog.d(TAG, "onPause");
		super.onPause();
		
		AppModuleHook.Instance().onPause();
	}
    
    @Override
	protected void onNewIntent(Intent intent) {
    	DebugLog.d(TAG, "onNewIntent");
        // Logged through both DebugLog and android.util.Log directly, so this line still appears
        // when DebugLog output is configured off.
        Log.d(TAG, TAG + "::onNewIntent");
		super.onNewIntent(intent);
        // Uses the same dispatch rules as onCreate, for intents delivered to the already running
        // activity.
        if (intent.getExtras() != null) {
            DebugLog.d(TAG, "onNewIntent() : " + intent.getExtras());
            AppModuleHook.Instance().handleIntent(intent);
        }
        else {
            DebugLog.d(TAG, "onNewIntent( noExtras )" + intent.getAction() + " >> " + intent.getData() + " >> " + intent.getScheme());
            if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW) && intent.getScheme() != null) {
                AppModuleHook.Instance().handleIntentNoExtras(intent);
            }
        }
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	DebugLog.d(TAG, "onActivityResult(" + requestCode + "," +resultCode+ "," + data);
    	// The hook returns true when a module consumed the result; the superclass sees the result
    	// only otherwise.
    	if(!AppModuleHook.Instance().handleActivityResult(requestCode, resultCode, data)) {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
	}
}
