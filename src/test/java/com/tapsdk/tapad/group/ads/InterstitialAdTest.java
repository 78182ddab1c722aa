/*
 * Covers interstitial ads loaded through the ad-native object and shown in the activity. The show
 * helper loads with a query, attaches an interaction listener and waits for the show event. Tests
 * then click the ad's views or tap the window, and check the order of show, click and close and
 * that the ad's views are gone afterwards. A playable creative is expected to come up as a fixed
 * shell whose close button does nothing at first and works after 3000 ms.
 */
package com.tapsdk.tapad.group.ads;

import static com.tapsdk.tapad.group.AdTestSupport.advance;
import static com.tapsdk.tapad.group.AdTestSupport.await;
import static com.tapsdk.tapad.group.AdTestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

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
public class InterstitialAdTest {

    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdTestSupport.initSdk();
    }

    private View content() {
        return activity.findViewById(android.R.id.content);
    }

    private void show(String query) {
        DirichletInterstitialAd[] loaded = new DirichletInterstitialAd[1];
        DirichletAdManager.get().createAdNative(activity).loadInterstitialAd(AdTestSupport.request(query),
                new DirichletAdNative.InterstitialAdListener() {
                    @Override public void onInterstitialAdLoad(DirichletInterstitialAd ad) { loaded[0] = ad; }
                    @Override public void onError(int code, String message) { events.add("error " + code); }
                });
        // The load error only appends to events, so this wait passes only on a successful load.
        await(() -> loaded[0] != null);
        loaded[0].setInteractionListener(new DirichletInterstitialAd.InterstitialAdInteractionListener() {
            @Override public void onAdShow() { events.add("show"); }
            @Override public void onAdClick() { events.add("click"); }
            @Override public void onAdClose() { events.add("close"); }
        });
        loaded[0].show(activity);
        await(() -> events.contains("show"));
    }

    /** A finger's tap at the middle of the view. */
    private static void tap(View view) {
        // The centre of the view; on a view not yet laid out both are 0.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; the up
        // comes 10 ms after the down at the same point.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void coreInterstitialShowsIsClickedAndCloses() {
        show("");
        findText(content(), "Stand-in interstitial ad").performClick();
        await(() -> events.contains("click"));
        findText(content(), "Close").performClick();
        await(() -> events.contains("close"));

        assertEquals(List.of("show", "click", "close"), events);
        // After close, the ad's text is no longer anywhere in the content view.
        assertNull(findText(content(), "Stand-in interstitial ad"));
    }

    @Test
    public void refusedCreativeShowsTheFixedShellWhoseCloseEndsIt() {
        show("kind=playable");
        View close = findText(content(), "×");
        // A close click right after show does nothing: after 10 ms the events still hold only
        // show.
        close.performClick();
        advance(10);
        assertEquals(List.of("show"), events);
        // A tap on the root view anywhere in the shell counts as a click on the ad.
        tap(content().getRootView());
        await(() -> events.contains("click"));

        // After 3000 ms the same close view ends the ad.
        advance(3000);
        close.performClick();
        await(() -> events.contains("close"));

        assertEquals(List.of("show", "click", "close"), events);
        assertNull(findText(content(), "×"));
    }
}
