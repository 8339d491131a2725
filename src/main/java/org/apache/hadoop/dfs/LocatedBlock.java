/*
 * Pairs a block with the datanodes that hold it and a string block id, and converts it to and from
 * two forms. The Writable binary form holds the block, a location count and each location. The
 * JSON form wraps each instance as {"locatedblock": {"block", "datanodes", "blockid"}};
 * toJsonString and getJSONObject build that wrapper and createLocatedBlock parses it.
 * getJSONString and createLocatedBlocks do the same for an array under the key "locatedblocks",
 * and jsonWrite and jsonRead carry the JSON text over a stream with an int length prefix. The
 * block id appears only in the JSON form.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.io.Writable;
import com.zoho.zdfs.io.WritableFactories;
import com.zoho.zdfs.io.WritableFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/****************************************************
 * A LocatedBlock holds a Block, its DatanodeInfo[] locations and a block id.
 *
 ****************************************************/
public class LocatedBlock implements Writable {

  static {                                      // register a ctor
    // Registers the no-arg constructor so WritableFactories can create an empty instance for
    // readFields.
    WritableFactories.setFactory
      (LocatedBlock.class,
       new WritableFactory() {
	 public Writable newInstance() { return new LocatedBlock(); }
       });
  }
  
    /**
     * Expects the text to be one wrapped object; a missing "locatedblock", "block" or "datanodes"
     * key raises JSONException, which is rethrown as IOException. The parsed block and each
     * datanode are also printed to standard output.
     */
    static LocatedBlock createLocatedBlock(String lbStr) throws IOException {
        LocatedBlock lb = null;
        try {
            JSONObject jsonObj = new JSONObject(lbStr);
            JSONObject lbObj = (JSONObject) jsonObj.get("locatedblock");
            JSONObject blkObj = (JSONObject) lbObj.get("block");
            Block b = Block.createBlock(blkObj);
            System.out.println(b);
            JSONArray dnArry = lbObj.getJSONArray("datanodes");
            int length = dnArry.length();
            DatanodeInfo[] dn_locs = new DatanodeInfo[length];
            for (int i = 0; i < length; i++) {
                JSONObject dnObj = dnArry.getJSONObject(i);
                dn_locs[i] = DatanodeInfo.createDatanodeInfo(dnObj);
                System.out.println(dn_locs[i]);
            }
            String blkid = null;
            try {
                // A missing "blockid" is not an error: the id becomes the empty string, the same
                // value the two-argument constructor sets.
                blkid = lbObj.getString("blockid");
            } catch (JSONException e) {
                blkid = "";
            }
            lb = new LocatedBlock(b, dn_locs, blkid);

            return lb;
        } catch (JSONException je) {
            throw new IOException(je);
        }
    }

    /**
     * Same parsing as the String overload, but on an already parsed wrapper object, as found in
     * each element of the "locatedblocks" array.
     */
    static LocatedBlock createLocatedBlock(JSONObject jsonObj) throws IOException {
        LocatedBlock lb = null;
        try {
            JSONObject lbObj = (JSONObject) jsonObj.get("locatedblock");
            JSONObject blkObj = (JSONObject) lbObj.get("block");
            Block b = Block.createBlock(blkObj);
            System.out.println(b);
            JSONArray dnArry = lbObj.getJSONArray("datanodes");
            int length = dnArry.length();
            DatanodeInfo[] dn_locs = new DatanodeInfo[length];
            for (int i = 0; i < length; i++) {
                JSONObject dnObj = dnArry.getJSONObject(i);
                dn_locs[i] = DatanodeInfo.createDatanodeInfo(dnObj);
                System.out.println(dn_locs[i]);
            }
            String blkid = null;
            try {
                blkid = lbObj.getString("blockid");
            } catch (JSONException e) {
                blkid = "";
            }
            lb = new LocatedBlock(b, dn_locs, blkid);

            return lb;
        } catch (JSONException je) {
            throw new IOException(je);
        }
    }

  /**
   * Element i of the array is the wrapped object from lbs[i].getJSONObject(), so
   * createLocatedBlocks can pass each element straight to createLocatedBlock; an empty input gives
   * {"locatedblocks":[]}.
   */
  public static String getJSONString(LocatedBlock[] lbs) throws IOException{
        JSONObject jObj = null;
        try {
            JSONArray lbArry = new JSONArray();
            for (int i = 0; i < lbs.length; i++) {
                lbArry.put(i, lbs[i].getJSONObject());
            }
            jObj = new JSONObject();
            jObj.put("locatedblocks", lbArry);
        } catch (JSONException je) {
            throw new IOException(je);
        }
        return jObj.toString();
    }

    /**
     * Inverse of getJSONString; a JSON error in any element aborts the whole parse with
     * IOException, so no partial array is returned.
     */
    static LocatedBlock[] createLocatedBlocks(String lbStr) throws IOException {
        LocatedBlock[] lbs = null;
        try {
            JSONObject jsonObj = new JSONObject(lbStr);
            JSONArray lbArry = jsonObj.getJSONArray("locatedblocks");
            int length = lbArry.length();
            lbs = new LocatedBlock[length];
            for (int i = 0; i < length; i++) {
                JSONObject lbObj = lbArry.getJSONObject(i);
                lbs[i] = createLocatedBlock(lbObj);
            }

            return lbs;
        } catch (JSONException je) {
            throw new IOException(je);
        }
    }

  
  Block b;
  DatanodeInfo[] locs;
  String blockId;
    
  public LocatedBlock() {
    this.b = new Block();
    this.locs = new DatanodeInfo[0];
    this.blockId = "";
  }

  public LocatedBlock(Block b, DatanodeInfo[] locs) {
    this.b = b;
    this.locs = locs;
    this.blockId = "";
  }

  public LocatedBlock(Block b, DatanodeInfo[] locs, String blkid) {
    this.b = b;
    this.locs = locs;
    this.blockId = blkid;
  }

  public Block getBlock() {
    return b;
  }

  public DatanodeInfo[] getLocations() {
    return locs;
  }

  public void setLocations(DatanodeInfo[] locs) {
  this.locs = locs;
  }

  public String getBlockId() {
  return blockId;
  }

  public void setBlockId(String blockId) {
  this.blockId = blockId;
  }

    /**
     * Builds the same structure as getJSONObject but returns its text; jsonWrite sends this text.
     */
    public String toJsonString() throws JSONException {
        JSONObject blkObj = b.getJSONObject();
        JSONArray dnArry = new JSONArray();
        for (int i = 0; i < locs.length; i++) {
            dnArry.put(i, locs[i].getJSONObject());
        }

        JSONObject jObj = new JSONObject();
        jObj.put("block", blkObj);
        jObj.put("datanodes", dnArry);
        jObj.put("blockid", blockId);
        
        JSONObject lbObj = new JSONObject();
        lbObj.put("locatedblock", jObj);

        return lbObj.toString();
    }

    public JSONObject getJSONObject() throws JSONException{
        JSONObject blkObj = b.getJSONObject();
        JSONArray dnArry = new JSONArray();
        for (int i = 0; i < locs.length; i++) {
            dnArry.put(i, locs[i].getJSONObject());
        }

        JSONObject jObj = new JSONObject();
        jObj.put("block", blkObj);
        jObj.put("datanodes", dnArry);
        jObj.put("blockid", blockId);
        
        JSONObject lbObj = new JSONObject();
        lbObj.put("locatedblock", jObj);
        return lbObj;
        
    }

    public void jsonWrite(DataOutputStream out) throws IOException {
        String jstr = null;
        try {
            jstr = toJsonString();
        } catch (JSONException je) {
            throw new IOException(je);
        }
        // Encodes with the platform default charset, which jsonRead also uses to decode, and the
        // prefix counts bytes, not characters.
        byte[] buf = jstr.getBytes();
        out.writeInt(buf.length);
        out.write(buf, 0, buf.length);
    }

    public void jsonRead(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            throw new IOException("Invalid length: " + len);
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // read may return fewer bytes than asked, so this loops until exactly len bytes are in
        // hand, at most 8192 per call; for example, len 20000 takes at least three reads (8192,
        // 8192, 3616). End of stream before that raises EOFException.
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            bout.write(chunk, 0, n);
            remaining -= n;
        }
        LocatedBlock lb = createLocatedBlock(new String(bout.toByteArray()));
        // Fields are copied from a freshly parsed instance, so this object changes only after the
        // whole record has parsed.
        this.b = lb.b;
        this.locs = lb.locs;
        this.blockId = lb.blockId;
    }

  ///////////////////////////////////////////
  // Writable
  ///////////////////////////////////////////
  public void write(DataOutput out) throws IOException {
    b.write(out);
    out.writeInt(locs.length);
    for (int i = 0; i < locs.length; i++) {
      locs[i].write(out);
    }
  }

  public void readFields(DataInput in) throws IOException {
    this.b = new Block();
    b.readFields(in);
    int count = in.readInt();
    // A negative count is rejected before any location is read; zero gives an empty location
    // array.
    if (count < 0) {
      throw new IOException("Invalid location count: " + count);
    }
    List<DatanodeInfo> list = new ArrayList<DatanodeInfo>();
    for (int i = 0; i < count; i++) {
      DatanodeInfo dn = new DatanodeInfo();
      dn.readFields(in);
      list.add(dn);
    }
    this.locs = list.toArray(new DatanodeInfo[list.size()]);
  }
}
