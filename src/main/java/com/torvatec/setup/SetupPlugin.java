/*
 * The start of the plugin. createComponents builds the managed indices, the status index and the
 * setup configuration, and registers the InitializationTrigger that runs the initialization on the
 * node that becomes cluster manager. The initialization stores each template and creates each
 * index, writes the ISM config template and policies, then detects schema drift and upgrades what
 * is behind, with the status marker written running first and its final value last.
 */
package com.torvatec.setup;

import com.torvatec.setup.config.SetupConfig;
import com.torvatec.setup.index.ClusterManagerChangedException;
import com.torvatec.setup.index.ContentIndex;
import com.torvatec.setup.index.Index;
import com.torvatec.setup.index.InternalIndexReplicas;
import com.torvatec.setup.index.SchemaDriftDetector;
import com.torvatec.setup.index.SchemaUpgrader;
import com.torvatec.setup.index.SetupStatusIndex;
import com.torvatec.setup.index.StateIndex;
import com.torvatec.setup.index.StreamIndex;
import com.torvatec.setup.settings.PluginSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.admin.cluster.health.ClusterHealthRequest;
import org.opensearch.action.admin.indices.create.CreateIndexRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.cluster.metadata.IndexNameExpressionResolver;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.settings.Setting;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.common.io.stream.NamedWriteableRegistry;
import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.env.Environment;
import org.opensearch.env.NodeEnvironment;
import org.opensearch.index.shard.IndexSettingProvider;
import org.opensearch.plugins.Plugin;
import org.opensearch.repositories.RepositoriesService;
import org.opensearch.script.ScriptService;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.client.Client;
import org.opensearch.watcher.ResourceWatcherService;

/** Sets up the Torvatec indices, templates, data stream and ISM policies. */
public class SetupPlugin extends Plugin {
    private static final Logger log = LogManager.getLogger(SetupPlugin.class);

    /** The ISM config index, which holds the ISM policies. */
    public static final String ISM_CONFIG_INDEX = ".opendistro-ism-config";

    /** The bundled template of the ISM config index. */
    public static final String ISM_CONFIG_TEMPLATE = "templates/ism-config.json";

    /** The bundled ISM policy of the stream's backing indices. */
    public static final String EVENTS_POLICY = "torvatec-events-policy";

    /** The status index of the setup. */
    public static final String STATUS_INDEX = ".torvatec-setup-status";

    /** The managed indices, in the order they are set up. */
    private final List<Index> indices =
            List.of(
                    new ContentIndex("torvatec-catalog", "templates/content/catalog"),
                    new StateIndex("torvatec-jobs", "templates/state/jobs"),
                    new StreamIndex("torvatec-events", "templates/stream/events"));

    /** The ISM config index, set up from its template. */
    private final Index ismConfig =
            new Index(ISM_CONFIG_INDEX, ISM_CONFIG_TEMPLATE) {
                @Override
                public void createIndex(String indexName) {
                    if (!indexExists(indexName)) {
                        client.admin().indices().create(new CreateIndexRequest(indexName))
                                .actionGet(PluginSettings.getTimeout(clusterService.getSettings()));
                    }
                }
            };

    private Client client;
    private ClusterService clusterService;
    private SetupStatusIndex statusIndex;
    private SetupConfig setupConfig;

    @Override
    public Collection<Object> createComponents(
            Client client,
            ClusterService clusterService,
            ThreadPool threadPool,
            ResourceWatcherService resourceWatcherService,
            ScriptService scriptService,
            NamedXContentRegistry xContentRegistry,
            Environment environment,
            NodeEnvironment nodeEnvironment,
            NamedWriteableRegistry namedWriteableRegistry,
            IndexNameExpressionResolver indexNameExpressionResolver,
            Supplier<RepositoriesService> repositoriesServiceSupplier) {
        this.client = client;
        this.clusterService = clusterService;
        this.setupConfig =
                SetupConfig.load(
                        environment.configDir().resolve(SetupConfig.DIRECTORY),
                        indices.stream().map(Index::getTemplate).toList(),
                        List.of(EVENTS_POLICY),
                        xContentRegistry);
        setupConfig.log(log);
        indices.forEach(index -> index.initialize(client, clusterService, setupConfig));
        ismConfig.initialize(client, clusterService, setupConfig);
        statusIndex = new SetupStatusIndex(STATUS_INDEX, client, clusterService);
        clusterService.addLocalNodeClusterManagerListener(
                new InitializationTrigger(
                        threadPool.generic(),
                        this::isClusterManager,
                        statusIndex::getMarker,
                        this::initialize));
        return List.of(statusIndex);
    }

    @Override
    public List<Setting<?>> getSettings() {
        return PluginSettings.getSettings();
    }

    @Override
    public Collection<IndexSettingProvider> getAdditionalIndexSettingProviders() {
        return List.of(new InternalIndexReplicas());
    }

    /** Whether this node is the elected cluster manager, from its cluster state. */
    private boolean isClusterManager() {
        return clusterService.state().nodes().isLocalNodeElectedClusterManager();
    }

    /** The initialization: indices, ISM policies, then the schema upgrades. */
    private void initialize() {
        try {
            // The cluster state must be recovered before anything can be created.
            long timeout = PluginSettings.getTimeout(clusterService.getSettings());
            client.admin().cluster()
                    .health(new ClusterHealthRequest().waitForYellowStatus()
                            .timeout(TimeValue.timeValueMillis(timeout)))
                    .actionGet(2 * timeout);
            statusIndex.createIndex();
            statusIndex.putMarker("running");
            boolean ready = true;
            for (Index index : indices) {
                try {
                    index.createTemplate(index.getTemplate());
                    index.createIndex(index.getIndexName());
                } catch (ClusterManagerChangedException e) {
                    throw e;
                } catch (Exception e) {
                    log.error("Index [{}] could not be set up: {}", index.getIndexName(), e.getMessage(), e);
                    ready &= !index.gatesReadiness();
                }
            }
            putPolicies();
            BooleanSupplier clusterManager = this::isClusterManager;
            try {
                new SchemaUpgrader(indices, statusIndex, clusterManager)
                        .upgrade(new SchemaDriftDetector(indices, statusIndex, clusterManager).detect());
            } catch (ClusterManagerChangedException e) {
                throw e;
            } catch (Exception e) {
                log.error("The schema upgrade stopped: {}", e.getMessage(), e);
            }
            statusIndex.putMarker(ready ? "ready" : "failed");
        } catch (ClusterManagerChangedException e) {
            log.warn("Setup initialization left to the new cluster manager: {}", e.getMessage());
        } catch (Exception e) {
            log.error("Setup initialization failed: {}", e.getMessage(), e);
            try {
                statusIndex.putMarker("failed");
            } catch (Exception markerFailure) {
                log.error("The setup status could not be written: {}", markerFailure.getMessage());
            }
        }
    }

    /** Writes the ISM config template, and each policy or its replacement, into the ISM config index. */
    private void putPolicies() throws IOException {
        ismConfig.createTemplate(ISM_CONFIG_TEMPLATE);
        ismConfig.createIndex(ISM_CONFIG_INDEX);
        for (String policy : List.of(EVENTS_POLICY)) {
            IndexRequest request = new IndexRequest(ISM_CONFIG_INDEX).id(policy);
            Map<String, Object> custom = setupConfig.customPolicy(policy);
            if (custom != null) {
                request.source(custom);
            } else {
                try (InputStream is =
                        SetupPlugin.class.getClassLoader().getResourceAsStream("policies/" + policy + ".json")) {
                    request.source(is.readAllBytes(), XContentType.JSON);
                }
            }
            client.index(request).actionGet(PluginSettings.getTimeout(clusterService.getSettings()));
            log.info("ISM policy [{}] written{}.", policy, custom != null ? " from the setup configuration" : "");
        }
    }
}
