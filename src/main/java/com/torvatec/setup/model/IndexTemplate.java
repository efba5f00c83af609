/*
 * Reads a bundled composable index template from the classpath into a map, lets its index
 * patterns be replaced and the template be marked as a data stream one, and turns it into the
 * ComposableIndexTemplate that is stored, with setting overrides merged into its settings. The
 * schema versions are kept in the _meta of the mappings, so they travel into every index created
 * from the stored template.
 */
package com.torvatec.setup.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opensearch.cluster.metadata.ComposableIndexTemplate;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.common.xcontent.json.JsonXContent;
import org.opensearch.core.common.bytes.BytesReference;
import org.opensearch.core.xcontent.DeprecationHandler;
import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.core.xcontent.XContentParser;

/** A bundled composable index template. */
public class IndexTemplate {

    /** The template JSON, as read. */
    private final Map<String, Object> source;

    private IndexTemplate(Map<String, Object> source) {
        this.source = source;
    }

    /**
     * Reads a template from the classpath.
     *
     * @param path the classpath of the template, such as templates/group/name.
     * @return the template.
     * @throws IOException the resource is missing or is not JSON.
     */
    public static IndexTemplate read(String path) throws IOException {
        try (InputStream is = IndexTemplate.class.getClassLoader().getResourceAsStream(path)) {
            if (is == null) {
                throw new IOException("template [" + path + "] not found on the classpath");
            }
            try (XContentParser parser =
                    JsonXContent.jsonXContent.createParser(
                            NamedXContentRegistry.EMPTY,
                            DeprecationHandler.THROW_UNSUPPORTED_OPERATION,
                            is)) {
                return new IndexTemplate(parser.map());
            }
        }
    }

    /** @param indexPatterns the index patterns the template applies to. */
    public void setIndexPatterns(List<String> indexPatterns) {
        source.put("index_patterns", indexPatterns);
    }

    /** Makes the template one of a data stream, with the default timestamp field. */
    public void markDataStream() {
        source.put("data_stream", new HashMap<>());
    }

    /** @return the mappings, with their properties and _meta; empty when none. */
    public Map<String, Object> getMappings() {
        return section("mappings");
    }

    /** @return the settings, nested or flat, as Settings.Builder.loadFromMap takes them. */
    public Map<String, Object> getSettings() {
        return section("settings");
    }

    /** @return the _meta of the mappings, holding schema_version and compat_version, or null. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getSchemaVersions() {
        return (Map<String, Object>) getMappings().get("_meta");
    }

    /**
     * The template to store.
     *
     * @param overrides settings merged over the template's own ones.
     * @return the composable index template.
     * @throws IOException the template cannot be parsed as a composable index template.
     */
    @SuppressWarnings("unchecked")
    public ComposableIndexTemplate toComposableTemplate(Settings overrides) throws IOException {
        Settings settings = Settings.builder().loadFromMap(getSettings()).put(overrides).build();
        Map<String, Object> flat = new HashMap<>();
        settings.keySet().forEach(key -> flat.put(key, settings.get(key)));
        Map<String, Object> merged = new HashMap<>(source);
        Map<String, Object> template =
                new HashMap<>((Map<String, Object>) source.getOrDefault("template", Map.of()));
        template.put("settings", flat);
        merged.put("template", template);
        XContentBuilder json = XContentFactory.jsonBuilder().map(merged);
        try (XContentParser parser =
                JsonXContent.jsonXContent.createParser(
                        NamedXContentRegistry.EMPTY,
                        DeprecationHandler.THROW_UNSUPPORTED_OPERATION,
                        BytesReference.bytes(json).streamInput())) {
            return ComposableIndexTemplate.parse(parser);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> section(String name) {
        Map<String, Object> template = (Map<String, Object>) source.get("template");
        Object section = template == null ? null : template.get(name);
        return section == null ? Map.of() : (Map<String, Object>) section;
    }
}
