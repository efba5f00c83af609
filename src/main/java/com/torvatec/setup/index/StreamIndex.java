/*
 * Manages a data stream named after the index. Its template is stored as a data stream template
 * matching the stream name alone, createIndex creates the stream when it is absent, and rollover
 * gives the stream a new write index, created from the stored template as it is now.
 */
package com.torvatec.setup.index;

import com.torvatec.setup.model.IndexTemplate;
import com.torvatec.setup.settings.PluginSettings;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.ResourceAlreadyExistsException;
import org.opensearch.action.admin.indices.datastream.CreateDataStreamAction;
import org.opensearch.action.admin.indices.rollover.RolloverRequest;
import org.opensearch.action.admin.indices.rollover.RolloverResponse;

/** A data stream whose backing indices come from its stored template. */
public class StreamIndex extends TorvatecIndex {
    private static final Logger log = LogManager.getLogger(StreamIndex.class);

    /**
     * @param index the name of the data stream.
     * @param template the classpath of its template.
     */
    public StreamIndex(String index, String template) {
        super(index, template);
    }

    /** Matches the stream name alone, as a data stream template. */
    @Override
    protected void customizeTemplate(IndexTemplate template) {
        template.setIndexPatterns(List.of(index));
        template.markDataStream();
    }

    @Override
    public void createIndex(String indexName) {
        if (clusterService.state().metadata().dataStreams().containsKey(indexName)) {
            log.debug("Data stream {} already exists. Skipping.", indexName);
            return;
        }
        try {
            client.execute(CreateDataStreamAction.INSTANCE, new CreateDataStreamAction.Request(indexName))
                    .actionGet(PluginSettings.getTimeout(clusterService.getSettings()));
            log.info("Data stream created successfully: {}", indexName);
        } catch (ResourceAlreadyExistsException e) {
            log.debug("Data stream {} already exists. Skipping.", indexName);
        }
    }

    /** Rolls the stream over, so that its new write index takes the stored template. */
    public void rollover() {
        RolloverResponse response =
                client.admin()
                        .indices()
                        .rolloverIndex(new RolloverRequest(index, null))
                        .actionGet(PluginSettings.getTimeout(clusterService.getSettings()));
        log.info(
                "Data stream [{}] rolled over from [{}] to [{}].",
                index,
                response.getOldIndex(),
                response.getNewIndex());
    }
}
