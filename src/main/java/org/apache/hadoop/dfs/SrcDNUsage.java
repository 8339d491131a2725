/*
 * Counts the operations in progress per source datanode and disk partition, and refuses new ones
 * once a disk reaches srcDNOperationPerDiskLimit. srcDNVsPartition lists the busy partitions of
 * each datanode, and srcDN_DiskVsCount holds each count under the key datanode + "_" + partition;
 * add and decrement keep the two in step. The isBigFile overloads append "##BIGFILE" to the
 * partition, so big-file operations on a disk are counted apart from the others. A block's
 * location on a datanode is also looked up over HTTP from its admin page.
 */
package org.apache.hadoop.dfs;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SrcDNUsage {
  public static final Log LOG = LogFactory.getLog(SrcDNUsage.class.getName());

  // partitions currently in use per source datanode.
  static HashMap<String, List<String>> srcDNVsPartition = new HashMap<String, List<String>>();
  
  //used to find the count of operations in single disk per datanode
  static HashMap<String,Integer> srcDN_DiskVsCount=new HashMap<String, Integer>();
  
  
  
  public static int getSrcDNOPPerDiskLimit() {
    return srcDNOperationPerDiskLimit;
  }

  public static void setSrcDNOPPerDiskLimit(int srcDNOperationPerDiskLimit) {
    SrcDNUsage.srcDNOperationPerDiskLimit = srcDNOperationPerDiskLimit;
  }


  // must be at least 1, else addDNDisksToUse never succeeds.
   static int srcDNOperationPerDiskLimit = 1;
   
  public static boolean checkDNDiskInUse(String dn, String partition) {
    List<String> partitions = srcDNVsPartition.get(dn);
    return partitions == null ? false : partitions.contains(partition);
  }
  
  
  /**
   * 
   * @param dn
   * @param partition
   * @param isBigFile whether the partition is counted separately for big files
   * @return true if added to list, false if already in use.
   */
  public static boolean addDNDiskToUse(String dn, String partition,boolean isBigFile) {
    if(isBigFile){
      partition = partition + "##BIGFILE";
    }
    return addDNDiskToUse(dn, partition);
  }
  /**
   * 
   * @param dn
   * @param partition
   * @return true if added to list, false if already in use.
   */
  public static boolean addDNDiskToUse(String dn, String partition) {
    // A partition seen for the first time on a datanode is accepted without checking the limit;
    // only a repeat is checked. With limit 2, the first add of dn1 and /d1 sets the count to 1,
    // the second sets it to 2, and the third returns false.
    if (srcDNVsPartition.containsKey(dn)) {
      List<String> partitions = srcDNVsPartition.get(dn);
      if (partitions.contains(partition)) {
        if (dnDiskLimitReached(dn, partition)) {
          return false;
        } else {
          incrementDnDiskOpCount(dn, partition);
          return true;
        }
      } else {
        partitions.add(partition);
        incrementDnDiskOpCount(dn, partition);

        return true;
      }
    } else {
      List<String> partitions = new ArrayList<String>();
      partitions.add(partition);
      srcDNVsPartition.put(dn, partitions);
      incrementDnDiskOpCount(dn, partition);

      return true;
    }
  }

  /**
   * A missing key counts as 0, so an unused disk has reached the limit only when the limit is 0 or
   * less.
   */
  public static boolean dnDiskLimitReached(String dn, String partition) {
    String dn_disk=dn+"_"+partition;
    return (srcDN_DiskVsCount.get(dn_disk)==null?0:srcDN_DiskVsCount.get(dn_disk).intValue())>=srcDNOperationPerDiskLimit;
  }
  public static boolean dnDiskLimitReached(String dn, String partition,boolean isBigFile) {
    if(isBigFile){
      partition = partition + "##BIGFILE";
    }
    return dnDiskLimitReached(dn, partition);
  }

  private static void incrementDnDiskOpCount(String dn, String partition) {
    String dn_disk=dn+"_"+partition;
    int count=srcDN_DiskVsCount.get(dn_disk)==null?0:srcDN_DiskVsCount.get(dn_disk).intValue();
    srcDN_DiskVsCount.put(dn_disk, new Integer(count+1));
  }

  /**
   * A count of 1, or a missing key, removes the count, drops the partition from the datanode's
   * list, and drops the datanode once its list is empty. A larger count just goes down by one, so
   * 3 becomes 2.
   */
  private static void decrementDnDiskOpCount(String dn, String partition) {
    String dn_disk=dn+"_"+partition;
    int count=srcDN_DiskVsCount.get(dn_disk)==null?0:srcDN_DiskVsCount.get(dn_disk).intValue();
    if (count <= 1) {
      srcDN_DiskVsCount.remove(dn_disk);
      List<String> partitions = srcDNVsPartition.get(dn);
      if (partitions != null) {
        partitions.remove(partition);
        if (srcDNVsPartition.get(dn).size() == 0) {
          SrcDNUsage.removeDN(dn);
        }
      }
    } else {
      srcDN_DiskVsCount.put(dn_disk, new Integer(count - 1));
    }

    
  }

  private static boolean removeDN(String dn) {
    if (srcDNVsPartition.containsKey(dn)) {
      srcDNVsPartition.remove(dn);
      return true;
    } else {
      return false;
    }
  }
  public static void removeDNDiskUsed(String dn, String partition) {
    decrementDnDiskOpCount(dn, partition);

  }
  public static void removeDNDiskUsed(String dn, String partition,boolean isBigFile) {
    if(isBigFile){
      partition = partition + "##BIGFILE";
    }
    decrementDnDiskOpCount(dn, partition);

  }

  /**
   * Asks the datanode's dnadmin page for the block's directory and keeps the path up to and
   * including "/data/current/". For example, "/disk2/data/current/subdir0/blk_1" gives
   * "/disk2/data/current/". Any failure is logged and null is returned.
   */
  public static String getBlockLocationInDN(DatanodeInfo dn, String blockName,String gridName) {
    String location=null;;
    try {
      
      String url = "http://" + dn.getHost() + ":" + dn.getInfoPort()
                                            + "/dnadmin?block.dir=" + blockName;
      String loc = invokeURL(url,gridName);
	  int index = loc.indexOf("/data/current/");
      location = loc.substring(0,index + "/data/current/".length());
      
    } catch (Exception e) {
      LOG.info(e);
    }
    return location;
  }
  
  private static String invokeURL(String url) throws Exception {
	return invokeURL(url, null);
  }
  
  /**
   * Signs the connection, with the grid name when one is given, then reads the whole body as UTF-8
   * one character at a time.
   */
  private static String invokeURL(String url, String gridName) throws Exception {
    String toReturn = "";
    URL path = new URL(url);
    URLConnection connection = path.openConnection();
    if (gridName == null) {
      connection = SecuritySign.signURLConnection(connection);
    } else {
      connection = SecuritySign.signURLConnection(connection, gridName);
    }
    InputStream stream = connection.getInputStream();
    InputStreamReader input = new InputStreamReader(stream, "UTF-8");
    try {
      for (int c = input.read(); c != -1; c = input.read()) {
        toReturn += (char) c;
      }
    } finally {
        input.close();
    }
    return toReturn;
  }

  /**
   * Ensures Src can be used. if successfully used, then counter also added, so
   * call of this API means, is reserved for the source. if false, poset is not
   * reserved.
   * 
   * @param dnVsPartitions
   * @param isBigFile
   * @return true if all disks were reserved, false if none was reserved.
   */
  public static synchronized  boolean addDNDisksToUse(Map<String, String> dnVsPartitions, boolean isBigFile) {
    boolean canBeUsed = true;
    for (String dn : dnVsPartitions.keySet()) {
      String partition = dnVsPartitions.get(dn);
      if (isBigFile) {
        partition = partition + "##BIGFILE";
      }
      canBeUsed = canBeUsed && !SrcDNUsage.dnDiskLimitReached(dn, partition);
    }
    if (canBeUsed) {
      for (String dn : dnVsPartitions.keySet()) {
        String partition = dnVsPartitions.get(dn);
        SrcDNUsage.addDNDiskToUse(dn, partition,isBigFile);
      }
    }
    return canBeUsed;
  }
  public static synchronized  boolean addDNDisksToUse(Map<String, String> dnVsPartitions) {
    return addDNDisksToUse(dnVsPartitions, false);
  }

  /**
   * Releases one operation for each datanode and partition, using the same suffix rule as
   * addDNDisksToUse. It does not check that they were reserved.
   */
  public static synchronized  void removeDNDisksUsed(Map<String, String> dnVsPartitions, boolean isBigFile) {
    for (String dn : dnVsPartitions.keySet()) {
      String partition = dnVsPartitions.get(dn);
      if (isBigFile) {
        partition = partition + "##BIGFILE";
      }
      SrcDNUsage.decrementDnDiskOpCount(dn, partition);
    }
    
  }
  public static synchronized  void removeDNDisksUsed(Map<String, String> dnVsPartitions) {
    removeDNDisksUsed(dnVsPartitions, false);
  }

}
