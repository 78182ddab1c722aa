/*
 * Tests the pinned-shortcut flow against Robolectric's ShortcutManager shadow. Results from
 * ShortcutPinManager.requestPinShortcut and ShortcutPinRegistry.register go to one list. Each test
 * checks that a token yields exactly one result, and which source decided it: the standard
 * callback, the timeout, or the pinned-shortcuts query. It also checks that a missing launcher
 * feature is reported without waiting.
 */
package com.tapsdk.tapad.internal.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutPinTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<ShortcutPinResult> results = new ArrayList<>();

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void pin(String id) {
        // The options value is the timeout in milliseconds, here 5000, as the timeout test below
        // shows with 1000.
        ShortcutPinManager.requestPinShortcut(context, id, "Game", new Intent(Intent.ACTION_VIEW),
                new ShortcutPinOptions(5000), results::add);
    }

    @Test
    public void launcherBroadcastGivesOneResult() {
        pin("game");
        // 10 000 ms is well past the 5000 ms timeout, yet only one result is expected. The
        // launcher callback decides it, and the timeout adds nothing.
        idleFor(10_000);

        assertEquals(1, results.size());
        ShortcutPinResult result = results.get(0);
        assertEquals("game", result.getShortcutId());
        assertEquals(ShortcutPinStatus.SUCCESS, result.getStatus());
        assertEquals(ShortcutPinSource.STANDARD_CALLBACK, result.getSource());
        assertTrue(result.isPinned());
        assertTrue(ShortcutPinManager.isPinnedShortcut(context, "game"));
    }

    @Test
    public void launcherWithoutPinSupportFailsAtOnce() {
        // With pin requests unsupported, the result is expected synchronously, with no idling.
        shadowOf(context.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(false);
        pin("game");

        assertEquals(1, results.size());
        assertEquals(ShortcutPinStatus.UNSUPPORTED, results.get(0).getStatus());
        assertFalse(ShortcutPinManager.isPinnedShortcut(context, "game"));
    }

    @Test
    public void timeoutDecidesFromPinnedShortcuts() {
        // The "missing" shortcut is never pinned, and "present" is pinned straight through
        // ShortcutManager with no callback. Both wait 1000 ms: nothing arrives at 999 ms, and both
        // results arrive at 1000 ms in registration order.
        ShortcutPinRegistry.register(context, "t-missing", "missing", results::add, new ShortcutPinOptions(1000));
        context.getSystemService(ShortcutManager.class).setDynamicShortcuts(Collections.singletonList(
                new ShortcutInfo.Builder(context, "present").setShortLabel("P").setIntent(new Intent(Intent.ACTION_VIEW)).build()));
        context.getSystemService(ShortcutManager.class).requestPinShortcut(
                new ShortcutInfo.Builder(context, "present").build(), null);
        ShortcutPinRegistry.register(context, "t-present", "present", results::add, new ShortcutPinOptions(1000));
        idleFor(999);
        assertTrue(results.isEmpty());
        idleFor(1);

        assertEquals(2, results.size());
        assertEquals(ShortcutPinStatus.CANCELLED_OR_TIMEOUT, results.get(0).getStatus());
        // The unpinned shortcut ends as CANCELLED_OR_TIMEOUT from the timeout. The pinned one is
        // found by querying pinned shortcuts and counts as SUCCESS.
        assertEquals(ShortcutPinSource.TIMEOUT, results.get(0).getSource());
        assertEquals(ShortcutPinStatus.SUCCESS, results.get(1).getStatus());
        assertEquals(ShortcutPinSource.PINNED_SHORTCUTS_QUERY, results.get(1).getSource());
    }

    @Test
    public void duplicateOrCancelledResultsAreDropped() {
        ShortcutPinRegistry.register(context, "t1", "a", results::add, new ShortcutPinOptions(1000));
        // The broadcast carries the result action, the token's URI and the token extra. It is
        // delivered three times: two sends and one direct call.
        Intent broadcast = new Intent(ShortcutPinRegistry.ACTION_STANDARD_RESULT, ShortcutPinRegistry.createResultUri("t1"))
                .putExtra(ShortcutPinRegistry.EXTRA_TOKEN, "t1");
        context.sendBroadcast(broadcast);
        context.sendBroadcast(broadcast);
        ShortcutPinRegistry.onStandardCallback(context, broadcast);
        ShortcutPinRegistry.register(context, "t2", "b", results::add, new ShortcutPinOptions(1000));
        // t2 is cancelled before its 1000 ms timeout, so it must give no result even after 5000
        // ms.
        ShortcutPinRegistry.cancel("t2");
        idleFor(5000);

        // Only t1's first delivery counts; the repeats and the cancelled token add nothing.
        assertEquals(1, results.size());
        assertEquals("a", results.get(0).getShortcutId());
        assertEquals(ShortcutPinSource.STANDARD_CALLBACK, results.get(0).getSource());
    }
}
