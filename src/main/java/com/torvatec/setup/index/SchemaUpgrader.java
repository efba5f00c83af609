/*
 * Carries out schema upgrades of managed indices from the records SchemaDriftDetector produced.
 * upgrade(List) loops over the records. A pending record leads either to an in-place upgrade
 * (settings, then mappings, then the version stamp) or to a rebuild: a StreamIndex is rolled over,
 * and an AliasedIndex rebuilt by setup is copied into a spare index whose alias is then flipped. A
 * record that is not pending but carries a rebuild step is finished by completeRebuild. Every
 * record is stored through write, which rechecks the cluster-manager role, so the step strings in
 * stored records are the resume points for the next boot. An in-place upgrade whose mappings
 * cannot merge falls through to a rebuild in the same run.
 */
package com.torvatec.setup.index;

import com.torvatec.setup.model.IndexRecord;
import com.torvatec.setup.model.SchemaStatus;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.index.mapper.MapperException;

/**
 * Upgrades the managed indexes whose records {@link SchemaDriftDetector} left pending, and
 * completes the rebuilds which an interrupted run left unfinished.
 * <p>
 * Each stage persists the record it reached, so a run which stops part way resumes from there on
 * the next boot.
 * <p>
 * An index whose upgrade fails keeps its stored record and does not prevent the following indexes
 * from being tried. A record which cannot be written, or the loss of the cluster manager role,
 * stops the whole pass.
 */
public class SchemaUpgrader {

  private static final Logger log = LogManager.getLogger(SchemaUpgrader.class);

  /** A record write failed after the stage it commits succeeded. */
  private static class RecordWriteException extends RuntimeException {

    RecordWriteException(final String message, final Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * Keyed by index name, so a later index with the same name replaces an earlier one; records are
   * matched to indices through this map.
   */
  private final Map<String, Index> indices = new HashMap<>();

  private final SetupStatusIndex statusIndex;
  private final BooleanSupplier clusterManager;

  public SchemaUpgrader(final List<Index> indices, final SetupStatusIndex statusIndex) {
    this(indices, statusIndex, () -> true);
  }

  public SchemaUpgrader(final List<Index> indices,
                        final SetupStatusIndex statusIndex,
                        final BooleanSupplier clusterManager) {
    indices.forEach(index -> this.indices.put(index.getIndexName(), index));
    this.statusIndex = statusIndex;
    this.clusterManager = clusterManager;
  }

  /**
   * Upgrades the indexes described by the given records and persists the resulting ones.
   *
   * @param records the records built by {@link SchemaDriftDetector}.
   * @return the final record of each managed index. Indexes which could not be upgraded remain
   *     pending and indexes already at the shipped schema version are left unchanged.
   */
  public List<IndexRecord> upgrade(final List<IndexRecord> records) {
    final List<IndexRecord> result = new ArrayList<>();
    for (IndexRecord record : records) {
      // Checked before every record, so losing the role stops the pass between indices even when
      // no write would happen.
      ensureClusterManager("the upgrade of [" + record.index() + "]");
      // A record which is not pending may still carry the step of an unfinished rebuild.
      if (!record.isPending()) {
        // Every branch adds exactly one record, so the result holds one record per input, in input
        // order.
        result.add(completeRebuild(record));
        continue;
      }
      Index index = this.indices.get(record.index());
      // Arises when a record names an index not passed to the constructor; the record is returned
      // but not written again.
      if (index == null) {
        log.error("No managed index named [{}]; its record is left as it is.", record.index());
        result.add(record);
        continue;
      }
      result.add(upgrade(index, record));
    }
    final long pending = result.stream().filter(IndexRecord::isPending).count();
    if (pending == 0) {
      log.info("All {} managed indices were already at the shipped schema version, or were upgraded "
          + "to it.", result.size());
    } else {
      log.warn("{} of {} managed indices still need a schema upgrade.", pending, result.size());
    }
    return result;
  }

  /**
   * Upgrades one index. On a failure the stored record of the index is returned, from which the
   * next boot resumes.
   */
  private IndexRecord upgrade(final Index index, final IndexRecord record) {
    String name = record.index();
    try {
      IndexRecord upgraded;
      switch (record.status()) {
        case UPGRADE_IN_PLACE:
          final IndexRecord applied = upgradeInPlace(index, record);
          // Mappings which cannot be merged turn the upgrade into a rebuild in the same run.
          upgraded = applied.status() == SchemaStatus.REBUILD_REQUIRED ? rebuildRequired(index,
              applied) : applied;
          break;
        case REBUILD_REQUIRED:
          upgraded = rebuildRequired(index, record);
          break;
        default:
          // Statuses other than the two upgrade kinds are returned unchanged and not written.
          upgraded = record;
          break;
      }
      return upgraded;
    } catch (RecordWriteException e) {
      // An upgrade whose state cannot be recorded stops the pass.
      throw new IllegalStateException(e.getMessage(), e.getCause());
    } catch (ClusterManagerChangedException e) {
      // This node is no longer the cluster manager: stop the pass.
      throw e;
    } catch (Exception e) {
      log.error(
          "Upgrade of [{}] stopped: {}. The next boot classifies the index again from its live "
              + "version and resumes from there.",
          name, e.getMessage(), e);
      // Returns the last stored record, which holds the last step written before the failure, so
      // the result shows what the next boot resumes from; when nothing is stored, the input record
      // is used.
      return this.statusIndex.getIndexRecord(name).orElse(record);
    }
  }

  /** Dispatches a rebuild to the strategy of the kind of index. */
  private IndexRecord rebuildRequired(final Index index, final IndexRecord record)
      throws IOException {
    // Stream indices are rolled over, and aliased indices are rebuilt only when isRebuiltBySetup
    // holds; any other index keeps its record, which is not rewritten.
    if (index instanceof StreamIndex stream) {
      return rollover(stream, record);
    }
    if (index instanceof AliasedIndex aliased && aliased.isRebuiltBySetup()) {
      return rebuild(aliased, record);
    }

    log.warn(
        "Index [{}] must be rebuilt from the shipped template, which is not automated for it. It "
            + "stays pending.",
        record.index());
    return record;
  }

  /**
   * Upgrades an index in place from its installed version to its shipped one, persisting the step
   * which completes each piece.
   */
  private IndexRecord upgradeInPlace(final Index index, final IndexRecord record)
      throws IOException {
    final String name = record.index();
    String step = record.step();

    log.info("Upgrading [{}] in place from schema version {} to {}{}.", name, record.installed(),
        record.shipped(), step == null ? "" : ", resuming after step [" + step + "]");

    // Each step is recorded once done, so an interrupted run resumes after it; the version is
    // stamped last.
    if (!"settings_updated".equals(step)
        && !"mappings_updated".equals(step)) {
      // Settings are skipped when resuming from settings_updated or mappings_updated, and a null
      // or unrecognised step starts with them. For example, step mappings_updated jumps straight
      // to the version stamp.
      index.applyShippedSettings();
      step = "settings_updated";
      // pending keeps the old installed version, so a crash here resumes with the same versions
      // and only the step advanced.
      write(pending(record, step));
    }

    if (!"mappings_updated".equals(step)) {
      try {
        index.applyShippedMappings();
      } catch (IllegalArgumentException | MapperException e) {
        // OpenSearch cannot merge the shipped mappings into the live ones. The live mapping
        // is kept as it is.
        log.error(
            "The shipped mappings of [{}] cannot be merged into the live index: {}. The index must "
                + "be rebuilt.",
            name, e.getMessage());

        // The step is reset to null because in-place steps mean nothing to a rebuild, which then
        // starts without a copied spare; the caller turns this record into a rebuild at once.
        return write(new IndexRecord(name, record.installed(), record.shipped(), record.compat(),
            SchemaStatus.REBUILD_REQUIRED, null, Instant.now()));
      }
      step = "mappings_updated";
      write(pending(record, step));
    }

    // Stamping last means an interruption before this point leaves the index reporting the old
    // version, so the next detection still sees it behind.
    index.stampShippedVersion();
    // The installed version now equals the shipped one and the step is cleared.
    return write(IndexRecord.of(name, record.shipped(), record.shipped(), record.compat(), null));
  }

  /**
   * Rolls over a stream whose write index was created from an outdated template, leaving the new
   * backing index to pick up the shipped template.
   */
  private IndexRecord rollover(final StreamIndex stream, final IndexRecord record) {
    log.info("Rolling over [{}]: its write index is at schema version {}, shipped {} (compatible "
        + "from {}).", record.index(), record.installed(), record.shipped(), record.compat());

    // The rollover itself is not recorded as a step, and the installed version is read back from
    // the stream afterwards rather than assumed to equal the shipped one.
    stream.rollover();
    return write(IndexRecord.of(record.index(), stream.getInstalledSchemaVersion(), record.shipped(),
        record.compat(), null));
  }

  /**
   * Rebuilds an aliased index under the shipped template by copying its documents into a spare
   * index and flipping the alias to it. Every stage persists the step reached.
   *
   * @param index the rebuilt aliased index.
   * @param record the record of the index, which requires a rebuild.
   */
  private IndexRecord rebuild(final AliasedIndex index, IndexRecord record)
      throws IOException {
    final String name = record.index();
    String step = record.step();

    log.info("Rebuilding [{}] from schema version {} to {}{}.", name, record.installed(),
        record.shipped(), step == null ? "" : ", resuming after step [" + step + "]");

    // The alias was already flipped: only the completion of the rebuild remains.
    if ("alias_flipped".equals(step)) {
      // finishRebuild retires the previous index and lifts the write block; its record is written
      // before deciding whether another rebuild is needed.
      record = write(finishRebuild(index, record));
      // An index still behind the shipped version is rebuilt again from the start.
      if (!record.isPending()) {
        return record;
      }
      // Clearing the step makes the rebuild below start as if nothing had been copied.
      step = null;
    }

    final String live = index.getLivePhysicalName();
    // After a flip, the spare name of the new live index is the previous one, so the two physical
    // names alternate from rebuild to rebuild.
    final String spare = index.spareName(live);
    // Both of these steps mean the first, unblocked copy already finished, so only the blocked
    // catch-up copy runs.
    boolean copied = "spare_copied".equals(step)
        || "previous_kept".equals(step);

    // A spare which could not be reused holds no copy, so the copy starts over.
    if (!index.prepareSpare(spare, record.shipped())) {
      copied = false;
      // Recording spare_created replaces any earlier step, so a crash before the first copy
      // finishes restarts it.
      write(pending(record, "spare_created"));
    }

    // One plan is shared by both copies and by restoreStrictness; its rejected set drives the
    // count check and decides whether the previous index is kept.
    AliasedIndex.CopyPlan plan = new AliasedIndex.CopyPlan();

    // The first copy runs without a write block; the blocked copy below then picks up the documents
    // after sinceSeqNo, or all of them when resuming.
    Long sinceSeqNo = null;
    if (!copied) {
      try {
        sinceSeqNo = index.refreshForFirstCopy(live);
        index.copyDocuments(live, spare, plan, null);
      } catch (Exception e) {
        // A failed first copy leaves the live index unblocked, so only the spare needs discarding.
        discardSpare(index, spare, e);
        throw e;
      }
      write(pending(record, "spare_copied"));
    }

    try {
      // Blocking writes before the refresh and the second copy means no document reaches the live
      // index after the last copy starts.
      index.setWriteBlock(live, true);
      index.refresh(live);
      index.copyDocuments(live, spare, plan, sinceSeqNo);
      index.purgeDeletedDocuments(live, spare);

      final long liveCount = index.countDocuments(live);
      final long spareCount = index.countDocuments(spare);
      final Set<String> rejected = plan.rejected();
      // Rejected documents may be missing from the spare. For example, 1000 live documents with 3
      // rejected need at least 997 in the spare; fewer fails the rebuild and rolls it back.
      if (spareCount < liveCount - rejected.size()) {
        throw new IllegalStateException("[" + spare + "] holds " + spareCount
            + " documents after the copy; at least " + (liveCount - rejected.size())
            + " were expected from the " + liveCount + " of [" + live + "] minus the "
            + rejected.size() + " rejected");
      }

      // Rejected documents keep the previous index; that is recorded before the alias flips.
      if (!rejected.isEmpty()) {
        write(pending(record, "previous_kept"));
      }

      index.restoreStrictness(spare, plan);
      index.restoreVisibility(spare);
      // Flipping last means any earlier failure leaves the alias on the live index.
      index.flipAlias(live, spare);
    } catch (ClusterManagerChangedException e) {
      // This node is no longer the cluster manager: leave the rebuild resumable and stop.
      throw e;
    } catch (Exception e) {
      try {
        // Lifts the block taken above so the live index, still behind the alias, accepts writes
        // again.
        index.setWriteBlock(live, false);
      } catch (Exception unblock) {
        // Writes to the live index stay blocked until unblocked by hand or by the next boot.
        log.error(
            "Writes to [{}] could not be unblocked after the failed rebuild of [{}]: {}. Unblock "
                + "them by hand (PUT <index>/_block/write, then set index.blocks.write to null), or "
                + "let the next boot retry the rebuild, whose block replaces it.",
            live, name, unblock.getMessage());
        e.addSuppressed(unblock);
      }
      // The spare is dropped so the next attempt starts from a clean copy.
      discardSpare(index, spare, e);
      // Rethrown to upgrade(Index, IndexRecord), which logs it and returns the stored record.
      throw e;
    }

    // The step tells how the previous index is retired: kept when documents were rejected,
    // deleted otherwise.
    String completedStep = "previous_kept";
    // With rejections, no alias_flipped step is written, so the stored step stays previous_kept,
    // recorded before the flip, until the final record.
    if (plan.rejected().isEmpty()) {
      completedStep = "alias_flipped";
      write(pending(record, completedStep));
    } else {
      log.warn("{} documents of [{}] could not be copied into [{}] and are kept in [{}], read-only "
          + "and hidden until the next rebuild of the index: {}", plan.rejected().size(), name,
          spare, live, plan.rejected());
    }
    // The index retired here is the old live one, which still carries the write block taken above.
    retirePrevious(index, live, completedStep);

    // The installed version becomes the shipped one and the step is cleared, ending the rebuild.
    return write(
        IndexRecord.of(name, record.shipped(), record.shipped(), record.compat(), null));
  }

  /**
   * Completes a rebuild whose record is no longer pending but still carries a rebuild step.
   */
  private IndexRecord completeRebuild(final IndexRecord record) {
    // Records without a rebuild step are returned as they are and not rewritten.
    if (!AliasedIndex.isRebuildStep(record.step())) {
      return record;
    }
    // The pattern match also fails when no index has that name, since instanceof is false for
    // null.
    if (!(this.indices.get(record.index()) instanceof AliasedIndex aliased)) {
      log.error("No managed aliased index named [{}]; its record is left as it is.", record.index());
      return record;
    }
    try {
      return write(finishRebuild(aliased, record));
    } catch (RecordWriteException e) {
      // Unwrapped into an IllegalStateException so a record write failure ends the pass, as in
      // upgrade(Index, IndexRecord).
      throw new IllegalStateException(e.getMessage(), e.getCause());
    } catch (ClusterManagerChangedException e) {
      throw e;
    } catch (Exception e) {
      // The record keeps its step, so the next boot retries the completion.
      log.error(
          "The rebuild of [{}] could not be completed: {}. The next boot retries the cleanup of the "
              + "retired index.",
          record.index(), e.getMessage(), e);
      return record;
    }
  }

  /**
   * Retires the previous index of a rebuild and lifts the write block of the live one.
   */
  private IndexRecord finishRebuild(final AliasedIndex index, final IndexRecord record) {
    // After the flip, the spare name of the live index is the previous one.
    final String live = index.getLivePhysicalName();
    // The stored step chooses hiding over deletion, so a resume after previous_kept still keeps
    // the rejected documents.
    retirePrevious(index, index.spareName(live), record.step());
    index.setWriteBlock(live, false);
    log.info("Rebuild of [{}] completed: it lives in [{}].", record.index(), live);

    // The installed version is read back from the live index rather than assumed, which is what
    // lets rebuild() notice an index still behind.
    return IndexRecord.of(record.index(), index.getInstalledSchemaVersion(), record.shipped(),
        record.compat(), null);
  }

  /** Retires the previous index of a rebuild, hidden instead of removed when documents remained in it. */
  private void retirePrevious(final AliasedIndex index, final String previous, final String step) {
    // Any step other than previous_kept, including null, deletes the previous index.
    if ("previous_kept".equals(step)) {
      index.hidePrevious(previous);
    } else {
      index.deleteIndexIfExists(previous);
    }
  }

  /**
   * Deletes the spare of a failed rebuild. A spare which cannot be deleted is kept, and the next
   * rebuild reuses or replaces it.
   */
  private void discardSpare(final AliasedIndex index, final String spare, final Exception cause) {
    try {
      index.deleteIndexIfExists(spare);
    } catch (Exception e) {
      log.warn("The spare [{}] of the failed rebuild is kept: {}. The next rebuild reuses or "
          + "replaces it.", spare, e.getMessage());
      // The delete failure is attached to the original exception, which the caller rethrows.
      cause.addSuppressed(e);
    }
  }

  /**
   * Fails when this node is no longer the cluster manager.
   */
  private void ensureClusterManager(final String operation) {
    if (!this.clusterManager.getAsBoolean()) {
      throw new ClusterManagerChangedException(operation);
    }
  }

  /** The record of an index whose upgrade stopped at the given step. */
  private IndexRecord pending(final IndexRecord record, final String step) {
    // The versions stay as in the input record; only the step changes.
    return IndexRecord.of(record.index(), record.installed(), record.shipped(), record.compat(),
        step);
  }

  /**
   * Persists the status of an index and returns the record written. A write which fails rethrows,
   * as an upgrade whose state cannot be recorded must stop.
   */
  private IndexRecord write(final IndexRecord record) {
    // Every write rechecks the role first, so no record is stored once this node stops being the
    // cluster manager.
    ensureClusterManager("writing the record of [" + record.index() + "]");
    try {
      this.statusIndex.putIndexRecord(record);
      return record;
    } catch (Exception e) {
      // Wrapped in the private exception type so callers can tell a lost record from a failed
      // stage, and stop the pass instead of moving on to the next index.
      throw new RecordWriteException(
          "The record of [" + record.index() + "] could not be written after its upgrade reached ["
              + record.status().getValue()
              + (record.step() == null ? "" : ", step " + record.step()) + "]: " + e.getMessage(),
          e);
    }
  }
}
