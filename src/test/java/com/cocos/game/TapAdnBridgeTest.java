/*
 * Robolectric tests of the bridge that shows rewarded ads for the game's scripts. Each test starts
 * a game activity, optionally after tapping agree on the privacy screen, and attaches it to the
 * bridge. It also notes how many scripts the script bridge already holds, so only scripts sent
 * during the test are checked. await and advance run the SDK threads and the main looper, and
 * findText locates the ad's Close text. The checks read the reported outcome: error, completed,
 * cancelled, or no script at all.
 */
package com.cocos.game;

import static com.tapsdk.tapad.group.AdTestSupport.advance;
import static com.tapsdk.tapad.group.AdTestSupport.await;
import static com.tapsdk.tapad.group.AdTestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.View;

import com.cocos.lib.CocosJavascriptJavaBridge;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The bridge keeps its settings once read and the SDK once initialized, so the test that changes
 * the settings runs first and the cancel test runs while the first initialization is pending.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TapAdnBridgeTest {

    /**
     * The current test's game activity; endGame detaches it from the bridge after each test.
     */
    private ActivityController<Activity> game;
    private int scriptsBefore;

    private Activity startGame(boolean consent) {
        if (consent) {
            // Tapping agree on a new privacy activity gives consent before the game starts.
            Robolectric.buildActivity(PrivacyActivity.class).setup().get().findViewById(R.id.privacy_agree).performClick();
        }
        game = Robolectric.buildActivity(Activity.class).setup();
        TapAdnBridge.attachActivity(game.get());
        scriptsBefore = CocosJavascriptJavaBridge.scripts().size();
        return game.get();
    }

    @After
    public void endGame() {
        TapAdnBridge.detachActivity(game.get());
    }

    private List<String> newScripts() {
        List<String> all = CocosJavascriptJavaBridge.scripts();
        return all.subList(scriptsBefore, all.size());
    }

    private void awaitScript() {
        // Runs the SDK threads until this test has sent a script, failing after ten seconds.
        await(() -> !newScripts().isEmpty());
    }

    private View content() {
        return game.get().findViewById(android.R.id.content);
    }

    @Test
    public void a_settingsThatAreNotPositiveNumbersAreRefused() {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Sets the rewarded space id in the app's manifest metadata to -5, so configuration must
        // be refused.
        info.applicationInfo.metaData.putString("tapadn.rewarded_space_id", "-5");
        startGame(true);

        assertFalse(TapAdnBridge.isConfigured());
        assertFalse(TapAdnBridge.hasRewardedSpaceId());
        assertEquals("TAPADN_REWARDED_SPACE_ID 未配置或格式不正确", TapAdnBridge.getConfigurationError());
        TapAdnBridge.showRewardedVideoAd("farmland_plot");
        // Even unconfigured, the show request is answered with an error script.
        awaitScript();
        assertTrue(newScripts().get(0).contains("\\\"type\\\":\\\"error\\\""));
    }

    @Test
    public void c_consentedRequestIsWatchedClosedAndCompletedForTheScript() {
        startGame(true);
        assertTrue(TapAdnBridge.isConfigured());
        TapAdnBridge.showRewardedVideoAd("farmland_plot");
        await(() -> findText(content(), "Close") != null);
        // Letting 5000 ms pass before tapping Close yields completed, whereas test f's immediate
        // tap yields cancelled.
        advance(5000);
        findText(content(), "Close").performClick();
        awaitScript();

        assertEquals(1, newScripts().size());
        // The script calls the page's global rewarded callback only if it exists, passing the
        // event as escaped JSON text.
        assertTrue(newScripts().get(0), newScripts().get(0).startsWith(
                "if(globalThis.__tapAdnRewardedCallback){globalThis.__tapAdnRewardedCallback(\"{\\\"type\\\":\\\"completed\\\""));
    }

    @Test
    public void d_requestsWithoutConsentOrWhileOneIsInFlightReportTheirError() {
        startGame(false);
        TapAdnBridge.showRewardedVideoAd("farmland_plot");
        awaitScript();
        assertTrue(newScripts().get(0).contains("请先阅读并同意隐私政策"));

        Robolectric.buildActivity(PrivacyActivity.class).setup().get().findViewById(R.id.privacy_agree).performClick();
        TapAdnBridge.showRewardedVideoAd("farmland_plot");
        // This second request arrives while the first is still in flight, and the second script
        // carries the in-flight error.
        TapAdnBridge.showRewardedVideoAd("farmland_plot");
        await(() -> newScripts().size() == 2);
        assertTrue(newScripts().get(1).contains("已有正在进行的 Dirichlet 激励广告"));
    }

    @Test
    public void b_cancelBeforeTheAdShowsSendsNothing() {
        startGame(true);
        TapAdnBridge.showRewardedVideoAd("farmland_plot");
        TapAdnBridge.cancelRewardedVideoAd();
        // The wait ends when the SDK logs its initialization, so cancel was called while
        // initialization was still pending.
        await(() -> ShadowLog.getLogsForTag("TapAdnBridge").stream()
                .anyMatch(log -> log.msg.equals("Dirichlet mediation SDK initialized")));
        // Ten seconds of main-looper time with no script and no Close view shows the cancelled
        // request was never shown.
        advance(10_000);

        assertEquals(List.of(), newScripts());
        assertEquals(null, findText(content(), "Close"));
    }

    @Test
    public void e_callbacksOfAnAbandonedRequestAreDropped() {
        startGame(true);
        TapAdnBridge.showRewardedVideoAd("farmland_plot");
        await(() -> findText(content(), "Close") != null);
        // Detaching and reattaching the same activity abandons the request already shown.
        TapAdnBridge.detachActivity(game.get());
        TapAdnBridge.attachActivity(game.get());
        advance(5000);
        View close = findText(content(), "Close");
        // Close may be gone after reattaching, so it is tapped only when found.
        if (close != null) close.performClick();
        advance(2000);

        assertEquals(List.of(), newScripts());
    }

    @Test
    public void f_closingBeforeTheRewardSettlesAsCancelledAfterTheSettleDelay() {
        startGame(true);
        TapAdnBridge.showRewardedVideoAd("farmland_plot");
        await(() -> findText(content(), "Close") != null);
        findText(content(), "Close").performClick();
        // No script at 900 ms but a cancelled one by 1100 ms places the settle delay between those
        // two times.
        advance(900);
        assertEquals(List.of(), newScripts());
        advance(200);
        awaitScript();

        assertTrue(newScripts().get(0), newScripts().get(0).contains("\\\"type\\\":\\\"cancelled\\\""));
    }
}
