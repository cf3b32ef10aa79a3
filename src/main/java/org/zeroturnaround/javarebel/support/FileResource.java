/*
 * Wraps a filesystem file or directory as a Resource, holding both the File and its URL so that
 * either constructor fills both fields. getBytes reads the whole file into memory, lastModified
 * reads the file's timestamp, and toString and toURL return the URL.
 */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.javarebel.Resource;

/**
 * Resource implementation that is associated to filesystem file. 
 */
public class FileResource implements Resource {
	
	private final File file;
	
	private final URL url;
	
	public FileResource(File file) {
		this.file = file;
		try {
			// The MalformedURLException is wrapped unchecked so the constructor declares no
			// checked exception.
			this.url = file.toURI().toURL();
		}
		catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Constructs file resource from URL pointing to filesystem file
	 * or directory.
	 */
	public FileResource(URL url) {
		this.url = url;
		file = ResourceUtils.getFile(url);
	}

	/**
	 * Returns file of the resource.
	 */
	public File getFile() {
		return file;
	}
	
	@Override
	public byte[] getBytes() {
		InputStream is;
		try {
			is = new FileInputStream(file);
		}
		catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		try {
			byte[] bytes = new byte[(int)file.length()];
			int offset = 0;
			// A single read may return fewer bytes than asked for, so the loop keeps reading until
			// the array is full or the stream ends.
			while(offset < bytes.length){
				int readCount = is.read(bytes, offset, (bytes.length - offset));
				if(readCount < 0){
					break;
				}
				else{
					offset += readCount;
				}
			}
			// If the stream ended before the length taken earlier, the file shrank meanwhile; this
			// is reported as an error, then wrapped unchecked.
			if(offset < bytes.length){
				throw new IOException("Could not completely read file " + file.getName());
			}
			return bytes;
		} 
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		finally{
			try {
				// A close failure is only printed, so it never replaces the returned bytes or the
				// thrown error.
				is.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public long lastModified() {
		return file.lastModified();
	}
	
	public String toString() {
		return url.toString();
	}

	@Override
	public URL toURL() {
		return url;
	}

}
