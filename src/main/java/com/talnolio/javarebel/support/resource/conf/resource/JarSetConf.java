package com.talnolio.javarebel.support.resource.conf.resource;

import com.talnolio.javarebel.FileUtil;

import java.io.File;
import java.io.IOException;

public class JarSetConf extends ItemConf {

	private final File baseDir;
	
	public JarSetConf(String dirPath, String[] includes,
			String[] excludes) {
		// The default has to be chosen inside the super call because that call must come first.
		super(useDefaultIncludesIfMissing(includes, excludes), excludes);
		if (dirPath == null) {
			throw new IllegalArgumentException("Name must be provided");
		}
		File baseDir = new File(dirPath);
		if (!baseDir.exists()) {
			throw new IllegalArgumentException("Directory '" + dirPath + "' does not exist");
		}
		if (baseDir.isFile()) {
			throw new IllegalArgumentException("Directory '" + dirPath + "' is a file");
		}
		if (!baseDir.isAbsolute()) {
			throw new IllegalArgumentException("Path of directory '" + dirPath + "' is not absolute");
		}
		try {
			// Canonicalizing here lets equals and hashCode treat different spellings of the same
			// directory as one.
			this.baseDir = baseDir.getCanonicalFile();
		}
		catch (IOException e) {
			throw new IllegalStateException("Could not get canonical path of directory '" + dirPath + "'");
		}
	}
	
	public File[] getFiles() {
		// The filter comes from ItemConf, so the patterns, defaulted or not, decide which files
		// are returned.
		return FileUtil.listFiles(baseDir, pattern);
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("JARSet [");
		buf.append(baseDir);
		buf.append("]");
		buf.append(super.toString());
		return buf.toString();
	}

	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((baseDir == null) ? 0 : baseDir.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!super.equals(obj)) return false;
		if (getClass() != obj.getClass()) return false;
		JarSetConf other = (JarSetConf) obj;
		if (baseDir == null) {
			if (other.baseDir != null) return false;
		}
		else if (!baseDir.equals(other.baseDir)) return false;
		return true;
	}

	private static String[] useDefaultIncludesIfMissing(String[] includes,
			String[] excludes) {
		if ((includes != null && includes.length != 0) || (excludes != null && excludes.length != 0)) {
			return includes;
		}
		else {
			return new String[] { "**/*.jar" };
		}
	}
}
