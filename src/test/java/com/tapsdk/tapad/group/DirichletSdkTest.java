package com.tapsdk.tapad.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DirichletSdkTest {

    private final List<String> results = new ArrayList<>();

    /**
     * Init completes asynchronously; both callbacks append to results, so one call should leave
     * exactly one entry.
     */
    private void init(DirichletAdConfig config) {
        DirichletSdk.init(RuntimeEnvironment.getApplication(), config, new DirichletSdk.InitListener() {
            @Override public void onInitSuccess() { results.add("success"); }
            @Override public void onInitFail(int code, String message) { results.add("fail " + code + " " + message); }
        });
        AdTestSupport.await(() -> !results.isEmpty());
    }

    @Test
    public void initSucceedsWithTheStandInNetworkWhileAnAbsentAdapterFails() {
        init(AdTestSupport.config(1001, "key"));

        assertEquals(List.of("success"), results);
        assertEquals(List.of(AdNetworkType.STAND_IN), DirichletSdk.readyNetworks());
        assertTrue(ShadowLog.getLogsForTag("CoreMediationTelemetry").stream()
                .anyMatch(log -> log.msg.contains("\"event_id\":63") && log.msg.contains("\"ad_network_type\":2")));
    }

    @Test
    public void initFailsWithACodeWhenNoAdapterInitializes() {
        init(AdTestSupport.config(1001, ""));

        assertEquals(1, results.size());
        // The message is the failure text, and only its fixed prefix is checked, so what follows
        // "failed" may vary.
        assertTrue(results.get(0), results.get(0).startsWith("fail -9503 no ad network initialized (2 failed"));
        assertEquals(List.of(), DirichletSdk.readyNetworks());
    }
}
