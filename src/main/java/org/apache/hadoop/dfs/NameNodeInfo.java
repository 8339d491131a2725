/*
 * Carries a list of "key=value" strings, serialized as a count followed by that many UTF strings,
 * and exposes them as Properties.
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
import java.util.Properties;

public class NameNodeInfo implements Writable {

	int len;
	String[] keyVal;
	static {
     // Registers a no-argument factory so the Writable framework can create an instance before
     // calling readFields.
     WritableFactories.setFactory(NameNodeInfo.class, new WritableFactory() { public Writable newInstance() { return new NameNodeInfo(); }});
  }
 
  public NameNodeInfo() {
  	
	}	
	public NameNodeInfo(int len, String[] keyVal){
		this.len = len;
		this.keyVal = keyVal;
	}
	
	public Properties getProperties() {
		Properties prop = new Properties();
		for (int i=0; i<len; i++) {
			String str = keyVal[i];
			// Splits at the first "=", so "a=b=c" gives key "a" and value "b=c". A string without
			// "=" makes substring(0, -1) throw StringIndexOutOfBoundsException.
			int index = str.indexOf("=");
			String key = str.substring(0, index);
			String val = str.substring(index+1);
			prop.put(key, val);
		}
		return prop;
	}
  
  public void write(DataOutput out) throws IOException {
  	out.writeInt(len);
  	// len must not exceed keyVal.length.
  	for (int i=0; i<len; i++) {
  		out.writeUTF( keyVal[i]);
  	}
  }

  public void readFields(DataInput in) throws IOException {
  	int count = in.readInt();
  	if (count < 0) {
  		throw new IOException("Invalid number of properties: " + count);
  	}
  	List<String> values = new ArrayList<String>();
  	for (int i=0; i<count; i++) {
  		values.add(in.readUTF());
  	}
  	// After a read, len always equals keyVal.length.
  	len = count;
  	keyVal = values.toArray(new String[0]);
  }
 

}
