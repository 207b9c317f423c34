/*
 * Collects incoming intents and, when asked, records the URIs of view intents whose scheme matches
 * the configured custom scheme. They are kept as one delimited string in private shared
 * preferences. The constructor registers for pause and intent events with the hub, so
 * AppModuleHook must exist first. handleIntent queues intents on the caller's thread.
 * analyzeCustomScheme snapshots that queue and hands it to a single worker thread, which appends
 * any new URIs and then sets mReady. onPause clears mReady, so readiness has to be earned again
 * with a new analyzeCustomScheme call.
 */
package com.calvotor.sgn.appmodulekit.atom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.calvotor.sgn.appmodulekit.AppModuleHook;
import com.calvotor.sgn.appmodulekit.CallbackHandleIntent;
import com.calvotor.sgn.appmodulekit.CallbackOnPause;
import com.calvotor.sgn.appmodulekit.debug.DebugLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AtomHandler implements CallbackOnPause, CallbackHandleIntent {
    private static AtomHandler m_instance = null;

    public static AtomHandler Create(AppModuleHook frmHook) {
        if (m_instance == null) {
            m_instance = new AtomHandler(frmHook);
        }
        return m_instance;
    }

    public static void Destroy() {
        if (m_instance != null) {
            m_instance.dispose();
        }
        m_instance = null;
    }

    public static AtomHandler Instance() {
        return m_instance;
    }

    ///////////////////////////////////////////////

    private static String TAG = "AtomHandler";
    private Activity mActivity;
    private Context mContext;
    private AtomDefinitionInterface mDefinition;
    private List<Intent> mIntentList;
    /**
     * Written by the worker thread and read by isReady on other threads; volatile makes the
     * worker's write visible to them.
     */
    private volatile boolean mReady;
    // One worker thread, so analyses run one after another in the order they were asked for.
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /**
     * Touched only by worker tasks, and kept only in memory, so it resets with each new handler.
     * It skips URIs already appended during this handler's life without reading preferences again.
     */
    private Set<String> mProcessedSchemeSet;

    private AtomHandler(AppModuleHook frmHook) {
        mActivity = frmHook.getActivity();
        mContext = mActivity.getApplicationContext();
        mDefinition = frmHook.getDefinitionFactory().getAtomDefinition();
        mIntentList = new ArrayList<>();
        mProcessedSchemeSet = new HashSet<String>();

        mReady = false;

        // Registers through the hub singleton rather than frmHook; both are the same object while
        // only one hub exists.
        AppModuleHook.Instance()
                .addCallbackOnPause(this)
                .addCallbackHandleIntent(this);
    }

    private void dispose() {
        // shutdown lets tasks already queued finish but accepts no new ones. A later
        // analyzeCustomScheme on this instance would throw RejectedExecutionException.
        mWorker.shutdown();
    }

    ///////////////////////////////////////////////

    public boolean isReady() {
        return mReady;
    }

    ///////////////////////////////////////////////

    @Override
    public void onPause() {
        mReady = false;
    }

    ///////////////////////////////////////////////

    @Override
    public void handleIntent(Intent intent) {
        // cloneFilter copies the action, data, type and categories but not the extras, which the
        // analysis never reads.
        mIntentList.add(intent.cloneFilter());
    }

    ///////////////////////////////////////////////

    public boolean analyzeCustomScheme() {
        if (mIntentList.size() > 0) {
            // Copied into an array so the worker reads a fixed snapshot. The list can be cleared
            // and refilled on this thread while the worker runs.
            final Intent[] intentList_f = new Intent[mIntentList.size()];
            for (int i = 0; i < mIntentList.size(); i++) {
                intentList_f[i] = mIntentList.get(i);
            }
            mWorker.execute(new Runnable() {
                public void run() {
                    for (final Intent intent_f : intentList_f) {
                        DebugLog.i(TAG, "action=" + intent_f.getAction());
                        if (intent_f.getAction() != null
                                && intent_f.getAction().equals(Intent.ACTION_VIEW)) {
                            DebugLog.i(TAG, "scheme=" + intent_f.getScheme());
                            if (intent_f.getScheme() != null
                                    && intent_f.getScheme().equals(mDefinition.getCustomScheme())) {
                                DebugLog.i(TAG, "scheme match; processing");
                                String customScheme = intent_f.getDataString();
                                if (!mProcessedSchemeSet.contains(customScheme)) {
                                    boolean addFlag = true;
                                    String tSchemeList = getSchemeListString();
                                    // split treats the delimiter as a regular expression. For an
                                    // empty stored string it yields one empty element, so the loop
                                    // finds no match unless the URI itself is empty.
                                    String[] schemeList = tSchemeList.split(mDefinition.getCustomSchemeDelimiter());
                                    for (String item : schemeList) {
                                        if (item.equals(customScheme)) {
                                            DebugLog.i(TAG, "scheme already exists.");
                                            addFlag = false;
                                            break;
                                        }
                                    }
                                    if (addFlag) {
                                        // The delimiter goes only between entries. For example,
                                        // with delimiter ";", stored "a;b" plus new "c" becomes
                                        // "a;b;c", and an empty store plus "c" becomes just "c".
                                        if (!tSchemeList.isEmpty()) {
                                            tSchemeList += mDefinition.getCustomSchemeDelimiter();
                                        }
                                        tSchemeList += customScheme;
                                        setSchemeListString(tSchemeList);
                                        // A URI found already stored is not added to this set, so
                                        // the next time it arrives the stored list is read and
                                        // checked again.
                                        mProcessedSchemeSet.add(customScheme);
                                    }
                                } else {
                                    DebugLog.i(TAG, "scheme already processed.");
                                }
                            }
                        }
                    }
                    // Set only after the whole snapshot is processed, and possibly after an
                    // onPause has cleared it in the meantime.
                    mReady = true;
                }
            });
            // Clearing right after submitting means intents queued later go to the next call
            // rather than being analyzed twice.
            mIntentList.clear();
        } else {
            // With nothing queued, readiness is set once earlier analyses have finished.
            mWorker.execute(new Runnable() {
                public void run() {
                    // Because the executor is single-threaded, this task runs only after any
                    // earlier analysis task, so readiness never comes before queued work is done.
                    mReady = true;
                }
            });
        }
        // Returns true on both paths; the result says nothing about whether any scheme was stored.
        return true;
    }

    ///////////////////////////////////////////////

    public String getSchemeListString() {
        SharedPreferences pref = mContext.getSharedPreferences(getPreferencesKey(), Activity.MODE_PRIVATE);
        String schemeList = "";
        try {
            // The key is URI-encoded the same way as in setSchemeListString, and the stored value
            // is decoded. A value of another type under this key raises ClassCastException, which
            // is swallowed, so the list reads as empty.
            schemeList = Uri.decode(pref.getString(Uri.encode(mDefinition.getPrefsKeyCustomScheme()), Uri.encode("")));
        } catch (ClassCastException e) {
        }
        return schemeList;
    }

    public void setSchemeListString(String schemeList) {
        SharedPreferences pref = mContext.getSharedPreferences(getPreferencesKey(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(Uri.encode(mDefinition.getPrefsKeyCustomScheme()), Uri.encode(schemeList));
        DebugLog.i(TAG, "put{\"" + mDefinition.getPrefsKeyCustomScheme() + "\":\"" + schemeList + "\"}");
        // commit writes synchronously. Analysis calls it from the worker thread, so the next read
        // there sees the appended list.
        edit.commit();
    }

    public String getPreferencesKey() {
        // Derived from the package name, so each app gets its own preferences file.
        return mActivity.getPackageName() + ".v2.playerprefs";
    }

    ///////////////////////////////////////////////
}
