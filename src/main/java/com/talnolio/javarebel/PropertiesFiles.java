/*
 * Saves and loads Properties files, always closing the stream and wrapping IOException in
 * IllegalStateException, and converts property values to Long.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class PropertiesFiles {
	
 	public static void storeProperties(Properties p, File file) {
		
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			p.store(out, null);
		} catch(IOException e) {
			throw new IllegalStateException("Could not write '" + file + "'", e);
		} finally {
			StreamUtil.closeQuietly(out);
		}
		
	}
	
	/**
	 * A missing file gives null, which callers can tell apart from an empty file, which yields an
	 * empty Properties object.
	 */
	public static Properties loadProperties(File file) {
	
		if (!file.exists()) return null;
		
		Properties p = new Properties();
		
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			p.load(in);
		} catch(IOException e) {
			throw new IllegalStateException("Could not read '" + file + "'", e);
		} finally {
			StreamUtil.closeQuietly(in);
		}
		return p;
	}
	
	/**
	 * A Long is returned as is and a string is parsed: "42" gives 42, while "x" logs the error and
	 * gives null.
	 */
	public static Long toLong(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof Long) {
			return (Long) o;
		}
		
		try {
			return Long.valueOf((String) o);
		} catch (NumberFormatException e) {
			RebelLog.error(e);
		}
		return null;
	}
	
}
