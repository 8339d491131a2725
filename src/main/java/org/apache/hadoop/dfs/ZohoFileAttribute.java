/*
 * Carries a file name and length and moves them in two encodings: a binary one (write and
 * readFields) and JSON text. The JSON comes in two shapes. The wrapped one nests the fields under
 * a "zfile" key and is used by toJsonString, getJSONObject, createZohoFileAttribute, jsonWrite and
 * jsonRead. The unwrapped one, used by the "IN" methods, holds the fields at top level. jsonWrite
 * frames the wrapped text with an int byte count, and jsonRead reads that frame back into this
 * object.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.io.UTF8;
import com.zoho.zdfs.io.Writable;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ZohoFileAttribute implements Writable {

	String fileName;
	long length;
	
	/**
	 * Parses the wrapped shape, e.g. {"zfile":{"file":"a.txt","length":5}} gives name "a.txt" and
	 * length 5; JSON syntax or missing-key errors come out as IOException.
	 */
	static ZohoFileAttribute createZohoFileAttribute (String fStr) throws IOException {
		ZohoFileAttribute fInfo = null;
		try {
			JSONObject jsonObj = new JSONObject (fStr);
			JSONObject jo2 = (JSONObject) jsonObj.get("zfile");
			String f = jo2.getString("file");
			long len = jo2.getLong("length");
			fInfo = new ZohoFileAttribute (f,len);			
		} catch (JSONException e) {
			throw new IOException (e);
		}
		return fInfo;
	}
	
	/**
	 * Parses the unwrapped shape, e.g. {"file":"a.txt","length":5}, the counterpart of
	 * toJsonStringIN.
	 */
	static ZohoFileAttribute createZohoFileAttributeIN(String fStr) throws IOException {
		ZohoFileAttribute fInfo = null;
		try {
			JSONObject jsonObj = new JSONObject (fStr);
			String f = jsonObj.getString("file");
			long len = jsonObj.getLong("length");
			fInfo = new ZohoFileAttribute (f,len);			
		} catch (JSONException e) {
			throw new IOException (e);
		}
		return fInfo;
	}
	
	public ZohoFileAttribute () {
		this.fileName = "";
		this.length = 0;
	}
	
	public ZohoFileAttribute (String file) {
		this.fileName = file;
		this.length = 0;
	}
	
	public ZohoFileAttribute(String file, long length) {
		this.fileName = file;
		this.length = length;
	}
	
	public String getFileName () {
		return fileName;
	}
	
	public void setFileName (String fileName) {
		this.fileName = fileName;
	}
	
	public long getFileLength () {
		return length;
	}
	
	@Override
	public String toString () {
		return "ZohoFileAttribute:: FileName = " + fileName + " File Length = " + length; 
	}
	
	/**
	 * Produces the shape that createZohoFileAttribute parses.
	 */
	public String toJsonString () throws JSONException {
		JSONObject jsonObj = new JSONObject ();
		jsonObj.put("file",fileName);
		jsonObj.put("length",length);
		JSONObject zfJsonObj = new JSONObject ();
		zfJsonObj.put ("zfile",jsonObj);
		return zfJsonObj.toString();
	}
	
	public String toJsonStringIN () throws JSONException {
		JSONObject jsonObj = new JSONObject ();
		jsonObj.put("file", fileName);
		jsonObj.put("length", length);
		return jsonObj.toString();
	}

	public JSONObject getJSONObjectIN () throws JSONException {
		JSONObject jsonObj = new JSONObject ();
		jsonObj.put("file", fileName);
		jsonObj.put("length", length);
		return jsonObj;
	}

	public JSONObject getJSONObject () throws JSONException {
		JSONObject jsonObj = new JSONObject ();
		jsonObj.put("file",fileName);
		jsonObj.put("length",length);
		JSONObject zfJsonObj = new JSONObject ();
		zfJsonObj.put ("zfile",jsonObj);
		return zfJsonObj;
	}
	
	/**
	 * The prefix counts encoded bytes, not characters. getBytes and jsonRead's new String both use
	 * the platform default charset, so writer and reader must share it.
	 */
	public void jsonWrite(DataOutput out) throws IOException {
		String jstr = null;
		try {
			jstr = toJsonString();
		} catch(JSONException je) {
			throw new IOException (je);
		}
		byte [] buf = jstr.getBytes();
		out.writeInt(buf.length);
		out.write(buf,0,buf.length);
    }
	
	/**
	 * Rejects a negative length before allocating. It then copies in chunks of at most 8192 bytes,
	 * looping because read may return fewer bytes than asked. For example, len 20000 is read as
	 * 8192, 8192 and 3616 bytes, and a stream that ends early raises EOFException.
	 */
	public void jsonRead(DataInputStream in) throws IOException {
		int len = in.readInt();
		if (len < 0) {
			throw new IOException("Invalid length: " + len);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(len, 8192));
		byte [] chunk = new byte[Math.min(len, 8192)];
		int n,bytesRead = 0;
		while (bytesRead != len) {
			  n = in.read(chunk,0,Math.min(chunk.length, len - bytesRead)); 
			  if (n < 0) {
				  throw new EOFException();
			  }
			  bos.write(chunk, 0, n);
		 	  bytesRead += n;
		}
		byte [] buffer = bos.toByteArray();
		// The text must be the wrapped "zfile" shape. The parsed values are copied into this
		// instance rather than returned.
		ZohoFileAttribute z = ZohoFileAttribute.createZohoFileAttribute(new String (buffer));
		this.fileName = z.fileName;
		this.length = z.length;
	}
	
    /**
     * Binary form: a UTF8 name then a long, read back in the same order by readFields.
     */
    public void write(DataOutput out) throws IOException {
    	UTF8.writeString(out, fileName);
		out.writeLong(length);
    }
    
    public void readFields(DataInput in) throws IOException {
    	fileName = UTF8.readString(in);
    	length = in.readLong();
    }
}
