/*
 * Tests FallbackPresentationController with AndroidFallbackViewRenderer drawing into a container
 * in a real activity. The controller is given a clock, an immediate post and a cancellable delayed
 * post, all backed by the main looper, so idleFor drives every timer. start feeds it a JSON spec
 * with closeDelayMs and watchdogMs, and each terminal reason is collected in order. The last test
 * drives the renderer alone to check that a replaced render's callbacks no longer act.
 */
package com.tapsdk.tapad.internal.runtime.fallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FallbackPresentationTest {

    /**
     * A static counter, so each controller created in the class gets a new first argument.
     */
    private static int nextInstance = 1;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<FallbackPresentationController.TerminalReason> terminals = new ArrayList<>();
    private FrameLayout container;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    private FallbackPresentationController start(String spec) {
        // The second constructor argument is passed as 1 for every controller.
        FallbackPresentationController controller = new FallbackPresentationController(
                nextInstance++, 1, new AndroidFallbackViewRenderer(container),
                result -> terminals.add(result.getReason()),
                new FallbackPresentationController.Clock() {
                    @Override public long currentTimeMillis() { return System.currentTimeMillis(); }
                    @Override public long elapsedRealtimeMillis() { return SystemClock.elapsedRealtime(); }
                },
                main::post,
                (task, delay) -> {
                    main.postDelayed(task, delay);
                    return () -> main.removeCallbacks(task);
                });
        controller.start(spec.getBytes(StandardCharsets.UTF_8));
        // idleFor(0) runs the work that start posted, so the view is rendered before the
        // controller is returned.
        idleFor(0);
        return controller;
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View closeButton() {
        // The close button is expected to be the second child of the renderer's root, which is the
        // container's first child.
        return ((ViewGroup) container.getChildAt(0)).getChildAt(1);
    }

    @Test
    public void rendersEnablesCloseAfterDelayAndClosesOnClick() {
        FallbackPresentationController controller = start("{\"closeDelayMs\":1000,\"watchdogMs\":30000}");
        assertEquals(FallbackPresentationController.State.PRESENTING, controller.getState());
        // A close delay of 1000 ms keeps the button at alpha 0.5, and a click then is ignored, so
        // the state stays PRESENTING.
        assertEquals(0.5f, closeButton().getAlpha(), 0f);
        closeButton().performClick();
        idleFor(0);
        assertEquals(FallbackPresentationController.State.PRESENTING, controller.getState());

        // After 1000 ms the delay is over, the button turns fully opaque, and a click ends with
        // CLOSED and an empty container.
        idleFor(1000);
        assertEquals(1f, closeButton().getAlpha(), 0f);
        closeButton().performClick();
        idleFor(0);

        assertEquals(List.of(FallbackPresentationController.TerminalReason.CLOSED), terminals);
        assertEquals(FallbackPresentationController.State.TERMINAL, controller.getState());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void watchdogEndsPresentation() {
        // The 3000 ms watchdog is shorter than the 5000 ms close delay. Nothing has ended at 2900
        // ms, and by 3100 ms the watchdog has fired.
        start("{\"closeDelayMs\":5000,\"watchdogMs\":3000}");
        idleFor(2900);
        assertEquals(List.of(), terminals);
        idleFor(200);

        assertEquals(List.of(FallbackPresentationController.TerminalReason.WATCHDOG), terminals);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void unreadableSpecAndDestroyEndWithTheirReasons() {
        // An unreadable spec is expected to end at once with INVALID_SPEC.
        start("not json");
        FallbackPresentationController presenting = start("{\"closeDelayMs\":0,\"watchdogMs\":3000}");
        // A second destroy must add no reason. Idling 5000 ms, past the 3000 ms watchdog, shows
        // the watchdog was cancelled too, so only DESTROYED follows.
        presenting.destroy();
        presenting.destroy();
        idleFor(5000);

        assertEquals(List.of(FallbackPresentationController.TerminalReason.INVALID_SPEC,
                FallbackPresentationController.TerminalReason.DESTROYED), terminals);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void staleRenderGenerationCannotEnableOrCloseTheNewRender() {
        // The renderer is used alone here. A second render replaces the first; the first button's
        // 1000 ms delay has passed, but the new 5000 ms delay has not.
        AndroidFallbackViewRenderer renderer = new AndroidFallbackViewRenderer(container);
        List<String> closes = new ArrayList<>();
        renderer.render(1000, new FallbackPresentationController.RenderListener() {
            @Override public void onClose() { closes.add("first"); }
            @Override public void onFailed() { }
        });
        View firstClose = closeButton();
        renderer.render(5000, new FallbackPresentationController.RenderListener() {
            @Override public void onClose() { closes.add("second"); }
            @Override public void onFailed() { }
        });
        idleFor(1000);
        // Neither click may act: the old button belongs to a replaced render, and the new one is
        // still disabled.
        firstClose.performClick();
        closeButton().performClick();

        assertEquals(1, container.getChildCount());
        assertEquals(0.5f, closeButton().getAlpha(), 0f);
        assertEquals(List.of(), closes);
        // destroy is expected to remove the rendered view from the container.
        renderer.destroy();
        assertNull(container.getChildAt(0));
    }
}
