/*
 * The hidden status index of the setup. It holds one version record per managed index, under the
 * index name, and the status marker of the initialization under its own id. Every read and write
 * is a blocking call bounded by the plugin timeout; a failed write throws.
 */
package com.torvatec.setup.index;

import com.torvatec.setup.model.IndexRecord;
import com.torvatec.setup.settings.PluginSettings;

import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.ResourceAlreadyExistsException;
import org.opensearch.action.admin.indices.create.CreateIndexRequest;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.cluster.metadata.IndexMetadata;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.settings.Settings;
import org.opensearch.transport.client.Client;

/** The status index of the setup: the version records and the status marker. */
public class SetupStatusIndex {
    private static final Logger log = LogManager.getLogger(SetupStatusIndex.class);

    /** The id of the status marker document. */
    static final String MARKER_ID = "setup-status";

    /** The field of the status marker document that holds the status. */
    private static final String MARKER_FIELD = "status";

    private final String name;
    private final Client client;
    private final ClusterService clusterService;

    /**
     * @param name the name of the status index.
     * @param client the client of the node.
     * @param clusterService the cluster service of the node.
     */
    public SetupStatusIndex(String name, Client client, ClusterService clusterService) {
        this.name = name;
        this.client = client;
        this.clusterService = clusterService;
    }

    /** Creates the status index, hidden, when it is absent. */
    public void createIndex() {
        if (clusterService.state().metadata().hasIndex(name)) {
            return;
        }
        try {
            client.admin()
                    .indices()
                    .create(
                            new CreateIndexRequest(name)
                                    .settings(
                                            Settings.builder()
                                                    .put(IndexMetadata.SETTING_INDEX_HIDDEN, true)
                                                    .put(IndexMetadata.SETTING_AUTO_EXPAND_REPLICAS, "0-1")
                                                    .build()))
                    .actionGet(timeout());
            log.info("Setup status index created: {}", name);
        } catch (ResourceAlreadyExistsException e) {
            log.debug("Setup status index {} already exists. Skipping.", name);
        }
    }

    /**
     * @param index the name of a managed index.
     * @return its stored record, or empty when there is none.
     */
    public Optional<IndexRecord> getIndexRecord(String index) {
        return get(index).map(IndexRecord::fromMap);
    }

    /**
     * Stores the record of an index under the index name.
     *
     * @param record the record.
     */
    public void putIndexRecord(IndexRecord record) {
        put(record.index(), record.toMap());
    }

    /** @return the status marker, or empty when there is none. */
    public Optional<String> getMarker() {
        return get(MARKER_ID).map(source -> (String) source.get(MARKER_FIELD));
    }

    /** @param status the status marker to store: running, ready or failed. */
    public void putMarker(String status) {
        put(MARKER_ID, Map.of(MARKER_FIELD, status));
        log.info("Setup status: {}", status);
    }

    private Optional<Map<String, Object>> get(String id) {
        GetResponse response = client.get(new GetRequest(name, id)).actionGet(timeout());
        return response.isExists() ? Optional.of(response.getSourceAsMap()) : Optional.empty();
    }

    private void put(String id, Map<String, Object> source) {
        client.index(new IndexRequest(name).id(id).source(source)).actionGet(timeout());
    }

    private long timeout() {
        return PluginSettings.getTimeout(clusterService.getSettings());
    }
}
