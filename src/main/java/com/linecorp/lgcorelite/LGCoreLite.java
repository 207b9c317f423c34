/*
 * Provides one shared entry point for an Android game SDK. createInstance builds the single
 * instance under a lock, records the current activity and locale, and registers a receiver for
 * system-dialog-close broadcasts. init must then succeed before login or social calls: it sets up
 * the LINE SDK login and social-graph helpers and an LGLitmus checker. Each login request becomes
 * an LGLitmus LOGIN command run on a thread pool, and its result comes back through
 * lgLitmusListener, which starts LINE login, starts LGGrowthy for a guest, or reports a failure.
 * Static flags shared by pause and resume decide when LGGrowthy pauses or resumes and when an
 * internal Litmus check runs.
 */
package com.linecorp.lgcorelite;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.linecorp.game.commons.android.Log;
import com.linecorp.game.commons.android.shaded.google.common.util.concurrent.ListeningExecutorService;
import com.linecorp.game.commons.android.shaded.google.common.util.concurrent.MoreExecutors;
import com.linecorp.lgcorelite.enums.LGCoreLiteError;
import com.linecorp.lgcorelite.enums.LGCoreLiteErrorMsg;
import com.linecorp.lgcorelite.enums.LGLitmusCmd;
import com.linecorp.lgcorelite.enums.LGLitmusCmdType;
import com.linecorp.lgcorelite.enums.LoginType;
import com.linecorp.lgcorelite.listener.LGCoreLiteListener;
import com.linecorp.lgcorelite.listener.LGCoreLiteSocialGraphListener;
import com.linecorp.lgcorelite.listener.LGLitmusListener;
import com.linecorp.lgcorelite.model.LGErrorResponse;
import com.linecorp.lgcorelite.model.LGGetFriendsRequestModel;
import com.linecorp.lgcorelite.model.LGGetProfilesRequestModel;
import com.linecorp.lgcorelite.model.LGLoginData;
import com.linecorp.lgcorelite.model.LGSendMessageModel;
import com.linecorp.lgcorelite.state.LGInitState;
import com.linecorp.lgcorelite.state.LGLitmusState;
import com.linecorp.lgcorelite.state.LGLoginState;
import com.linecorp.lgcorelite.util.LGLocaleUtil;
import com.linecorp.lgcorelite.util.LGResourceUtil;
import com.nhncorp.nelo2.android.NeloLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import jp.line.android.sdk.LineSdkContext;
import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.login.LineAuthManager;
import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.Users;

/**
 * Implements LGCoreLiteAPI as a process-wide singleton. Static flags and the receiver map outlive
 * any single activity, while the per-instance fields are filled by the constructor and by init.
 */
public class LGCoreLite implements LGCoreLiteAPI {

    private static final String TAG = "LGCoreLite";
    /**
     * An empty array used only as the monitor for getInstance and createInstance, so that creating
     * the instance and reading it are serialized.
     */
    private static final Object sInstanceLock = new Object[0];
    /**
     * The one key used to store the broadcast receiver in mapBroadcastReceiver. Registration and
     * release both look it up, so the map never holds more than this single entry.
     */
    private static final String storeKey = "homekeyReceiver";
    @Nullable private static LGCoreLite instance = null;
    /**
     * Set only by login when loginType is 0 and cleared by setLoginDone. While it is true,
     * internal_pause leaves LGGrowthy running and internal_resume skips the internal Litmus check.
     */
    @Nullable private static boolean isLoginActivated = false;
    /**
     * Holds the result of the last LGGrowthy.pause call. internal_resume resumes LGGrowthy only
     * when this is true and then clears it, whatever the resume returns.
     */
    private static boolean isGrowthyPaused = false;
    /**
     * Set by the receiver on each delivered close-system-dialogs broadcast and cleared by
     * internal_pause. Apart from that, it is only logged.
     */
    private static boolean isHomeKeyPressed = false;
    /**
     * Static so that a registered receiver survives a new activity. Its emptiness is the only test
     * that stops a second receiver from being registered.
     */
    private static Map<String, BroadcastReceiver> mapBroadcastReceiver = new HashMap<>();
    @Nullable private String appId;
    @Nullable private LineSdkContext lineSdkContext = null;
    @Nullable private LGCoreLiteListener lgCoreLiteListener = null;
    /**
     * The constructor overwrites this default with the phase argument even when that argument is
     * null. enableCrashReport picks its project-name suffix from this value.
     */
    private String phase = "REAL";
    @Nullable private String logLevel;
    @Nullable private LGLogin lgLogin = null;
    @Nullable private LGSocialGraph lgSocialGraph = null;
    @Nullable private LGLitmus lgLitmus = null;
    /**
     * Wraps a cached thread pool, so each Litmus command submitted by login or checkInternalLitmus
     * runs off the caller's thread and the call returns at once.
     */
    private ListeningExecutorService listeningExecutorService;
    /**
     * Receives every Litmus result. LOGIN commands decide the login outcome, and check commands
     * are forwarded to the app's listener. The callback may arrive on a pool thread, so UI work is
     * posted to the activity.
     */
    private LGLitmusListener lgLitmusListener = new LGLitmusListener() {
        @Override
        public void onResultFromLitmus(final LGLitmusCmd command, LGLitmusState state) {
            Log.i(TAG, "command:" + command.mCmdType.getCode() + ", state:" + state.getCode());
            // Only LOGIN results reach the branches below. A LOGIN state other than CLEAR or the
            // three EXIT_ states produces no login callback at all.
            if (command.mCmdType == LGLitmusCmdType.LOGIN) {
                if (state.equals(LGLitmusState.CLEAR)) {
                    // mIntParam carries the loginType that login passed in. The LINE_LOGIN code
                    // starts LINE SDK login on the stored activity, and any other code is handled
                    // as a guest login.
                    if (command.mIntParam == LoginType.LINE_LOGIN.getCode()) {
                        Log.i(TAG, "doLogin!");
                        Log.i(TAG, "doLogin! runOnThread!");
                        lgLogin.login(LGResourceUtil.getActivity());
                    }else {
                        Log.d(TAG, "Guest login growthy");
                        // For a guest login the steps run in this order: clear the login flag,
                        // drop any stored LINE auth, start LGGrowthy on the UI thread, tag Litmus
                        // with the id, then report SUCCESS with null login data.
                        setLoginDone();
                        deleteAuthInfo();
                        LGResourceUtil.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "runOnUiThread. Growthy start");
                                // mStringParam is the loginID given to login, and it is passed to
                                // LGGrowthy together with the login type and this instance's appId
                                // and phase.
                                LGGrowthy.create(LGCoreLite.getInstance().getAppId(), command.mStringParam, command.mIntParam, LGCoreLite.getInstance().getPhase());
                                LGGrowthy.start();
                            }
                        });
                        LGErrorResponse lgErrorResponse = LGErrorResponse.create(LGCoreLiteError.NONE.getCode(), LGCoreLiteErrorMsg.NONE.getMsg());
                        setUserIdToLitmus(command.mStringParam);
                        // This runs right after posting the LGGrowthy start, so the app may
                        // receive SUCCESS before LGGrowthy.start has run on the UI thread.
                        lgCoreLiteListener.onLoginResult(LGLoginState.SUCCESS, null, lgErrorResponse);
                    }
                } else if (state.equals(LGLitmusState.EXIT_CHEAT)) {
                    Log.i(TAG, "detected cheat!");
                    setLoginDone();
                    LGErrorResponse lgErrorResponse = LGErrorResponse.create(LGCoreLiteError.LOGIN_DETECTED_CHEAT.getCode(), LGCoreLiteErrorMsg.LITMUS_DETECTED_CHEAT.getMsg());
                    lgCoreLiteListener.onLoginResult(LGLoginState.FAIL, LGLoginData.create("", "",  new Profile("", "", "", "")), lgErrorResponse);
                } else if (state.equals(LGLitmusState.EXIT_APP_MODIFICATION)) {
                    Log.i(TAG, "detected app modification!");
                    setLoginDone();
                    LGErrorResponse lgErrorResponse = LGErrorResponse.create(LGCoreLiteError.LOGIN_DETECTED_APP_MODIFICATION.getCode(), LGCoreLiteErrorMsg.LITMUS_DETECTED_APP_MODIFICATION.getMsg());
                    lgCoreLiteListener.onLoginResult(LGLoginState.FAIL, LGLoginData.create("", "",  new Profile("", "", "", "")), lgErrorResponse);
                } else if (state.equals(LGLitmusState.EXIT_BLUESTACK)) {
                    Log.i(TAG, "detected bluestack!");
                    setLoginDone();
                    LGErrorResponse lgErrorResponse = LGErrorResponse.create(LGCoreLiteError.LOGIN_DETECTED_BLUESTACK.getCode(), LGCoreLiteErrorMsg.LITMUS_DETECTED_BLUESTACK.getMsg());
                    lgCoreLiteListener.onLoginResult(LGLoginState.FAIL, LGLoginData.create("", "",  new Profile("", "", "", "")), lgErrorResponse);
                }
            }

            // INSTANTCHECK and INTERNALCHECK states are passed unchanged to onLitmusState.
            // INTERNALCHECK is what checkInternalLitmus issues on resume. LOGIN results are never
            // forwarded here.
            if (command.mCmdType.equals(LGLitmusCmdType.INSTANTCHECK)||command.mCmdType.equals(LGLitmusCmdType.INTERNALCHECK)) {
                Log.i(TAG, "send litmus state:" + state);
                lgCoreLiteListener.onLitmusState(state);
            }
            Log.i(TAG, "is ended.");
        }
    };

    /**
     * Only createInstance calls this, while holding the lock and after LGResourceUtil.initialize,
     * because registering the receiver needs LGResourceUtil.getContext(). A null or empty logLevel
     * is stored as "NONE".
     */
    private LGCoreLite(Context context, String appId, String logLevel, String phase, LGCoreLiteListener lgCoreLiteListener) {
        Log.d(TAG, "is called");
        this.appId = appId;
        this.phase = phase;
        this.logLevel = TextUtils.isEmpty(logLevel) ? "NONE" : logLevel;
        this.lgCoreLiteListener = lgCoreLiteListener;
        listeningExecutorService = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
        // Stores the activity, if the context is one, and the locale codes before the receiver is
        // registered on the resource context.
        setActivityToResourceUtil(context);
        Log.i(TAG, "[-CHECK-]set broadcastReceiver (1st time)");
        registerBroadcastReceiverForHomeKey();
        Log.d(TAG, "is ended.");
    }

    //--------------------------------------------------------------------------
    // static methods
    //--------------------------------------------------------------------------

    public static LGCoreLite getInstance() {
        // Returns null until createInstance has run. It never creates the instance itself.
        synchronized (sInstanceLock) {
            Log.d(TAG, "is called.");
            return instance;
        }
    }

    /**
     * Only the first call uses appId, logLevel, phase and listener. Later calls ignore them,
     * refresh the stored activity and locale, and re-register the receiver only if it was
     * released. Every call returns the same instance.
     */
    public static LGCoreLiteAPI createInstance(Context context, String appId, String logLevel, String phase, LGCoreLiteListener listener) {
        synchronized (sInstanceLock) {
            if (instance == null) {
                Log.setDebugLevel(TAG, logLevel);
                Log.d(TAG, "is called. [1st] context:" + context + ", appId:" + appId + ", logLevel:" + logLevel + ", lgCoreLiteListener:" + listener);
                Log.d(TAG, "Set the target application's Context information.");
                // This must come before the constructor, which reads LGResourceUtil.getContext()
                // when it registers the receiver.
                LGResourceUtil.initialize(context);
                instance = new LGCoreLite(context, appId, logLevel, phase, listener);
            } else {
                Log.d(TAG, "LGCoreLite is already created. RE-USE!");
                checkInternalFlags(context);
            }

            return instance;
        }
    }

    /**
     * Runs on reuse. It refreshes activity and locale from the new context. Registration is a
     * no-op while the map still holds a receiver, so the receiver stays bound to the context used
     * the first time.
     */
    private static void checkInternalFlags(Context context) {
        Log.d(TAG, "is called");

        Log.i(TAG, "isLoginActivated:" + isLoginActivated + ", isGrowthyPaused:" + isGrowthyPaused + ", isHomeKeyPressed:" + isHomeKeyPressed);
        Log.i(TAG, "broadcastReceiver. size:" + mapBroadcastReceiver.size());

        setActivityToResourceUtil(context);
        Log.i(TAG, "[-CHECK-]set broadcastReceiver ");
        registerBroadcastReceiverForHomeKey();

        Log.d(TAG, "is ended.");
    }

    //--------------------------------------------------------------------------
    // class methods
    //--------------------------------------------------------------------------
    @Override
    protected void finalize() throws Throwable {
        // Releases LGLitmus first, then unregisters the receiver, and then defers to
        // Object.finalize.
        dispose();
        releaseBroadcastReceiverForHomeKey();
        super.finalize();
    }

    /**
     * Static so that both the constructor and the reuse path can call it. A receiver is created
     * and registered only when the map is empty, which keeps one receiver per process however
     * often this runs.
     */
    private static void registerBroadcastReceiverForHomeKey() {
        Log.i(TAG, "create a new broadcastReceiver. Registered receiver size:" + mapBroadcastReceiver.size());

        if (mapBroadcastReceiver.isEmpty()) {
            BroadcastReceiver systemDialogReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i(TAG, "systemDialogReceiver.onReceive) context:" + context);
                    String strAction = intent.getAction();
                    Log.i(TAG, "systemDialogReceiver.onReceive) strAction:" + strAction);
                    // The filter delivers only ACTION_CLOSE_SYSTEM_DIALOGS, so any delivery is
                    // taken as a home-key press. The action string is logged but not checked.
                    isHomeKeyPressed = true;
                    Log.i(TAG, "systemDialogReceiver.onReceive) assumed isHomeKeyPressed:" + isHomeKeyPressed);
                }
            };

            LGResourceUtil.getContext().registerReceiver(systemDialogReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            mapBroadcastReceiver.put(storeKey, systemDialogReceiver);
            Log.i(TAG, "[put]mapBroadcastReceiver- size:" + mapBroadcastReceiver.size());
            Log.i(TAG, "is called. conext:" + LGResourceUtil.getContext() + ", systemDialogReceiver:" + systemDialogReceiver);
        } else {
            Log.i(TAG, "creation is skipped. size:" + mapBroadcastReceiver.size());
        }
    }

    /**
     * An exception from unregisterReceiver is logged and swallowed. The map entry is removed
     * either way, so a later registration creates a new receiver instead of being skipped.
     */
    private void releaseBroadcastReceiverForHomeKey() {
        if (mapBroadcastReceiver.isEmpty()) {
            Log.i(TAG, "is empty.");
        } else {
            Log.i(TAG, "is not empty.");
            BroadcastReceiver registeredReceiver = mapBroadcastReceiver.get(storeKey);
            if (registeredReceiver != null) {
                Log.i(TAG, "[-CHECK-]registeredReceiver:" + registeredReceiver);
                try {
                    LGResourceUtil.getContext().unregisterReceiver(registeredReceiver);
                    Log.i(TAG, "[-CHECK-]releaseBroadcastReceiverForHomeKey: unregistered.");
                } catch (Exception e) {
                    Log.e(TAG, "releaseBroadcastReceiverForHomeKey().");
                }
                mapBroadcastReceiver.remove(storeKey);
                Log.i(TAG, "[remove]mapBroadcastReceiver- size:" + mapBroadcastReceiver.size());
            } else {
                Log.e(TAG, "registeredReceiver is :" + registeredReceiver);
            }
        }
    }

    /**
     * Only an Activity context replaces the stored activity, so an application context keeps the
     * previous one. The country and language codes are recomputed from the given context on every
     * call and written to static LGCoreLiteConstants fields.
     */
    private static void setActivityToResourceUtil(Context context) {
        Log.d(TAG, "is called");
        /* Activity Check */
        if (context instanceof Activity) {
            Log.d(TAG, "Context from Activity. setActivity!");
            LGResourceUtil.setActivity((Activity) context);
        }

        LGCoreLiteConstants.countryCode = LGLocaleUtil.getCountryCode(context);
        LGCoreLiteConstants.languageCode = LGLocaleUtil.getLanguageCode(context);
        Log.d(TAG, "countryCode:" + LGCoreLiteConstants.countryCode + ", languageCode:" + LGCoreLiteConstants.languageCode);
        Log.d(TAG, "is ended.");
    }

    @Override
    public LGInitState init() {
        Log.d(TAG, "is called.");

        LGInitState returnState = LGInitState.SUCCESS;

        if (instance == null) {
            Log.e(TAG, "LGCoreLite instance is null.");
            returnState = LGInitState.FAIL;
        } else {
            // mandatory check
            if (TextUtils.isEmpty(appId)) {
                Log.e(TAG, "appId is empty.");
                returnState = LGInitState.FAIL;
            } else if (lgCoreLiteListener == null) {
                Log.e(TAG, "lgCoreLiteListener is null.");
                returnState = LGInitState.FAIL;
            } else {
                if (!initLineSDK()) {
                    Log.e(TAG, "login module init fail.");
                    returnState = LGInitState.FAIL;
                } else if (!initLitmus()) {
                    Log.e(TAG, "litmus init fail.");
                    returnState = LGInitState.LITMUS_FAIL;
                }
            }
        }

        if (returnState == LGInitState.SUCCESS) {
            Log.d(TAG, "is done.");
        }
        return returnState;
    }

    @Override
    public void enableCrashReport() {
        try {
            String appVersion = LGResourceUtil.getAppVersion();

            String neloProjectName = appId;
            if(phase.equalsIgnoreCase("dev")) {
                neloProjectName += "-Client-dev";
            } else if(phase.equalsIgnoreCase("alpha")) {
                neloProjectName += "-Client-test";
            } else if(phase.equalsIgnoreCase("real")) {
                neloProjectName += "-Client-real";
            } else if(phase.equalsIgnoreCase("sandbox")) {
                // 제작사연동 샌드박스 서버는 디버그로...
                neloProjectName += "-Client-dev";
            }

            NeloLog.init(LGResourceUtil.getApplication(),
                    "log-collector.example", LGCoreLiteConstants.NELO_SERVER_PORT, neloProjectName, appVersion);
            Log.d(TAG, "NELO enabled");
        } catch(Exception e) {
            Log.e(TAG, "NELO enable failed: " + e.toString());
        }
    }

    /**
     * LGLitmus is created once, bound to lgLitmusListener, and reused across init calls.
     * initialize is called again on every call, and its boolean result becomes the return value.
     */
    private boolean initLitmus() {
        Log.d(TAG, "is called.");
        boolean returnFlag = false;

        if (lgLitmus == null) {
            Log.i(TAG, "create LGLitmus instance");
            lgLitmus = new LGLitmus(lgLitmusListener);
        }

        if (lgLitmus.initialize() == false) {
            Log.e(TAG, "Initialization[connected] is failed.");
        } else {
            Log.d(TAG, "initialization[connected] is successed.");
            returnFlag = true;
        }

        return returnFlag;
    }

    /**
     * Checks run in this order: manifest permissions, manifest phase, then the SDK context.
     * lineSdkContext is assigned before the checks, so it can be non-null even when this returns
     * false. LGLogin and LGSocialGraph are created only once and are kept across later calls.
     */
    private boolean initLineSDK() {
        Log.d(TAG, "is called.");
        boolean returnFlag = false;

        lineSdkContext = LineSdkContextManager.getSdkContext();

        if (checkManifestPermission() == false) {
            Log.e(TAG, "init Line SDK fail(Check your permissions on AndroidManifest.xml).");
        } else if (checkAuthSchemeAndPhase() == false) {
            Log.e(TAG, "init Line SDK fail(Check your phase setting on AndroidManifest.xml).");
        } else if (lineSdkContext == null) {
            Log.e(TAG, "init Line SDK fail(Can not get LineSdkContext).");
        } else {
            if (lgLogin == null) {
                lgLogin = new LGLogin(lineSdkContext, lgCoreLiteListener);
            }
            if (lgSocialGraph == null) {
                lgSocialGraph = new LGSocialGraph(lineSdkContext);
            }
            returnFlag = true;
        }

        return returnFlag;
    }

    private boolean checkManifestPermission() {
        boolean returnFlag = false;

        // All four permissions must pass LGResourceUtil.checkPermissions for LINE setup to go on.
        List<String> list = new ArrayList<String>();
        list.add(Manifest.permission.INTERNET);
        list.add(Manifest.permission.READ_PHONE_STATE);
        list.add(Manifest.permission.ACCESS_NETWORK_STATE);
        list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (LGResourceUtil.checkPermissions(list) == true) {
            Log.i(TAG, "Permissions are correct.");
            returnFlag = true;
        } else {
            Log.e(TAG, "Permissions setting does not correct.");
        }

        return returnFlag;
    }

    /**
     * Only the jp.line.sdk.Phase meta-data decides the result, and it must equal "REAL" exactly,
     * including case. A missing entry fails. AuthScheme is read only for logging, and this check
     * does not depend on the phase field.
     */
    private boolean checkAuthSchemeAndPhase() {
        String authScheme = LGResourceUtil.getMetaDataWithKey("jp.line.sdk.AuthScheme");
        String LineSDKPhase = LGResourceUtil.getMetaDataWithKey("jp.line.sdk.Phase");

        Log.d(TAG, "check AuthScheme:" + authScheme);
        Log.d(TAG, "check LineSDKPhase:" + LineSDKPhase);

        if ("REAL".equals(LineSDKPhase)) {
            return true;
        } else {
            return false;
        }
    }

    public String getAppId() {
        Log.i(TAG, "LGCoreLite appId:" + appId);
        return this.appId;
    }

    public String getPhase() {
        return this.phase;
    }

    /**
     * Clears the login-in-progress flag so that pause and resume again drive LGGrowthy. Public, so
     * code outside this class can end a LINE login as well.
     */
    public void setLoginDone() {
        Log.i(TAG, "LOGIN IS DONE");
        isLoginActivated = false;
    }

    /**
     * With no LGLitmus, this reports UNKNOWN synchronously to the app's listener. Otherwise it
     * queues an INTERNALCHECK command, whose state later reaches onLitmusState through the
     * forwarding branch of lgLitmusListener.
     */
    private void checkInternalLitmus() {
        Log.d(TAG, "is called.");
        if (lgLitmus == null) {
            Log.e(TAG, "error! litmus instance is empty.");
            lgCoreLiteListener.onLitmusState(LGLitmusState.UNKNOWN);
        } else {

            listeningExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Thread. check Litmus ");
                    LGLitmusCmd command = new LGLitmusCmd(LGLitmusCmdType.INTERNALCHECK);
                    lgLitmus.checkLitmus(command);
                    Log.d(TAG, "after checkInternalLitmus. cmd:" + LGLitmusCmdType.INTERNALCHECK);
                }
            });
        }
    }

    @Override
    public void resume(Context context) {
        // Runs internal_resume only below API level 14. On newer levels this public method does
        // nothing, and the package-private internal_resume must be called from elsewhere.
        if(Build.VERSION.SDK_INT < 14) {
            internal_resume(context);
        }
    }

    /**
     * Always refreshes the activity and receiver. Work beyond that happens only when LGGrowthy was
     * paused successfully: it resumes LGGrowthy, clears the flag regardless of the resume result,
     * and starts an internal Litmus check unless a login is in progress.
     */
    void internal_resume(Context context) {
        Log.d(TAG, "is called. context:" + context);
        Log.d(TAG, "is called. context:" + LGResourceUtil.getContext() + ", isGrowthyPaused:" + isGrowthyPaused + ", isLoginActivated:" + isLoginActivated + ", isHomeKeyPressed:" + isHomeKeyPressed);

        setActivityToResourceUtil(context);
        registerBroadcastReceiverForHomeKey();

        // growthy resume functions.
        if (isGrowthyPaused == true) {
            Log.i(TAG, "NoThread) Growthy resume start.");

            boolean resumeSuccessed = LGGrowthy.resume();
            isGrowthyPaused = false;

            Log.i(TAG, "NoThread) Growthy resume. current GrowthyPaused(" + isGrowthyPaused + "), resumeSuccessed:" + resumeSuccessed);

            if (isLoginActivated == true) {
                // do nothing.
            } else {
                Log.i(TAG, "checkInternalLitmus!! isLoginActivated:" + isLoginActivated);
                checkInternalLitmus();
            }
        }
    }

    @Override
    public void pause(Context context) {
        if(Build.VERSION.SDK_INT < 14) {
            internal_pause();
        }
    }

    /**
     * During a login it changes nothing. Otherwise it pauses LGGrowthy and stores whether the
     * pause succeeded, so a failed pause makes the next resume skip both the LGGrowthy resume and
     * the Litmus check. It also clears the home-key flag.
     */
    void internal_pause() {
        Log.d(TAG, "is called. context:" + LGResourceUtil.getContext() + ", isGrowthyPaused:" + isGrowthyPaused + ", isLoginActivated:" + isLoginActivated + ", isHomeKeyPressed:" + isHomeKeyPressed);

        if (isLoginActivated == true) {
            Log.d(TAG, "------------ isLoginActivated:" + isLoginActivated);
        } else {
            boolean pauseSuccessed = LGGrowthy.pause();
            Log.d(TAG, "Thread) Growthy pause. isGrowthyPaused:" + isGrowthyPaused + ", pauseSuccessed:" + pauseSuccessed);
            isGrowthyPaused = pauseSuccessed;

            if (isHomeKeyPressed == true) {
                Log.i(TAG, "user home key is catched. reset homeKeyPressed flag.");
                isHomeKeyPressed = false;
            }
        }

    }

    @Override
    public void login(Activity activity) {
        // Shorthand for a LINE login with an empty loginID.
        login(activity, LoginType.LINE_LOGIN, "");
    }

    @Override
    public void login(final Activity activity, final int loginType, final String loginID) {
        Log.d(TAG, "is called.");

        if (lineSdkContext == null) {
            Log.e(TAG, "error! lineSdkContext is null.");
            lgCoreLiteListener.onLoginResult(LGLoginState.FAIL, LGLoginData.create("", "",  new Profile("", "", "", "")),
                    LGErrorResponse.create(LGCoreLiteError.INTERNAL_ERROR.getCode(), LGCoreLiteErrorMsg.INTERNAL_ERROR.getMsg()));
        } else if (lgLogin == null) {
            Log.e(TAG, "error! lgLogin instance is empty.");
            lgCoreLiteListener.onLoginResult(LGLoginState.FAIL, LGLoginData.create("", "",  new Profile("", "", "", "")),
                    LGErrorResponse.create(LGCoreLiteError.INTERNAL_ERROR.getCode(), LGCoreLiteErrorMsg.INTERNAL_ERROR.getMsg()));
        } else if (lgLitmus == null) {
            Log.e(TAG, "error! lgLitmus instance is empty.");
            lgCoreLiteListener.onLoginResult(LGLoginState.FAIL, LGLoginData.create("", "",  new Profile("", "", "", "")),
                    LGErrorResponse.create(LGCoreLiteError.INTERNAL_ERROR.getCode(), LGCoreLiteErrorMsg.INTERNAL_ERROR.getMsg()));
        } else {
            setActivityToResourceUtil(activity);

            // Only the literal loginType 0 sets the flag. Other types leave pause and resume
            // handling active while their Litmus check runs.
            if (loginType == 0) {
                // onPause/onResume에 반응하지 않도록.
                isLoginActivated = true;
            }

            listeningExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Thread. check Litmus ");
                    LGLitmusCmd command = new LGLitmusCmd(LGLitmusCmdType.LOGIN);
                    command.mIntParam = loginType;
                    command.mStringParam = loginID;
                    lgLitmus.checkLitmus(command);
                    Log.d(TAG, "checkInternalLitmus started using. cmd:" + command.mCmdType + " loginType:" + command.mIntParam + " id:" + command.mStringParam);
                }
            });
            Log.d(TAG, "is ended.");
        }
    }

    @Override
    public void login(Activity activity, LoginType loginType, String loginID) {
        login(activity, loginType.getCode(), loginID);
    }

    @Override
    public void deleteAuthInfo() {
        Log.d(TAG, "is called.");

        if (lineSdkContext == null) {
            Log.e(TAG, "error! lineSdkContext is null.");
        } else if (lgLogin == null) {
            Log.e(TAG, "error! lgLogin instance is empty.");
        } else {
            lgLogin.logout();
            Log.d(TAG, "is ended.");
        }
    }

    @Override
    public void getMyProfile(LGCoreLiteSocialGraphListener lgSocialGraphListener) {
        Log.d(TAG, "is called. lgSocialGraphListener:" + lgSocialGraphListener);

        if (lgSocialGraphListener == null) {
            Log.e(TAG, "error! lgSocialGraphListener is null.");
        } else if (lgSocialGraph == null) {
            Log.e(TAG, "error! lgSocialGraph is empty.");
            lgSocialGraphListener.onGetMyProfileAsyncComplete(LGCoreLiteError.INTERNAL_ERROR.getCode(),
                    LGCoreLiteErrorMsg.INTERNAL_ERROR.getMsg(), new Profile("", "", "", ""));
        } else {
            lgSocialGraph.getMyProfile(lgSocialGraphListener);
            Log.d(TAG, "is ended.");
        }
    }

    @Override
    public void getMyFriends(LGGetFriendsRequestModel lgGetFriendsRequestModel, LGCoreLiteSocialGraphListener lgSocialGraphListener) {
        Log.d(TAG, "is called. lgGetFriendsRequestModel:" + lgGetFriendsRequestModel + ", lgSocialGraphListener:" + lgSocialGraphListener);

        if (lgSocialGraphListener == null) {
            Log.e(TAG, "error! lgSocialGraphListener is null.");
        } else if (lgGetFriendsRequestModel == null) {
            Log.e(TAG, "error! lgGetFriendsRequestModel is null.");
            lgSocialGraphListener.onGetMyFriendsAsyncComplete(LGCoreLiteError.INVALID_INPUT_PARAM.getCode(),
                    LGCoreLiteErrorMsg.INVALID_INPUT_PARAM.getMsg(), new Users(0, 0, 0, 0, new ArrayList<Profile>()));
        } else if ((lgGetFriendsRequestModel.start() <= 0) || (lgGetFriendsRequestModel.display() <= 0)) {
            lgSocialGraphListener.onGetMyFriendsAsyncComplete(LGCoreLiteError.INVALID_INPUT_PARAM.getCode(),
                    LGCoreLiteErrorMsg.INVALID_INPUT_PARAM.getMsg(), new Users(0, 0, 0, 0, new ArrayList<Profile>()));
        } else {
            if (lgSocialGraph == null) {
                Log.e(TAG, "error! lgSocialGraph is empty.");
                lgSocialGraphListener.onGetMyFriendsAsyncComplete(LGCoreLiteError.INTERNAL_ERROR.getCode(),
                        LGCoreLiteErrorMsg.INTERNAL_ERROR.getMsg(), new Users(0, 0, 0, 0, new ArrayList<Profile>()));
            } else {
                lgSocialGraph.getMyFriends(lgGetFriendsRequestModel, lgSocialGraphListener);
                Log.d(TAG, "is ended.");
            }
        }
    }

    @Override
    public void getMyGameFriends(LGGetFriendsRequestModel lgGetFriendsRequestModel, LGCoreLiteSocialGraphListener lgSocialGraphListener) {
        Log.d(TAG, "is called. lgGetFriendsRequestModel:" + lgGetFriendsRequestModel + ", lgSocialGraphListener:" + lgSocialGraphListener);

        if (lgSocialGraphListener == null) {
            Log.e(TAG, "error! lgSocialGraphListener is null.");
        } else if (lgGetFriendsRequestModel == null) {
            Log.e(TAG, "error! lgGetFriendsRequestModel is null.");
            lgSocialGraphListener.onGetMyGameFriendsAsyncComplete(LGCoreLiteError.INVALID_INPUT_PARAM.getCode(),
                    LGCoreLiteErrorMsg.INVALID_INPUT_PARAM.getMsg(), new Users(0, 0, 0, 0, new ArrayList<Profile>()));
        } else if ((lgGetFriendsRequestModel.start() <= 0) || (lgGetFriendsRequestModel.display() <= 0)) {
            lgSocialGraphListener.onGetMyGameFriendsAsyncComplete(LGCoreLiteError.INVALID_INPUT_PARAM.getCode(),
                    LGCoreLiteErrorMsg.INVALID_INPUT_PARAM.getMsg(), new Users(0, 0, 0, 0, new ArrayList<Profile>()));
        } else {
            if (lgSocialGraph == null) {
                Log.e(TAG, "error! lgSocialGraph is empty.");
                lgSocialGraphListener.onGetMyGameFriendsAsyncComplete(LGCoreLiteError.INTERNAL_ERROR.getCode(),
                        LGCoreLiteErrorMsg.INTERNAL_ERROR.getMsg(), new Users(0, 0, 0, 0, new ArrayList<Profile>()));
            } else {
                lgSocialGraph.getMyGameFriends(lgGetFriendsRequestModel, lgSocialGraphListener);
                Log.d(TAG, "is ended.");
            }
        }
    }

    @Override
    public void sendMessage(LGSendMessageModel lgSendMessageModel, LGCoreLiteSocialGraphListener lgSocialGraphListener) {
        Log.d(TAG, "is called. lgSendMessageModel:" + lgSendMessageModel + ", lgSocialGraphListener:" + lgSocialGraphListener);

        if (lgSocialGraphListener == null) {
            Log.e(TAG, "error! lgSocialGraphListener is null.");
        } else if (lgSendMessageModel == null) {
            Log.e(TAG, "error! lgSendMessageModel is null.");
            lgSocialGraphListener.onSendMessageAsyncComplete(LGCoreLiteError.INVALID_INPUT_PARAM.getCode(),
                    LGCoreLiteErrorMsg.INVALID_INPUT_PARAM.getMsg());
        } else if (lgSocialGraph == null) {
            Log.e(TAG, "error! lgSocialGraph is empty.");
            lgSocialGraphListener.onSendMessageAsyncComplete(LGCoreLiteError.INTERNAL_ERROR.getCode(),
                    LGCoreLiteErrorMsg.INTERNAL_ERROR.getMsg());
        } else {
            lgSocialGraph.sendMessage(lgSendMessageModel, lgSocialGraphListener);
            Log.d(TAG, "is ended.");
        }
    }

    @Override
    public void getProfiles(LGGetProfilesRequestModel lgGetProfilesRequestModel, LGCoreLiteSocialGraphListener lgSocialGraphListener) {
        Log.d(TAG, "is called. lgGetProfilesRequestModel:" + lgGetProfilesRequestModel + ", lgSocialGraphListener:" + lgSocialGraphListener);

        if (lgSocialGraphListener == null) {
            Log.e(TAG, "error! lgSocialGraphListener is null.");
        } else if (lgGetProfilesRequestModel == null) {
            Log.e(TAG, "error! lgGetProfilesRequestModel is null.");
            lgSocialGraphListener.onGetProfilesAsyncComplete(LGCoreLiteError.INVALID_INPUT_PARAM.getCode(),
                    LGCoreLiteErrorMsg.INVALID_INPUT_PARAM.getMsg(), new Users(0, 0, 0, 0, new ArrayList<Profile>()));
        } else if (lgSocialGraph == null) {
            Log.e(TAG, "error! lgSocialGraph is empty.");
            lgSocialGraphListener.onGetProfilesAsyncComplete(LGCoreLiteError.INTERNAL_ERROR.getCode(),
                    LGCoreLiteErrorMsg.INTERNAL_ERROR.getMsg(), new Users(0, 0, 0, 0, new ArrayList<Profile>()));
        } else {
            lgSocialGraph.getProfiles(lgGetProfilesRequestModel, lgSocialGraphListener);
            Log.d(TAG, "is ended.");
        }

    }

    @Override
    // 인증이 만료 되었는지 체크한다.
    public void isAuthValid(final LGCoreLiteSocialGraphListener lgSocialGraphListener) {
        if (lgSocialGraph == null) {
            lgSocialGraphListener.onIsAuthValidAsyncComplete(LGCoreLiteError.INTERNAL_ERROR.getCode(),
                    LGCoreLiteErrorMsg.INTERNAL_ERROR.getMsg(), false);
        } else {
            LineAuthManager authMgr = lineSdkContext.getAuthManager();
            // AccessToken이 null일 경우, 이는 해당 앱에서 한번도 로그인 한적이 없다는 의미이므로 만료됬다고 알려준다.
            if (authMgr.getAccessToken() == null) {
                lgSocialGraphListener.onIsAuthValidAsyncComplete(LGCoreLiteError.NONE.getCode(),
                        LGCoreLiteErrorMsg.NONE.getMsg(), false);
            } else {
                // GetMyProfile의 결과를 이용해 받아오도록 한다.
                lgSocialGraph.getMyProfile(new LGCoreLiteSocialGraphListener() {
                    @Override
                    public void onGetMyProfileAsyncComplete(int errCode, String errMsg, Profile myProfile) {
                        if(errCode == LGCoreLiteError.NONE.getCode()) {
                            lgSocialGraphListener.onIsAuthValidAsyncComplete(LGCoreLiteError.NONE.getCode(),
                                    LGCoreLiteErrorMsg.NONE.getMsg(), true);
                        } else if (errCode == LGCoreLiteError.EXPIRED_ACCESS_TOKEN.getCode() ||
                                errCode == LGCoreLiteError.NOT_EXIST_ACCESS_TOKEN.getCode()) {
                            lgSocialGraphListener.onIsAuthValidAsyncComplete(LGCoreLiteError.NONE.getCode(),
                                    LGCoreLiteErrorMsg.NONE.getMsg(), false);
                        } else {
                            lgSocialGraphListener.onIsAuthValidAsyncComplete(errCode, errMsg, false);
                        }
                    }

                    @Override
                    public void onGetMyFriendsAsyncComplete(int errCode, String errMsg, Users friendsList) {

                    }

                    @Override
                    public void onGetMyGameFriendsAsyncComplete(int errCode, String errMsg, Users gameFriendsList) {

                    }

                    @Override
                    public void onSendMessageAsyncComplete(int errCode, String errMsg) {

                    }

                    @Override
                    public void onGetProfilesAsyncComplete(int errCode, String errMsg, Users profilesList) {

                    }

                    @Override
                    public void onIsAuthValidAsyncComplete(int errCode, String errMsg, boolean isValid) {

                    }

                    @Override
                    public void onGetMyNonGameFriendsAsyncComplete(int errCode, String errMsg, Users nonGameFriendsList) {

                    }
                });
            }
        }
    }

    @Override
    public void getMyNonGameFriends(final LGCoreLiteSocialGraphListener lgSocialGraphListener) {

        // UI쓰레드에서 호출되는 것을 전제로 한다.
        LGResourceUtil.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                APITasks.GetMyFriendBatchTask getMyFriendBatchTask = new APITasks.GetMyFriendBatchTask(lineSdkContext, null);
                APITasks.GetMyGameFriendBatchTask getMyGameFriendBatchTask = new APITasks.GetMyGameFriendBatchTask(lineSdkContext, null);

                APITasks.GetNonGameFriendBatchTask getNonGameFriendBatchTask = new APITasks.GetNonGameFriendBatchTask(lineSdkContext,
                        getMyFriendBatchTask, getMyGameFriendBatchTask, lgSocialGraphListener);
                APITasks.getAPITaskExecutor().execute(getNonGameFriendBatchTask);
            }
        });
    }

    /**
     * Releases only LGLitmus. The receiver is released separately by finalize.
     */
    private void dispose() {
        Log.d(TAG, "is called.");
        if (lgLitmus != null) {
            lgLitmus.dispose();
        }
        Log.d(TAG, "is ended.");
    }

    /**
     * Forwards the id to LGLitmus. The guest-login path calls this with the loginID it received.
     */
    public void setUserIdToLitmus(String id) {
        if(lgLitmus == null){
            Log.e(TAG, "Error! litmus instance is empty");
        }else{
            lgLitmus.setUserId(id);
            Log.d(TAG, "is ended.");
        }
    }

}
