/*
 * Pairs a path with its located blocks for the Writable wire format: a UTF path, a block count,
 * then each block's own serialized form.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.io.Writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PathResponse implements Writable {

  private String path;
  private LocatedBlock[] locatedBlocks;

  public PathResponse() {

  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public LocatedBlock[] getLocatedBlocks() {
    return locatedBlocks;
  }

  public void setLocatedBlocks(LocatedBlock[] locatedBlocks) {
    this.locatedBlocks = locatedBlocks;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    // Both path and locatedBlocks must be set, since writeUTF(null) and null.length throw
    // NullPointerException.
    out.writeUTF(path);
    out.writeInt(locatedBlocks.length);
    for (int i=0; i<locatedBlocks.length; i++) {
      locatedBlocks[i].write(out);
    }

  }

  @Override
  public void readFields(DataInput in) throws IOException {
    path = in.readUTF();
    int length = in.readInt();
    // A negative count is rejected before anything is allocated; zero yields an empty array.
    if (length < 0) {
      throw new IOException("Invalid number of located blocks: " + length);
    }
    List<LocatedBlock> blocks = new ArrayList<LocatedBlock>();
    for (int i=0; i<length; i++) {
      LocatedBlock block = new LocatedBlock();
      block.readFields(in);
      blocks.add(block);
    }
    locatedBlocks = blocks.toArray(new LocatedBlock[0]);
  }

}
