/*
 * A process-wide hub that fans Activity lifecycle and intent events out to registered module
 * callbacks. One instance is built by Create and reached through Instance; modules register
 * listeners with the chainable add methods, and the host calls onCreate, onResume, onPause,
 * handleIntent, handleIntentNoExtras and handleActivityResult. Each of these runs its own list in
 * registration order. Each list keeps duplicates, so a listener added twice runs twice.
 */
package com.calvotor.sgn.appmodulekit;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppModuleHook {
    /**
     * Shared by Create, Destroy and Instance; null before the first Create and after Destroy.
     */
    private static AppModuleHook m_instance = null;

    /**
     * A repeat call returns the existing hub and ignores the arguments passed, so a new Activity
     * given here is not picked up until Destroy has run.
     */
    public static AppModuleHook Create(Activity activity, DefinitionFactoryInterface defFactory) {
        if (m_instance == null) {
            m_instance = new AppModuleHook(activity, defFactory);
        }
        return m_instance;
    }

    /**
     * Clears the singleton, so the next Create builds a fresh hub with empty callback lists.
     */
    public static void Destroy() {
        if (m_instance != null) {
            m_instance.dispose();
        }
        m_instance = null;
    }

    public static AppModuleHook Instance() {
        return m_instance;
    }

    ///////////////////////////////////////////////

    private static String TAG = "AppModuleKit";
    /**
     * Handed to each onCreate listener along with mDefinitionFactory, and exposed to modules such
     * as AtomHandler through the getters.
     */
    Activity mActivity;
    DefinitionFactoryInterface mDefinitionFactory;
    List<CallbackOnCreate> onCreateList;
    List<CallbackOnResume> onResumeList;
    List<CallbackOnPause> onPauseList;
    List<CallbackHandleIntent> handleIntentList;
    List<CallbackHandleIntentNoExtras> handleIntentNoExtrasList;
    List<CallbackHandleActivityResult> handleActivityResultList;

    private AppModuleHook(Activity activity, DefinitionFactoryInterface defFactory) {
        mActivity = activity;
        mDefinitionFactory = defFactory;

        onCreateList = new ArrayList<CallbackOnCreate>();
        onResumeList = new ArrayList<CallbackOnResume>();
        onPauseList = new ArrayList<CallbackOnPause>();
        handleIntentList = new ArrayList<CallbackHandleIntent>();
        handleIntentNoExtrasList = new ArrayList<CallbackHandleIntentNoExtras>();
        handleActivityResultList = new ArrayList<CallbackHandleActivityResult>();
    }

    private void dispose() {
    }

    ///////////////////////////////////////////////

    public Activity getActivity() {
        return mActivity;
    }

    public DefinitionFactoryInterface getDefinitionFactory() {
        return mDefinitionFactory;
    }

    ///////////////////////////////////////////////

    public AppModuleHook addCallbackOnCreate(CallbackOnCreate callback) {
        // Calling getClass on a null callback throws NullPointerException, so null is never
        // stored.
        Log.d(TAG, "addCallbackOnCreate:" + callback.getClass().getName());
        onCreateList.add(callback);
        return this;
    }

    public AppModuleHook addCallbackOnResume(CallbackOnResume callback) {
        Log.d(TAG, "addCallbackOnResume:" + callback.getClass().getName());
        onResumeList.add(callback);
        return this;
    }

    public AppModuleHook addCallbackOnPause(CallbackOnPause callback) {
        Log.d(TAG, "addCallbackOnPause:" + callback.getClass().getName());
        onPauseList.add(callback);
        return this;
    }

    public AppModuleHook addCallbackHandleIntent(CallbackHandleIntent callback) {
        Log.d(TAG, "addCallbackHandleIntent:" + callback.getClass().getName());
        handleIntentList.add(callback);
        return this;
    }

    public AppModuleHook addCallbackHandleIntentNoExtras(CallbackHandleIntentNoExtras callback) {
        Log.d(TAG, "addCallbackHandleIntentNoExtras:" + callback.getClass().getName());
        handleIntentNoExtrasList.add(callback);
        return this;
    }

    public AppModuleHook addCallbackHandleActivityResult(CallbackHandleActivityResult callback) {
        Log.d(TAG, "addHandleActivityResult:" + callback.getClass().getName());
        handleActivityResultList.add(callback);
        return this;
    }

    ///////////////////////////////////////////////

    public void onCreate() {
        // Only the onCreate listeners receive the activity and definition factory; the other
        // dispatchers pass no context.
        for (CallbackOnCreate item : onCreateList) {
            item.onCreate(mActivity, mDefinitionFactory);
        }
    }

    public void onResume() {
        for (CallbackOnResume item : onResumeList) {
            item.onResume();
        }
    }

    public void onPause() {
        for (CallbackOnPause item : onPauseList) {
            item.onPause();
        }
    }

    public void handleIntent(Intent intent) {
        // The same Intent object goes to every listener in turn, so a listener that changes it
        // affects the ones after it.
        for (CallbackHandleIntent item : handleIntentList) {
            item.handleIntent(intent);
        }
    }

    public void handleIntentNoExtras(Intent intent) {
        for (CallbackHandleIntentNoExtras item : handleIntentNoExtrasList) {
            item.handleIntentNoExtras(intent);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The first listener that returns true consumes the result, and later listeners are not
        // called. For example, with listeners A (false) and B (true), A runs, then B runs and the
        // method returns true.
        for (CallbackHandleActivityResult item : handleActivityResultList) {
            if (item.handleActivityResult(requestCode, resultCode, data) == true) {
                return true;
            }
        }
        // Also reached when no listener is registered.
        return false;
    }

    ///////////////////////////////////////////////
}
