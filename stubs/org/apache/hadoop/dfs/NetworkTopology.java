package org.apache.hadoop.dfs;

/**
 * Grid stand-in (not the cluster's own code): the name node's map of racks. The stand-in's racks
 * are fixed (DatanodeDescriptor), so it holds nothing; FSNamesystem.clusterMap hands it to
 * ReplicationTargetChooser.
 */
public class NetworkTopology {
}
