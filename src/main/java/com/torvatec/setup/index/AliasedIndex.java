/*
 * Keeps an index reachable through a permanent alias whose physical index is one of two slots,
 * `<name>-a` or `<name>-b`, and rebuilds it by filling the slot the alias does not point at.
 * createIndex makes `-a` with the alias on a fresh install, adds a missing alias, and retries
 * failures with a backoff. A rebuild uses the public helpers: resolve the live slot, prepare the
 * spare, block writes, copy documents with a CopyPlan that learns from rejections, purge
 * deletions, restore strictness and visibility, flip the alias and hide the previous slot. The
 * helpers keep no state between calls beyond the names and the CopyPlan the caller passes in. Most
 * steps that change the cluster first check that this node is the elected cluster manager.
 */
package com.torvatec.setup.index;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torvatec.setup.model.IndexTemplate;
import com.torvatec.setup.settings.PluginSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.ResourceAlreadyExistsException;
import org.opensearch.action.admin.indices.alias.Alias;
import org.opensearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.opensearch.action.admin.indices.create.CreateIndexRequest;
import org.opensearch.action.admin.indices.create.CreateIndexResponse;
import org.opensearch.action.admin.indices.delete.DeleteIndexRequest;
import org.opensearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.opensearch.action.admin.indices.readonly.AddIndexBlockAction;
import org.opensearch.action.admin.indices.readonly.AddIndexBlockRequest;
import org.opensearch.action.admin.indices.readonly.AddIndexBlockResponse;
import org.opensearch.action.admin.indices.refresh.RefreshRequest;
import org.opensearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.opensearch.action.admin.indices.stats.IndicesStatsRequest;
import org.opensearch.action.admin.indices.stats.IndicesStatsResponse;
import org.opensearch.action.admin.indices.stats.ShardStats;
import org.opensearch.action.bulk.BulkItemResponse;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.get.MultiGetItemResponse;
import org.opensearch.action.get.MultiGetRequest;
import org.opensearch.action.search.ClearScrollRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.cluster.metadata.IndexMetadata;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.IndexNotFoundException;
import org.opensearch.index.VersionType;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.BulkByScrollResponse;
import org.opensearch.index.reindex.ReindexAction;
import org.opensearch.index.reindex.ReindexRequest;
import org.opensearch.script.Script;
import org.opensearch.script.ScriptType;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.fetch.subphase.FetchSourceContext;

/**
 * Base class for indices served behind a permanent alias of the same name.
 *
 * <p>The index behind the alias is either {@code <name>-a} or
 * {@code <name>-b}.
 *
 * <ul>
 *   <li>{@link #createIndex} creates {@code <name>-a} with the alias, or
 *       adds the missing alias to it. An install whose alias is already
 *       there is left alone.</li>
 *   <li>A rebuild fills the index <strong>not</strong> behind the alias
 *       and only then flips the alias to it.</li>
 * </ul>
 */
public abstract class AliasedIndex extends TorvatecIndex {
    private static final Logger log = LogManager.getLogger(AliasedIndex.class);

    /** Suffixes of the two physical slots behind the alias. */
    public static final String SUFFIX_A = "-a";
    /**
     * The two suffixes are the only slot names spareName accepts; any other index behind the alias
     * makes it throw.
     */
    public static final String SUFFIX_B = "-b";

    /** Rebuild steps: the spare created, and everything copied into it. */
    public static final String STEP_SPARE_CREATED = "spare_created";
    /**
     * These strings are recognised only through isRebuildStep, which compares them by value.
     */
    public static final String STEP_SPARE_COPIED = "spare_copied";
    /** The alias flipped to the spare. */
    public static final String STEP_ALIAS_FLIPPED = "alias_flipped";
    /** The previous index kept after a rebuild. */
    public static final String STEP_PREVIOUS_KEPT = "previous_kept";

    /**
     * The index name given here is used as the alias name, and both slot names are built by
     * appending a suffix to it.
     */
    AliasedIndex(String index, String indexTemplate) {
        super(index, indexTemplate);
    }

    /**
     * The physical index that {@code index} resolves to on a fresh install.
     */
    public String getPhysicalName() {
        // This is always the `-a` slot, even when a rebuild has moved the alias to `-b`;
        // getLivePhysicalName resolves the slot actually in use.
        return index + SUFFIX_A;
    }

    /** Matches the alias and both physical slots behind it. */
    @Override
    protected void customizeTemplate(IndexTemplate template) {
        // The wildcard covers the alias name and both slots, so a spare created in either slot
        // takes its mappings and settings from this stored template. For an alias named `foo` it
        // matches `foo`, `foo-a` and `foo-b`, and also any other index whose name starts with
        // `foo`.
        template.setIndexPatterns(List.of(index + "*"));
    }

    @Override
    public void createIndex(String indexName) {
        // Only the `-a` slot is ever created here; the `-b` slot comes into being only through
        // prepareSpare.
        String concrete = getPhysicalName();
        try {
            // A concrete index where the alias belongs.
            if (clusterService.state().metadata().hasIndex(indexName)) {
                onConcreteIndexAtAliasName(indexName);
            }

            // Any existing alias ends the call, whichever slot it points at, so an install that a
            // rebuild moved to `-b` is not touched.
            if (aliasExists(indexName)) {
                log.debug("Alias {} already exists. Skipping.", indexName);
                return;
            }
            // Covers a run that created `-a` but did not get its alias, for example one that timed
            // out after the index was made.
            if (indexExists(concrete)) {
                // The physical index is there, its alias is not.
                addAlias(indexName, concrete);
                return;
            }

            // Creating the index and its alias in one request means `-a` never exists without the
            // alias when this request succeeds. As write index, the alias takes writes on behalf
            // of `-a`.
            CreateIndexRequest createIndexRequest = new CreateIndexRequest(concrete)
                    .alias(new Alias(indexName).writeIndex(true));

            // Blocks for at most the timeout from the plugin settings; a timeout surfaces as an
            // exception handled by the generic catch below.
            CreateIndexResponse createIndexResponse = client.admin()
                    .indices()
                    .create(createIndexRequest)
                    .actionGet(PluginSettings.getTimeout(clusterService.getSettings()));

            log.info(
                    "Index created successfully: {} {} (alias {})",
                    createIndexResponse.index(),
                    createIndexResponse.isAcknowledged(),
                    indexName);
        } catch (ResourceAlreadyExistsException e) {
            // Race condition when indices are loaded concurrently.
            log.debug("Index {} already exists. Skipping.", concrete);
        } catch (ConcreteIndexAtAliasName e) {
            // Not something a retry can fix.
            log.error("Cannot create the alias [{}]: {}", indexName, e.getMessage());
            // This catch must come before the generic one, which would otherwise retry a condition
            // that retrying cannot change.
            throw e;
        } catch (Exception e) {
            // indexCreationAttempts is a field outside this class's own declarations, compared
            // against the configured maximum. If it starts at 0 with a maximum of 3, the first
            // three failures retry and the fourth is rethrown.
            if (indexCreationAttempts >= PluginSettings.getMaxRetries(clusterService.getSettings())) {
                log.error(
                        "Initialization of index [{}] finally failed. The setup stops with status [failed].",
                        concrete);
                throw e;
            }
            log.warn("Operation to create the index [{}] timed out. Retrying...", concrete);
            indexCreationAttempts++;
            sleep(PluginSettings.getBackoff(clusterService.getSettings()));
            // The retry runs the whole method again, so it first rechecks the alias and the `-a`
            // slot and picks up anything the failed attempt left behind, instead of creating the
            // index twice.
            createIndex(indexName);
        }
    }

    /**
     * Something other than this index lives under the name used for its
     * alias. Subclasses decide what to do about it; throwing
     * {@link ConcreteIndexAtAliasName} stops {@link #createIndex}.
     */
    protected abstract void onConcreteIndexAtAliasName(String name);

    /**
     * Reads the alias from this node's cluster-state metadata. Being protected, it can be
     * overridden, and createIndex goes through this method.
     */
    protected boolean aliasExists(String aliasName) {
        return clusterService.state().metadata().hasAlias(aliasName);
    }

    /**
     * Marking the alias as write index lets writes sent to the alias name land in this index.
     */
    private void addAlias(String aliasName, String concrete) {
        log.info("Index {} exists without its alias {}. Adding it.", concrete, aliasName);
        IndicesAliasesRequest request = new IndicesAliasesRequest()
                .addAliasAction(IndicesAliasesRequest.AliasActions.add()
                        .index(concrete)
                        .alias(aliasName)
                        .writeIndex(true));
        client.admin().indices().aliases(request)
                .actionGet(PluginSettings.getTimeout(clusterService.getSettings()));
    }

    /**
     * Whether this table can be rebuilt from the definitions that ship in
     * the plugin's resources.
     */
    public abstract boolean isRebuiltBySetup();

    /**
     * Returns true only for the four step strings declared above; null gives false, because the
     * call runs equals on each constant.
     */
    public static boolean isRebuildStep(String step) {
        return STEP_SPARE_CREATED.equals(step)
                || STEP_SPARE_COPIED.equals(step)
                || STEP_PREVIOUS_KEPT.equals(step)
                || STEP_ALIAS_FLIPPED.equals(step);
    }

    // ---------------------------------------------------------------------
    // The index behind the alias and the spare beside it.
    // ---------------------------------------------------------------------

    public String getLivePhysicalName() {
        // A null result means the alias resolves to nothing, which this method turns into an
        // exception rather than returning a name.
        IndexMetadata live = resolveLiveIndex();
        if (live == null) {
            throw new IllegalStateException("the alias ["
                    + index + "] resolves to no concrete index");
        }
        // For an alias `foo` that a rebuild moved, this returns `foo-b`, where getPhysicalName
        // would still say `foo-a`.
        return live.getIndex().getName();
    }

    /** The one of {@code -a}/{@code -b} that is not {@code livePhysical}. */
    public String spareName(String livePhysical) {
        // Swaps the slot: with index `foo`, a live `foo-a` gives `foo-b` and a live `foo-b` gives
        // `foo-a`.
        if (livePhysical.equals(index + SUFFIX_A)) {
            return index + SUFFIX_B;
        }
        if (livePhysical.equals(index + SUFFIX_B)) {
            return index + SUFFIX_A;
        }
        // Reached when the live index carries neither suffix, for example a concrete index that
        // sits at the alias name itself.
        throw new IllegalStateException("["
                + livePhysical
                + "] behind the alias ["
                + index
                + "] is in neither the "
                + SUFFIX_A
                + " nor the "
                + SUFFIX_B
                + " slot");
    }

    /**
     * Returns {@code true} when {@code spare} was left by an interrupted
     * rebuild at the shipped schema version and is reused, {@code false}
     * when it was created now.
     */
    public boolean prepareSpare(String spare, long shippedVersion) {
        // One timeout read from the settings is shared by the create request below.
        long timeout = PluginSettings.getTimeout(clusterService.getSettings());
        // A null result means the slot is free and the method goes straight to creating it.
        IndexMetadata existing = clusterService.state().metadata().index(spare);
        if (existing != null) {
            // The spare's schema version is read from its metadata; only an exact match with the
            // shipped version is reused.
            long built = Index.schemaVersionOf(existing);
            // A spare already at the shipped version is kept with its content, and the true result
            // lets the caller know that documents may already be there.
            if (built == shippedVersion) {
                log.info(
                        "Reusing the spare [{}] left by an interrupted rebuild, already at schema version {}.",
                        spare,
                        built);
                return true;
            }
            // A write block marks the previous index kept by an earlier rebuild.
            if (IndexMetadata.INDEX_BLOCKS_WRITE_SETTING.get(existing.getSettings())) {
                log.warn(
                        "Deleting [{}], the previous index kept by an earlier rebuild of [{}] because it held documents that rebuild could not copy; this rebuild needs the slot.",
                        spare,
                        index);
            } else {
                log.warn(
                        "Deleting the spare [{}], left at schema version {} by a previous rebuild; this one needs it at {}.",
                        spare,
                        built,
                        shippedVersion);
            }
            // deleteIndexIfExists refuses to drop the index the alias points at, so this step can
            // never remove the live slot.
            deleteIndexIfExists(spare);
        }

        // Checked again right before creating, since the deletion above may have taken time.
        ensureClusterManager("creating the spare [" + spare + "]");
        // Mappings and settings come from the stored template. The spare is
        // created hidden; `index.hidden` is restored once it is complete.
        CreateIndexRequest request = new CreateIndexRequest(spare)
                .settings(Settings.builder()
                        .put(IndexMetadata.SETTING_INDEX_HIDDEN, true)
                        .build());
        // A ResourceAlreadyExistsException from a concurrent create is not caught here and reaches
        // the caller.
        client.admin().indices().create(request).actionGet(timeout);
        log.info(
                "Spare [{}] created hidden from the stored template of [{}].",
                spare,
                index);
        // False tells the caller the spare is new and empty.
        return false;
    }

    // ---------------------------------------------------------------------
    // Field mapping reconciliation while copying documents.
    // ---------------------------------------------------------------------

    /**
     * What was learned while copying.
     */
    public static final class CopyPlan {
        /** Removed from every copied document. */
        private final Set<String> strippedPaths = new LinkedHashSet<>();
        /** {@code ignore_malformed} on for the duration of the copy. */
        private final Set<String> lenientFields = new LinkedHashSet<>();
        /**
         * Ids of documents that cannot be copied. They stay in the source.
         */
        private final Set<String> rejected = new LinkedHashSet<>();

        /**
         * Returns the set itself, not a copy, so anything added through it changes the plan.
         * Insertion order is the order the strip script receives the paths in.
         */
        public Set<String> strippedPaths() {
            return strippedPaths;
        }

        /**
         * Returns the set itself; restoreStrictness walks it to undo each lenient field.
         */
        public Set<String> lenientFields() {
            return lenientFields;
        }

        /**
         * Returns the set itself; copyDocuments excludes these ids from every later pass.
         */
        public Set<String> rejected() {
            return rejected;
        }
    }

    /** A field the strict mappings of the destination do not declare. */
    private static final Pattern STRICT_REJECTION =
            Pattern.compile("dynamic introduction of \\[([^\\]]+)\\] within \\[([^\\]]+)\\]");
    /** A value that does not fit the declared type of its field. */
    private static final Pattern PARSE_REJECTION =
            Pattern.compile("failed to parse field \\[([^\\]]+)\\] of type \\[([^\\]]+)\\]");
    /** Types whose mapping accepts {@code ignore_malformed}. */
    private static final Set<String> LENIENT_TYPES =
            Set.of(
                    "long", "integer", "short", "byte",
                    "double", "float", "half_float", "scaled_float", "unsigned_long",
                    "date", "date_nanos",
                    "ip",
                    "geo_point", "geo_shape");

    /**
     * Reindexes {@code source} into {@code destination} with external
     * versioning, from {@code fromSeqNo} on when it is set. Rejected
     * documents are learned from and the copy is run again, until a pass
     * goes through without rejections.
     */
    public void copyDocuments(String source, String destination, CopyPlan plan, Long fromSeqNo)
            throws IOException {
        // Set only after a pass that learned something, and read by the loop condition and the
        // final exception.
        long total;

        // The loop ends when a pass is rejected nowhere. A pass that teaches
        // nothing new, or a plan that rejects every document, is an error.
        do {
            // Checked on every pass, because a pass can run long enough for the cluster-manager
            // role to move.
            ensureClusterManager("copying [" + source + "] into [" + destination + "]");
            // External versioning copies each source version along; with version conflicts not
            // aborting, a document the spare already holds at the same or a higher version is
            // skipped and counted as unchanged. Later passes can therefore run the whole copy
            // again and write only what is still missing. Refreshing makes the copied documents
            // visible to searches and counts right away.
            ReindexRequest request = new ReindexRequest()
                    .setSourceIndices(source)
                    .setDestIndex(destination)
                    .setDestVersionType(VersionType.EXTERNAL)
                    .setAbortOnVersionConflict(false)
                    .setRefresh(true);
            // The strip script runs only once a path has been learned, and it removes every
            // learned path from each copied document.
            if (!plan.strippedPaths.isEmpty()) {
                request.setScript(
                        new Script(
                                ScriptType.INLINE,
                                "painless",
                                STRIP_SCRIPT,
                                Map.of("paths", new ArrayList<>(plan.strippedPaths))));
            }
            // Builds a source query only when needed: a `_seq_no` floor restricts the copy to
            // operations from that point on, and the rejected ids are left out so the same
            // documents cannot fail again.
            if (!plan.rejected.isEmpty() || fromSeqNo != null) {
                BoolQueryBuilder query = QueryBuilders.boolQuery();
                if (fromSeqNo != null) {
                    // With the floor from refreshForFirstCopy, say 18, only documents with
                    // `_seq_no` 18 or more are read.
                    query.filter(QueryBuilders.rangeQuery("_seq_no").gte(fromSeqNo));
                }
                if (!plan.rejected.isEmpty()) {
                    query.mustNot(QueryBuilders.idsQuery()
                            .addIds(plan.rejected.toArray(new String[0])));
                }
                request.setSourceQuery(query);
            }

            // No timeout is passed here, so this waits until the reindex completes.
            BulkByScrollResponse response = client.execute(ReindexAction.INSTANCE, request)
                    .actionGet();

            // A search that stops before the end of the source means some
            // documents were never copied.
            if (!response.getSearchFailures().isEmpty() || response.isTimedOut()) {
                throw new IllegalStateException("copying ["
                        + source
                        + "] into ["
                        + destination
                        + "] failed ("
                        + response.getSearchFailures().size()
                        + " search failures, timed out: "
                        + response.isTimedOut()
                        + ")");
            }

            // Bulk failures are per-document rejections by the destination; they are what learn
            // feeds on.
            List<BulkItemResponse.Failure> rejections = response.getBulkFailures();
            // A pass with no rejections is the only normal way out of the loop.
            if (rejections.isEmpty()) {
                log.info(
                        "Copied [{}] into [{}]: {} documents created, {} updated, {} unchanged;"
                                + " {} fields stripped, {} lenient, {} documents rejected.",
                        source,
                        destination,
                        response.getCreated(),
                        response.getUpdated(),
                        response.getVersionConflicts(),
                        plan.strippedPaths.size(),
                        plan.lenientFields.size(),
                        plan.rejected.size());
                return;
            }

            // Snapshots taken before this pass let learn tell a path that already failed once with
            // its remedy in place from a path first added earlier in this same pass.
            Set<String> strippedBefore = new LinkedHashSet<>(plan.strippedPaths);
            // Like the stripped snapshot: a field that was already lenient and is still rejected
            // cannot be helped by another pass.
            Set<String> lenientBefore = new LinkedHashSet<>(plan.lenientFields);
            boolean learned = false;
            // Every rejection is passed to learn, without stopping at the first one, so one pass
            // can teach several paths and ids.
            for (BulkItemResponse.Failure rejection : rejections) {
                if (learn(source, destination, rejection, plan, strippedBefore, lenientBefore)) {
                    learned = true;
                }
            }
            // Nothing learned means the same rejection again on the next
            // pass.
            if (!learned) {
                throw new IllegalStateException("copying ["
                        + source
                        + "] into ["
                        + destination
                        + "] failed again on ["
                        + rejections.get(0).getId()
                        + "]: "
                        + rejections.get(0).getMessage());
            }
            // The source is counted after each learning pass. With 10 source documents the loop
            // continues while fewer than 10 ids are rejected; at 10 it falls through to the
            // exception below.
            total = countDocuments(source);
        } while (plan.rejected.size() < total);

        // Reached only when the rejected ids cover every document of the source, so nothing would
        // be left to copy.
        throw new IllegalStateException("all "
                + total
                + " documents of ["
                + source
                + "] were rejected by the mappings of ["
                + destination
                + "]");
    }

    /**
     * Applies what one rejection taught. Returns whether the copy should be
     * retried. A rejection for something that was already learned returns
     * {@code false}.
     */
    private boolean learn(
            String source,
            String destination,
            BulkItemResponse.Failure rejection,
            CopyPlan plan,
            Set<String> strippedBefore,
            Set<String> lenientBefore)
            throws IOException {
        // Every case is decided by matching this message text against the two patterns.
        String cause = rejection.getMessage();

        Matcher strict = STRICT_REJECTION.matcher(cause);
        // For a message of the form `dynamic introduction of [color] within [attrs]` the path is
        // `attrs.color`; within `[_doc]`, the top level, it is plain `color`.
        if (strict.find()) {
            // Inside an object the field is named relative to its parent.
            String path = "_doc".equals(strict.group(2))
                    ? strict.group(1)
                    : strict.group(2) + "." + strict.group(1);
            // The path was stripped before this pass and the same field was still refused, so
            // stripping it again cannot help.
            if (strippedBefore.contains(path)) {
                // Already stripped before this pass and still refused.
                return false;
            }
            // A false return means another rejection earlier in this pass already added the path;
            // this still counts as learned, so the pass is retried.
            if (plan.strippedPaths.add(path)) {
                log.warn(
                        "The shipped mappings of [{}] do not declare the field [{}]"
                                + " that documents of [{}] carry. It is stripped from the"
                                + " documents copied into [{}].",
                        index,
                        path,
                        source,
                        destination);
            }
            return true;
        }

        // The parse pattern captures the field path and the declared type of the field.
        Matcher parse = PARSE_REJECTION.matcher(cause);
        // Only types listed as lenient get the ignore_malformed treatment; any other type, or a
        // message matching neither pattern, ends with the document rejected.
        if (parse.find() && LENIENT_TYPES.contains(parse.group(2))) {
            String path = parse.group(1);
            // The field was already lenient before this pass and still failed, so nothing new can
            // be learned from it.
            if (lenientBefore.contains(path)) {
                return false;
            }
            // Another rejection in this pass made the field lenient already, so the mapping is not
            // updated a second time.
            if (plan.lenientFields.contains(path)) {
                // Made lenient earlier in this pass.
                return true;
            }
            // The field's definition is read from the stored template so that the mapping put on
            // the destination keeps its declared type and options.
            Map<String, Object> declared = fieldDefinition(path);
            if (declared != null) {
                // The destination's mapping is changed in place while the copy runs;
                // restoreStrictness undoes this through the plan's lenient set.
                setIgnoreMalformed(destination, path, declared, true);
                plan.lenientFields.add(path);
                log.warn(
                        "Some values of the field [{}] in [{}] do not fit its new"
                                + " type [{}]. The field is lenient on [{}] while the copy"
                                + " runs: those values stay in the documents, not indexed.",
                        path,
                        source,
                        parse.group(2),
                        destination);
                return true;
            }
            // Not declared in the stored template: the document is rejected.
        }

        // Adding the id to the set is what excludes it from the next pass; an id already in the
        // set teaches nothing, so false is returned.
        if (!plan.rejected.add(rejection.getId())) {
            return false;
        }
        log.warn(
                "Document [{}] of [{}] cannot be indexed into [{}] and is kept in"
                        + " [{}]: {}",
                rejection.getId(),
                source,
                destination,
                source,
                cause);
        return true;
    }

    /** Back to the shipped strictness once the copy is done. */
    public void restoreStrictness(String spare, CopyPlan plan) throws IOException {
        // Each lenient field has its shipped definition read again and put back on the spare
        // without the temporary `ignore_malformed`.
        for (String path : plan.lenientFields) {
            setIgnoreMalformed(spare, path, fieldDefinition(path), false);
        }
    }

    /** The mapping of a field, as the stored template declares it. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> fieldDefinition(String path) throws IOException {
        // The template is loaded again on every call, so a definition always comes from the stored
        // template as it is now.
        Object node = loadTemplate().getMappings();
        // Walks `properties` one segment at a time: for `attrs.color` it reads
        // mappings.properties.attrs, then that node's properties.color.
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map)
                    || !(((Map<String, Object>) node).get("properties") instanceof Map)) {
                // Returns null when a level is missing or has no `properties` map, for example
                // when a segment names a field that is not an object.
                return null;
            }
            node =
                    ((Map<String, Object>) ((Map<String, Object>) node).get("properties"))
                            .get(part);
        }
        // A leaf that is not a map, or a path that ended on a missing key, also gives null.
        return node instanceof Map ? (Map<String, Object>) node : null;
    }

    private void setIgnoreMalformed(
            String spare, String path, Map<String, Object> declared, boolean ignoreMalformed)
            throws IOException {
        // Checked here as well because this call runs between passes of the copy.
        ensureClusterManager("updating the mapping of [" + path + "] on [" + spare + "]");
        // Works on a copy, so the map that came from the template is never modified.
        Map<String, Object> field = new HashMap<>(declared);
        if (ignoreMalformed) {
            field.put("ignore_malformed", true);
        } else {
            // The temporary flag is dropped, and then only a value the shipped definition itself
            // sets comes back.
            field.remove("ignore_malformed");
            // Put back what the shipped definition said.
            if (declared.containsKey("ignore_malformed")) {
                field.put("ignore_malformed", declared.get("ignore_malformed"));
            }
        }

        // Builds the nested mapping from the innermost segment outward: `attrs.color` becomes
        // {properties:{attrs:{properties:{color:field}}}}.
        String[] parts = path.split("\\.");
        Map<String, Object> nested = field;
        for (int i = parts.length - 1; i >= 0; i--) {
            nested = Map.of("properties", Map.of(parts[i], nested));
        }

        // Jackson serialises the nested map to the JSON body of the put-mapping request, which
        // applies it to the spare alone.
        client.admin()
                .indices()
                .putMapping(
                        new PutMappingRequest(spare)
                                .source(new ObjectMapper().writeValueAsString(nested), XContentType.JSON))
                .actionGet(PluginSettings.getTimeout(clusterService.getSettings()));
    }

    // ---------------------------------------------------------------------
    // Write-block coordination.
    // ---------------------------------------------------------------------

    public void setWriteBlock(String physical, boolean blocked) {
        // Checked once, before either adding or removing the block.
        ensureClusterManager((blocked ? "blocking" : "unblocking") + " writes to [" + physical + "]");
        if (blocked) {
            // Failing on any shard makes the caller stop before the final copy, instead of copying
            // while some shards still accept writes.
            addWriteBlock(physical);
            log.info("Writes to [{}] blocked for the final copy.", physical);
            return;
        }
        // Removing the setting lifts only the regular block, which is why the state is checked
        // again right after.
        removeWriteBlock(physical);
        // A failed add-block can leave its temporary block behind, which
        // removing the setting does not lift. Adding the block again
        // replaces it, and the regular block can then be removed.
        if (hasWriteBlock(physical)) {
            log.warn(
                    "Writes to [{}] are still blocked, by the temporary block of an"
                            + " add-block that failed. Adding the block again to replace it,"
                            + " then removing it.",
                    physical);
            // Adding the block again and then removing it is done once; a block that survives this
            // throws.
            addWriteBlock(physical);
            removeWriteBlock(physical);
            if (hasWriteBlock(physical)) {
                throw new IllegalStateException(
                        "writes to [" + physical + "] are still blocked");
            }
        }
        log.info("Writes to [{}] unblocked.", physical);
    }

    /** Adds the write block and fails unless every shard took it. */
    private void addWriteBlock(String physical) {
        // Uses the add-block action, not a settings update, and waits for the response with no
        // timeout.
        AddIndexBlockResponse response =
                client.execute(
                                AddIndexBlockAction.INSTANCE,
                                new AddIndexBlockRequest(
                                        IndexMetadata.APIBlock.WRITE, physical))
                        .actionGet();
        // Acknowledgement alone is not enough: a failure reported for any index in the response
        // also makes the call throw.
        if (!response.isAcknowledged()
                || response.getIndices().stream().anyMatch(i -> i.hasFailures())) {
            throw new IllegalStateException(
                    "writes to [" + physical + "] could not be blocked on every shard: "
                            + response);
        }
    }

    private void removeWriteBlock(String physical) {
        // Setting the value to null resets `index.blocks.write` to its default, which is not
        // blocked.
        updateSettings(physical, Settings.builder().putNull(IndexMetadata.SETTING_BLOCKS_WRITE).build());
    }

    private boolean hasWriteBlock(String physical) {
        // Looks for any block on this index that carries the write block's id, in this node's
        // cluster state.
        return clusterService.state()
                        .blocks()
                        .getIndexBlockWithId(physical, IndexMetadata.INDEX_WRITE_BLOCK.id())
                != null;
    }

    // ---------------------------------------------------------------------
    // Settings of the index that is about to answer.
    // ---------------------------------------------------------------------

    /**
     * Puts back the {@code index.hidden} value that the stored template
     * declares. When it declares none, the setting is removed.
     */
    public void restoreVisibility(String spare) throws IOException {
        // Checked before reading the template and updating the settings.
        ensureClusterManager("making [" + spare + "] visible");
        // The template's settings map is loaded into a Settings object so `index.hidden` can be
        // read by its flat key.
        Settings shipped = Settings.builder()
                .loadFromMap(loadTemplate().getSettings())
                .build();
        String hidden = shipped.get(IndexMetadata.SETTING_INDEX_HIDDEN);
        Settings.Builder settings = Settings.builder();
        // With no value in the template the setting is cleared, so the index falls back to the
        // default visibility instead of staying hidden.
        if (hidden == null) {
            settings.putNull(IndexMetadata.SETTING_INDEX_HIDDEN);
        } else {
            settings.put(IndexMetadata.SETTING_INDEX_HIDDEN, hidden);
        }
        updateSettings(spare, settings.build());
    }

    /** Hides the index a rebuild replaced. It is kept until the next
     *  rebuild needs the slot. */
    public void hidePrevious(String previous) {
        // Checked before even looking up the index.
        ensureClusterManager("hiding [" + previous + "]");
        // A missing previous index is not an error; this step has nothing to do.
        if (clusterService.state().metadata().index(previous) == null) {
            log.debug("Previous index [{}] does not exist. Nothing to hide.", previous);
            return;
        }
        // Only `index.hidden` changes; the index and its documents stay until prepareSpare needs
        // the slot.
        updateSettings(
                previous,
                Settings.builder().put(IndexMetadata.SETTING_INDEX_HIDDEN, true).build());
        log.info("Previous index [{}] of [{}] hidden.", previous, index);
    }

    /**
     * Shared by the block, visibility and hiding steps; each call waits at most the configured
     * timeout.
     */
    private void updateSettings(String physical, Settings settings) {
        client.admin().indices()
                .updateSettings(new UpdateSettingsRequest(physical).settings(settings))
                .actionGet(PluginSettings.getTimeout(clusterService.getSettings()));
    }

    // ---------------------------------------------------------------------
    // The flip, and the copy helpers around it.
    // ---------------------------------------------------------------------

    /**
     * Points the alias at {@code to} as its write index and takes it away
     * from {@code from} in the same request.
     */
    public void flipAlias(String from, String to) {
        // Checked right before the flip, the step that switches readers and writers to the other
        // slot.
        ensureClusterManager("flipping the alias [" + index + "]");
        // Both actions go in a single aliases request, which the cluster applies as one change, so
        // the alias never points at both slots or at neither.
        IndicesAliasesRequest request = new IndicesAliasesRequest()
                .addAliasAction(
                        IndicesAliasesRequest.AliasActions.remove().index(from).alias(index))
                .addAliasAction(
                        IndicesAliasesRequest.AliasActions.add()
                                .index(to)
                                .alias(index)
                                .writeIndex(true));
        // Waits at most the configured timeout; this method leaves a failure to the caller.
        client.admin().indices().aliases(request)
                .actionGet(PluginSettings.getTimeout(clusterService.getSettings()));
        log.info("Alias [{}] flipped from [{}] to [{}].", index, from, to);
    }

    /**
     * Counts the physical index given, not the alias, so a slot can be counted whether or not the
     * alias points at it.
     */
    public long countDocuments(String physical) {
        long timeout = PluginSettings.getTimeout(clusterService.getSettings());
        // The refresh comes first so that writes made just before are included in the count.
        client.admin().indices()
                .refresh(new RefreshRequest(physical))
                .actionGet(timeout);

        // With size 0 no hits are returned, and tracking total hits makes the total exact instead
        // of capped.
        SearchResponse response =
                client.search(
                                new SearchRequest(physical)
                                        .source(
                                                new SearchSourceBuilder()
                                                        .size(0)
                                                        .trackTotalHits(true)))
                        .actionGet(timeout);
        // The exact total from the response is returned.
        return response.getHits().getTotalHits().value();
    }

    /**
     * Refreshes one physical index and waits at most the configured timeout.
     */
    public void refresh(String physical) {
        client.admin().indices()
                .refresh(new RefreshRequest(physical))
                .actionGet(PluginSettings.getTimeout(clusterService.getSettings()));
    }

    /** Page size of the purge scroll. */
    static final int DIFF_PAGE_SIZE = 5000;

    /** Keep-alive of the purge scroll. */
    private static final TimeValue DIFF_SCROLL_KEEP_ALIVE = TimeValue.timeValueMinutes(1);

    /**
     * The lowest global checkpoint plus one over the primary shards of
     * {@code live}, or {@code null} when no primary reports one. Refreshes
     * {@code live} afterwards.
     */
    public Long refreshForFirstCopy(String live) {
        // Stays null when no primary shard reports sequence-number stats.
        Long floor = null;
        // Reads shard-level stats of the live index, with clear() turning off the default metric
        // groups.
        IndicesStatsResponse stats =
                client.admin().indices()
                        .stats(
                                new IndicesStatsRequest()
                                        .clear()
                                        .indices(live))
                        .actionGet(
                                PluginSettings.getTimeout(clusterService.getSettings()));
        for (ShardStats shard : stats.getShards()) {
            // Replicas are skipped, so each shard is counted once, through its primary.
            if (!shard.getShardRouting().primary() || shard.getSeqNoStats() == null) {
                continue;
            }
            // The global checkpoint plus one is the first sequence number not known to be on every
            // copy of that shard.
            long next = shard.getSeqNoStats().getGlobalCheckpoint() + 1;
            // Sequence numbers are per shard, so the lowest value is kept: checkpoints 41 and 17
            // give a floor of 18. Shards further ahead copy some documents again, which external
            // versioning skips.
            floor = floor == null ? next : Math.min(floor, next);
        }
        // The refresh runs after the stats are read, so the first copy's search sees at least
        // every operation below the floor.
        refresh(live);
        return floor;
    }

    /**
     * Removes from {@code spare} the documents that are no longer in
     * {@code live}, i.e. those deleted from it during the copy.
     */
    public long purgeDeletedDocuments(String live, String spare) {
        // One timeout is shared by the search, lookup, bulk and scroll calls below.
        long timeout = PluginSettings.getTimeout(clusterService.getSettings());
        long deleted = 0;

        // Scrolls the ids of the spare one page at a time.
        SearchResponse page = client.search(
                        new SearchRequest(spare)
                                .scroll(DIFF_SCROLL_KEEP_ALIVE)
                                .source(
                                        new SearchSourceBuilder()
                                                .size(DIFF_PAGE_SIZE)
                                                .fetchSource(false)
                                                .sort("_doc")))
                .actionGet(timeout);
        // Kept up to date with every page so the finally block clears the latest scroll.
        String scrollId = page.getScrollId();
        try {
            // An empty page ends the scroll; a spare with no documents does no lookups at all.
            while (page.getHits().getHits().length > 0) {
                // Checked before each page's deletions.
                ensureClusterManager("purging [" + spare + "]");
                List<String> hitIds = new ArrayList<>();
                for (SearchHit hit : page.getHits().getHits()) {
                    hitIds.add(hit.getId());
                }

                // Only existence matters, so source fetching is turned off and each id costs just
                // a lookup in the live index.
                Set<String> stillInLive = new HashSet<>();
                MultiGetRequest lookup = new MultiGetRequest();
                for (String id : hitIds) {
                    lookup.add(new MultiGetRequest.Item(live, id).fetchSourceContext(
                            FetchSourceContext.DO_NOT_FETCH_SOURCE));
                }
                for (MultiGetItemResponse item : client.multiGet(lookup).actionGet(timeout)) {
                    // A lookup that failed is a document not known to be
                    // deleted from `live`.
                    if (item.isFailed()) {
                        // A failed lookup stops the purge rather than deleting a document that may
                        // still exist in the live index.
                        throw new IllegalStateException("looking up ["
                                + item.getId()
                                + "] in [" + live + "] failed: "
                                + item.getFailure().getMessage());
                    }
                    // An id missing here was deleted from the live index after being copied, so it
                    // is removed from the spare.
                    if (item.getResponse().isExists()) {
                        stillInLive.add(item.getId());
                    }
                }

                // One bulk request per page deletes every id that the live index no longer holds.
                BulkRequest deletions = new BulkRequest();
                for (String id : hitIds) {
                    if (!stillInLive.contains(id)) {
                        deletions.add(new DeleteRequest(spare, id));
                    }
                }
                // A page whose documents all still exist sends no request.
                if (deletions.numberOfActions() > 0) {
                    BulkResponse response = client.bulk(deletions).actionGet(timeout);
                    // Any failed deletion aborts the purge, reporting the message the bulk
                    // response builds.
                    if (response.hasFailures()) {
                        throw new IllegalStateException("removing from ["
                                + spare + "] the documents deleted from ["
                                + live + "] failed: "
                                + response.buildFailureMessage());
                    }
                    // Counts deletions sent and accepted without failure, page by page.
                    deleted += deletions.numberOfActions();
                }
                // Without a scroll id there is no next page to ask for.
                if (scrollId == null) {
                    break;
                }
                // Each request renews the one-minute keep-alive, so only the time taken by a
                // single page counts against it.
                page = client.searchScroll(
                                new SearchScrollRequest(scrollId)
                                        .scroll(DIFF_SCROLL_KEEP_ALIVE))
                        .actionGet(timeout);
                scrollId = page.getScrollId();
            }
        } finally {
            // Runs on success and on failure, so a thrown exception does not leave the scroll open
            // until it expires.
            if (scrollId != null) {
                ClearScrollRequest clear = new ClearScrollRequest();
                clear.addScrollId(scrollId);
                try {
                    client.clearScroll(clear).actionGet(timeout);
                } catch (Exception e) {
                    // The scroll expires on its own.
                    log.debug("The purge scroll of [{}] could not be cleared: {}",
                            spare,
                            e.getMessage());
                }
            }
        }
        // Refreshes only if something was deleted, so searches on the spare see the removals.
        if (deleted > 0) {
            refresh(spare);
        }
        log.info(
                "Removed from [{}] {} documents deleted from [{}] during the copy.",
                spare,
                deleted,
                live);
        // The result is the number of documents deleted from the spare.
        return deleted;
    }

    /** Refuses to continue without the cluster-manager role. */
    public void ensureClusterManager(String doing) {
        // The answer comes from this node's cluster state; the exception names the step that was
        // about to run.
        if (!clusterService.state().nodes().isLocalNodeElectedClusterManager()) {
            throw new ClusterManagerChangedException(doing);
        }
    }

    // ---------------------------------------------------------------------
    // Deletion.
    // ---------------------------------------------------------------------

    /** Deletes {@code physical} unless the alias points at it. */
    public void deleteIndexIfExists(String physical) {
        // Checked before resolving the live index or deleting anything.
        ensureClusterManager("deleting [" + physical + "]");
        // Resolving the alias at call time protects whichever slot it points at now.
        IndexMetadata live = resolveLiveIndex();
        // Refuses the live slot; a name that resolves to no index is passed on to the delete call.
        if (live != null && physical.equals(live.getIndex().getName())) {
            throw new IllegalStateException(
                    "refusing to delete [" + physical + "]: the alias ["
                            + index + "] points at it");
        }

        // Waits at most the configured timeout; failures other than a missing index reach the
        // caller.
        try {
            client.admin()
                    .indices()
                    .delete(new DeleteIndexRequest(physical))
                    .actionGet(PluginSettings.getTimeout(clusterService.getSettings()));
            log.info("Index [{}] deleted.", physical);
        } catch (IndexNotFoundException e) {
            log.debug("Index [{}] does not exist. Nothing to delete.", physical);
        }
    }

    /** A concrete index already lives under the name of the alias. */
    public static class ConcreteIndexAtAliasName extends IllegalStateException {
        /**
         * Unchecked, as a subclass of IllegalStateException; createIndex logs it and throws it on
         * without retrying.
         */
        public ConcreteIndexAtAliasName(String message) {
            super(message);
        }
    }

    /**
     * Painless script that removes each dotted path of {@code params.paths}
     * from the document, following objects and lists of objects.
     */
    public static final String STRIP_SCRIPT =
            "for (String p : params.paths) {"
                    + " String[] parts = p.splitOnToken('.');"
                    + " List nodes = new ArrayList(); nodes.add(ctx._source);"
                    + " for (int i = 0; i < parts.length - 1; i++) {"
                    + "  List next = new ArrayList();"
                    + "  for (def n : nodes) {"
                    + "   if (n instanceof Map) {"
                    + "    def c = n.get(parts[i]);"
                    + "    if (c instanceof List) { for (def e : c) { if (e instanceof Map) { next.add(e); } } }"
                    + "    else if (c instanceof Map) { next.add(c); }"
                    + "   }"
                    + "  }"
                    + "  nodes = next;"
                    + " }"
                    + " for (def n : nodes) { if (n instanceof Map) { n.remove(parts[parts.length - 1]); } }"
                    + "}";
}
