/*
 * Names the three states an index can be in relative to its shipped version, each paired with the
 * lowercase form it is stored under. classify derives the state from version numbers, and
 * fromValue maps the stored form back to a constant.
 */
package com.torvatec.setup.model;

/** Computed state of an index with respect to its shipped version. */
public enum SchemaStatus {
    UP_TO_DATE("up_to_date"),
    UPGRADE_IN_PLACE("upgrade_in_place"),
    REBUILD_REQUIRED("rebuild_required");

    private final String value;

    SchemaStatus(String value) {
        this.value = value;
    }

    /**
     * The lowercase stored form of this constant.
     *
     * @return the stored form of this status.
     */
    public String getValue() {
        return value;
    }

    /**
     * Decodes the stored (lowercase) form; unknown values are rejected.
     *
     * @param value the stored form of a status.
     * @return the matching status.
     * @throws IllegalArgumentException when no status has that value.
     */
    public static SchemaStatus fromValue(String value) {
        // A linear scan over the constants; a null value matches none of them, so it also ends in
        // IllegalArgumentException.
        for (SchemaStatus status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        throw new IllegalArgumentException("Unknown schema status [" + value + "]");
    }

    /**
     * Up to date when installed has reached shipped, upgradable in place when installed has reached
     * compat, otherwise a rebuild is required.
     */
    public static SchemaStatus classify(long installed, long shipped, long compat) {
        // This check comes first, so installed 5, shipped 5 and compat 7 is up to date even though
        // installed is below compat.
        if (installed >= shipped) {
            return UP_TO_DATE;
        }
        // With installed 3 and shipped 5, a compat of 3 allows an in-place upgrade, while a compat
        // of 4 requires a rebuild.
        if (installed >= compat) {
            return UPGRADE_IN_PLACE;
        }
        return REBUILD_REQUIRED;
    }
}
