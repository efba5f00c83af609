/*
 * Holds one index's version record and converts it to and from a document source map keyed by the
 * KEY_ constants. The of factory builds a record by deriving the status from the three versions
 * through SchemaStatus.classify and stamping the current time. The fromMap factory restores a
 * record from a source map and takes the stored status as written, without recomputing it. toMap
 * writes the status as its lowercase value and the timestamp as ISO-8601 text, so fromMap can
 * parse both back. isPending and needsRebuildOf read only the stored status and versions to decide
 * what work remains.
 */
package com.torvatec.setup.model;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One version record of an index: its three schema versions, the computed status, the last step and
 * the time of the last update.
 *
 * @param index the physical index / data stream name.
 * @param installed version currently running in the schema.
 * @param shipped version the plugin ships.
 * @param compat declared compat boundary.
 * @param status computed state.
 * @param step last step executed, or {@code null}.
 * @param updatedAt last update timestamp.
 */
public record IndexRecord(
        String index,
        long installed,
        long shipped,
        long compat,
        SchemaStatus status,
        String step,
        Instant updatedAt) {

    public static final String KEY_INDEX = "index";
    public static final String KEY_INSTALLED = "installed";
    public static final String KEY_SHIPPED = "shipped";
    public static final String KEY_COMPAT = "compat";
    public static final String KEY_STATUS = "status";
    public static final String KEY_STEP = "step";
    public static final String KEY_UPDATED_AT = "updated_at";

    /**
     * Canonical constructor. The index, status and timestamp are mandatory.
     */
    public IndexRecord {
        // A null index, status or timestamp throws NullPointerException here, while step is
        // allowed to be null.
        Objects.requireNonNull(index);
        Objects.requireNonNull(status);
        Objects.requireNonNull(updatedAt);
    }

    /**
     * Creates a record with the status computed from the three versions and an up-to-date
     * timestamp.
     *
     * @param index the physical index / data stream name.
     * @param installed version currently running in the schema.
     * @param shipped version the plugin ships.
     * @param compat declared compat boundary.
     * @param step last step executed, {@code null} when not applicable.
     * @return the computed record.
     */
    public static IndexRecord of(
            String index, long installed, long shipped, long compat, String step) {
        // With installed 2, shipped 5 and compat 3 the status becomes REBUILD_REQUIRED; with
        // installed 3 it becomes UPGRADE_IN_PLACE.
        return new IndexRecord(
                index, installed, shipped, compat,
                SchemaStatus.classify(installed, shipped, compat),
                step, Instant.now());
    }

    /**
     * Reads a record back from its {@code _source}.
     *
     * @param source the raw {@code _source} of an index record document.
     * @return the record.
     * @throws IllegalArgumentException when a mandatory field is missing or malformed.
     */
    public static IndexRecord fromMap(Map<String, Object> source) {
        Object index = source.get(KEY_INDEX);
        Object status = source.get(KEY_STATUS);
        Object updatedAt = source.get(KEY_UPDATED_AT);
        // A missing key reads as null and fails the instanceof test, so absent and wrongly typed
        // fields give the same error, which quotes the whole source.
        if (!(index instanceof String) || !(status instanceof String) || !(updatedAt instanceof String)) {
            throw new IllegalArgumentException(
                    "Malformed index record: " + source);
        }
        // Step is optional: if it is absent or not a string, it becomes null instead of causing an
        // error.
        Object step = source.get(KEY_STEP);
        // The number fields can still throw here, and SchemaStatus.fromValue rejects any status
        // text it does not know.
        return new IndexRecord(
                (String) index,
                number(source, KEY_INSTALLED),
                number(source, KEY_SHIPPED),
                number(source, KEY_COMPAT),
                SchemaStatus.fromValue((String) status),
                step instanceof String ? (String) step : null,
                Instant.parse((String) updatedAt));
    }

    private static long number(Map<String, Object> source, String key) {
        Object value = source.get(key);
        // Any Number subtype is accepted and widened with longValue; a fractional value is
        // truncated, so 3.9 is read as 3.
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException(
                    "Malformed index record: [" + key + "] is not a number in " + source);
        }
        return ((Number) value).longValue();
    }

    /**
     * The document source that represents this record.
     *
     * @return a mutable map with the six mandatory fields plus the step when not null.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> source = new HashMap<>();
        source.put(KEY_INDEX, index);
        source.put(KEY_INSTALLED, installed);
        source.put(KEY_SHIPPED, shipped);
        source.put(KEY_COMPAT, compat);
        source.put(KEY_STATUS, status.getValue());
        // A null step is left out of the map entirely, and fromMap reads the missing key back as
        // null.
        if (step != null) {
            source.put(KEY_STEP, step);
        }
        // Instant.toString produces ISO-8601 text, which is the form Instant.parse in fromMap
        // expects.
        source.put(KEY_UPDATED_AT, updatedAt.toString());
        return source;
    }

    /**
     * @return {@code true} if the index is not yet at the shipped version.
     */
    public boolean isPending() {
        // Both UPGRADE_IN_PLACE and REBUILD_REQUIRED count as pending.
        return status != SchemaStatus.UP_TO_DATE;
    }

    /**
     * Whether this record describes a required rebuild for the given versions.
     *
     * @param installed the currently installed version.
     * @param shipped the current shipped version.
     * @return {@code true} when the status is {@link SchemaStatus#REBUILD_REQUIRED} and the recorded
     *     installed and shipped versions match the given ones.
     */
    public boolean needsRebuildOf(long installed, long shipped) {
        // Compat is not compared. A REBUILD_REQUIRED record with installed 1 and shipped 4 matches
        // (1, 4) but not (1, 5), so a record written for an older shipped version no longer
        // counts.
        return status == SchemaStatus.REBUILD_REQUIRED && this.installed == installed && this.shipped == shipped;
    }

    @Override
    public String toString() {
        // The timestamp is left out of this text.
        return "IndexRecord{index="
                + index
                + ", installed="
                + installed
                + ", shipped="
                + shipped
                + ", compat="
                + compat
                + ", status="
                + status.getValue()
                + ", step="
                + step
                + "}";
    }
}
