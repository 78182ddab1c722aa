package com.tapsdk.tapad.group.ads;

import static com.tapsdk.tapad.group.AdTestSupport.advance;
import static com.tapsdk.tapad.group.AdTestSupport.await;
import static com.tapsdk.tapad.group.AdTestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.AdTestSupport;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.ads.feed.FeedOption;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;
import com.tapsdk.tapad.group.views.DirichletAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedAdsTest {

    private Activity activity;
    private FrameLayout layout;
    private DirichletAdNative adNative;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new FrameLayout(activity);
        activity.setContentView(layout);
        AdTestSupport.initSdk();
        adNative = DirichletAdManager.get().createAdNative(activity);
    }

    @Test
    public void bannerLoadsRenderedAndReportsShowClickAndClose() {
        DirichletBannerAd[] loaded = new DirichletBannerAd[1];
        adNative.loadBannerAd(AdTestSupport.request(""), new DirichletAdNative.BannerAdListener() {
            @Override public void onBannerAdLoad(DirichletBannerAd ad) { loaded[0] = ad; }
            @Override public void onError(int code, String message) { events.add("error"); }
        });
        await(() -> loaded[0] != null);
        loaded[0].setBannerInteractionListener(new DirichletBannerAd.BannerInteractionListener() {
            @Override public void onAdShow() { events.add("show"); }
            @Override public void onAdClick() { events.add("click"); }
            @Override public void onAdClose() { events.add("close"); }
        });
        // The ad is shown only when its view is in the layout; the asserted order puts show before
        // the click below.
        layout.addView(loaded[0].getBannerView());
        // The click goes to the view carrying the ad's text, and Close then ends it; drain lets
        // pending callbacks run before the check.
        findText(layout, "Stand-in express ad").performClick();
        findText(layout, "Close").performClick();
        AdTestSupport.drain();

        assertEquals(List.of("show", "click", "close"), events);
    }

    @Test
    public void nativeFeedAdBindsTheAppsViewsAndReportsItsDownloadInWholePercent() {
        DirichletNativeFeedAd[] loaded = new DirichletNativeFeedAd[1];
        // interaction=download makes the loaded ad report interaction type 4 and run a simulated
        // app download when clicked.
        adNative.loadNativeFeedAd(AdTestSupport.request("interaction=download"), new DirichletAdNative.NativeFeedAdListener() {
            @Override public void onNativeFeedAdLoad(DirichletNativeFeedAd ad) { loaded[0] = ad; }
            @Override public void onError(int code, String message) { events.add("error"); }
        });
        await(() -> loaded[0] != null);
        DirichletNativeFeedAd ad = loaded[0];
        assertEquals("Stand-in native feed ad", ad.getTitle());
        assertEquals(4, ad.getInteractionType());
        assertEquals(1, ad.getImageInfoList().size());
        assertEquals("Stand-in Game", ad.getComplianceInfo().getAppName());
        assertTrue(ad.getAdView() instanceof DirichletAdView);

        // The app's own views go inside the SDK container; the install button is registered below
        // as a clickable view, and the second list is empty.
        DirichletAdNativeContainer container = new DirichletAdNativeContainer(activity);
        Button install = new Button(activity);
        container.addView(install);
        layout.addView(container);
        ad.setDownloadListener(new DirichletAppDownloadListener() {
            @Override public void onDownloadStart() { events.add("start"); }
            @Override public void onUpdateDownloadProgress(int percent) { events.add(percent + "%"); }
            @Override public void onDownloadPause() { events.add("pause"); }
            @Override public void onDownloadComplete() { events.add("complete"); }
            @Override public void onDownloadError() { events.add("error"); }
            @Override public void onInstalled() { events.add("installed"); }
        });
        ad.registerViewForInteraction(activity, container, List.of(install), List.of(),
                new DirichletNativeFeedAd.AdInteractionListener() {
                    @Override public void onAdShow(DirichletNativeFeedAd shown) { events.add("show"); }
                    @Override public void onAdClick(View view, DirichletNativeFeedAd clicked) { events.add("click"); }
                    @Override public void onDownloadWindowConfirm(DirichletNativeFeedAd confirm) { events.add("confirm"); }
                });
        install.performClick();
        // Five virtual seconds carry the download from start through whole-percent steps of 25 to
        // completion and install.
        advance(5000);

        // Show comes from registering the view, and the confirm callback never fires in this run.
        assertEquals(List.of("show", "click", "start", "25%", "50%", "75%", "100%", "complete", "installed"), events);
    }

    @Test
    public void nativeFeedVideoPlaysWhileItsMediaIsOnTheScreen() {
        DirichletNativeFeedAd[] loaded = new DirichletNativeFeedAd[1];
        // kind=video loads a feed ad whose media plays as video, reported through the video
        // listener.
        adNative.loadNativeFeedAd(AdTestSupport.request("kind=video"), new DirichletAdNative.NativeFeedAdListener() {
            @Override public void onNativeFeedAdLoad(DirichletNativeFeedAd ad) { loaded[0] = ad; }
            @Override public void onError(int code, String message) { events.add("error"); }
        });
        await(() -> loaded[0] != null);
        loaded[0].setVideoAdListener(new DirichletNativeFeedAd.VideoAdListener() {
            @Override public void onVideoPrepared(DirichletNativeFeedAd ad) { events.add("prepared"); }
            @Override public void onVideoStart(DirichletNativeFeedAd ad) { events.add("start"); }
            @Override public void onVideoPause(DirichletNativeFeedAd ad) { events.add("pause"); }
            @Override public void onVideoError(DirichletNativeFeedAd ad, int code, String message) { events.add("error"); }
        });
        layout.addView(loaded[0].getAdView());
        // Attaching the view and draining gives prepared then start.
        AdTestSupport.drain();
        assertEquals(List.of("prepared", "start"), events);
        // Removing the view from the screen pauses the video, which is the only new event after
        // the drain.
        layout.removeAllViews();
        AdTestSupport.drain();

        assertEquals(List.of("prepared", "start", "pause"), events);
    }

    @Test
    public void expressFeedAdRenderWrapsTheViewAndReportsShowClickAndClose() {
        DirichletExpressFeedAd[] loaded = new DirichletExpressFeedAd[1];
        adNative.loadExpressFeedAd(AdTestSupport.request(""), new DirichletAdNative.ExpressFeedAdListener() {
            @Override public void onExpressFeedAdLoad(DirichletExpressFeedAd ad) { loaded[0] = ad; }
            @Override public void onError(int code, String message) { events.add("error"); }
        });
        await(() -> loaded[0] != null);
        View[] rendered = new View[1];
        loaded[0].setExpressRenderListener(new DirichletExpressFeedAd.ExpressRenderListener() {
            @Override public void onRenderSuccess(View view) { rendered[0] = view; }
            @Override public void onRenderFail(View view, DirichletExpressFeedAd ad, int code, String message) { events.add("fail"); }
            @Override public void onAdShow(View view) { events.add("show"); }
            @Override public void onAdClicked(View view) { events.add("click"); }
            @Override public void onAdClosed(View view) { events.add("close " + view); }
        });
        // Render reports its result through onRenderSuccess, and the drain lets it arrive before
        // the view is checked.
        loaded[0].render(activity, new FeedOption(600, 300, null));
        AdTestSupport.drain();
        assertTrue(rendered[0] instanceof DirichletAdView);
        // The rendered view is an SDK ad view whose format reads express_feed.
        assertEquals("express_feed", ((DirichletAdView) rendered[0]).getFormat());

        layout.addView(rendered[0]);
        findText(layout, "Stand-in express ad").performClick();
        findText(layout, "Close").performClick();
        AdTestSupport.drain();

        // onAdClosed receives a null view here, so the recorded text is "close null".
        assertEquals(List.of("show", "click", "close null"), events);
    }
}
