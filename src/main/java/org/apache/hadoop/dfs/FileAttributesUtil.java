/*
 * Reads and writes user-defined extended file attributes as UTF-8 strings through NIO's
 * UserDefinedFileAttributeView. Both methods catch every Throwable and only log it, so a failed
 * write does nothing and a failed read returns null.
 */
package org.apache.hadoop.dfs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.attribute.UserDefinedFileAttributeView;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileAttributesUtil {


	public static final Log LOG = LogFactory.getLog(FileAttributesUtil.class.getName());

	public static void setAttribute(File file, String attrName, String attrValue) {
		try {
			UserDefinedFileAttributeView userAttrView = Files.getFileAttributeView(file.toPath(),
				    UserDefinedFileAttributeView.class);
			// On a file system without user attributes the view can be null, and the resulting
			// exception is caught and logged like any other.
			userAttrView.write(attrName,StandardCharsets.UTF_8.encode(attrValue));
		} catch(Throwable ioe) {
			LOG.info("Exception while setting attribute to file",ioe);
		}
	}

	public static String getAttribute(File file, String attrName) {
		try {
			UserDefinedFileAttributeView userAttrView = Files.getFileAttributeView(file.toPath(),
				    UserDefinedFileAttributeView.class);
			// The buffer is sized to the stored value, and flip after the read makes decoding
			// cover exactly the bytes read.
			ByteBuffer attrValue = ByteBuffer.allocate(userAttrView.size(attrName));
			userAttrView.read(attrName, attrValue);
			attrValue.flip();
			return StandardCharsets.UTF_8.decode(attrValue).toString();
		} catch(Throwable t ) {
			// A failure to get the attribute's size is logged as the attribute being unset; every
			// other error gets the generic message.
			if (t instanceof FileSystemException) {
				String errMsg = t.getMessage();
				if (errMsg != null && errMsg.contains("Unable to get size of extended attribute")) {
					LOG.info("Unable to get attribute info, probably attribute unset for file:" + file.getAbsolutePath());	
				} else {
					LOG.info("Exception while getting the attribute for file" + file.getAbsolutePath());
				}
			} else {
				LOG.info("Exception while getting the attribute for file" + file.getAbsolutePath());
			}
		}
		return null;
	}
}
