package com.talnolio.javarebel.support.resource.conf.resource;

import com.talnolio.javarebel.PathFilter;

import java.io.File;
import java.io.IOException;

public class DirConf extends ItemConf {

	private final File file;

	public DirConf(String dirPath, String[] includes,
			String[] excludes) {
		super(includes, excludes);
		if (dirPath == null) {
			throw new IllegalArgumentException("Name must be provided");
		}
		File file = new File(dirPath);
		if (!file.exists()) {
			throw new IllegalArgumentException("Directory '" + dirPath + "' does not exist");
		}
		if (file.isFile()) {
			throw new IllegalArgumentException("Directory '" + dirPath + "' is a file");
		}
		if (!file.isAbsolute()) {
			throw new IllegalArgumentException("Path of directory '" + dirPath + "' is not absolute");
		}
		try {
			this.file = file.getCanonicalFile();
		}
		catch (IOException e) {
			throw new IllegalStateException("Could not get canonical path of directory '" + dirPath + "'");
		}
	}

	public File getFile() {
		return file;
	}

	public PathFilter getPattern() {
		return pattern;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Dir [");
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
		DirConf other = (DirConf) obj;
		if (file == null) {
			if (other.file != null) return false;
		}
		else if (!file.equals(other.file)) return false;
		return true;
	}
}
