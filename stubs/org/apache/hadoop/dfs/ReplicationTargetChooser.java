package org.apache.hadoop.dfs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Grid stand-in (not the cluster's own code): picks the data nodes a block is copied to, for the
 * re-replication job (PendingBlockTransfer). There is no rack rule
 * (getRackForDN); with considerLoad the nodes with the most room come first.
 */
class ReplicationTargetChooser {

  private boolean considerLoad;
  private boolean needArchivalDN;
  private final FSNamesystem namesystem;
  private final Log log;

  /**
   * The clusterMap argument is ignored, whereas Hadoop's chooser uses it to place replicas across
   * racks.
   */
  ReplicationTargetChooser(boolean considerLoad, FSNamesystem namesystem, NetworkTopology clusterMap, Log log) {
    this.considerLoad = considerLoad;
    this.namesystem = namesystem;
    this.log = log;
  }

  void setConsiderLoad(boolean considerLoad) {
    this.considerLoad = considerLoad;
  }

  void setNeedArchivalDN(boolean needArchivalDN) {
    this.needArchivalDN = needArchivalDN;
  }

  /** No rack rule: the stand-in's normal data nodes all sit in one rack. */
  boolean getRackForDN() {
    return false;
  }

  /**
   * Up to n live nodes (archival ones when asked) with room for the block, on hosts that neither
   * the chosen nodes nor each other use, and not excluded.
   */
  DatanodeDescriptor[] chooseTarget(int n, DatanodeDescriptor writer, List<DatanodeDescriptor> chosen,
      List<DatanodeDescriptor> excluded, long blockSize) throws IOException {
    List<DatanodeDescriptor> nodes = needArchivalDN ? namesystem.getArchivalDNList() : namesystem.getNormalDNList();
    // With considerLoad, Hadoop's chooser skips nodes busier than twice the average load, while
    // this stub only orders nodes by most remaining space.
    if (considerLoad) {
      Collections.sort(nodes, Comparator.comparingLong(DatanodeInfo::getRemaining).reversed());
    }
    List<String> hosts = new ArrayList<String>();
    for (DatanodeDescriptor c : chosen) {
      hosts.add(c.getHost());
    }
    List<DatanodeDescriptor> targets = new ArrayList<DatanodeDescriptor>();
    for (DatanodeDescriptor node : nodes) {
      if (targets.size() >= n) {
        break;
      }
      if (node.isAlive && !excluded.contains(node) && !hosts.contains(node.getHost()) && node.getRemaining() >= blockSize) {
        targets.add(node);
        hosts.add(node.getHost());
      }
    }
    log.debug("chooseTarget " + n + (needArchivalDN ? " archival" : "") + " nodes: " + targets);
    return targets.toArray(new DatanodeDescriptor[0]);
  }
}
