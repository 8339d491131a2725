/*
 * Pairs one block with the datanodes it should be synced to, and serializes them as the block
 * followed by a count-prefixed node list. The registered factory builds an empty instance, and
 * readFields then fills it by replacing both fields.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.io.Writable;
import com.zoho.zdfs.io.WritableFactories;
import com.zoho.zdfs.io.WritableFactory;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds a block and the target datanodes for a block sync.
 *
 */

class BlockSyncInfo implements Writable{
    public static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.BlockSyncInfo");
    private Block b;
    private DatanodeInfo[] targets;
    
    /**
     * For the factory only; b and targets stay null until readFields runs.
     */
    BlockSyncInfo(){
	super();
    }
    
    BlockSyncInfo(Block b, DatanodeInfo[] targets){
	this.b = b;
	this.targets = targets;
    }
    

    Block getBlock(){
	return b;
    }

    DatanodeInfo[] getTarget(){
	return targets;
    }

    /**
     * Needs b and targets to be set; prints the block id and then each target's name, indexed from
     * 0.
     */
    public String toString() {
	StringBuffer strBuf = new StringBuffer();
	strBuf.append("---BlockSyncInfo-----\nBlock ID = "+ b.blkid);
	strBuf.append("---BlockSyncInfo-----\nTargets = ");
	for(int i=0;i<targets.length;i++){
	    strBuf.append("\ntarget["+i+"] = "+ targets[i].name);
	}
	strBuf.append("\n");
	return strBuf.toString();
    }

    /////////////////////////////////////////////////
     // Writable
     /////////////////////////////////////////////////
     static {                                      // register a ctor
       WritableFactories.setFactory
         (BlockSyncInfo.class,
          new WritableFactory() {
            public Writable newInstance() { return new BlockSyncInfo(); }
          });
     }

     /**
      * Format: the block's own fields, then the target count, then each node; a block with two
      * targets writes block, 2, node, node.
      */
     public void write(DataOutput out) throws IOException {
	 b.write(out);
	 out.writeInt(targets.length);
	 for(int i=0;i<targets.length;i++){
	     targets[i].write(out);
	 }
     }
     
     public void readFields(DataInput in) throws IOException {
	 b = new Block();
	 b.readFields(in);
	 int count = in.readInt();
	 // A negative count is rejected instead of yielding an empty target list.
	 if (count < 0) {
	     throw new IOException("Invalid array length: " + count);
	 }
	 List<DatanodeInfo> nodeList = new ArrayList<DatanodeInfo>();
	 for(int i=0;i<count;i++){
	     DatanodeInfo node = new DatanodeInfo();
	     node.readFields(in);
	     nodeList.add(node);
	 }
	 targets = nodeList.toArray(new DatanodeInfo[nodeList.size()]);
     }
}
