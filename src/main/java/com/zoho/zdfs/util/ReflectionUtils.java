/*
 * Creates objects and maps constant values to names by reflection. newInstance wraps any
 * construction failure in a RuntimeException. getDeclaredFields4Values skips instance fields, null
 * values and unreadable fields.
 */
package com.zoho.zdfs.util;

import com.zoho.zdfs.conf.Configurable;
import com.zoho.zdfs.conf.Configuration;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReflectionUtils {

    public static final Log LOG = LogFactory.getLog("com.zoho.zdfs.util.ReflectionUtils");

    private ReflectionUtils() {
    }

    /**
     * A new object of theClass made by its no-argument constructor, which may be non-public; a
     * Configurable object is given conf.
     */
    public static <T> T newInstance(Class<T> theClass, Configuration conf) {
        T result;
        try {
            Constructor<T> ctor = theClass.getDeclaredConstructor();
            // Lets private or package-private no-argument constructors be used.
            ctor.setAccessible(true);
            result = ctor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Cannot create " + theClass.getName(), e);
        }
        // setConf runs after construction, so the constructor itself cannot see conf.
        if (result instanceof Configurable) {
            ((Configurable) result).setConf(conf);
        }
        return result;
    }

    /**
     * Maps the value of each static field declared in theClass to the field's name. Fields that
     * cannot be read are left out.
     */
    public static Map<Object, String> getDeclaredFields4Values(Class theClass) {
        Map<Object, String> valueToName = new HashMap<Object, String>();
        // Only fields declared by this class are read, not inherited ones. When two fields hold
        // equal values, one name overwrites the other, and getDeclaredFields gives no guaranteed
        // order.
        for (Field field : theClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(null);
                if (value != null) {
                    valueToName.put(value, field.getName());
                }
            } catch (Exception e) {
                LOG.warn("Cannot read field " + field.getName() + " of " + theClass.getName() + ": " + e);
            }
        }
        return valueToName;
    }
}
