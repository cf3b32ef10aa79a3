package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class StreamUtils {

	/**
	 * Extracts an entry to a file specified by <tt>name</tt>. If <tt>name</tt> contains slashes, then all required directories will
	 * be created.
	 * 
	 * @return newly created file.
	 */
	public static File extractEntry(InputStream in, String name, boolean isDirectory, File tempDir) throws IOException {
		File file = new File(tempDir, name);
		// This check runs before anything is created, so an entry such as "../x" never writes
		// outside tempDir.
		ensureInsideDirectory(file, tempDir, name);

		if (isDirectory) {
			// An existing directory is reused; mkdirs also creates any missing parents.
			if (!file.exists() && !file.mkdirs()) throw new IOException("could not create directory '" + file.getPath() + "'");
		} else {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists() && !parent.mkdirs()) throw new IOException("could not create directory '" + parent.getPath() + "'");

			if (file.exists()) {
				RebelLog.log("Overwriting file '" + file.getPath() + "'");
			}

			// An existing file is truncated. in is read to the end but not closed here.
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			try {
				copyStream(in, out);
				out.flush();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						RebelLog.error(e);
					}
				}
			}
		}
		return file;
	}

	private static void ensureInsideDirectory(File file, File dir, String name) throws IOException {
		// Canonical paths resolve ".." and "." segments. A null dir is checked against the working
		// directory.
		String base = (dir != null ? dir : new File("")).getCanonicalPath();
		String target = file.getCanonicalPath();
		// The separator matters: base "/tmp/t" must not admit "/tmp/t2/x", which a plain
		// startsWith("/tmp/t") would accept.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		// An entry that resolves to the directory itself is allowed.
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("entry '" + name + "' resolves outside of directory '" + base + "'");
		}
	}

	/**
	 * Copy file to target. Target file must not be directory. If target exists, then it is overwritten.
	 */
	public static void copyFile(File from, File to) {
		InputStream in = null;
		OutputStream out = null;

		try {
			in = new BufferedInputStream(new FileInputStream(from));
			out = new BufferedOutputStream(new FileOutputStream(to));
			copyStream(in, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			// Declares no IOException, so whatever Errors.wrap returns must be unchecked.
			throw Errors.wrap(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace(); // IGNORE
				}
			}

			// Flush and close errors here are printed, not thrown.
			if (out != null) {
				try {
					try {
						out.flush();
					} finally {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace(); // IGNORE
				}
			}
		}
	}

	/**
	 * Stream contents are written into newly created file or into existing file (in which case it is truncated).
	 * 
	 * @param in input stream. It is fully read but not closed.
	 * @param existingFile file to write contents to
	 */
	public static void copyStreamToFile(InputStream in, File existingFile) {
		OutputStream out = null;

		try {
			// The caller keeps ownership of in; only out is closed here.
			out = new BufferedOutputStream(new FileOutputStream(existingFile));
			copyStream(in, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			throw Errors.wrap(e);
		} finally {
			if (out != null) {
				try {
					try {
						out.flush();
					} finally {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace(); // IGNORE
				}
			}
		}
	}

	/**
	 * Stream contents are written into newly created file or into existing file (in which case it is truncated). Stream is closed in both success and error
	 * case.
	 * 
	 * @param in input stream. It is fully read.
	 * @param existingFile file to write contents to
	 */
	public static void copyStreamToFileAndClose(InputStream in, File existingFile) {
		try {
			copyStreamToFile(in, existingFile);
		} finally {
			try {
				// Runs even when copying threw. A close failure is ignored so it cannot replace
				// that exception.
				in.close();
			} catch (IOException e) {
				; // ignore
			}
		}
	}

	/**
	 * Copies data until end-of-stream is reached. Bytes are just read from <tt>in</tt> and written into <tt>out</tt>, so buffering is to be provided by caller.
	 * Note that <tt>in</tt> is not closed
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		// Neither stream is closed or flushed. Reads up to 4096 bytes at a time.
		byte buf[] = new byte[4096];
		int len;

		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
	}

	/**
	 * @return contents of stream in byte array. Stream is not closed.
	 *         inputstream is NOT wrapped in BufferedInputStream so caller should do this if needed.
	 */
	public static byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		copyStream(in, b);
		return b.toByteArray();
	}

	/**
	 * Stream is closed after it has been read.
	 * inputstream is NOT wrapped in BufferedInputStream so caller should do this if needed.
	 * 
	 * @see #readStream(InputStream)
	 */
	public static byte[] readStreamAndClose(InputStream in) {
		try {
			try {
				// The stream is closed even when reading fails. Both read and close errors become
				// RuntimeException.
				return readStream(in);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * @return contents of file in byte array. The stream is closed after reading. If file is a directory then <tt>null</tt> is returned.
	 */
	public static byte[] readFileBytes(File file) {
		// Directories yield null rather than an exception, and callers must handle that.
		if (file.isDirectory()) return null;

		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			return readStream(in);
		} catch (IOException e) {
			throw Errors.wrap(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					RebelLog.error(e);
				}
			}
		}
	}

	/**
	 * Do the content of given files are the same.
	 * 
	 * @param file one
	 * @param otherFile another
	 * @return true if contents of given files are equal, else false.
	 */
	public static boolean contentsEqual(File file, File otherFile) {
		FileInputStream oldIn = null, newIn = null;
		try {
			// Different lengths decide the result early, without opening either file.
			if (file.length() != otherFile.length()) {
				return false;
			}

			oldIn = new FileInputStream(file);
			newIn = new FileInputStream(otherFile);
			return StreamHelper.contentEquals(oldIn, newIn);
		} catch (IOException e) {
			RebelLog.log("Could not compare contents of " + file + " and " + otherFile);
			RebelLog.error(e);
			return false;
		} finally {
			StreamHelper.closeQuietly(oldIn);
			StreamHelper.closeQuietly(newIn);
		}
	}

	/**
	 * Open file for reading.
	 * if file is a directory then null returned.
	 */
	public static InputStream openFileStream(File file) {
		// The caller owns the returned stream; a missing file raises a RuntimeException.
		if (file.isDirectory()) return null;

		try {
			return new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static URL toUrl(File file) {
		try {
			// Going through toURI escapes characters such as spaces, so "a b" becomes "a%20b".
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	public static void ensureDirectory(File dir) {
		// An existing path is left as it is; mkdirs also creates missing parents.
		if (!dir.exists() && !dir.mkdirs()) throw new RuntimeException("Could not create directory '" + dir + "'");
	}

}
