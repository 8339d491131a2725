/*
 * Builds and serializes a command for a datanode that carries one of several payloads: plain
 * blocks, per-block target lists, file delete entries, file copy entries or block sync entries.
 * Each payload constructor sets the action code through the superclass and fills every unused
 * payload with a zero-length array. write sends all five arrays as length-prefixed sequences after
 * the superclass fields, in a fixed order. readFields reads them back in that same order, so both
 * methods must change together.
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

/**
 * A BlockCommand is an instruction to a datanode
 * regarding some blocks under its control.  It tells
 * the DataNode to either invalidate a set of indicated
 * blocks, or to copy a set of indicated blocks to 
 * another DataNode.
 *
 */
class BlockCommand extends DatanodeCommand {
  /**
   * Payload of the transfer, invalidate and compute-block-size constructors; zero-length for the
   * file and sync constructors.
   */
  Block blocks[];
  /**
   * Nested array in which each inner array is a separate node list and is serialized with its own
   * length prefix.
   */
  DatanodeInfo targets[][];
  
  FileDeleteInfo fileDelInfo[]; 
  FileCopyInfo fileCopyInfo[];
  BlockSyncInfo blockSyncInfo[];

  /**
   * Used by the registered factory before readFields; until readFields runs, every array field is
   * null.
   */
  public BlockCommand() {}

  /**
   * Create BlockCommand for transferring blocks to another datanode
   * @param blocks    blocks to be transferred 
   * @param targets   nodes to transfer
   */
  public BlockCommand(Block blocks[], DatanodeInfo targets[][]) {
    super(DatanodeProtocol.DataNodeAction.DNA_TRANSFER);
    this.blocks = blocks;
    this.targets = targets; 

    // Unused payloads are zero-length arrays rather than null because write reads the length of
    // every array.
    this.fileDelInfo     = new FileDeleteInfo[0];
    this.fileCopyInfo    = new FileCopyInfo[0];
    this.blockSyncInfo   = new BlockSyncInfo[0];
                                        
  }

  /**
   * Sync command: blockSyncInfo is the only array that can hold data.
   */
  public BlockCommand(BlockSyncInfo blockSyncInfo[]) {
    super(DatanodeProtocol.DataNodeAction.DNA_BLOCKSYNC);
    this.blocks = new Block[0];
    this.targets = new DatanodeInfo[0][];

    this.blockSyncInfo = blockSyncInfo;
    fileDelInfo     = new FileDeleteInfo[0];
    fileCopyInfo    = new FileCopyInfo[0];
  }


  public BlockCommand(Block blocks[]) {
    super(DatanodeProtocol.DataNodeAction.DNA_INVALIDATE);
    this.blocks = blocks;
    this.targets = new DatanodeInfo[0][];
    this.fileDelInfo     = new FileDeleteInfo[0];
    this.fileCopyInfo    = new FileCopyInfo[0];
    this.blockSyncInfo   = new BlockSyncInfo[0];
  }

 /**
  * The boolean is never read; its presence only selects this overload and the DNA_COMPUTEBLOCKSIZE
  * action.
  */
 public BlockCommand(Block blocks[], boolean to_compute_blocksize) {
     super(DatanodeProtocol.DataNodeAction.DNA_COMPUTEBLOCKSIZE);
     this.blocks = blocks;
     this.targets = new DatanodeInfo[0][];
     this.fileDelInfo     = new FileDeleteInfo[0];
     this.fileCopyInfo    = new FileCopyInfo[0];
     this.blockSyncInfo   = new BlockSyncInfo[0];
 }

  /**
   * Uses the same DNA_INVALIDATE action as the Block[] constructor, so only which array is
   * non-empty tells the two apart.
   */
  public BlockCommand(FileDeleteInfo fileDelInfo[]) {
    super(DatanodeProtocol.DataNodeAction.DNA_INVALIDATE);
    this.blocks = new Block[0];
    this.fileDelInfo = fileDelInfo;
    this.targets = new DatanodeInfo[0][];
    this.fileCopyInfo = new FileCopyInfo[0];
    this.blockSyncInfo = new BlockSyncInfo[0];
  }

  /**
   * Uses the same DNA_TRANSFER action as the block-and-targets constructor; here the data sits in
   * fileCopyInfo and blocks stays empty.
   */
  public BlockCommand(FileCopyInfo fileCopyInfo[]) {
    super(DatanodeProtocol.DataNodeAction.DNA_TRANSFER);
    this.blocks = new Block[0];
    this.fileCopyInfo = fileCopyInfo;
    this.targets = new DatanodeInfo[0][];
    this.fileDelInfo = new FileDeleteInfo[0];
    this.blockSyncInfo = new BlockSyncInfo[0];
  }

  /**
   * Getters return the field arrays themselves, so changes made through them show up in this
   * command and in any later write.
   */
  public Block[] getBlocks() {
    return blocks;
  }

  public DatanodeInfo[][] getTargets() {
    return targets;
  }

  public FileDeleteInfo[] getFileDelInfo() {
    return fileDelInfo;
  }

  public FileCopyInfo[] getFileCopyInfo() {
    return fileCopyInfo;
  }
  
  public BlockSyncInfo[] getBlockSyncInfo() {
    return blockSyncInfo;
  }

  /**
   * A negative count fails the read with IOException instead of being treated as an empty array.
   */
  private static int readLength(DataInput in) throws IOException {
    int n = in.readInt();
    if (n < 0) {
      throw new IOException("Invalid array length: " + n);
    }
    return n;
  }

  ///////////////////////////////////////////
  // Writable
  ///////////////////////////////////////////
  static {                                      // register a ctor
    // Registers a no-arg factory so the Writable framework can build an empty instance and then
    // call readFields on it.
    WritableFactories.setFactory
      (BlockCommand.class,
       new WritableFactory() {
         public Writable newInstance() { return new BlockCommand(); }
       });
  }

  /**
   * Example: two blocks and one target list of three nodes are written as 2, block, block, 1, 3,
   * node, node, node, followed by 0, 0, 0 for the empty file delete, file copy and sync arrays.
   */
  public void write(DataOutput out) throws IOException {
    super.write(out);
    out.writeInt(blocks.length);
    for (int i = 0; i < blocks.length; i++) {
      blocks[i].write(out);
    }
    out.writeInt(targets.length);      
    for (int i = 0; i < targets.length; i++) {
      out.writeInt(targets[i].length);
      for (int j = 0; j < targets[i].length; j++) {
        targets[i][j].write(out);
      }
    }

    out.writeInt(fileDelInfo.length);
    for (int i = 0; i < fileDelInfo.length; i++){
      fileDelInfo[i].write(out);
    }

    out.writeInt(fileCopyInfo.length);
    for (int i = 0; i < fileCopyInfo.length; i++) 
      fileCopyInfo[i].write(out);
    out.writeInt(blockSyncInfo.length);
    for(int i=0;i<blockSyncInfo.length;i++){
	blockSyncInfo[i].write(out);
    }    	
  }

  /**
   * Reads in write's order, collects each section into a list and then replaces the field with an
   * array of that size; a stream that ends early throws partway through, and fields read before
   * that point have already been replaced.
   */
  public void readFields(DataInput in) throws IOException {
    super.readFields(in);
    int count = readLength(in);
    List<Block> blockList = new ArrayList<Block>();
    for (int i = 0; i < count; i++) {
      Block blk = new Block();
      blk.readFields(in);
      blockList.add(blk);
    }
    this.blocks = blockList.toArray(new Block[blockList.size()]);

    count = readLength(in);
    List<DatanodeInfo[]> targetList = new ArrayList<DatanodeInfo[]>();
    for (int i = 0; i < count; i++) {
      // Each inner target list has its own length, which is checked just like the outer count.
      int nodeCount = readLength(in);
      List<DatanodeInfo> nodeList = new ArrayList<DatanodeInfo>();
      for (int j = 0; j < nodeCount; j++) {
        DatanodeInfo node = new DatanodeInfo();
        node.readFields(in);
        nodeList.add(node);
      }
      targetList.add(nodeList.toArray(new DatanodeInfo[nodeList.size()]));
    }
    this.targets = targetList.toArray(new DatanodeInfo[targetList.size()][]);

    count = readLength(in);
    List<FileDeleteInfo> delList = new ArrayList<FileDeleteInfo>();
    for (int i=0; i < count; i++) {
      FileDeleteInfo info = new FileDeleteInfo();
      info.readFields(in);
      delList.add(info);
    }
    this.fileDelInfo = delList.toArray(new FileDeleteInfo[delList.size()]);

    count = readLength(in);
    List<FileCopyInfo> copyList = new ArrayList<FileCopyInfo>();
    for (int i=0; i < count; i++) {
      FileCopyInfo info = new FileCopyInfo();
      info.readFields(in);
      copyList.add(info);
    }
    this.fileCopyInfo = copyList.toArray(new FileCopyInfo[copyList.size()]);

    count = readLength(in);
    List<BlockSyncInfo> syncList = new ArrayList<BlockSyncInfo>();
    for (int i=0; i < count; i++) {
      BlockSyncInfo info = new BlockSyncInfo();
      info.readFields(in);
      syncList.add(info);
    }
    this.blockSyncInfo = syncList.toArray(new BlockSyncInfo[syncList.size()]);


  }
}
