/*
 * Compares each versioned managed index's installed schema version with the schema_version and
 * compat_version declared by its shipped template, and classifies the index in an IndexRecord that
 * is written to the setup status index. detect() walks the indices in list order and delegates
 * each one to the private per-index detect. That method reads any previous record, so a step left
 * by an interrupted upgrade carries into the new record. The returned records feed
 * SchemaUpgrader.upgrade. Writes happen only while the supplied cluster-manager check holds;
 * otherwise the pass stops with ClusterManagerChangedException.
 */
package com.torvatec.setup.index;

import com.torvatec.setup.model.IndexRecord;
import com.torvatec.setup.model.SchemaStatus;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Detects managed indexes whose installed schema version differs from the version of their shipped
 * template and persists the resulting {@link IndexRecord} of each one in the setup status index.
 * <p>
 * The upgrade of the detected indexes is left to {@link SchemaUpgrader}. The detector does not know
 * how an index is rebuilt.
 * <p>
 * A failure on any index stops the whole pass.
 */
public class SchemaDriftDetector {

  private static final Logger log = LogManager.getLogger(SchemaDriftDetector.class);

  private final List<Index> indices;
  private final SetupStatusIndex statusIndex;
  /**
   * Checked just before each record write, and false aborts the pass. The two-argument constructor
   * supplies a check that is always true.
   */
  private final BooleanSupplier clusterManager;

  public SchemaDriftDetector(final List<Index> indices, final SetupStatusIndex statusIndex) {
    this(indices, statusIndex, () -> true);
  }

  public SchemaDriftDetector(final List<Index> indices,
                             final SetupStatusIndex statusIndex,
                             final BooleanSupplier clusterManager) {
    this.indices = indices;
    this.statusIndex = statusIndex;
    this.clusterManager = clusterManager;
  }

  /**
   * Builds the {@link IndexRecord} of every versioned managed index and stores it in the setup
   * status index.
   *
   * @return the record of every versioned managed index. A fully upgraded deployment yields no
   *     pending record.
   */
  public List<IndexRecord> detect() {
    final List<IndexRecord> records = new ArrayList<>();
    // Each record is written inside the per-index detect, so when a later index fails, the records
    // of earlier indices are already persisted.
    for (Index index : this.indices) {
      if (!index.isVersioned()) {
        continue;
      }
      final String name = index.getIndexName();
      try {
        records.add(detect(index));
      } catch (ClusterManagerChangedException e) {
        // This node is no longer the cluster manager: stop the pass.
        throw e;
      } catch (Exception e) {
        // Any other failure is wrapped with the index name and ends the pass, and the caller
        // receives no list even though earlier records were written.
        throw new IllegalStateException(
            "Schema drift detection failed for index [" + name + "]: " + e.getMessage(), e);
      }
    }
    // Only records whose status calls for work are counted. For example, 5 records with 2 pending
    // log "2 of 5".
    final long pending = records.stream().filter(IndexRecord::isPending).count();
    if (pending == 0) {
      log.info("All {} managed indices are at the shipped schema version.", records.size());
    } else {
      log.warn("{} of {} managed indices need a schema upgrade.", pending, records.size());
    }
    return records;
  }

  /**
   * Builds and stores the record of one managed index, keeping the step recorded by an interrupted
   * upgrade when there is one.
   */
  private IndexRecord detect(final Index index) throws IOException {
    final String name = index.getIndexName();
    final Map<String, Object> schemaVersions =
        index.loadTemplate().getSchemaVersions();
    if (schemaVersions == null) {
      throw new IllegalArgumentException("the shipped template declares no schema versions");
    }
    // Both keys must be present as numbers. A missing key gives a NullPointerException and a
    // non-number a ClassCastException, and detect() wraps either one.
    final long shipped = ((Number) schemaVersions.get("schema_version")).longValue();
    final long compat = ((Number) schemaVersions.get("compat_version")).longValue();
    final long installed = index.getInstalledSchemaVersion();

    // An interrupted upgrade leaves a step recorded, resumed on the next boot.
    final Optional<IndexRecord> previous = this.statusIndex.getIndexRecord(name);
    // Only the step of the previous record is carried over; its status and versions are recomputed
    // from the current versions.
    final String resumedStep = previous.map(IndexRecord::step).orElse(null);
    IndexRecord record = IndexRecord.of(name, installed, shipped, compat, resumedStep);

    // The previous record may call for a rebuild where the versions alone only call for an
    // in-place upgrade.
    if (record.status() == SchemaStatus.UPGRADE_IN_PLACE
        && previous.map(p -> p.needsRebuildOf(installed, shipped)).orElse(false)) {
      // Only an UPGRADE_IN_PLACE status is overridden, and the resumed step is kept so the rebuild
      // can continue where it stopped.
      record = new IndexRecord(name, installed, shipped, compat, SchemaStatus.REBUILD_REQUIRED,
          resumedStep, Instant.now());
    }
    if (record.isPending()) {
      log.warn("Index [{}] is at schema version {}, shipped {} (compatible from {}): {}{}", name,
          installed, shipped, compat, record.status().getValue(),
          resumedStep == null ? "" : ", resuming after step [" + resumedStep + "]");
    } else if (resumedStep != null && !AliasedIndex.isRebuildStep(resumedStep)) {
      // A leftover in-place upgrade step is cleared once the index is no longer pending.
      record = IndexRecord.of(name, installed, shipped, compat, null);
    }
    // Downgrading is not supported: a newer index is left as it is and only flagged here.
    if (installed > shipped) {
      log.warn(
          "Index [{}] is at schema version {}, newer than the shipped {}. Downgrades are not "
              + "supported; the index is left as it is.",
          name, installed, shipped);
    }
    // Only the cluster manager writes the record.
    if (!this.clusterManager.getAsBoolean()) {
      // Checked per index just before the write, so a role lost mid-pass leaves the earlier
      // indices written and the rest untouched.
      throw new ClusterManagerChangedException("writing the record of [" + name + "]");
    }
    // The record is persisted whatever its status.
    this.statusIndex.putIndexRecord(record);
    return record;
  }
}
