/*
 * Checks how the adapter registry coordinator reports the outcome of each replace run. Every run
 * carries an epoch, and the outcome callback logs "epoch succeeded code" so a test can assert that
 * exactly one outcome was reported per run. The cases are a duplicated binding list, an empty
 * list, and a binding whose class is not an initializer. Each is expected to fail and leave no
 * ready adapters.
 */
package com.tapsdk.tapad.group.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.AdTestSupport;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdapterRegistryCoordinatorTest {

    private final List<String> outcomes = new ArrayList<>();
    /**
     * The outcome lambda receives epoch, success flag, code and message; the message is dropped,
     * so assertions compare only the first three.
     */
    private final AdapterRegistryCoordinator coordinator = new AdapterRegistryCoordinator(
            RuntimeEnvironment.getApplication(),
            (epoch, succeeded, code, message) -> outcomes.add(epoch + " " + succeeded + " " + code));

    /**
     * Builds a binding from the network type, with a fixed init config, a fact whose two versions
     * are both "1.0.0", and the final flag set to false.
     */
    private static AdapterRegistryCoordinator.Binding binding(AdNetworkType type, String className) {
        return new AdapterRegistryCoordinator.Binding(type, new AdapterInitConfig(type.getName(), 1, "m", "k", false),
                className, new AdapterRegistryNativeBridge.Fact(type.getValue(), "1.0.0", "1.0.0"), false);
    }

    private void replace(long epoch, List<AdapterRegistryCoordinator.Binding> bindings) {
        // The runtime is initialised before each run. The await returns as soon as the list holds
        // any outcome, so a test must clear outcomes between runs or the second await passes at
        // once.
        DirichletRuntime.getInstance().init(RuntimeEnvironment.getApplication());
        coordinator.replace(epoch, bindings);
        AdTestSupport.await(() -> !outcomes.isEmpty());
    }

    @Test
    public void requestsThatCannotRunFailClosedWithNoReadyAdapter() {
        AdapterRegistryCoordinator.Binding standIn =
                binding(AdNetworkType.STAND_IN, "com.tapsdk.tapad.adapter.standin.StandInAdapterInitializer");
        // The same binding is listed twice, and the whole run is expected to fail with -9501 under
        // epoch 1.
        replace(1, List.of(standIn, standIn));
        assertEquals(List.of("1 false -9501"), outcomes);

        outcomes.clear();
        // An empty binding list is expected to end with -9503 under epoch 2, and the ready list
        // must stay empty.
        replace(2, List.of());
        assertEquals(List.of("2 false -9503"), outcomes);
        assertTrue(coordinator.readyAdapters().isEmpty());
    }

    @Test
    public void anAdapterThatIsNotAnInitializerFailsAndTheRunEndsWithoutReadyAdapters() {
        // java.lang.Object loads fine but is not an initializer, and that is expected to give the
        // same -9503 result as an empty list.
        replace(3, List.of(binding(AdNetworkType.STAND_IN, "java.lang.Object")));

        assertEquals(List.of("3 false -9503"), outcomes);
        assertTrue(coordinator.readyAdapters().isEmpty());
    }
}
