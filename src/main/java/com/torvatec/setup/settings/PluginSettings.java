/*
 * Declares the node settings of the setup plugin, with their defaults, and reads them from the
 * node settings: the timeout of each blocking call, the pause between index creation attempts and
 * the number of attempts retried.
 */
package com.torvatec.setup.settings;

import java.util.List;

import org.opensearch.common.settings.Setting;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.unit.TimeValue;

/** The node settings of the setup plugin. */
public final class PluginSettings {

    /** How long a blocking call of the setup waits for its answer. */
    public static final Setting<TimeValue> TIMEOUT =
            Setting.timeSetting(
                    "plugins.setup.timeout", TimeValue.timeValueSeconds(30), Setting.Property.NodeScope);

    /** The pause before an index creation is tried again. */
    public static final Setting<TimeValue> BACKOFF =
            Setting.timeSetting(
                    "plugins.setup.backoff", TimeValue.timeValueSeconds(15), Setting.Property.NodeScope);

    /** How many times a failed index creation is tried again. */
    public static final Setting<Integer> MAX_RETRIES =
            Setting.intSetting("plugins.setup.max_retries", 3, 0, Setting.Property.NodeScope);

    /** Only static members. */
    private PluginSettings() {}

    /** @return every setting of the plugin, to register with the node. */
    public static List<Setting<?>> getSettings() {
        return List.of(TIMEOUT, BACKOFF, MAX_RETRIES);
    }

    /**
     * @param settings the node settings.
     * @return the timeout of a blocking call, in milliseconds.
     */
    public static long getTimeout(Settings settings) {
        return TIMEOUT.get(settings).millis();
    }

    /**
     * @param settings the node settings.
     * @return the pause between index creation attempts, in milliseconds.
     */
    public static long getBackoff(Settings settings) {
        return BACKOFF.get(settings).millis();
    }

    /**
     * @param settings the node settings.
     * @return how many times a failed index creation is tried again.
     */
    public static int getMaxRetries(Settings settings) {
        return MAX_RETRIES.get(settings);
    }
}
