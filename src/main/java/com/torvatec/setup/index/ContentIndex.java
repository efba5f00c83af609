/*
 * Specializes AliasedIndex for content that setup configures but does not fill. Its overrides name
 * the template after the index, report that setup never rebuilds the data, and handle a concrete
 * index found at the alias name by deleting it through the admin client. That delete is
 * synchronous and bounded by the plugin timeout.
 */
package com.torvatec.setup.index;

import com.torvatec.setup.settings.PluginSettings;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.admin.indices.delete.DeleteIndexRequest;

/**
 * Content index whose data is downloaded rather than written by the setup plugin. The setup plugin
 * only sets the index up, reached through a public alias.
 */
public class ContentIndex extends AliasedIndex {

    private static final Logger log = LogManager.getLogger(ContentIndex.class);

    /**
     * Creates definition for the content index.
     *
     * @param index Index name in which is intended to be created the template
     * @param resourcePath Resource path of the template file within the resources folder
     */
    public ContentIndex(String index, String resourcePath) {
        super(index, resourcePath);
    }

    @Override
    protected String templateName(String templatePath) {
        // The name comes only from the index name, not from the template path argument: index
        // "foo" gives "foo-template".
        return index + "-template";
    }

    /** Content is downloaded, not built by setup; setup never rewrites it. */
    @Override
    public boolean isRebuiltBySetup() {
        return false;
    }

    /** Drops the concrete index squatting on the alias name and lets the alias be created. */
    @Override
    protected void onConcreteIndexAtAliasName(String alias) {
        log.warn(
                "Found a concrete index named [{}], which is the name reserved for the public alias."
                        + " It was auto-created with dynamic mappings and its fields cannot be"
                        + " aggregated on. Deleting it so the alias can be created; its content is"
                        + " downloaded again.",
                alias);
        // The delete uses the alias name as the index name. actionGet blocks for the timeout read
        // from the node settings, and throws out of this method if the delete fails or times out.
        client.admin()
                .indices()
                .delete(new DeleteIndexRequest(alias))
                .actionGet(PluginSettings.getTimeout(clusterService.getSettings()));
    }
}
