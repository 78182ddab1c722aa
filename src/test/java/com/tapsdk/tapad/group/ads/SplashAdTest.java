/*
 * Loads a splash ad through the SDK's ad native and shows it in a FrameLayout inside a fully
 * set-up Robolectric activity. Every listener callback is logged as a string in one list, so each
 * test can assert the exact order of show, click and close. The show helper waits for the load
 * before it attaches the interaction listener and calls show. It returns only after the show
 * callback has fired, so each test starts from an ad already on screen.
 */
package com.tapsdk.tapad.group.ads;

import static com.tapsdk.tapad.group.AdTestSupport.advance;
import static com.tapsdk.tapad.group.AdTestSupport.await;
import static com.tapsdk.tapad.group.AdTestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.AdTestSupport;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

    private Activity activity;
    private FrameLayout container;
    /**
     * Load errors are logged here too, as "error <code>". Any such entry would break the
     * exact-order assertions, so a failed load shows up as a list mismatch.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // The activity is fully set up so the container is attached to a window before any ad is
        // shown into it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        AdTestSupport.initSdk();
    }

    private void show(String query) {
        // The one-element array lets the anonymous load listener pass the ad out, because captured
        // locals must be effectively final.
        DirichletSplashAd[] loaded = new DirichletSplashAd[1];
        DirichletAdManager.get().createAdNative(activity).loadSplashAd(AdTestSupport.request(query),
                new DirichletAdNative.SplashAdListener() {
                    @Override public void onSplashAdLoad(DirichletSplashAd ad) { loaded[0] = ad; }
                    @Override public void onError(int code, String message) { events.add("error " + code); }
                });
        await(() -> loaded[0] != null);
        // The interaction listener is attached only after the load has finished, and before show,
        // so the show callback cannot be missed.
        loaded[0].setSplashInteractionListener(new DirichletSplashAd.AdInteractionListener() {
            @Override public void onAdShow() { events.add("show"); }
            @Override public void onAdClick() { events.add("click"); }
            @Override public void onAdClose() { events.add("close"); }
        });
        loaded[0].show(container);
        await(() -> events.contains("show"));
    }

    @Test
    public void coreSplashShowsIsClickedAndEndsWhenItsTimeIsUp() {
        show("duration=3000");
        assertNotNull(findText(container, "Skip"));
        findText(container, "Stand-in splash ad").performClick();
        // The query sets a 3000 ms duration. After 2900 ms the ad is 100 ms short of its end, so
        // only show and click are expected. The next 100 ms reaches 3000 ms, where close is
        // expected.
        advance(2900);
        assertEquals(List.of("show", "click"), events);
        advance(100);
        await(() -> events.contains("close"));

        assertEquals(List.of("show", "click", "close"), events);
        // Ending the ad is expected to remove its views from the container as well.
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void refusedCreativeShowsTheAndroidFallbackUntilSkipped() {
        // With kind=web, the test expects a fallback screen with a "Skip 5" label. Pressing it
        // should produce show then close, with no click in between.
        show("kind=web");
        findText(container, "Skip 5").performClick();
        await(() -> events.contains("close"));

        assertEquals(List.of("show", "close"), events);
        assertEquals(0, container.getChildCount());
    }
}
