/*
 * Abstract serializable identity exposing a user name and group names, with a per-thread current
 * identity held in a ThreadLocal.
 */
package com.zoho.zdfs.security;

import com.zoho.zdfs.io.Writable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class UserGroupInformation implements Writable {
	public static final Log LOG = LogFactory.getLog(UserGroupInformation.class);

	/**
	 * Each thread sees only its own value; a thread that never called setCurrentUGI gets null.
	 */
	private static final ThreadLocal<UserGroupInformation> CURRENT_UGI = new ThreadLocal<UserGroupInformation>();

	public static UserGroupInformation getCurrentUGI() {
		return CURRENT_UGI.get();
	}

	public static void setCurrentUGI(UserGroupInformation ugi) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(Thread.currentThread().getName() + ", ugi=" + ugi);
		}
		CURRENT_UGI.set(ugi);
	}

	public abstract String getUserName();

	public abstract String[] getGroupNames();
}
