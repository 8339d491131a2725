/*
 * Fixes storage id and rack from the name, unlike Hadoop's registration.
 */
package org.apache.hadoop.dfs;

/**
 * Grid stand-in (not the cluster's own code): the name node's view of one data node of the grid
 * (FSNamesystem builds it from grid.properties and the node's directory dnN/data). The normal
 * nodes share the rack /default-rack; each archival node has a rack of its own, /ARCHIVAL/HOST.
 */
public class DatanodeDescriptor extends DatanodeInfo {

  boolean isAlive = true;

  DatanodeDescriptor(String name, int infoPort, long capacity, long remaining, boolean archival) {
    super(name, "DS-" + name, infoPort, capacity, remaining, archival ? "/ARCHIVAL/" + name.split(":")[0] : "/default-rack");
  }
}
