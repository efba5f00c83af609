/*
 * The rerun rule of InitializationTrigger: the first election of the process runs the
 * initialization, later ones only when the marker is missing, unreadable or running, and never on
 * a node that is not cluster manager when the work runs.
 */
package com.torvatec.setup;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.opensearch.test.OpenSearchTestCase;

/**
 * Checks when the trigger runs its work on an election. The trigger is built with an executor that
 * runs tasks inline, a role check, a marker read and a work step that counts its runs, so each
 * assertion right after onClusterManager sees the final count. The role flag and the marker
 * supplier are swapped between elections to steer the next decision. The marker supplier can also
 * throw, which stands for an unreadable status index.
 */
public class InitializationTriggerTests extends OpenSearchTestCase {

    private final AtomicInteger runs = new AtomicInteger();
    private final AtomicBoolean clusterManager = new AtomicBoolean(true);
    /**
     * The inner supplier is swappable, so one trigger can see a different marker, or a failing
     * read, on each election.
     */
    private final AtomicReference<Supplier<Optional<String>>> marker =
            new AtomicReference<>(() -> Optional.of("ready"));

    private final InitializationTrigger trigger =
            new InitializationTrigger(Runnable::run, clusterManager::get, () -> marker.get().get(),
                    runs::incrementAndGet);

    /**
     * Traced: the first election runs although the marker is ready (1), and ready then blocks a
     * rerun. Running gives 2, an empty marker gives 3 and a throwing read gives 4. Failed leaves
     * the count at 4.
     */
    public void testFirstElectionRunsAndLaterOnesFollowTheMarker() {
        trigger.onClusterManager();
        assertEquals(1, runs.get());
        trigger.onClusterManager();
        assertEquals("a ready marker is not run again", 1, runs.get());
        marker.set(() -> Optional.of("running"));
        trigger.onClusterManager();
        assertEquals(2, runs.get());
        marker.set(Optional::empty);
        trigger.onClusterManager();
        assertEquals(3, runs.get());
        marker.set(() -> {
            throw new IllegalStateException("status index unavailable");
        });
        trigger.onClusterManager();
        assertEquals(4, runs.get());
        marker.set(() -> Optional.of("failed"));
        trigger.onClusterManager();
        assertEquals(4, runs.get());
    }

    /**
     * An election on a node without the role neither runs the work nor uses up the first-election
     * run, so the next election as cluster manager still runs (count 1).
     */
    public void testNotRunWithoutTheRole() {
        clusterManager.set(false);
        trigger.onClusterManager();
        assertEquals(0, runs.get());
        clusterManager.set(true);
        trigger.onClusterManager();
        assertEquals(1, runs.get());
    }

    /**
     * The holder lets the work reach the trigger that is still being built. The marker says
     * running, so an election made inside a run qualifies for a rerun.
     */
    public void testElectionDuringARunThatThrowsIsServed() {
        marker.set(() -> Optional.of("running"));
        AtomicReference<InitializationTrigger> holder = new AtomicReference<>();
        holder.set(new InitializationTrigger(Runnable::run, clusterManager::get,
                () -> marker.get().get(), () -> {
                    // The first run elects again and then throws. The second run raises the count
                    // to 2 and returns normally, so only the first exception reaches the caller.
                    if (runs.incrementAndGet() == 1) {
                        holder.get().onClusterManager();
                        throw new IllegalStateException("failed");
                    }
                }));
        expectThrows(IllegalStateException.class, holder.get()::onClusterManager);
        assertEquals("the election recorded during the failed run is served", 2, runs.get());
    }
}
