/*
 * Maps classes to registered WritableFactory objects in one static table and builds Writable
 * instances from it, falling back to ReflectionUtils when a class has no factory. Reads and writes
 * of the table are synchronized on the class; a second setFactory for the same class replaces the
 * first.
 */
package com.zoho.zdfs.io;

import com.zoho.zdfs.conf.Configurable;
import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.util.ReflectionUtils;

import java.util.HashMap;

public class WritableFactories {

	private static final HashMap<Class, WritableFactory> CLASS_TO_FACTORY = new HashMap<Class, WritableFactory>();

	private WritableFactories() {
	}

	public synchronized static void setFactory(Class c, WritableFactory factory) {
		CLASS_TO_FACTORY.put(c, factory);
	}

	public synchronized static WritableFactory getFactory(Class c) {
		return CLASS_TO_FACTORY.get(c);
	}

	/**
	 * Only a factory-made object that is Configurable receives conf; without a factory, conf goes
	 * straight to ReflectionUtils and the result is cast to Writable.
	 */
	public static Writable newInstance(Class c, Configuration conf) {
		WritableFactory factory = WritableFactories.getFactory(c);
		if (factory != null) {
			Writable result = factory.newInstance();
			if (result instanceof Configurable) {
				((Configurable) result).setConf(conf);
			}
			return result;
		} else {
			return (Writable) ReflectionUtils.newInstance(c, conf);
		}
	}

	public static Writable newInstance(Class c) {
		return newInstance(c, null);
	}
}
