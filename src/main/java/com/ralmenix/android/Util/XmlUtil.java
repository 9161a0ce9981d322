/*
 * Reads an XML string into an instance of the given Simple XML-bound class through a new Persister
 * in non-strict mode, wrapping any failure in a RuntimeException.
 */
package com.ralmenix.android.Util;

import org.simpleframework.xml.core.Persister;

public class XmlUtil {
	private Persister persister;

	/**
	 * @param data
	 *            xml contentStr
	 * @param classed
	 *            xml-bind class
	 */
	public static <T> T parseToBean(String data, Class<T> classed) {
		try {
			Persister serializer = new Persister();
			return serializer.read(classed, data, false);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}
}
