package com.torvatec.setup.index;

/** Contract for the index initialization routines. */
public interface IndexInitializer {

    /**
     * Creates the index.
     *
     * @param indexName index name.
     */
    void createIndex(String indexName);

    /**
     * Creates or updates the template for the defined index.
     *
     * @param template template to create.
     */
    void createTemplate(String template);
}
