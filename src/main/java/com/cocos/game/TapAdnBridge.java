/*
 * Drives TapTap's Dirichlet mediation SDK so a Cocos game script can request one rewarded video ad
 * at a time and receive the outcome as a JSON callback. showRewardedVideoAd reads manifest
 * configuration, starts a request, and on the UI thread initializes the SDK once, creates an ad
 * loader for the attached activity, loads the ad and shows it. Every request gets a serial id, and
 * each asynchronous SDK callback carries the id it was made for, so callbacks from abandoned or
 * finished requests are ignored. A request ends exactly once, in finishRequest (which notifies the
 * script) or abandonRequest (which does not), and both reset the shared static flags and destroy
 * the held ad.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.pangle.GlobalParam;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dirichlet Android 聚合接入：广告 SDK 只在请求激励广告时初始化和加载。
 */
public final class TapAdnBridge {
    private static final String TAG = "TapAdnBridge";
    /**
     * Keys of application meta-data entries in the manifest; all except the Tap client ID must be
     * present and valid before a request can start.
     */
    private static final String META_MEDIA_ID = "tapadn.media_id";
    private static final String META_MEDIA_NAME = "tapadn.media_name";
    private static final String META_MEDIA_KEY = "tapadn.media_key";
    private static final String META_TAP_CLIENT_ID = "tapadn.tap_client_id";
    private static final String META_REWARDED_SPACE_ID = "tapadn.rewarded_space_id";
    /**
     * Grace period after the ad closes during which a late reward verification can still turn the
     * result into a completion.
     */
    private static final long REWARD_SETTLE_DELAY_MS = 1000L;

    private static Activity sActivity;
    /**
     * Loader created for sActivity; it is dropped whenever the activity changes so it is rebuilt
     * for the new one.
     */
    private static DirichletAdNative sAdNative;
    /**
     * At most one shown ad is held here; disposeRewardAd releases it when a request ends.
     */
    private static DirichletRewardVideoAd sRewardAd;

    /**
     * Cached configuration; loadConfiguration skips re-reading the manifest once media ID, name,
     * key and space ID are all valid, and the Tap client ID is optional.
     */
    private static String sMediaId = "";
    private static String sMediaName = "";
    private static String sMediaKey = "";
    private static String sTapClientId = "";
    private static String sRewardedSpaceId = "";
    private static String sConfigurationError = "";
    /**
     * Placement passed by the script; it selects the reward name and is sent as the request's
     * extra value.
     */
    private static String sPendingPlacement = "";

    private static boolean sInitialized;
    /**
     * True only while DirichletSdk.init is pending, so a second request does not start a second
     * initialization.
     */
    private static boolean sInitializing;
    private static boolean sRequestInProgress;
    /**
     * The reward flags below are meaningful only for the active request and are cleared whenever a
     * request starts or ends.
     */
    private static boolean sRewardVerified;
    private static boolean sRewardCallbackReceived;
    private static boolean sAdClosed;
    private static boolean sAdShown;
    /**
     * sRequestSerial only grows; sActiveRequestId takes its new value on each start or abandon,
     * e.g. serial 3 gives the next request id 4, and any callback still holding 3 then fails
     * isActiveRequest.
     */
    private static long sRequestSerial;
    private static long sActiveRequestId;

    private TapAdnBridge() {}

    /**
     * A different activity invalidates the cached loader; the same activity attached again keeps
     * it.
     */
    public static void attachActivity(Activity activity) {
        if (sActivity != activity) {
            sAdNative = null;
        }
        sActivity = activity;
        loadConfiguration();
    }

    public static void detachActivity(Activity activity) {
        // Ignores a detach for an activity that is no longer the current one, so a late teardown
        // of an old activity cannot cancel a newer activity's request.
        if (sActivity != activity) return;
        // Abandons rather than finishes, so the script gets no callback for a request cut off by
        // detaching.
        abandonRequest();
        sAdNative = null;
        sActivity = null;
    }

    public static boolean isConfigured() {
        return loadConfiguration();
    }

    public static String getConfigurationError() {
        loadConfiguration();
        return sConfigurationError;
    }

    /**
     * Re-reads only the space ID on every call and overwrites the cached value, whether or not the
     * rest of the configuration is loaded.
     */
    public static boolean hasRewardedSpaceId() {
        if (sActivity == null) return false;
        try {
            ApplicationInfo info = sActivity.getPackageManager().getApplicationInfo(
                    sActivity.getPackageName(), PackageManager.GET_META_DATA);
            sRewardedSpaceId = readMetadata(info.metaData, META_REWARDED_SPACE_ID);
            return validPositiveLong(sRewardedSpaceId);
        } catch (Throwable error) {
            Log.w(TAG, "Unable to read Dirichlet rewarded space ID", error);
            return false;
        }
    }

    /**
     * Each early rejection notifies the script directly instead of going through finishRequest,
     * because no request is active yet and finishRequest would stay silent; a rejection while busy
     * leaves the running request untouched.
     */
    public static void showRewardedVideoAd(String placement) {
        if (!isActivityUsable(sActivity)) {
            notifyJS("error", "Dirichlet 聚合 SDK 无法获取当前 Android Activity");
            return;
        }
        if (!PrivacyActivity.hasPrivacyConsent(sActivity)) {
            notifyJS("error", "请先阅读并同意隐私政策");
            return;
        }
        if (sRequestInProgress) {
            notifyJS("error", "已有正在进行的 Dirichlet 激励广告");
            return;
        }
        if (!loadConfiguration()) {
            notifyJS("error", notEmpty(sConfigurationError)
                    ? sConfigurationError : "Dirichlet 聚合 SDK 配置不完整");
            return;
        }

        sRequestInProgress = true;
        sRewardVerified = false;
        sRewardCallbackReceived = false;
        sAdClosed = false;
        sAdShown = false;
        sPendingPlacement = safe(placement);
        // Claims a new id before posting, so callbacks left from any earlier request no longer
        // match.
        sActiveRequestId = ++sRequestSerial;
        // SDK initialization, loading and showing all happen on the UI thread, which also
        // serializes access to the static state.
        runOnUiThread(new Runnable() {
            @Override public void run() { initializeSdkIfNeeded(); }
        });
    }

    /**
     * Before the ad is visible, or after it closed, cancelling drops the request silently with no
     * script callback; while it plays, only the reward flags are cleared so the later close still
     * settles and reports.
     */
    public static void cancelRewardedVideoAd() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (!sRequestInProgress) return;
                if (!sAdShown || sAdClosed) {
                    abandonRequest();
                } else {
                    // 广告播放中时等待 onAdClose 再结算。
                    sRewardVerified = false;
                    sRewardCallbackReceived = false;
                }
            }
        });
    }

    /**
     * Validates in a fixed order and records the first failure, e.g. a media ID of "0" or "abc"
     * fails validPositiveLong and stops before the name is checked.
     */
    private static boolean loadConfiguration() {
        if (validPositiveLong(sMediaId) && notEmpty(sMediaName) && notEmpty(sMediaKey)
                && validPositiveLong(sRewardedSpaceId)) return true;
        if (sActivity == null) {
            sConfigurationError = "Dirichlet Android Activity 尚未就绪";
            return false;
        }
        try {
            ApplicationInfo info = sActivity.getPackageManager().getApplicationInfo(
                    sActivity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            sMediaId = readMetadata(metaData, META_MEDIA_ID);
            sMediaName = readMetadata(metaData, META_MEDIA_NAME);
            sMediaKey = readMetadata(metaData, META_MEDIA_KEY);
            sTapClientId = readMetadata(metaData, META_TAP_CLIENT_ID);
            sRewardedSpaceId = readMetadata(metaData, META_REWARDED_SPACE_ID);
            if (!validPositiveLong(sMediaId)) {
                sConfigurationError = "TAPADN_MEDIA_ID 未配置或格式不正确";
                return false;
            }
            if (!notEmpty(sMediaName)) {
                sConfigurationError = "TAPADN_MEDIA_NAME 未配置";
                return false;
            }
            if (!notEmpty(sMediaKey)) {
                sConfigurationError = "TAPADN_MEDIA_KEY 未配置";
                return false;
            }
            if (!validPositiveLong(sRewardedSpaceId)) {
                sConfigurationError = "TAPADN_REWARDED_SPACE_ID 未配置或格式不正确";
                return false;
            }
            sConfigurationError = "";
            return true;
        } catch (Throwable error) {
            sConfigurationError = "读取 Dirichlet Android 配置失败";
            Log.e(TAG, sConfigurationError, error);
            return false;
        }
    }

    private static void initializeSdkIfNeeded() {
        // The request may have been abandoned or cancelled between posting and running.
        if (!sRequestInProgress) return;
        if (!isActivityUsable(sActivity) || !PrivacyActivity.hasPrivacyConsent(sActivity)) {
            finishActiveRequest("error", "请先阅读并同意隐私政策");
            return;
        }
        if (sInitialized) {
            if (ensureAdNative()) loadRewardedVideoAd(sActiveRequestId);
            return;
        }
        // An initialization already pending will load the ad for whichever request is active when
        // it succeeds.
        if (sInitializing) return;
        if (!loadConfiguration()) {
            finishActiveRequest("error", notEmpty(sConfigurationError)
                    ? sConfigurationError : "Dirichlet 聚合 SDK 初始化条件不完整");
            return;
        }

        try {
            applyPangleInitializationGuard();
            // Debug logging in the SDK follows whether the app build is debuggable.
            boolean debug = (sActivity.getApplicationInfo().flags
                    & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            DirichletAdConfig.Builder builder = new DirichletAdConfig.Builder()
                    .withMediaId(Long.parseLong(sMediaId))
                    .withMediaName(sMediaName)
                    .withMediaKey(sMediaKey)
                    .withGameChannel("taptap")
                    .enableDebug(debug)
                    .shakeEnabled(false)
                    .withCustomController(new DirichletAdCustomController() {
                        @Override public boolean isCanUsePhoneState() { return false; }
                        @Override public boolean isCanUseLocation() { return false; }
                        @Override public boolean isCanUseWriteExternal() { return false; }
                        @Override public boolean alist() { return false; }
                        @Override public boolean isCanUseAndroidId() { return false; }
                        @Override public boolean isCanUseWifiState() { return true; }
                    });
            if (notEmpty(sTapClientId)) builder.withTapClientId(sTapClientId);

            // Set only after the builder succeeded; the catch below clears it in case init itself
            // throws.
            sInitializing = true;
            DirichletSdk.init(sActivity.getApplicationContext(), builder.build(),
                    new DirichletSdk.InitListener() {
                        @Override public void onInitSuccess() {
                            runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    sInitializing = false;
                                    sInitialized = true;
                                    sConfigurationError = "";
                                    Log.i(TAG, "Dirichlet mediation SDK initialized");
                                    // Reads sActiveRequestId when the callback runs, so a request
                                    // started while initialization was pending is the one that
                                    // loads.
                                    if (sRequestInProgress && ensureAdNative()) {
                                        loadRewardedVideoAd(sActiveRequestId);
                                    }
                                }
                            });
                        }

                        @Override public void onInitFail(final int code, final String message) {
                            runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    sInitializing = false;
                                    sInitialized = false;
                                    sConfigurationError = "Dirichlet 聚合 SDK 初始化失败（"
                                            + code + "）：" + safe(message);
                                    Log.e(TAG, sConfigurationError);
                                    // Does nothing visible if no request is active any more; the
                                    // error text stays in sConfigurationError for
                                    // getConfigurationError.
                                    finishActiveRequest("error", sConfigurationError);
                                }
                            });
                        }
                    });
        } catch (Throwable error) {
            sInitializing = false;
            sInitialized = false;
            sConfigurationError = "Dirichlet 聚合 SDK 初始化失败";
            Log.e(TAG, sConfigurationError, error);
            finishActiveRequest("error", sConfigurationError);
        }
    }

    /**
     * Disables Pangle's Huawei initialization hook before the SDK is initialized.
     */
    private static void applyPangleInitializationGuard() {
        try {
            // A failure here is only logged; initialization continues without the guard.
            GlobalParam.getInstance().closeHookHuaweiOnInit(true);
            Log.i(TAG, "Pangle Huawei initialization hook disabled");
        } catch (Throwable error) {
            Log.w(TAG, "Unable to disable Pangle Huawei initialization hook", error);
        }
    }

    /**
     * Reuses the cached loader; on failure it finishes the active request with an error, so
     * callers only need to check the result.
     */
    private static boolean ensureAdNative() {
        if (sAdNative != null) return true;
        if (!isActivityUsable(sActivity)) {
            finishActiveRequest("error", "Dirichlet 激励广告页面已关闭");
            return false;
        }
        try {
            sAdNative = DirichletAdManager.get().createAdNative(sActivity);
            if (sAdNative == null) {
                finishActiveRequest("error", "Dirichlet 广告加载器创建失败");
                return false;
            }
            return true;
        } catch (Throwable error) {
            Log.e(TAG, "Failed to create DirichletAdNative", error);
            finishActiveRequest("error", "Dirichlet 广告加载器创建失败");
            return false;
        }
    }

    private static void loadRewardedVideoAd(final long requestId) {
        if (!isActiveRequest(requestId) || sAdNative == null) return;
        // Read once here so the reward name and extra value agree even if state changes later.
        final String extra = sPendingPlacement;
        try {
            DirichletAdRequest request = new DirichletAdRequest.Builder()
                    .withSpaceId(Long.parseLong(sRewardedSpaceId))
                    .withRewardName(resolveRewardName(extra))
                    .withRewardAmount(1)
                    .withExtra1(extra)
                    .withUserId(resolveTapUserId())
                    .build();
            sAdNative.loadRewardVideoAd(request, new DirichletAdNative.RewardVideoAdListener() {
                @Override public void onError(final int code, final String message) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Log.w(TAG, "Rewarded ad load failed: code=" + code + ", message=" + safe(message));
                            // Keyed to the captured requestId, so a failure for an abandoned
                            // request is dropped.
                            finishRequest(requestId, "error", "广告加载失败（" + code + "）：" + safe(message));
                        }
                    });
                }

                @Override public void onRewardVideoAdLoad(final DirichletRewardVideoAd ad) {
                    runOnUiThread(new Runnable() {
                        // Delivery is moved to the UI thread before touching shared state.
                        @Override public void run() { showLoadedRewardAd(requestId, ad); }
                    });
                }
            });
        } catch (Throwable error) {
            Log.e(TAG, "Failed to request Dirichlet rewarded ad", error);
            finishRequest(requestId, "error", "Dirichlet 激励广告启动失败");
        }
    }

    private static void showLoadedRewardAd(final long requestId, final DirichletRewardVideoAd ad) {
        // An ad arriving for a request that is no longer active is destroyed immediately.
        if (!isActiveRequest(requestId)) {
            destroyRewardAd(ad);
            return;
        }
        boolean valid;
        try {
            valid = ad != null && ad.isValid();
        } catch (Throwable error) {
            Log.e(TAG, "Failed to validate Dirichlet rewarded ad", error);
            valid = false;
        }
        if (!valid) {
            destroyRewardAd(ad);
            finishRequest(requestId, "error", "Dirichlet 激励广告已失效，请重试");
            return;
        }
        // A second ad while one is already held is destroyed without ending the request, which
        // stays with the held ad.
        if (sRewardAd != null) {
            destroyRewardAd(ad);
            return;
        }
        sRewardAd = ad;
        // The listener is set before showing so no show, close or reward callback is missed.
        ad.setRewardAdInteractionListener(new DirichletRewardVideoAd.RewardAdInteractionListener() {
            @Override public void onAdClick() {
                Log.i(TAG, "Rewarded ad clicked");
            }

            @Override public void onAdShow() {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (!isActiveRequest(requestId)) return;
                        // Marks the point after which cancelRewardedVideoAd waits for the close
                        // instead of abandoning.
                        sAdShown = true;
                        Log.i(TAG, "Rewarded ad shown");
                    }
                });
            }

            @Override public void onAdClose() {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // A close for a stale request still releases its own ad if that ad is
                        // still held, and leaves a newer request's ad alone.
                        if (!isActiveRequest(requestId)) {
                            if (sRewardAd == ad) disposeRewardAd();
                            return;
                        }
                        // Settlement waits for close because the reward verdict may still be
                        // pending.
                        sAdClosed = true;
                        settleAfterClose(requestId);
                    }
                });
            }

            @Override public void onRewardVerify(final boolean rewardVerify, final int rewardAmount,
                    final String rewardName, final int errorCode, final String errorMsg) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (!isActiveRequest(requestId)) return;
                        sRewardCallbackReceived = true;
                        sRewardVerified = rewardVerify;
                        Log.i(TAG, "Reward verification=" + rewardVerify
                                + ", amount=" + rewardAmount
                                + ", name=" + safe(rewardName)
                                + ", code=" + errorCode
                                + ", message=" + safe(errorMsg));
                        // If the close came first and is waiting out the grace period, a reward
                        // arriving now settles at once; the delayed check then finds the request
                        // finished and does nothing.
                        if (sAdClosed) settleAfterClose(requestId);
                    }
                });
            }
        });
        try {
            // The activity can finish between loading and showing.
            if (!isActivityUsable(sActivity)) {
                finishRequest(requestId, "error", "Dirichlet 激励广告页面已关闭");
                return;
            }
            ad.showRewardVideoAd(sActivity);
        } catch (Throwable error) {
            Log.e(TAG, "Failed to show Dirichlet rewarded ad", error);
            finishRequest(requestId, "error", "Dirichlet 激励广告展示失败");
        }
    }

    /**
     * Example: close at 0 ms with no reward yet posts a check for 1000 ms; a verified reward at
     * 300 ms completes the request, while no reward by 1000 ms reports cancelled with the
     * not-fully-watched message.
     */
    private static void settleAfterClose(final long requestId) {
        if (!isActiveRequest(requestId) || !sAdClosed) return;
        // A verdict already received settles immediately, verified or not.
        if (sRewardCallbackReceived) {
            finishRequest(requestId,
                    sRewardVerified ? "completed" : "cancelled",
                    sRewardVerified ? "激励广告奖励验证通过" : "激励广告奖励验证未通过");
            return;
        }

        // 关闭回调和服务器奖励验证可能存在顺序差异。
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (!isActiveRequest(requestId) || !sAdClosed) return;
                finishRequest(requestId,
                        sRewardVerified ? "completed" : "cancelled",
                        sRewardVerified ? "激励广告奖励验证通过" : "未完整观看广告");
            }
        }, REWARD_SETTLE_DELAY_MS);
    }

    private static void finishActiveRequest(String status, String message) {
        finishRequest(sActiveRequestId, status, message);
    }

    /**
     * The isActiveRequest guard makes this run at most once per request, so duplicate error or
     * close callbacks produce a single script notification.
     */
    private static void finishRequest(long requestId, String status, String message) {
        if (!isActiveRequest(requestId)) return;
        sRequestInProgress = false;
        sRewardVerified = false;
        sRewardCallbackReceived = false;
        sAdClosed = false;
        sAdShown = false;
        sPendingPlacement = "";
        // The ad is destroyed before the script hears the result, so a new request started from
        // the callback finds no ad held.
        disposeRewardAd();
        notifyJS(status, message);
    }

    private static void abandonRequest() {
        // Bumping the id rather than only clearing the flag invalidates every pending callback of
        // the abandoned request.
        sActiveRequestId = ++sRequestSerial;
        sRequestInProgress = false;
        sRewardVerified = false;
        sRewardCallbackReceived = false;
        sAdClosed = false;
        sAdShown = false;
        sPendingPlacement = "";
        disposeRewardAd();
    }

    private static void disposeRewardAd() {
        // The field is cleared before destroy, so it ends up null even when destroy throws.
        DirichletRewardVideoAd ad = sRewardAd;
        sRewardAd = null;
        destroyRewardAd(ad);
    }

    private static void destroyRewardAd(DirichletRewardVideoAd ad) {
        if (ad == null) return;
        try {
            ad.destroy();
        } catch (Throwable error) {
            Log.w(TAG, "Failed to destroy rewarded ad", error);
        }
    }

    private static boolean isActiveRequest(long requestId) {
        // Both parts are needed: after finishRequest the id still matches, so the flag is what
        // rejects late callbacks.
        return sRequestInProgress && requestId == sActiveRequestId;
    }

    private static boolean isActivityUsable(Activity activity) {
        // A finishing or destroyed activity cannot host the ad or create a loader.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Falls back to a fixed local ID when no TapTap account is logged in, its open ID is blank, or
     * reading it throws.
     */
    private static String resolveTapUserId() {
        try {
            TapTapAccount account = TapTapLogin.getCurrentTapAccount();
            if (account != null && notEmpty(account.getOpenId())) {
                return account.getOpenId();
            }
        } catch (Throwable error) {
            Log.w(TAG, "Unable to read TapTap account for rewarded ad", error);
        }
        return "local_player";
    }

    /**
     * Unknown, empty or null placements get the default reward name.
     */
    private static String resolveRewardName(String placement) {
        if ("farmland_plot".equals(placement)) return "灵田田块";
        if ("farmland_yield_boost".equals(placement)) return "灵田灵泽";
        if ("territory_tribute_boost".equals(placement)) return "辖地福泽";
        return "山门刷新次数";
    }

    private static void evalJSCallback(final String json) {
        CocosHelper.runOnGameThread(new Runnable() {
            @Override public void run() {
                try {
                    // JSONObject.quote turns the JSON text into a JavaScript string literal, so
                    // the script callback receives a string to parse; the existence check avoids
                    // an error when no callback is registered.
                    String code = "if(globalThis.__tapAdnRewardedCallback){globalThis.__tapAdnRewardedCallback("
                            + JSONObject.quote(json) + ");}";
                    CocosJavascriptJavaBridge.evalString(code);
                } catch (Throwable error) {
                    Log.e(TAG, "Failed to dispatch Dirichlet callback to JavaScript", error);
                }
            }
        });
    }

    /**
     * Payload is {"type": status, "message": message}, where status is "error", "completed" or
     * "cancelled" in this class.
     */
    private static void notifyJS(String status, String message) {
        try {
            JSONObject result = new JSONObject();
            result.put("type", safe(status));
            result.put("message", safe(message));
            evalJSCallback(result.toString());
        } catch (JSONException error) {
            Log.e(TAG, "Failed to create Dirichlet callback JSON", error);
        }
    }

    /**
     * Missing bundle or key yields an empty string; non-string values, such as numbers the
     * manifest stores as integers, are converted with String.valueOf and trimmed.
     */
    private static String readMetadata(Bundle metaData, String key) {
        if (metaData == null) return "";
        Object value = metaData.get(key);
        return value == null ? "" : String.valueOf(value).trim();
    }

    private static void runOnUiThread(Runnable runnable) {
        Activity activity = sActivity;
        if (activity != null) activity.runOnUiThread(runnable);
        else new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * For example "42" passes and "0", "-5" and "abc" fail; values with surrounding spaces fail
     * parsing, which is why readMetadata trims.
     */
    private static boolean validPositiveLong(String value) {
        if (!notEmpty(value)) return false;
        try { return Long.parseLong(value) > 0L; }
        catch (NumberFormatException ignored) { return false; }
    }

    private static boolean notEmpty(String value) {
        return value != null && !value.trim().isEmpty();
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
