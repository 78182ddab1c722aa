/*
 * Turns ad-candidate lifecycle events into numbered fact maps and submits each one through
 * MediationControlBridge. These events cover bidding outcomes, views, shows, clicks, closes,
 * rewards, video and downloads. Every event first builds a base map with statusFacts (track id,
 * optional error fields, activity class name, measured view size, splash extras) and then adds its
 * own keys before calling reportCandidateFact. The four win/loss methods report at once, then
 * claim provider billing for the ad's track id on the runtime queue. Only if that claim succeeds
 * do they report fact 24 and notify the inner ad. The one piece of instance state is a screenshot
 * effect, requested in onShow and cancelled in onClose and onDestroy.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.util.HashMap;
import java.util.Map;

final class MediationCandidateEffects {
    /**
     * Shared by onShow, which requests it, and onClose and onDestroy, which cancel it, so a
     * pending screenshot request for this candidate does not outlive the ad.
     */
    private final MediationScreenshotEffect screenshotEffect = new MediationScreenshotEffect();

    public MediationCandidateEffects() {}

    /**
     * Null or empty gives false, so onDestroy skips the report when there is no track id; "t1"
     * gives true.
     */
    public static boolean shouldReportDestroy(String trackId) {
        return trackId != null && !trackId.isEmpty();
    }

    /**
     * innerAd must be non-null because its track id is read unconditionally. Every other key is
     * added only when its input is present, so callers pass 0, "" and nulls to leave fields out.
     */
    public static Map<String, Object> statusFacts(
            DirichletAd innerAd,
            int errorCode,
            String message,
            Activity activity,
            View view) {
        Map<String, Object> facts = new HashMap<>();
        facts.put("ad_track_id", innerAd.getTrackId());
        // Zero is treated as "no error", so the error_code key is left out rather than stored as
        // 0.
        if (errorCode != 0) {
            facts.put("error_code", errorCode);
        }
        // Any non-zero code forces an error_msg key, even when the message is empty or null. For
        // example, code 3 with "" stores error_code 3 and error_msg "" but no hash, because the
        // hash needs a non-empty message.
        if (!TextUtils.isEmpty(message) || errorCode != 0) {
            facts.put("error_msg", message);
            if (!TextUtils.isEmpty(message)) {
                facts.put("error_msg_hash", message.hashCode());
            }
        }
        // Checks the component name for null before reading its class name.
        if (activity != null && activity.getComponentName() != null) {
            facts.put("activity_name", activity.getComponentName().getClassName());
        }
        if (view != null) {
            // These are the sizes from the view's last measure pass, so an unmeasured view reports
            // 0 by 0.
            facts.put("width", view.getMeasuredWidth());
            facts.put("height", view.getMeasuredHeight());
        }
        // Splash sessions append their own telemetry keys and receive the same view, which may be
        // null.
        if (innerAd instanceof MediationNativeSplashSession) {
            ((MediationNativeSplashSession) innerAd).addTelemetryFacts(facts, view);
        }
        return facts;
    }

    /**
     * Fact 9 is reported unconditionally. Fact 24 and the inner ad's loss notice follow only after
     * a billing claim made with skipWinNotice true and firstWin false.
     */
    public void innerLoss(DirichletAd innerAd, String reason, AdNetworkType winner) {
        reportCandidateFact(9, statusFacts(innerAd, 0, "", null, null));
        runIfProviderBillingClaimed(innerAd, true, false, () -> {
            Map<String, Object> facts = statusFacts(innerAd, 0, "", null, null);
            facts.put("is_win", false);
            facts.put("loss_reason", reason);
            facts.put("win_bidder", winner != null ? winner.getName() : "");
            reportCandidateFact(24, facts);
            // The inner ad gets the scheduler's first price and an empty reason; the reason
            // argument is recorded only in fact 24.
            innerAd.innerLoss(
                    innerAd.schedulerFirstPrice(),
                    "",
                    winner != null ? winner.getName() : "");
        });
    }

    /**
     * Fact 14 goes out immediately. The claim uses skipWinNotice true and firstWin true, and the
     * inner ad is then told of its win with the scheduler's second and original prices.
     */
    public void innerWin(DirichletAd innerAd, AdNetworkType winner) {
        reportCandidateFact(14, statusFacts(innerAd, 0, "", null, null));
        runIfProviderBillingClaimed(innerAd, true, true, () -> {
            Map<String, Object> facts = statusFacts(innerAd, 0, "", null, null);
            facts.put("is_win", true);
            reportCandidateFact(24, facts);
            innerAd.innerWin(
                    innerAd.schedulerSecondPrice(),
                    innerAd.schedulerOriginalPrice(),
                    winner == null ? "" : winner.getName());
        });
    }

    /**
     * Media-side loss: fact 32 is always sent, with a null reason or winner replaced by "". The
     * billing claim here passes skipWinNotice false.
     */
    public void mediaLoss(DirichletAd innerAd, long firstPrice, String reason, String winner) {
        Map<String, Object> resultFacts = statusFacts(innerAd, 0, "", null, null);
        resultFacts.put("win_price", firstPrice);
        resultFacts.put("loss_reason", reason == null ? "" : reason);
        resultFacts.put("win_bidder", winner != null ? winner : "");
        reportCandidateFact(32, resultFacts);
        runIfProviderBillingClaimed(innerAd, false, false, () -> {
            Map<String, Object> facts = statusFacts(innerAd, 0, "", null, null);
            facts.put("is_win", false);
            facts.put("first_price", firstPrice);
            // Inside the claimed action the raw winner and reason are used, so nulls can reach
            // fact 24 and innerLoss, unlike in fact 32.
            facts.put("win_bidder", winner);
            facts.put("loss_reason", reason);
            reportCandidateFact(24, facts);
            innerAd.innerLoss(firstPrice, reason, winner);
        });
    }

    /**
     * Fact 33 carries the media second price. After a claim with skipWinNotice false and firstWin
     * true, that same price is passed to innerWin with an empty winner name.
     */
    public void mediaWin(DirichletAd innerAd, long secondPrice) {
        Map<String, Object> resultFacts = statusFacts(innerAd, 0, "", null, null);
        resultFacts.put("second_price", secondPrice);
        reportCandidateFact(33, resultFacts);
        runIfProviderBillingClaimed(innerAd, false, true, () -> {
            Map<String, Object> facts = statusFacts(innerAd, 0, "", null, null);
            facts.put("is_win", true);
            facts.put("second_price", secondPrice);
            reportCandidateFact(24, facts);
            innerAd.innerWin(secondPrice, innerAd.schedulerOriginalPrice(), "");
        });
    }

    public void spaceGetView(DirichletAd innerAd, View view) {
        reportCandidateFact(22, statusFacts(innerAd, 0, "", null, view));
    }

    public void spaceShow(DirichletAd innerAd, Activity activity) {
        reportCandidateFact(23, statusFacts(innerAd, 0, "", activity, null));
    }

    public void codebitGetView(DirichletAd innerAd, View view) {
        reportCandidateFact(7, statusFacts(innerAd, 0, "", null, view));
    }

    public void codebitShow(DirichletAd innerAd, Activity activity) {
        reportCandidateFact(13, statusFacts(innerAd, 0, "", activity, null));
    }

    /**
     * The screenshot is cancelled even when nothing is reported. A null ad or empty track id
     * returns before statusFacts, which would otherwise dereference the ad.
     */
    public void onDestroy(DirichletAd innerAd) {
        screenshotEffect.cancel();
        if (!shouldReportDestroy(innerAd == null ? "" : innerAd.getTrackId())) {
            return;
        }
        reportCandidateFact(15, statusFacts(innerAd, 0, "", null, null));
    }

    public void onItemClick(DirichletAd innerAd, View view) {
        reportCandidateFact(46, statusFacts(innerAd, 0, "", null, view));
    }

    /**
     * Fact 61 includes both activity and view. Splash sessions also record the click trigger
     * level.
     */
    public void selfNativeClick(DirichletAd innerAd, Activity activity, View view, int clickTriggerLevel) {
        Map<String, Object> facts = statusFacts(innerAd, 0, "", activity, view);
        if (innerAd instanceof MediationNativeSplashSession) {
            ((MediationNativeSplashSession) innerAd).addCoreTriggerFact(facts, clickTriggerLevel);
        }
        reportCandidateFact(61, facts);
    }

    public void onItemElseClick(DirichletAd innerAd, View view) {
        reportCandidateFact(47, statusFacts(innerAd, 0, "", null, view));
    }

    public void onItemShow(DirichletAd innerAd, View view) {
        reportCandidateFact(48, statusFacts(innerAd, 0, "", null, view));
    }

    /**
     * onClick and onCreativeClick share fact 39 and differ only by the is_creative key.
     */
    public void onClick(DirichletAd innerAd, View view) {
        reportCandidateFact(39, statusFacts(innerAd, 0, "", null, view));
    }

    public void onCreativeClick(DirichletAd innerAd, View view) {
        Map<String, Object> facts = statusFacts(innerAd, 0, "", null, view);
        facts.put("is_creative", true);
        reportCandidateFact(39, facts);
    }

    /**
     * The ad is destroyed last, after the fact map has been built from it.
     */
    public void onClose(DirichletAd innerAd) {
        screenshotEffect.cancel();
        reportCandidateFact(40, statusFacts(innerAd, 0, "", null, null));
        innerAd.destroy();
    }

    /**
     * Shares fact 40 with onClose but neither cancels the screenshot nor destroys the ad.
     */
    public void onAdTimeOver(DirichletAd innerAd) {
        reportCandidateFact(40, statusFacts(innerAd, 0, "", null, null));
    }

    /**
     * The reward error code and message follow the statusFacts rules, and reward_source is added
     * only when non-empty.
     */
    public void onRewardVerify(
            DirichletAd innerAd,
            boolean rewardVerify,
            int rewardAmount,
            String rewardName,
            int errorCode,
            String errorMsg,
            String sourceSdkNetworkType) {
        Map<String, Object> facts = statusFacts(innerAd, errorCode, errorMsg, null, null);
        facts.put("reward_amount", rewardAmount);
        facts.put("reward_name", rewardName);
        facts.put("reward_verify", rewardVerify);
        if (!TextUtils.isEmpty(sourceSdkNetworkType)) {
            facts.put("reward_source", sourceSdkNetworkType);
        }
        reportCandidateFact(28, facts);
    }

    public void onSkip(DirichletAd innerAd) {
        reportCandidateFact(53, statusFacts(innerAd, 0, "", null, null));
    }

    /**
     * Reports fact 51 before requesting a screenshot of the shown view.
     */
    public void onShow(DirichletAd innerAd, View view) {
        reportCandidateFact(51, statusFacts(innerAd, 0, "", null, view));
        screenshotEffect.request(innerAd, view);
    }

    /**
     * A null reason is stored as "", and the value key appears only when extra is non-null.
     */
    public void onInvalidShow(DirichletAd innerAd, View view, String invalidReason, Object extra) {
        Map<String, Object> facts = statusFacts(innerAd, 0, "", null, view);
        facts.put("invalid_reason", invalidReason == null ? "" : invalidReason);
        if (extra != null) {
            facts.put("value", extra);
        }
        reportCandidateFact(76, facts);
    }

    public void onVideoPrepared(DirichletAd innerAd) {
        reportCandidateFact(57, statusFacts(innerAd, 0, "", null, null));
    }

    /**
     * The render failure type is used as the error code, so type 0 with an empty message records
     * no error keys.
     */
    public void onRenderFail(DirichletAd innerAd, View view, int type, String message) {
        reportCandidateFact(49, statusFacts(innerAd, type, message, null, view));
    }

    public void onRenderSuccess(DirichletAd innerAd, View view) {
        reportCandidateFact(50, statusFacts(innerAd, 0, "", null, view));
    }

    public void onVideoStart(DirichletAd innerAd) {
        reportCandidateFact(59, statusFacts(innerAd, 0, "", null, null));
    }

    public void onVideoPause(DirichletAd innerAd) {
        reportCandidateFact(56, statusFacts(innerAd, 0, "", null, null));
    }

    public void onVideoResume(DirichletAd innerAd) {
        reportCandidateFact(58, statusFacts(innerAd, 0, "", null, null));
    }

    public void onVideoComplete(DirichletAd innerAd, long duration) {
        Map<String, Object> facts = statusFacts(innerAd, 0, "", null, null);
        facts.put("video_duration", duration);
        reportCandidateFact(54, facts);
    }

    public void onVideoError(DirichletAd innerAd, int errorCode, String errorMsg) {
        reportCandidateFact(55, statusFacts(innerAd, errorCode, errorMsg, null, null));
    }

    /**
     * currentBytes fills the totalBytes slot and so lands in apk_size; the other two byte counts
     * are 0.
     */
    public void onDownloadStart(DirichletAd innerAd, long currentBytes, String packageName, String fileName) {
        reportCandidateFact(44, getStatusDownloadLogMap(
                innerAd,
                currentBytes,
                0L,
                0L,
                packageName,
                fileName,
                0,
                ""));
    }

    public void onDownloadComplete(
            DirichletAd innerAd,
            long totalBytes,
            long currentBytes,
            String packageName,
            String fileName) {
        reportCandidateFact(42, getStatusDownloadLogMap(
                innerAd,
                totalBytes,
                currentBytes,
                0L,
                packageName,
                fileName,
                0,
                ""));
    }

    public void onDownloadError(
            DirichletAd innerAd,
            long totalBytes,
            long currentBytes,
            long progressBytes,
            String packageName,
            String fileName,
            int errorCode,
            String errorMsg) {
        reportCandidateFact(41, getStatusDownloadLogMap(
                innerAd,
                totalBytes,
                currentBytes,
                progressBytes,
                packageName,
                fileName,
                errorCode,
                errorMsg));
    }

    public void onDownloadPause(
            DirichletAd innerAd,
            long totalBytes,
            long currentBytes,
            long progressBytes,
            String packageName,
            String fileName) {
        reportCandidateFact(43, getStatusDownloadLogMap(
                innerAd,
                totalBytes,
                currentBytes,
                progressBytes,
                packageName,
                fileName,
                0,
                ""));
    }

    /**
     * The cancel and confirm events, facts 29 to 31, carry no byte or file keys.
     */
    public void onDownloadCancel(DirichletAd innerAd) {
        reportCandidateFact(29, getStatusLogMap(innerAd, 0, "", null, null));
    }

    public void onDownloadConfirm(DirichletAd innerAd) {
        reportCandidateFact(30, getStatusLogMap(innerAd, 0, "", null, null));
    }

    public void onDownloadWindowConfirm(DirichletAd innerAd) {
        reportCandidateFact(31, getStatusLogMap(innerAd, 0, "", null, null));
    }

    /**
     * Same shape as onDownloadStart, but under fact 45.
     */
    public void onInstalled(DirichletAd innerAd, long currentBytes, String packageName, String fileName) {
        reportCandidateFact(45, getStatusDownloadLogMap(
                innerAd,
                currentBytes,
                0L,
                0L,
                packageName,
                fileName,
                0,
                ""));
    }

    private Map<String, Object> getStatusLogMap(
            DirichletAd innerAd,
            int errorCode,
            String message,
            Activity activity,
            View view) {
        return statusFacts(innerAd, errorCode, message, activity, view);
    }

    /**
     * Parameters map to keys as totalBytes to apk_size, currentBytes to download_total_bytes and
     * progressBytes to download_total_curr_bytes. For example, an error call with 1000, 400 and 50
     * stores apk_size 1000, download_total_bytes 400 and download_total_curr_bytes 50.
     */
    private Map<String, Object> getStatusDownloadLogMap(
            DirichletAd innerAd,
            long totalBytes,
            long currentBytes,
            long progressBytes,
            String packageName,
            String fileName,
            int errorCode,
            String errorMsg) {
        Map<String, Object> facts = getStatusLogMap(innerAd, errorCode, errorMsg, null, null);
        facts.put("apk_size", totalBytes);
        facts.put("download_app_name", packageName);
        facts.put("download_total_bytes", currentBytes);
        facts.put("download_total_curr_bytes", progressBytes);
        facts.put("download_file_name", fileName);
        return facts;
    }

    // Claims provider billing on the runtime queue; the action runs on the main thread only if the claim succeeds.
    private static void runIfProviderBillingClaimed(
            DirichletAd innerAd,
            boolean skipWinNotice,
            boolean firstWin,
            Runnable action) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        Runnable claimedAction = () -> {
            if (MediationRuntimeCoreBridge.claimProviderBilling(
                    innerAd.getTrackId(),
                    skipWinNotice,
                    firstWin)) {
                AsyncExecutor.runOnMain(action);
            }
        };
        // When already on the runtime queue, the claim runs inline instead of being posted again,
        // so it happens synchronously in the caller's order.
        if (runtime.isOnRuntimeQueue()) {
            claimedAction.run();
        } else {
            runtime.runOnRuntimeQueue(claimedAction);
        }
    }

    /**
     * Every fact in this class goes out through this one call, with the numeric id selecting the
     * fact type.
     */
    public void reportCandidateFact(int factId, Map<String, Object> properties) {
        MediationControlBridge.submitCandidateFact(factId, properties);
    }
}
