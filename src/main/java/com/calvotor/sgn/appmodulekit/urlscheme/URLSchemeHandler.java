/*
 * Collects VIEW intents delivered through AppModuleHook and keeps a persistent, delimiter-joined
 * list of each distinct URI whose scheme matches the configured custom scheme. Create builds a
 * process-wide singleton that registers itself for pause and intent callbacks. The intent
 * callbacks queue filter-only copies, and analyzeCustomScheme hands that queue to a single worker
 * thread and clears it. The worker appends unseen URIs to private shared preferences and then sets
 * mReady. onPause clears mReady, so after each analyze a caller polls isReady to learn when the
 * stored list reflects every intent queued so far; Destroy shuts the worker down.
 */
package com.calvotor.sgn.appmodulekit.urlscheme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.calvotor.sgn.appmodulekit.AppModuleHook;
import com.calvotor.sgn.appmodulekit.CallbackHandleIntent;
import com.calvotor.sgn.appmodulekit.CallbackHandleIntentNoExtras;
import com.calvotor.sgn.appmodulekit.CallbackOnPause;
import com.calvotor.sgn.appmodulekit.debug.DebugLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class URLSchemeHandler implements
CallbackOnPause, 
CallbackHandleIntent,
CallbackHandleIntentNoExtras
{
	private static URLSchemeHandler m_instance;
	private static String TAG = "URLSchemeHandler";
	
	/**
	 * Later calls return the existing instance and ignore their argument; the constructor
	 * registers with AppModuleHook.Instance(), so the hook must already exist.
	 */
	public static URLSchemeHandler Create(AppModuleHook frmHook) {
		if (m_instance == null) {
			m_instance = new URLSchemeHandler(frmHook);
		}
		return m_instance;
	}
	
	/**
	 * ExecutorService.shutdown still runs tasks that are already queued but accepts no new ones; a
	 * later Create builds a fresh instance with a new worker.
	 */
	public static void Destroy() {
		if (m_instance != null) {
			m_instance.dispose();
		}
		m_instance = null;
	}
	
	public static URLSchemeHandler Instance() {
		return m_instance;
	}
	
	private Activity mActivity;
    private Context mContext;
    private URLSchemeDefinitionInterface mDefinition;
    private List<Intent> mIntentList;
    private Set<String> mProcessedSchemeSet;
    /**
     * Volatile because the worker thread writes it while the caller thread reads it through
     * isReady.
     */
    private volatile boolean mReady;
    // One worker thread, so analyses run one after another in the order they were asked for.
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    private URLSchemeHandler(AppModuleHook frmHook) {
        mActivity = frmHook.getActivity();
        mContext = mActivity.getApplicationContext();
        mDefinition = frmHook.getDefinitionFactory().getURLSchemeDefinition();
        
        mIntentList = new ArrayList<Intent>();
        mProcessedSchemeSet = new HashSet<String>();
        mReady = false;
        
        AppModuleHook.Instance().addCallbackOnPause(this).addCallbackHandleIntent(this).addCallbackHandleIntentNoExtras(this);
    }

    private void dispose() {
        mWorker.shutdown();
    }
    
    public boolean isReady() {
    	return mReady;
    }
    
    // CallbackOnPause
    public void onPause() {
        // Stays false until the next analyzeCustomScheme task finishes on the worker.
        mReady = false;
    }

    @Override
    public void handleIntent(Intent intent) {
        // cloneFilter keeps only action, data, type, categories and component, so the scheme and
        // data string needed later survive while extras are dropped.
        mIntentList.add(intent.cloneFilter());
    }

    @Override
    public void handleIntentNoExtras(Intent intent) {
        mIntentList.add(intent.cloneFilter());
    }
    
    /**
     * Returns before any analysis has run; completion is signalled only through isReady.
     */
    public boolean analyzeCustomScheme() {
        if (mIntentList.size() > 0) {
            // The pending intents are copied into an array so the worker thread never touches
            // mIntentList, which is cleared right after the work is handed to it.
            final Intent[] intentList_f = new Intent[mIntentList.size()];
            for (int i = 0; i < mIntentList.size(); i++) {
                intentList_f[i] = mIntentList.get(i);
            }
                                                                                            
            mWorker.execute(new Runnable() {
                public void run() {                                                         
                    for (Intent intent_f : intentList_f) {                                  
                        DebugLog.i(TAG, "action=" + intent_f.getAction());
                        if (intent_f.getAction() != null && intent_f.getAction().equals(Intent.ACTION_VIEW)) {
                            DebugLog.i(TAG, "scheme=" + intent_f.getScheme());
                            if (intent_f.getScheme() != null && intent_f.getScheme().equals(mDefinition.getCustomScheme())) {
                                DebugLog.i(TAG, "scheme match; processing");
                                String data = intent_f.getDataString();
                                // Read-modify-write of the stored list; it is serialized only
                                // because every analysis runs on the one worker thread.
                                String concatedData = getSchemeListString();
                                boolean add = true;
                                String[] dataList = concatedData.split(mDefinition.getCustomSchemeDelimiter());
                                for (String eachData : dataList) {
                                    if (eachData.equals(data)) {
                                        add = false;
                                        DebugLog.i(TAG, "scheme already processed.");
                                        break;
                                    }
                                }
                                if (add) {
                                    if (!concatedData.isEmpty()) {
                                        concatedData += mDefinition.getCustomSchemeDelimiter();
                                    }
                                    concatedData += data;
                                    setSchemeListString(concatedData);
                                }
                            }
                        }
                    }                                                                       
                    // Set once after the whole batch, so isReady turns true only when every intent
                    // handed over by this call has been checked.
                    mReady = true;                                                            
                }                                                                           
            });
            
            mIntentList.clear();
        }
        else {
            // With nothing pending the handler is ready once earlier analyses have finished;
            // either way the method returns true.
            mWorker.execute(new Runnable() {
                public void run() {
                    mReady = true;
                }
            });
        }

        return true;                                                                      
    }      

    public String getSchemeListString() {
        SharedPreferences pref = mContext.getSharedPreferences(getPreferencesKey(),
                Context.MODE_PRIVATE);
        String dataList = "";
        try {
            // The key and the value are both stored Uri-encoded, and decoding reverses the value;
            // a missing entry gives an empty list, and a non-string value under the key also
            // leaves the list empty through the ClassCastException catch.
            dataList = Uri.decode(pref.getString(Uri.encode(mDefinition.getPrefsKeyCustomScheme()), Uri.encode("")));
        } catch(ClassCastException e) {

        }
        return dataList;
    }

    public void setSchemeListString(String dataList) {
        SharedPreferences pref = mContext.getSharedPreferences(getPreferencesKey(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Encoded the same way getSchemeListString decodes; commit writes synchronously, which is
        // acceptable because this runs on the worker thread.
        editor.putString(Uri.encode(mDefinition.getPrefsKeyCustomScheme()), Uri.encode(dataList));
        DebugLog.i(TAG, "put{\"" + mDefinition.getPrefsKeyCustomScheme() + "\":\"" + dataList + "\"}");
        editor.commit();
    }

    public String getPreferencesKey() {
        // For a package named com.example.app this names the preferences file
        // com.example.app.v2.playerprefs.
        return mActivity.getPackageName() + ".v2.playerprefs";
    }
}
