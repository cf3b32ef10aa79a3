/*
 * Privileged wrapper for FileUtils.lastModified; the timestamp is boxed as a Long, which the
 * caller unboxes.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class LastModifiedAction implements PrivilegedAction {

	private final File file;

	LastModifiedAction(File file) {
		this.file = file;
	}

	public Object run() {
		return new Long(file.lastModified());
	}
}
