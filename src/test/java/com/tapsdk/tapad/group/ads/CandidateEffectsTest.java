package com.tapsdk.tapad.group.ads;

import static com.tapsdk.tapad.group.AdTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tapsdk.tapad.adapter.standin.StandInAdLoader;
import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.AdTestSupport;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.adapter.AdapterAdLoader;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CandidateEffectsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdTestSupport.initSdk();
        // Cleared after init, so facts[0] in the first test is the first fact logged by the
        // candidate itself.
        ShadowLog.reset();
    }

    /**
     * Messages only, in logging order, for a single tag.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private MediationRewardSession candidate() {
        AdapterRewardSession[] session = new AdapterRewardSession[1];
        new StandInAdLoader().loadReward(activity, AdTestSupport.request(""), new AdapterAdLoader.Callback<AdapterRewardSession>() {
            @Override public void onLoaded(AdapterRewardSession loaded) { session[0] = loaded; }
            @Override public void onError(int code, String message) { }
        });
        return new MediationRewardSession(session[0]);
    }

    @Test
    public void candidateEventsReachTelemetryWithTheirFacts() {
        MediationRewardSession candidate = candidate();
        candidate.won("request-1", AdNetworkType.STAND_IN);
        await(() -> logs("StandInAdLoader").stream().anyMatch(log -> log.endsWith("won at 100")));
        // Reports a space show with this activity; the fact checked below carries its class name,
        // android.app.Activity.
        candidate.effects().spaceShow(candidate, activity);
        // A render failure with a null view, code 3 and message "a"; the matching fact must carry
        // the code, the message and a numeric hash of the message.
        candidate.onRenderFailure(null, 3, "a");

        List<String> facts = logs("MediationControlBridge");
        // The track id comes from the candidate itself, so the first fact is tied to this session
        // and not to one from another load.
        String track = "\"ad_track_id\":\"" + candidate.getTrackId() + "\"";
        assertTrue(facts.get(0), facts.get(0).startsWith("candidate_fact 14 ") && facts.get(0).contains(track));
        assertTrue(facts.stream().anyMatch(f -> f.startsWith("candidate_fact 24 ") && f.contains("\"is_win\":true")));
        assertTrue(facts.stream().anyMatch(f -> f.startsWith("candidate_fact 23 ")
                && f.contains("\"activity_name\":\"android.app.Activity\"")));
        assertTrue(facts.stream().anyMatch(f -> f.startsWith("candidate_fact 49 ") && f.contains("\"error_code\":3")
                && f.contains("\"error_msg\":\"a\"") && f.contains("\"error_msg_hash\":97")));
    }

    @Test
    public void anAppsOwnBiddingResultIsLoggedForTheLoadedAd() {
        DirichletInterstitialAd[] loaded = new DirichletInterstitialAd[1];
        DirichletAdManager.get().createAdNative(activity).loadInterstitialAd(AdTestSupport.request(""),
                new DirichletAdNative.InterstitialAdListener() {
                    @Override public void onInterstitialAdLoad(DirichletInterstitialAd ad) { loaded[0] = ad; }
                    @Override public void onError(int code, String message) { }
                });
        await(() -> loaded[0] != null);
        // The app reports its own bidding result: mediaWin's 80 shows up as second_price, and
        // mediaLoss's 120, reason and winner show up as win_price, loss_reason and win_bidder.
        loaded[0].mediaWin(80);
        loaded[0].mediaLoss(120, "outbid", "other");

        List<String> facts = logs("MediationControlBridge");
        assertTrue(facts.stream().anyMatch(f -> f.startsWith("candidate_fact 33 ") && f.contains("\"second_price\":80")));
        assertTrue(facts.stream().anyMatch(f -> f.startsWith("candidate_fact 32 ") && f.contains("\"win_price\":120")
                && f.contains("\"loss_reason\":\"outbid\"") && f.contains("\"win_bidder\":\"other\"")));
    }

    @Test
    public void aNoticeReachesTheAdOnlyWhenItsBillingClaimSucceeds() {
        MediationRewardSession candidate = candidate();
        candidate.won("request-1", AdNetworkType.STAND_IN);
        // After the win, a loss to another network is reported for the same candidate; advancing
        // 10 ms lets any asynchronous notice run.
        candidate.effects().innerLoss(candidate, "outbid", AdNetworkType.PANGLE);
        AdTestSupport.advance(10);

        // The loader saw one won notice and no lost notice: the loss was logged as its own fact
        // but never reached the ad.
        assertEquals(1, logs("StandInAdLoader").stream().filter(log -> log.contains(" won at ")).count());
        assertEquals(0, logs("StandInAdLoader").stream().filter(log -> log.contains(" lost to ")).count());
        assertTrue(logs("MediationControlBridge").stream().anyMatch(f -> f.startsWith("candidate_fact 9 ")));
        // Exactly one fact 24, so the loss did not log a second one.
        assertEquals(1, logs("MediationControlBridge").stream().filter(f -> f.startsWith("candidate_fact 24 ")).count());
    }
}
