/*
 * Lists the index settings that the setup file may override, each backed by an OpenSearch Setting
 * that parses a value. SetupConfig finds one with fromKey and calls read on a template's stripped
 * overrides, so a bad value is rejected at load time. Four entries reuse the shard, replica,
 * auto-expand and refresh definitions of OpenSearch. The other two build a closed-list setting
 * with oneOf.
 */
package com.torvatec.setup.config;

import java.util.List;

import org.opensearch.cluster.metadata.IndexMetadata;
import org.opensearch.common.settings.Setting;
import org.opensearch.common.settings.Settings;
import org.opensearch.index.IndexSettings;

/**
 * The template settings that can be overridden in the setup configuration file: only what is
 * listed here can be overridden.
 */
public enum SupportedSetting {
    /**
     * The key and the parsing come from the OpenSearch definition, so key() returns its key, such
     * as index.number_of_shards.
     */
    NUMBER_OF_SHARDS(IndexMetadata.INDEX_NUMBER_OF_SHARDS_SETTING),
    NUMBER_OF_REPLICAS(IndexMetadata.INDEX_NUMBER_OF_REPLICAS_SETTING),
    AUTO_EXPAND_REPLICAS(IndexMetadata.INDEX_AUTO_EXPAND_REPLICAS_SETTING),
    REFRESH_INTERVAL(IndexSettings.INDEX_REFRESH_INTERVAL_SETTING),
    /**
     * Closed list: any value not listed fails in read.
     */
    CODEC("index.codec", "default", List.of("default", "best_compression", "zstd", "zstd_no_dict")),
    TRANSLOG_DURABILITY(
            "index.translog.durability", "request", List.of("request", "async"));

    /** The setting that parses and validates the value. */
    private final Setting<?> setting;

    /** The values of a closed list, empty when the value is free. */
    private final List<String> listedValues;

    /**
     * A setting taken from OpenSearch has a free value here, so listedValues is empty.
     */
    SupportedSetting(Setting<?> setting) {
        this.setting = setting;
        this.listedValues = List.of();
    }

    /**
     * The same list feeds the parser and listedValues, so the two always agree.
     */
    SupportedSetting(String key, String defaultValue, List<String> listedValues) {
        this.setting = oneOf(key, defaultValue, listedValues);
        this.listedValues = listedValues;
    }

    /** @return the name of the setting, as written after settings. in a key. */
    public String key() {
        return setting.getKey();
    }

    /**
     * @return the values of a closed list, empty when the value is free.
     */
    public List<String> listedValues() {
        return listedValues;
    }

    /**
     * Reads this setting from parsed overrides.
     *
     * @param settings the overrides of one template.
     * @return the value, as the setting reads it.
     */
    public String read(Settings settings) {
        // setting.get parses the value under key() and throws IllegalArgumentException on a bad
        // one. With no value set, it returns the default. Example: index.codec: zip fails with
        // unknown value [zip] for [index.codec], must be one of [default, best_compression, zstd,
        // zstd_no_dict].
        return String.valueOf(setting.get(settings));
    }

    /** @return the supported setting with this key, or null when there is none. */
    public static SupportedSetting fromKey(String key) {
        // A linear search that compares full keys, so a name without its index. prefix returns
        // null.
        for (SupportedSetting supported : values()) {
            if (supported.key().equals(key)) {
                return supported;
            }
        }
        return null;
    }

    /**
     * A setting whose value must be one of a closed list.
     *
     * @param key the name of the setting.
     * @param defaultValue the value used when there is no override.
     * @param values the accepted values.
     */
    private static Setting<String> oneOf(String key, String defaultValue, List<String> values) {
        // The parser runs on every read, on the default value too. Each default here is in its own
        // list.
        return new Setting<>(
                key,
                defaultValue,
                value -> {
                    // The comparison is case-sensitive: ZSTD is rejected.
                    if (!values.contains(value)) {
                        throw new IllegalArgumentException(
                                "unknown value ["
                                        + value
                                        + "] for ["
                                        + key
                                        + "], must be one of "
                                        + values);
                    }
                    return value;
                },
                Setting.Property.IndexScope);
    }
}
