/*
 * Shared abstract base that hands each index's physical name and template path up to Index
 * unchanged.
 */
package com.torvatec.setup.index;

/**
 * Common base of the Torvatec index managers.
 */
public abstract class TorvatecIndex extends Index {

    /**
     * Builds the manager for one index.
     *
     * @param index physical index / data stream name.
     * @param template path of its template.
     */
    TorvatecIndex(String index, String template) {
        super(index, template);
    }
}
