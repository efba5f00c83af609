/*
 * The rules of the version records: the status classification and the record's document form.
 */
package com.torvatec.setup.model;

import java.util.HashMap;
import java.util.Map;

import org.opensearch.test.OpenSearchTestCase;

/**
 * Checks SchemaStatus.classify on fixed triples and IndexRecord in its map form. The map form
 * covers a round trip, with and without a step, rejection of malformed fields and of an unknown
 * status, and which version pairs needsRebuildOf answers yes to.
 */
public class IndexRecordTests extends OpenSearchTestCase {

    public void testClassify() {
        // A first value equal to or above 5 is up to date whatever the third value is. With 3
        // against 5, a third value of 3 gives in place, while 4 gives a rebuild.
        assertEquals(SchemaStatus.UP_TO_DATE, SchemaStatus.classify(5, 5, 7));
        assertEquals(SchemaStatus.UP_TO_DATE, SchemaStatus.classify(6, 5, 1));
        assertEquals(SchemaStatus.UPGRADE_IN_PLACE, SchemaStatus.classify(3, 5, 3));
        assertEquals(SchemaStatus.REBUILD_REQUIRED, SchemaStatus.classify(3, 5, 4));
    }

    public void testMapRoundTrip() {
        IndexRecord record = IndexRecord.of("idx", 1, 3, 2, "spare_copied");
        assertEquals(record, IndexRecord.fromMap(record.toMap()));
        // A null step leaves KEY_STEP out of the map, and reading the map back still yields an
        // equal record.
        IndexRecord noStep = IndexRecord.of("idx", 3, 3, 2, null);
        assertFalse(noStep.toMap().containsKey(IndexRecord.KEY_STEP));
        assertEquals(noStep, IndexRecord.fromMap(noStep.toMap()));
    }

    public void testMalformedMaps() {
        Map<String, Object> source = IndexRecord.of("idx", 1, 3, 2, null).toMap();
        for (String key : new String[] {IndexRecord.KEY_INDEX, IndexRecord.KEY_INSTALLED}) {
            Map<String, Object> broken = new HashMap<>(source);
            // A nested map in place of the index or installed value must raise
            // IllegalArgumentException, not pass through.
            broken.put(key, Map.of());
            expectThrows(IllegalArgumentException.class, () -> IndexRecord.fromMap(broken));
        }
        Map<String, Object> unknownStatus = new HashMap<>(source);
        unknownStatus.put(IndexRecord.KEY_STATUS, "gone");
        expectThrows(IllegalArgumentException.class, () -> IndexRecord.fromMap(unknownStatus));
    }

    public void testNeedsRebuildOfMatchesOnlyTheRecordedVersions() {
        // The record built from 1, 4 and 2 answers yes only for the pair 1 and 4. A record built
        // from 2, 4 and 2 answers no even for its own pair 2 and 4.
        IndexRecord record = IndexRecord.of("idx", 1, 4, 2, null);
        assertTrue(record.needsRebuildOf(1, 4));
        assertFalse(record.needsRebuildOf(1, 5));
        assertFalse(IndexRecord.of("idx", 2, 4, 2, null).needsRebuildOf(2, 4));
    }
}
