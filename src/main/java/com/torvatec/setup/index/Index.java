/*
 * Base of every managed index: it holds the index name and the classpath of its bundled template,
 * and the client, cluster service and setup configuration that the plugin hands in. It stores the
 * template with the setup.yml overrides merged into its settings, resolves the index that the name
 * writes to, and reads and moves the schema version kept in the _meta of that index's mapping.
 */
package com.torvatec.setup.index;

import com.torvatec.setup.config.SetupConfig;
import com.torvatec.setup.model.IndexTemplate;
import com.torvatec.setup.settings.PluginSettings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.opensearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.opensearch.action.admin.indices.template.put.PutComposableIndexTemplateAction;
import org.opensearch.cluster.metadata.IndexAbstraction;
import org.opensearch.cluster.metadata.IndexMetadata;
import org.opensearch.cluster.metadata.MappingMetadata;
import org.opensearch.cluster.metadata.Metadata;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.settings.IndexScopedSettings;
import org.opensearch.common.settings.Settings;
import org.opensearch.transport.client.Client;

/** A managed index, set up from its bundled template. */
public abstract class Index implements IndexInitializer {
    private static final Logger log = LogManager.getLogger(Index.class);

    /** The name of the index, alias or data stream. */
    protected final String index;

    /** The classpath of its bundled template. */
    protected final String template;

    /** The client of the node. */
    protected Client client;

    /** The cluster service of the node. */
    protected ClusterService clusterService;

    /** The setup configuration, whose overrides are merged into the stored template. */
    protected SetupConfig setupConfig = SetupConfig.EMPTY;

    /** How many times the creation of the index was tried again. */
    protected int indexCreationAttempts = 0;

    /**
     * @param index the name of the index, alias or data stream.
     * @param template the classpath of its bundled template.
     */
    protected Index(String index, String template) {
        this.index = index;
        this.template = template;
    }

    /**
     * Hands in what the node provides.
     *
     * @param client the client of the node.
     * @param clusterService the cluster service of the node.
     * @param setupConfig the loaded setup configuration.
     */
    public void initialize(Client client, ClusterService clusterService, SetupConfig setupConfig) {
        this.client = client;
        this.clusterService = clusterService;
        this.setupConfig = setupConfig;
    }

    /** @return the name of the index, alias or data stream. */
    public String getIndexName() {
        return index;
    }

    /** @return the classpath of the bundled template. */
    public String getTemplate() {
        return template;
    }

    /**
     * @return the bundled template, read again on every call.
     * @throws IOException the template cannot be read.
     */
    public IndexTemplate loadTemplate() throws IOException {
        return IndexTemplate.read(template);
    }

    /**
     * Adapts the template before it is stored. Does nothing by default.
     *
     * @param template the template read from the classpath.
     */
    protected void customizeTemplate(IndexTemplate template) {}

    /**
     * @param templatePath the classpath of the template.
     * @return the name the template is stored under: its path after templates/, without
     *     extension, with dashes for slashes.
     */
    protected String templateName(String templatePath) {
        return templatePath.replaceFirst("^templates/", "").replaceFirst("\\.json$", "").replace('/', '-');
    }

    @Override
    public void createTemplate(String template) {
        try {
            IndexTemplate indexTemplate = IndexTemplate.read(template);
            customizeTemplate(indexTemplate);
            String name = templateName(template);
            PutComposableIndexTemplateAction.Request request =
                    new PutComposableIndexTemplateAction.Request(name)
                            .indexTemplate(
                                    indexTemplate.toComposableTemplate(
                                            setupConfig.templateOverrides(template)));
            client.execute(PutComposableIndexTemplateAction.INSTANCE, request)
                    .actionGet(PluginSettings.getTimeout(clusterService.getSettings()));
            log.info("Index template [{}] stored from [{}].", name, template);
            String overrides = setupConfig.describeOverrides(template);
            if (!overrides.isEmpty()) {
                log.info("Index template [{}]: {}", name, overrides);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("the template [" + template + "] cannot be read", e);
        }
    }

    /**
     * @param indexName the name of an index, alias or data stream.
     * @return whether the name is in this node's cluster state.
     */
    public boolean indexExists(String indexName) {
        return clusterService.state().metadata().getIndicesLookup().containsKey(indexName);
    }

    /**
     * Pauses the calling thread.
     *
     * @param millis how long, in milliseconds.
     */
    protected void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting to retry [" + index + "]", e);
        }
    }

    /** @return the index that writes to the name go to, or null when the name resolves to none. */
    public IndexMetadata resolveLiveIndex() {
        Metadata metadata = clusterService.state().metadata();
        IndexAbstraction abstraction = metadata.getIndicesLookup().get(index);
        return abstraction == null ? null : abstraction.getWriteIndex();
    }

    /**
     * @param metadata an index.
     * @return the _meta.schema_version of its mapping, 0 when it has none.
     */
    @SuppressWarnings("unchecked")
    public static long schemaVersionOf(IndexMetadata metadata) {
        MappingMetadata mapping = metadata.mapping();
        Object meta = mapping == null ? null : mapping.sourceAsMap().get("_meta");
        Object version = meta instanceof Map ? ((Map<String, Object>) meta).get("schema_version") : null;
        return version instanceof Number ? ((Number) version).longValue() : 0;
    }

    /** @return whether the bundled template declares schema versions. */
    public boolean isVersioned() {
        try {
            return loadTemplate().getSchemaVersions() != null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** @return the schema version of the index that the name writes to. */
    public long getInstalledSchemaVersion() {
        return schemaVersionOf(live());
    }

    /** @return whether the setup fails when this index cannot be set up. */
    public boolean gatesReadiness() {
        return true;
    }

    /**
     * Puts the dynamic settings of the shipped template, with their overrides, on the live index.
     *
     * @throws IOException the template cannot be read.
     */
    public void applyShippedSettings() throws IOException {
        Settings shipped =
                Settings.builder()
                        .loadFromMap(loadTemplate().getSettings())
                        .put(setupConfig.templateOverrides(template))
                        .build();
        Settings dynamic =
                shipped.filter(IndexScopedSettings.DEFAULT_SCOPED_SETTINGS::isDynamicSetting);
        if (!dynamic.isEmpty()) {
            client.admin()
                    .indices()
                    .updateSettings(new UpdateSettingsRequest(liveName()).settings(dynamic))
                    .actionGet(PluginSettings.getTimeout(clusterService.getSettings()));
        }
    }

    /**
     * Merges the shipped mappings, without their _meta, into the live index.
     *
     * @throws IOException the template cannot be read.
     */
    public void applyShippedMappings() throws IOException {
        Map<String, Object> mappings = new HashMap<>(loadTemplate().getMappings());
        mappings.remove("_meta");
        putMapping(mappings);
    }

    /**
     * Puts the shipped _meta on the live index, which moves its installed schema version.
     *
     * @throws IOException the template cannot be read.
     */
    public void stampShippedVersion() throws IOException {
        putMapping(Map.of("_meta", loadTemplate().getSchemaVersions()));
    }

    private void putMapping(Map<String, Object> mapping) {
        client.admin()
                .indices()
                .putMapping(new PutMappingRequest(liveName()).source(mapping))
                .actionGet(PluginSettings.getTimeout(clusterService.getSettings()));
    }

    private IndexMetadata live() {
        IndexMetadata live = resolveLiveIndex();
        if (live == null) {
            throw new IllegalStateException("[" + index + "] resolves to no index");
        }
        return live;
    }

    private String liveName() {
        return live().getIndex().getName();
    }
}
