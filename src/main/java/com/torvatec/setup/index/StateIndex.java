/*
 * Handles the state indexes that setup rebuilds and that do not gate readiness, and decides what
 * to do when a concrete index already holds the alias name. It counts the documents in that index.
 * If there are any, it throws and leaves the index in place. If it is empty, it logs a warning and
 * deletes it, waiting up to the configured timeout, so the alias can then be created.
 */
package com.torvatec.setup.index;

import com.torvatec.setup.settings.PluginSettings;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.admin.indices.delete.DeleteIndexRequest;

/**
 * An aliased index that keeps runtime state. Writers target it through its public alias.
 */
public class StateIndex extends AliasedIndex {
    private static final Logger log = LogManager.getLogger(StateIndex.class);

    /**
     * State indexes are rebuilt by the setup.
     *
     * @return Always {@code true} for state indexes.
     */
    @Override
    public boolean isRebuiltBySetup() {
        return true;
    }

    /** Builds the manager for one state index. */
    public StateIndex(String index, String template) {
        super(index, template);
    }

    /**
     * State indexes do not gate readiness.
     *
     * @return Always {@code false} for state indexes.
     */
    @Override
    public boolean gatesReadiness() {
        return false;
    }

    /**
     * Handles a concrete index occupying the alias name. An empty one is deleted so the alias can be
     * created; one holding documents is kept and an exception is thrown.
     *
     * @param alias the occupied name.
     */
    @Override
    protected void onConcreteIndexAtAliasName(String alias) {
        // The timeout comes from the cluster's plugin settings and bounds only the delete call
        // below, not the document count.
        long timeout = PluginSettings.getTimeout(clusterService.getSettings());
        long documents = countDocuments(alias);

        // Only a count of zero falls through to deletion: for example, 3 documents throws before
        // any delete is sent.
        if (documents > 0) {
            // Existing data is never destroyed.
            throw new ConcreteIndexAtAliasName(
                    "["
                            + alias
                            + "] is a concrete index holding "
                            + documents
                            + " documents, but the name is reserved for the alias of ["
                            + getPhysicalName()
                            + "]. It is kept"
                            + "; delete it or reindex it by hand to let the alias be created");
        }

        log.warn(
                "Found an empty concrete index named [{}], which is the name reserved for the public alias. Deleting it so the alias can be created.",
                alias);
        // The call blocks until the delete answers or the timeout runs out. Any failure reaches
        // the caller as an exception instead of being swallowed here.
        client.admin().indices().delete(new DeleteIndexRequest(alias)).actionGet(timeout);
    }
}
