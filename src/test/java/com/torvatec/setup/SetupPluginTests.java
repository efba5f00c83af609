/*
 * Runs the jobs of the plugin on a real in-JVM node with the reindex and painless modules: the
 * start and its initialization, templates with overrides, aliased indices, the data stream, the ISM
 * policies, drift detection, the three kinds of upgrade, a resumed rebuild, the copy plan and the
 * internal index replicas. Each test gets a fresh node, whose initialization runs on election.
 */
package com.torvatec.setup;

import com.torvatec.setup.config.SetupConfig;
import com.torvatec.setup.index.AliasedIndex;
import com.torvatec.setup.index.ContentIndex;
import com.torvatec.setup.index.Index;
import com.torvatec.setup.index.SchemaDriftDetector;
import com.torvatec.setup.index.SchemaUpgrader;
import com.torvatec.setup.index.SetupStatusIndex;
import com.torvatec.setup.index.StateIndex;
import com.torvatec.setup.index.StreamIndex;
import com.torvatec.setup.model.IndexRecord;
import com.torvatec.setup.model.SchemaStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.opensearch.action.admin.indices.datastream.DeleteDataStreamAction;
import org.opensearch.cluster.metadata.IndexMetadata;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.settings.Settings;
import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.index.reindex.ReindexModulePlugin;
import org.opensearch.painless.PainlessModulePlugin;
import org.opensearch.plugins.Plugin;
import org.opensearch.test.OpenSearchSingleNodeTestCase;

/**
 * Drives the plugin's index jobs against a single real node and reads the results back from
 * cluster metadata, the status index and search counts. Each test first waits until the
 * election-time initialization has left a final status marker, then builds index objects through
 * managed() and runs detection and upgrade through upgrade(). It uses setVersion to make a
 * physical index look older than its template, or hand-builds half-done rebuild steps. Because the
 * node is reset after each test, the helpers fetch the client and cluster service again on every
 * call rather than keeping them.
 */
public class SetupPluginTests extends OpenSearchSingleNodeTestCase {

    @Override
    protected Collection<Class<? extends Plugin>> getPlugins() {
        // The reindex and painless modules are loaded into the same node beside the setup plugin.
        return List.of(SetupPlugin.class, ReindexModulePlugin.class, PainlessModulePlugin.class);
    }

    @Override
    protected boolean resetNodeAfterTest() {
        // A fresh node per test means every test starts from a newly run initialization, with no
        // indices, versions or records left by an earlier test.
        return true;
    }

    @Override
    protected Settings nodeSettings() {
        // These override the 15s backoff and 3 retries declared in PluginSettings, so a failing
        // creation finishes quickly in a test. The timeout keeps its default, which the start test
        // reads back as 30000 ms.
        return Settings.builder().put("plugins.setup.backoff", "10ms").put("plugins.setup.max_retries", 1).build();
    }

    private SetupStatusIndex status() {
        // A new handle is built on every call because the node, and with it the client and cluster
        // service, changes between tests.
        return new SetupStatusIndex(SetupPlugin.STATUS_INDEX, client(), getInstanceFromNode(ClusterService.class));
    }

    /**
     * Lets the initialization finish before the node is closed: the test's own node, then the fresh
     * node that {@code super.tearDown()} starts for the next test, which the class end closes too.
     */
    @Override
    public void tearDown() throws Exception {
        awaitFinal();
        // Every data stream, torvatec-events among them, is removed before the base class tears
        // the node down.
        client().execute(DeleteDataStreamAction.INSTANCE, new DeleteDataStreamAction.Request(new String[] {"*"})).get();
        super.tearDown();
        awaitFinal();
    }

    /** Waits until the status marker is final, {@code ready} or {@code failed}, and returns it. */
    private String awaitFinal() throws Exception {
        // A one-element array lets the lambda hand the last read marker back out.
        String[] marker = new String[1];
        assertBusy(() -> {
            // A RuntimeException from the read, for example while the status index does not exist
            // yet, is turned into an AssertionError, so that assertBusy retries instead of failing
            // at once.
            try {
                marker[0] = status().getMarker().orElse(null);
            } catch (RuntimeException e) {
                throw new AssertionError(e);
            }
            // A missing or running marker fails this check, so assertBusy keeps polling until
            // ready or failed appears or its time runs out.
            assertTrue("status marker " + marker[0], "ready".equals(marker[0]) || "failed".equals(marker[0]));
        });
        return marker[0];
    }

    private void awaitReady() throws Exception {
        assertEquals("ready", awaitFinal());
    }

    /**
     * Binds an index object to this node and to the given config before a test calls its methods.
     * It returns the same object so the call can be chained.
     */
    private <T extends Index> T managed(T index, SetupConfig config) {
        index.initialize(client(), getInstanceFromNode(ClusterService.class), config);
        return index;
    }

    private StateIndex jobs() {
        return managed(new StateIndex("torvatec-jobs", "templates/state/jobs"), SetupConfig.EMPTY);
    }

    private List<IndexRecord> upgrade(Index... indices) {
        List<Index> list = List.of(indices);
        // Detection and upgrade share one list and one status handle. Detection output goes
        // straight to the upgrader, and the tests read the first record returned.
        return new SchemaUpgrader(list, status()).upgrade(new SchemaDriftDetector(list, status()).detect());
    }

    private void setVersion(String physical, long version) {
        // Both _meta versions are set to the same value on the physical index, making it look as
        // though an older schema built it.
        client().admin().indices().preparePutMapping(physical)
                .setSource(Map.of("_meta", Map.of("schema_version", version, "compat_version", version)))
                .get();
    }

    private long count(String index) {
        // The refresh makes just-indexed documents visible to the search. A size of 0 returns only
        // the total.
        client().admin().indices().prepareRefresh(index).get();
        return client().prepareSearch(index).setSize(0).get().getHits().getTotalHits().value();
    }

    /**
     * After start, both aliased indices live on their -a physical index behind the alias. The data
     * stream has exactly one backing index, the four templates exist and the events policy starts
     * in hot. Each managed name has an up-to-date record.
     */
    public void testStartSetsUpIndicesTemplatesStreamPoliciesAndRecords() throws Exception {
        awaitReady();
        var metadata = getInstanceFromNode(ClusterService.class).state().metadata();
        assertTrue(metadata.index("torvatec-catalog-a").getAliases().containsKey("torvatec-catalog"));
        assertTrue(metadata.index("torvatec-jobs-a").getAliases().containsKey("torvatec-jobs"));
        assertEquals(1, metadata.dataStreams().get("torvatec-events").getIndices().size());
        assertTrue(metadata.templatesV2().keySet().containsAll(
                List.of("torvatec-catalog-template", "state-jobs", "stream-events", "ism-config")));
        Map<String, Object> policy = client().prepareGet(SetupPlugin.ISM_CONFIG_INDEX, SetupPlugin.EVENTS_POLICY)
                .get().getSourceAsMap();
        assertEquals("hot", ((Map<?, ?>) policy.get("policy")).get("default_state"));
        for (String name : List.of("torvatec-catalog", "torvatec-jobs", "torvatec-events")) {
            assertEquals(SchemaStatus.UP_TO_DATE, status().getIndexRecord(name).orElseThrow().status());
        }
        // The timeout is not set in nodeSettings, so the 30s default applies.
        assertEquals(30_000L, com.torvatec.setup.settings.PluginSettings.getTimeout(
                getInstanceFromNode(ClusterService.class).getSettings()));
    }

    public void testInternalIndicesGetAutoExpandReplicas() throws Exception {
        awaitReady();
        // The hidden history index is created only after start, so the replica setting checked
        // below is applied to indices created later as well.
        createIndex(".opendistro-ism-managed-index-history-1", Settings.builder().put("index.hidden", true).build());
        assertEquals("0-1", getInstanceFromNode(ClusterService.class).state().metadata()
                .index(".opendistro-ism-managed-index-history-1").getSettings().get("index.auto_expand_replicas"));
    }

    public void testTemplateOverridesOfSetupYmlAreStored() throws Exception {
        awaitReady();
        Path dir = createTempDir();
        // The wildcard key gives every template a refresh interval, while the state.jobs key adds
        // a codec to that one template. Both must end up in the stored state-jobs template. Keys
        // use dots where template paths use slashes.
        Files.writeString(dir.resolve(SetupConfig.FILE),
                "templates.*.*.settings.index.refresh_interval: 5s\n"
                        + "templates.state.jobs.settings.index.codec: best_compression\n");
        SetupConfig config = SetupConfig.load(dir, List.of("templates/state/jobs", "templates/content/catalog"),
                List.of(SetupPlugin.EVENTS_POLICY), NamedXContentRegistry.EMPTY);
        managed(new StateIndex("torvatec-jobs", "templates/state/jobs"), config).createTemplate("templates/state/jobs");
        Settings stored = getInstanceFromNode(ClusterService.class).state().metadata()
                .templatesV2().get("state-jobs").template().settings();
        assertEquals("best_compression", stored.get("index.codec"));
        assertEquals("5s", stored.get("index.refresh_interval"));
    }

    public void testConcreteIndexAtAliasName() throws Exception {
        awaitReady();
        createIndex("torvatec-other");
        client().prepareIndex("torvatec-other").setSource("job", "x").get();
        StateIndex state = managed(new StateIndex("torvatec-other", "templates/state/jobs"), SetupConfig.EMPTY);
        // A concrete index already holds the alias name. StateIndex refuses with
        // ConcreteIndexAtAliasName, and the count shows its document is left in place.
        expectThrows(AliasedIndex.ConcreteIndexAtAliasName.class, () -> state.createIndex("torvatec-other"));
        assertEquals(1, count("torvatec-other"));

        ContentIndex content = managed(new ContentIndex("torvatec-other", "templates/content/catalog"), SetupConfig.EMPTY);
        // ContentIndex does not refuse in the same situation. It creates the index, and its live
        // physical name is the -a index.
        content.createIndex("torvatec-other");
        assertEquals("torvatec-other-a", content.getLivePhysicalName());
    }

    public void testUpgradeInPlace() throws Exception {
        awaitReady();
        // Catalog is marked as version 1. The upgrade reports up to date, and the same physical
        // index now carries version 2, so no new index was built.
        setVersion("torvatec-catalog-a", 1);
        IndexRecord record = upgrade(managed(new ContentIndex("torvatec-catalog", "templates/content/catalog"),
                SetupConfig.EMPTY)).get(0);
        assertEquals(SchemaStatus.UP_TO_DATE, record.status());
        assertEquals(2, Index.schemaVersionOf(getInstanceFromNode(ClusterService.class).state().metadata()
                .index("torvatec-catalog-a")));
    }

    public void testRebuildIntoSpareAndFlip() throws Exception {
        awaitReady();
        // Three documents are written through the alias before jobs-a is marked as version 1.
        for (int i = 0; i < 3; i++) {
            client().prepareIndex("torvatec-jobs").setId("j" + i).setSource("job", "j" + i).get();
        }
        setVersion("torvatec-jobs-a", 1);
        StateIndex jobs = jobs();
        // Unlike catalog at the same version, jobs is rebuilt. Its data moves into the spare
        // jobs-b, the alias follows it, all three documents stay readable through the alias and
        // jobs-a is deleted.
        assertEquals(SchemaStatus.UP_TO_DATE, upgrade(jobs).get(0).status());
        assertEquals("torvatec-jobs-b", jobs.getLivePhysicalName());
        assertEquals(3, count("torvatec-jobs"));
        assertFalse(jobs.indexExists("torvatec-jobs-a"));
    }

    public void testRebuildResumesAfterRecordedFlip() throws Exception {
        awaitReady();
        StateIndex jobs = jobs();
        // These steps stand for a rebuild stopped after the flip: the spare is prepared, the old
        // index is write-blocked, the alias is moved and the status record names
        // STEP_ALIAS_FLIPPED. The upgrade resumes from there, clears the step and deletes jobs-a.
        jobs.prepareSpare("torvatec-jobs-b", 2);
        jobs.setWriteBlock("torvatec-jobs-a", true);
        jobs.flipAlias("torvatec-jobs-a", "torvatec-jobs-b");
        status().putIndexRecord(IndexRecord.of("torvatec-jobs", 1, 2, 2, AliasedIndex.STEP_ALIAS_FLIPPED));
        IndexRecord record = upgrade(jobs).get(0);
        assertNull(record.step());
        assertFalse(jobs.indexExists("torvatec-jobs-a"));
    }

    public void testStreamBehindIsRolledOver() throws Exception {
        awaitReady();
        StreamIndex events = managed(new StreamIndex("torvatec-events", "templates/stream/events"), SetupConfig.EMPTY);
        // The live backing index of the stream is set to version 0. The upgrade handles this by
        // rolling the stream over, which leaves two backing indices.
        setVersion(events.resolveLiveIndex().getIndex().getName(), 0);
        assertEquals(SchemaStatus.UP_TO_DATE, upgrade(events).get(0).status());
        assertEquals(2, getInstanceFromNode(ClusterService.class).state().metadata().dataStreams()
                .get("torvatec-events").getIndices().size());
    }

    public void testCopyPlanStripsUndeclaredFieldsAndMakesMalformedLenient() throws Exception {
        awaitReady();
        createIndex("old-jobs");
        // The unmanaged source index maps these fields dynamically: extra is a top-level field,
        // attempts holds the string many, and attrs.color is a nested field.
        client().prepareIndex("old-jobs").setId("1").setSource("job", "a", "extra", "x").get();
        client().prepareIndex("old-jobs").setId("2").setSource("job", "b", "attempts", "many").get();
        client().prepareIndex("old-jobs").setId("3").setSource("job", "c", "attrs", Map.of("color", "red")).get();
        client().admin().indices().prepareRefresh("old-jobs").get();
        StateIndex jobs = jobs();
        jobs.prepareSpare("torvatec-jobs-b", 2);
        AliasedIndex.CopyPlan plan = new AliasedIndex.CopyPlan();
        // The copy runs into a freshly prepared spare with an empty plan, which the copy fills in
        // as it meets trouble.
        jobs.copyDocuments("old-jobs", "torvatec-jobs-b", plan, null);
        // The comparator puts extra first, so the check does not depend on the order in which the
        // plan's set yields the two paths.
        assertEquals(List.of("extra", "attrs.color"), List.copyOf(plan.strippedPaths()).stream().sorted(
                (a, b) -> a.equals("extra") ? -1 : 1).toList());
        // attempts is made lenient rather than stripped. No document is rejected, and all three
        // arrive in the spare.
        assertEquals(List.of("attempts"), List.copyOf(plan.lenientFields()));
        assertTrue(plan.rejected().isEmpty());
        assertEquals(3, count("torvatec-jobs-b"));
        // After restoreStrictness, no ignore_malformed:true may remain in the spare's mapping
        // source.
        jobs.restoreStrictness("torvatec-jobs-b", plan);
        IndexMetadata spare = getInstanceFromNode(ClusterService.class).state().metadata().index("torvatec-jobs-b");
        assertFalse(spare.mapping().source().toString().contains("ignore_malformed\":true"));
    }
}
