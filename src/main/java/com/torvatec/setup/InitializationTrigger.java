/*
 * Runs a setup job on an executor when this node becomes cluster manager. A callback sets a
 * request flag and starts at most one serve loop. The loop consumes requests, checks the role on
 * the executor thread, and consults the status marker on every run after the first. The shared
 * flags are atomic or volatile because callbacks and the loop run on different threads.
 */
package com.torvatec.setup;

import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.cluster.LocalNodeClusterManagerListener;

/**
 * Decides whether the setup initialization runs on this node, and runs it on the given executor.
 *
 * <p>The cluster manager is checked through an injected {@code clusterManager} predicate, read when
 * the work actually runs rather than when the listener fires. The initialization runs only when the
 * predicate confirms this node is the cluster manager at that moment, and a compare-and-set keeps a
 * single serve loop running even if several callbacks reach the same node. A new election arriving
 * while the initialization runs is recorded and checked again afterward. The run is delegated to an
 * {@link Executor} so the thread that delivers the callback is never blocked by it.
 *
 * <p>The first election seen by this process always runs the initialization. Later elections run
 * it again only when the persisted status marker is missing, unreadable or still reports
 * {@code running}, which means a previous cluster manager did not finish it.
 */
final class InitializationTrigger implements LocalNodeClusterManagerListener {

    private static final Logger log = LogManager.getLogger(InitializationTrigger.class);

    private final Executor executor;
    private final BooleanSupplier clusterManager;
    /**
     * An empty Optional means no marker was found, which leftUnfinished treats as unfinished.
     */
    private final Supplier<Optional<String>> marker;
    private final Runnable initialization;
    // 'running' means a serve loop is in progress or about to start;
    // 'requested' records every election so a change during a run is
    // re-checked afterward instead of being lost.
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Several elections before the loop reads this flag collapse into a single pass of the loop.
     */
    private final AtomicBoolean requested = new AtomicBoolean(false);
    /** Whether this process already ran the initialization once. Monotone. */
    private volatile boolean initializedOnce = false;

    /**
     * @param executor executor that runs the initialization off the calling thread
     * @param clusterManager checks whether this node is the cluster manager when called
     * @param marker reads the persisted setup status, used to detect an initialization that a
     *     previous cluster manager left unfinished
     * @param initialization the job to run
     */
    InitializationTrigger(
            Executor executor,
            BooleanSupplier clusterManager,
            Supplier<Optional<String>> marker,
            Runnable initialization) {
        this.executor = executor;
        this.clusterManager = clusterManager;
        this.marker = marker;
        this.initialization = initialization;
    }

    @Override
    public void onClusterManager() {
        // Record the request but act only when no serve loop is running:
        // starting one per callback would flood the executor.
        requested.set(true);
        // The flag is set before the compare-and-set, so a loop already draining sees this request
        // even when this call returns early.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        executor.execute(this::serve);
    }

    @Override
    public void offClusterManager() {
        // No action required: the serve loop re-checks the cluster manager role
        // before every initialization.
    }

    /**
     * Drains pending requests on the executor thread. Before every initialization it re-checks
     * {@code clusterManager} and skips when this node is not the cluster manager. After the first
     * run in this process, it runs again only if the status marker shows the initialization was
     * left unfinished.
     */
    private void serve() {
        try {
            // getAndSet consumes the request before the work runs, so an election that arrives
            // during the run sets it to true again and causes one more pass.
            while (requested.getAndSet(false)) {
                if (!clusterManager.getAsBoolean()) {
                    // The request is dropped rather than kept, since a later election will raise
                    // the flag again.
                    continue;
                }
                if (initializedOnce) {
                    if (!leftUnfinished()) {
                        log.debug(
                                "Setup initialization already completed on this cluster; nothing to"
                                        + " resume.");
                        continue;
                    }
                    log.info(
                            "The setup initialization of a previous cluster manager did not"
                                    + " finish. Running it again from the records.");
                }
                // This is set before the run, so a run that throws still makes every later pass
                // check the marker.
                initializedOnce = true;
                initialization.run();
            }
        } finally {
            // Releasing here lets a future callback win the compare-and-set even when the
            // initialization threw.
            running.set(false);
            // An election can land during the run or after the last drain but before this
            // release, in which case its trigger already lost the compare-and-set and started no
            // loop: start one now, also when the initialization threw.
            if (requested.get() && clusterManager.getAsBoolean()) {
                // Calling back in sets the request again and, if the compare-and-set wins, queues
                // a new serve on the executor instead of looping on this thread.
                onClusterManager();
            }
        }
    }

    /** Whether the initialization was left unfinished; a missing or unreadable marker counts as unfinished. */
    private boolean leftUnfinished() {
        try {
            Optional<String> status = marker.get();
            // For example, an empty marker or the string running gives true, and any other status
            // string gives false.
            return status.isEmpty() || "running".equals(status.get());
        } catch (Exception e) {
            log.debug("Could not read the setup status marker: {}", e.getMessage());
            // Treating a failed read as unfinished means a marker read error leads to a repeated
            // run, never a skipped one.
            return true;
        }
    }
}
