package org.apache.hadoop.dfs;

/**
 * Grid stand-in (not the cluster's own code): the name node's view of one data node of the grid
 * (FSNamesystem builds it from grid.properties and the node's directory dnN/data).
 */
public class DatanodeDescriptor extends DatanodeInfo {

  boolean isAlive = true;

  DatanodeDescriptor(String name, int infoPort, long capacity, long remaining) {
    super(name, "DS-" + name, infoPort, capacity, remaining, "/default-rack");
  }
}
