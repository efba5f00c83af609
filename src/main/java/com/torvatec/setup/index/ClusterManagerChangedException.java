/*
 * Defines an unchecked exception that a node raises when it stops being the elected cluster
 * manager, naming the operation it gives up.
 */
package com.torvatec.setup.index;

/**
 * Thrown on a node that finds it is no longer the elected cluster manager, so that the operation
 * it was carrying out is left to the node that is.
 */
public class ClusterManagerChangedException extends IllegalStateException {

    /**
     * @param operation the cluster-manager operation whose outcome can no longer be its own
     */
    public ClusterManagerChangedException(String operation) {
        // The message reads as one sentence: operation "template creation" gives "...; template
        // creation is left to the node that is".
        super(
                "this node is no longer the elected cluster manager; "
                        + operation
                        + " is left to the node that is");
    }
}
