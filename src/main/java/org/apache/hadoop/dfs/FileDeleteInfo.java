/*
 * Carries a block together with the file names and doc IDs tied to it and an integer block type,
 * and moves them through the Writable binary form. write emits the block, a counted list of file
 * strings, a counted list of doc-ID strings and the block type, in that order. readFields reads
 * them back in the same order through readStrings. A factory registered in the static block lets
 * WritableFactories create an empty instance that readFields then fills.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.io.UTF8;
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

public class FileDeleteInfo implements Writable {
  public static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.FileDeleteInfo");
  private Block b;
  private String[] files;
  private String[] docIDs;
  /**
   * Defaults to 301 when no constructor or setter gives another value; it is written last on the
   * wire.
   */
  private int blockType = 301; 

  static {                                      
    // Registers the no-arg constructor so WritableFactories can build an empty instance for
    // readFields to fill.
    WritableFactories.setFactory                
	    (FileDeleteInfo.class, 
    	    new WritableFactory() {
		    public Writable newInstance() { return new FileDeleteInfo(); }
		});     
  }

  /**
   * Leaves block, files and docIDs null, so the instance must go through readFields before write
   * or toString, which both dereference them.
   */
  FileDeleteInfo() {
  }

  FileDeleteInfo(Block b) {
    this.b = b;
    files = new String[0];
    this.docIDs = new String[0];
  }

  FileDeleteInfo(Block b, String[] files) {
    this.b = b;
    this.files = files;
    this.docIDs = new String[0];
  }
  
  /**
   * Keeps the caller's arrays by reference, so later changes to them show up in write and
   * toString; the getters hand back the same arrays.
   */
  public FileDeleteInfo(Block b, String[] files, String[] docIDs) {
    this.b = b;
    this.files = files;
    this.docIDs = docIDs;
  }  
  
  FileDeleteInfo(Block b, int blockType) 
  {
    this.b = b;
    this.blockType = blockType;
    this.files = new String[0];
    this.docIDs = new String[0];
  }

  Block getBlock() {
    return b;
  }

  String[] getFileList() {
    return files;
  }

  String[] getDocList() {
    return docIDs;
  }

  void setDocList(String[] docIDs) {
    this.docIDs = docIDs;
  }
  void setFileList(String[] fileList) {
    this.files=fileList;
  }
  void setBlockType(int blockType) 
  {
    this.blockType = blockType;
  }
  int getBlockType () {
    return blockType;
  }

  public String toString () 
  {
    StringBuffer strBuf = new StringBuffer();
    strBuf.append("---FileDelInfo-----\nBlock ID = " + b.blkid);
    
    for ( int i = 0; i < files.length; i++ )
      strBuf.append("\nfile["+ i +"] = " + files[i]);

    strBuf.append("\n");
    for ( int i = 0; i < docIDs.length; i++ )
      strBuf.append("\ndoc["+ i +"] = " + docIDs[i]);

    strBuf.append("\n");    
    return strBuf.toString();
  }

  public void write(DataOutput out) throws IOException {
    b.write(out);
    out.writeInt(files.length);
    for ( int i = 0; i < files.length; i++ ){
      UTF8.writeString(out, files[i]);
    }

    out.writeInt(docIDs.length);
    for ( int i = 0; i < docIDs.length; i++ ){
      UTF8.writeString(out, docIDs[i]);
    }

    out.writeInt(blockType);
  }

  public void readFields(DataInput in) throws IOException {
    b = new Block();
    b.readFields(in);
    files = readStrings(in);

    docIDs = readStrings(in);
    blockType = in.readInt();
  }

  /**
   * Rejects a negative count with IOException, and a count of zero yields an empty array. Strings
   * are added one at a time, so no array of the declared size is built before the entries are
   * actually read.
   */
  private static String[] readStrings(DataInput in) throws IOException {
    int count = in.readInt();
    if (count < 0) {
      throw new IOException("Invalid string count: " + count);
    }
    List<String> list = new ArrayList<String>();
    for ( int i = 0; i < count; i++ ){
      list.add(UTF8.readString(in));
    }
    return list.toArray(new String[list.size()]);
  }
}
