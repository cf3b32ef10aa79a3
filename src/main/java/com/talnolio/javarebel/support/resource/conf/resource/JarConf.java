/*
 * Describes one configured JAR file plus include and exclude patterns. The constructor checks that
 * the path is given, exists, is not a directory, is absolute and opens as a JAR through
 * FileUtil.isJarFile, then keeps the canonical file. The file and the inherited filter are exposed
 * for callers to apply. Unlike the set variants, no default includes are added.
 */
package com.talnolio.javarebel.support.resource.conf.resource;

import com.talnolio.javarebel.FileUtil;
import com.talnolio.javarebel.PathFilter;

import java.io.File;
import java.io.IOException;

public class JarConf extends ItemConf {

	private final File file;

	public JarConf(String filePath, String[] includes,
			String[] excludes) {
		// The patterns pass through unchanged, so if both are absent the filter is built from null
		// includes and null excludes.
		super(includes, excludes);
		if (filePath == null) {
			throw new IllegalArgumentException("Name must be provided");
		}
		File file = new File(filePath);
		if (!file.exists()) {
			throw new IllegalArgumentException("File '" + filePath + "' does not exist");
		}
		if (file.isDirectory()) {
			throw new IllegalArgumentException("File '" + filePath + "' is a directory");
		}
		if (!file.isAbsolute()) {
			throw new IllegalArgumentException("Path of file '" + filePath + "' is not absolute");
		}
		// This check runs only after the path checks, so it only ever sees an existing absolute
		// non-directory.
		if (!FileUtil.isJarFile(file)) {
			throw new IllegalArgumentException("File '" + filePath + "' could not be opened as a JAR file");
		}
		try {
			// The canonical file makes equality independent of how the path was spelled.
			this.file = file.getCanonicalFile();
		}
		catch (IOException e) {
			throw new IllegalStateException("Could not get canonical path of file '" + filePath + "'");
		}
	}
	
	public File getFile() {
		return file;
	}
	
	/**
	 * Nothing in this class applies the filter, so callers do the matching themselves.
	 */
	public PathFilter getPattern() {
		return pattern;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("JAR [");
		buf.append(file);
		buf.append("]");
		buf.append(super.toString());
		return buf.toString();
	}
	
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!super.equals(obj)) return false;
		if (getClass() != obj.getClass()) return false;
		JarConf other = (JarConf) obj;
		if (file == null) {
			if (other.file != null) return false;
		}
		else if (!file.equals(other.file)) return false;
		return true;
	}
}
