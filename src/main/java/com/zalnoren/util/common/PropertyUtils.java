package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

/**
 * Reads settings from the bundle context.
 */
public class PropertyUtils {

	/**
	 * Returns a property of the bundle context: a framework property, which the
	 * framework backs with the system properties.
	 * 
	 * @param bc the bundle context
	 * @param key the name of the property
	 * @param def the value returned when the property is not set
	 * @return the value of the property, or <code>def</code>
	 */
	public static String getProperty(BundleContext bc, String key, String def) {
		String value = bc.getProperty(key);
		return value != null ? value : def;
	}

	/**
	 * Returns <code>true</code> when the property is set to "true", ignoring case.
	 * 
	 * @param bc the bundle context
	 * @param key the name of the property
	 */
	public static boolean getBoolean(BundleContext bc, String key) {
		return Boolean.valueOf(getProperty(bc, key, null)).booleanValue();
	}
}
