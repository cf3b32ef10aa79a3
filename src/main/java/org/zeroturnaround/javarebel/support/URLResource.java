/*
 * Wraps any URL as a Resource, reading bytes and modification time either directly from a jar file
 * on disk or through a URL connection. On first use, checkInitialized decides which: for a jar URL
 * whose outer location is a file URL it records the jar file and entry path, otherwise file stays
 * null. Errors are logged rather than thrown, so callers get null bytes or a zero time.
 */
package org.zeroturnaround.javarebel.support;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;

/**
 * Resource implementation that is associated to some URL. 
 */
public class URLResource implements Resource {
	
	private final URL url;

	/**
	 * Set by the first call to checkInitialized; file and entry are only written there.
	 */
	private boolean initialized = false;

	private File file;

	private String entry;

	public URLResource(URL url) {
		this.url = url;
	}

	public URL toURL() {
		return this.url;
	}

	public String toString() {
		return url.toString();
	}

	/**
	 * The flag is set before the work, so a failed attempt is not retried; synchronization keeps
	 * concurrent first calls from racing.
	 */
	private synchronized void checkInitialized() {
		if (initialized) {
			return;
		}
		initialized = true;

		try {
			if (ResourceUtils.isJarURL(this.url)) {
				URL jarFileUrl = ResourceUtils.extractJarFileURL(this.url);
				if (ResourceUtils.isFileURL(jarFileUrl)) {
					this.file = ResourceUtils.getFile(jarFileUrl);
					this.entry = ResourceUtils.extractJarEntryPath(this.url);
				}
			}
		}
		catch (Exception e) {
			// Clearing file makes getBytes and lastModified fall back to the URL connection.
			this.file = null;
			LoggerFactory.getInstance().error(e);
		}
	}

	@Override
	public byte[] getBytes() {
		this.checkInitialized();
		JarFile jarFile = null;
		InputStream is = null;
		byte[] bytes = null;
		try {
			// The jar is opened and closed on every call, so each read sees the current contents
			// on disk.
			if (this.file != null) {
				jarFile = new JarFile(this.file);
				JarEntry jarEntry = jarFile.getJarEntry(this.entry);
				if (jarEntry == null) {
					throw new IOException("Entry " + this.entry + " not found in " + this.file);
				}
				is = jarFile.getInputStream(jarEntry);
			}
			else {
				URLConnection con = this.url.openConnection();
				// Caching is disabled so changed content is fetched again instead of reused.
				con.setUseCaches(false);
				con.connect();
				is = con.getInputStream();
			}
			bytes = getBytes(is);
			return bytes;
		}
		catch (IOException e) {
			// Failures are logged and fall through to return null.
			LoggerFactory.getInstance().error(e);
		}
		finally {
			try {
				if (is != null) {
					is.close();
				}
			}
			catch (IOException e) {
				LoggerFactory.getInstance().error(e);
			}
			try {
				if (jarFile != null) {
					jarFile.close();
				}
			}
			catch (IOException e) {
				LoggerFactory.getInstance().error(e);
			}
		}
		return null;
	}

	@Override
	public long lastModified() {
		this.checkInitialized();
		if (this.file != null) {
			return this.file.lastModified();
		}
		URLConnection con = null;
		try {
			con = this.url.openConnection();
			con.setUseCaches(false);
			con.connect();
			// URLConnection.getLastModified returns 0 when the time is unknown, matching the 0
			// returned on error.
			return con.getLastModified();
		}
		catch (IOException e) {
			LoggerFactory.getInstance().error(e);
		}
		finally {
			try {
				if (con != null) {
					// Closing the connection's input stream releases it; this opens the stream if
					// it was not opened yet.
					con.getInputStream().close();
				}
			}
			catch (IOException e) {
				LoggerFactory.getInstance().error(e);
			}
		}
		return 0;
	}

	private static byte[] getBytes(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] temp = new byte[4096];
		int count;
		// Reads 4096-byte chunks until end of stream, so no length needs to be known in advance.
		while ((count = is.read(temp)) != -1) {
			baos.write(temp, 0, count);
		}
		return baos.toByteArray();
	}

}
