package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Filesystem helpers; the relative paths they report always use '/' as separator, whatever the
 * platform uses.
 */
public class FileUtils { 

	/**
	 * A null context calls File directly with the caller's own permissions; otherwise the call
	 * runs in doPrivileged, limited to acc. The methods below follow the same pattern.
	 */
	public static boolean exists(File file, AccessControlContext acc) {
		if (acc == null)
			return file.exists();
		else
			return ((Boolean) AccessController.doPrivileged(new FileExistsAction(file), acc)).booleanValue();
	}

	public static boolean isDirectory(File file, AccessControlContext acc) {
		if (acc == null)
			return file.isDirectory();
		else
			return ((Boolean) AccessController.doPrivileged(new IsDirectoryAction(file), acc)).booleanValue();
	}

	public static long lastModified(File file, AccessControlContext acc) {
		if (acc == null)
			return file.lastModified();
		else
			return ((Long) AccessController.doPrivileged(new LastModifiedAction(file), acc)).longValue();
	}

	public static long length(File file, AccessControlContext acc) {
		if (acc == null)
			return file.length();
		else
			return ((Long) AccessController.doPrivileged(new LengthAction(file), acc)).longValue();
	}

	public static URL toUrl(File file, AccessControlContext acc) {
		if (acc == null)
			return StreamUtils.toUrl(file);
		else
			return (URL) AccessController.doPrivileged(new ToUrlAction(file), acc);
	}

	/**
	 * Returns null for a directory; the caller owns the returned stream and must close it.
	 */
	public static InputStream openStream(File file, AccessControlContext acc) {
		if (acc == null)
			return StreamUtils.openFileStream(file);
		else
			return (InputStream) AccessController.doPrivileged(new OpenStreamAction(file), acc);
	}

	/**
	 * Returns null for a directory instead of throwing.
	 */
	public static byte[] readBytes(File file, AccessControlContext acc) {
		if (acc == null)
			return StreamUtils.readFileBytes(file);
		else
			return (byte[]) AccessController.doPrivileged(new ReadBytesAction(file), acc);
	}

	/**
	 * List all files and directories recursively under the specified directory. The preceding part of the file path on the filesystem
	 * is omitted. Directory paths are marked with a trailing slash.
	 * 
	 * Returns a list of paths like <tt>a/b</tt>(files) and <tt>x/</tt>(directories), but not <tt>/c/d</tt>.
	 * 
	 * @param path filesystem path to list files in.
	 * @return list of paths relative to <tt>path</tt>.
	 */
	public static Set listPaths(File path) {
		return listPaths(path, DefaultFilters.matchAll);
	}

	public static Set listPaths(File path, PathFilter filter) {
		Set result = new LinkedHashSet();
		String oldPrefix = path.getPath();
		// The prefix gets a trailing separator so children lose it too: root "/tmp/app" gives
		// prefix "/tmp/app/" of length 9, and child "/tmp/app/conf/a.xml" becomes "conf/a.xml".
		if (!oldPrefix.endsWith(File.separator)) oldPrefix += File.separator;
		final int prefixLength = oldPrefix.length();

		// Directories still to visit. removeLast makes this a stack, so the walk is depth-first
		// and the result keeps that visiting order.
		LinkedList dirs = new LinkedList();
		dirs.add(path);

		while (!dirs.isEmpty()) {
			File dir = (File) dirs.removeLast();

			File[] children = dir.listFiles();
			if (children == null) continue;
			for (int i = 0, len = children.length; i < len; i++) {
				File child = children[i];

				// make sure the path is './' relative, not filesystem-specific and relative from root
				String childPath = child.getPath().substring(prefixLength).replace(File.separatorChar, '/');

				// The second argument is true for files. A rejected directory is neither listed
				// nor descended into.
				if (filter.accepts(childPath, !child.isDirectory())) {
					if (child.isDirectory()) {
						dirs.add(child);
						// also add a path with a trailing slash to indicate a directory
						childPath += "/";
					}

					result.add(childPath);
				}
			}
		}
		return result;
	}

	/**
	 * @param filter
	 *            filter is given paths relative to <tt>path</tt>, including the root directory name, f.ex, conf/foo.
	 */
	public static Set listPathsIn(File path, String rootDirName, PathFilter filter) {
		// Lists one level only, the direct children of path/rootDirName. Names stay relative to
		// path, so the filter sees the root prefix, e.g. "conf/foo".
		String oldPrefix = path.getPath();
		if (!oldPrefix.endsWith(File.separator)) oldPrefix += File.separator;
		final int prefixLength = oldPrefix.length();

		Set result = new LinkedHashSet();

		File rootDir = new File(path, rootDirName);
		// A missing root directory yields an empty set rather than an error.
		if (!rootDir.isDirectory()) return result;

		File[] children = rootDir.listFiles();
		for (int i = 0, len = children.length; i < len; i++) {
			File child = children[i];

			// make sure the path is './' relative, not filesystem-specific and relative from root
			String childPath = child.getPath().substring(prefixLength).replace(File.separatorChar, '/');

			if (filter.accepts(childPath, !child.isDirectory())) {
				// also add a path with a trailing slash to indicate a directory
				if (child.isDirectory()) childPath += "/";
				result.add(childPath);
			}
		}

		return result;
	}

	public static File[] listFiles(File path, PathFilter filter) {
		// Returns only directories, and resource-named entries are not skipped.
		return listFilesRecursive(path, filter, false);
	}
	
	/**
	 * For given initial directory, list all subdirectories that match filter. Files are not included in the result. 
	 */
	public static File[] listFilesRecursive(File path, PathFilter filter, boolean skipResourceFiles) {
		// Each directory appears once, in depth-first visiting order.
		Set result = new LinkedHashSet();
		String oldPrefix = path.getPath();
		if (!oldPrefix.endsWith(File.separator)) oldPrefix += File.separator;
		final int prefixLength = oldPrefix.length();

		LinkedList directories = new LinkedList();
		directories.add(path);
		
		// we walk trough all subdirectories (depth-first), adding those matched to result set
		while (!directories.isEmpty()) {
			File nextDir = (File) directories.removeLast(); 
			Collection subDirs = listSubdirectories(nextDir, skipResourceFiles);
	
			for (Iterator iter = subDirs.iterator(); iter.hasNext();) {
				File dir = (File) iter.next();
				
				String childPath = dir.getPath().substring(prefixLength).replace(File.separatorChar, '/');
				// A matched directory is kept and searched further. An unmatched one is searched
				// only if the filter says it may hold matches; otherwise its whole subtree is
				// pruned.
				if (filter.isIncluded(childPath)) {
					result.add(dir);
					directories.add(dir);
				} else if (filter.isIncludedDir(childPath)) {
					directories.add(dir);
				}
			}
		}
		
		return (File[]) result.toArray(new File[result.size()]);
	}

	/**
	 * Similar to listFiles but only directories are picked from it.
	 */
	private static Collection listSubdirectories(File path, boolean skipResourceFiles) {
		Collection result = new ArrayList();

		// list returns null when the path cannot be listed; that is treated as having no children.
		String[] children = path.list();
		if (children != null) {
			for (int i = 0, len = children.length; i < len; i++) {
				String child = children[i];

				// The name check runs before isDirectory, so a directory named like "lib.jar" is
				// skipped as well.
				if (skipResourceFiles && isResourceFile(child)) continue;

				File childFile = new File(path, child);
				if (childFile.isDirectory()) {
					result.add(childFile);
				}
			}
		}
		return result;
	}

	/**
	 * Checks the name against a set of known resource file extensions.
	 */
	private static boolean isResourceFile(String path) {
		// "a.xml" gives true. "b.js" gives false because extensions shorter than 3 chars are
		// rejected. ".xml" gives false because a dot at index 0 does not start an extension.
		int pointIndex = path.lastIndexOf('.');
		if (pointIndex <= 0) return false;

		String ext = path.substring(pointIndex + 1);
		if (ext.length() < 3) return false;

		// Matching ignores case, so "LOGO.PNG" counts.
		String lcExt = ext.toLowerCase();
		return resourceExtensions.contains(lcExt);
	}

	private final static Set resourceExtensions = new HashSet(Arrays.asList(new String[] { "bmp", "class", "conf", "gif", "jar", "jpg", "jpeg",
			"png", "properties", "sql", "text", "txt", "xml" }));

	/**
	 * Get all files under given path that match the given filter.
	 * @param path where to start searching.
	 * @param filter anything matched by this will be included in the result.
	 */
	public static File[] listFilesMatching(File path, PathFilter filter) {
		Set result = new LinkedHashSet();
		String oldPrefix = path.getPath();
		if (!oldPrefix.endsWith(File.separator)) oldPrefix += File.separator;
		final int prefixLength = oldPrefix.length();

		LinkedList dirs = new LinkedList();
		dirs.add(path);

		while (!dirs.isEmpty()) {
			File dir = (File) dirs.removeLast();

			File[] children = dir.listFiles();
			if (children == null) continue;
			for (int i = 0, len = children.length; i < len; i++) {
				File child = children[i];

				String childPath = child.getPath().substring(prefixLength).replace(File.separatorChar, '/');
				// Rejected directories are not descended. Accepted directories are walked but
				// never added; only files land in the result.
				if (!filter.accepts(childPath, !child.isDirectory())) continue;

				if (child.isDirectory()) {
					dirs.add(child);
				} else {
					result.add(child);
				}
			}
		}
		return (File[]) result.toArray(new File[result.size()]);
	}

	/**
	 * Lists paths of all files recursively with modification times. Directories are included with a trailing slash.
	 * 
	 * @return Map where keys are './' relative filesystem paths and values are modification times in milliseconds.
	 */
	public static Map getModificationTimes(File path) {
		return getModificationTimes(path, DefaultFilters.matchAll);
	}

	public static Map getModificationTimes(File path, PathFilter filter) {
		Map result = new LinkedHashMap();
		String oldPrefix = path.getPath();
		if (!oldPrefix.endsWith(File.separator)) oldPrefix += File.separator;
		final int prefixLength = oldPrefix.length();

		LinkedList dirs = new LinkedList();
		dirs.add(path);

		while (!dirs.isEmpty()) {
			File dir = (File) dirs.removeLast();

			File[] children = dir.listFiles();
			if (children == null) continue;
			for (int i = 0, len = children.length; i < len; i++) {
				File child = children[i];

				String childPath = child.getPath().substring(prefixLength).replace(File.separatorChar, '/');
				// Queried once and reused for the filter, the descent and the key suffix.
				boolean isDirectory = child.isDirectory();
				if (filter.accepts(childPath, !isDirectory)) {
					if (isDirectory) {
						dirs.add(child);
						childPath += "/";
					}

					// Directories get their lastModified too, keyed with the trailing slash.
					result.put(childPath, new Long(child.lastModified()));
				}
			}
		}
		return result;
	}

	/**
	 * Process each entry in archive and collect modification time. If two entries have same
	 * path then later entry overwrites earlier in result.
	 * 
	 * Only entries that <tt>filter</tt> accepts are included in result.
	 * 
	 * @return a map, where keys are names of archive entries and values are modification times of those entries. If no modification date is supplied for
	 *         some entry, then null value is stored in map.
	 * @throws RuntimeException
	 *             if the file can't be opened as jar.
	 */
	public static Map getJarModificationTimes(File jarFile, PathFilter filter) {
		Map result = new LinkedHashMap();
		JarFile jf;
		try {
			// An open failure surfaces as a RuntimeException wrapping the IOException.
			jf = new JarFile(jarFile);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		try {
			for (Enumeration e = jf.entries(); e.hasMoreElements();) {
				JarEntry entry = (JarEntry) e.nextElement();

				String name = entry.getName();
				// Uses matches on the raw entry name. Jar directory entries already end with '/'.
				if (filter.isIncluded(name)) {
					Long modTime = null;
					// getTime returns -1 when the entry has no time. The key is still stored, with
					// a null value.
					if (entry.getTime() != -1) {
						modTime = new Long(entry.getTime());
					}
					
					result.put(name, modTime);
				}
			}
		} finally {
			try {
				// A close failure is dropped so it cannot replace the result or an earlier
				// exception.
				jf.close();
			} catch (IOException e) {
				;	// ignore;
			}
		}

		return result;
	}

	/**
	 * Deletes the file only if it is a temporary file.
	 * 
	 * @return false if the file is not temporary or could not be deleted
	 */
	private static boolean deleteTempFile(File f) {
		// Only files under the agent work directory are removed. Anything else is logged and
		// reported as not deleted.
		if (!WorkDirectory.isInAppDataDirectory(f)) {
			RebelLog.log("Cannot delete a non-temporary file '" + f + "'");
			return false;
		} else {
			// doPrivileged without a context runs with this class's own permissions, not the
			// caller's.
			return ((Boolean) AccessController.doPrivileged(new DeleteFileAction(f))).booleanValue();
		}
	}

	public static void deleteDirectory(File dir) {
		RebelLog.log("Deleting directory '" + dir + "'.");

		// A missing directory is a no-op; a regular file at that path is an error.
		if (!dir.exists()) return;

		if (!dir.isDirectory()) {
			throw new IllegalArgumentException("Not a directory '" + dir + "'.");
		}

		File[] files = dir.listFiles();
		// Children go first because File.delete only removes empty directories. The first failed
		// deletion aborts with an exception and leaves the remaining entries in place.
		for (int i = 0, len = files.length; i < len; i++) {
			File file = files[i];

			if (file.isDirectory()) {
				deleteDirectory(file);
			} else if (!deleteTempFile(file)) {
				throw new RuntimeException("Deleting '" + file + "' failed.");
			}
		}

		if (!deleteTempFile(dir)) {
			throw new RuntimeException("Deleting '" + dir + "' failed.");
		}
	}

	/**
	 * Delete all paths in given directory except for a set of preserved paths.
	 * 
	 * @param root
	 *            paths are resolved against this directory.
	 * @param allPaths
	 *            list of all paths that exist in tmp dir right now. Paths are relative and forward slashed.
	 * @param preserveSet
	 *            remove this set from allPaths to get list of paths to delete.
	 */
	public static void deleteFilesExcept(File root, Collection allPaths, Collection preserveSet) {
		// Works on a copy, so the caller's collections are left unchanged.
		Set deleteSet = new HashSet(allPaths);
		deleteSet.removeAll(preserveSet);
		deleteSet.remove(""); // safety check

		if (!deleteSet.isEmpty()) {
			deleteNamedFiles(root, deleteSet);
		}
	}

	/**
	 * Delete all paths in root using paths like "a/b/c" (not pre-pended by dir itself "dir/a/b/c"). Files and directories are removed.
	 */
	public static void deleteNamedFiles(File root, Collection paths) {
		if (!root.exists()) return;
		if (!root.isDirectory()) throw new IllegalArgumentException("Not a directory '" + root + "'.");

		// Unlike deleteDirectory, failures here are only logged, and the loop continues with the
		// next path.
		for (Iterator iter = paths.iterator(); iter.hasNext();) {
			String path = (String) iter.next();
			File file = new File(root, path);

			if (file.exists()) {
				if (file.isFile()) {
					if (RebelLog.isEnabled()) RebelLog.log("Deleting file '" + file + "'.");
					if (!deleteTempFile(file)) {
						RebelLog.log("Could not delete file '" + file + "'.");
					}
				} else {
					// attempt recursive deletion
					try {
						// A failing subtree is logged and skipped; other paths are still
						// processed.
						deleteDirectory(file);
					} catch (RuntimeException e) {
						RebelLog.log("Could not delete directory '" + file + "':");
						RebelLog.error(e);
					}
				}
			}
		}
	}

	public static boolean isJarFile(File f) {
		// Null, missing or non-file arguments return false without opening anything.
		if (f != null && f.exists() && f.isFile()) {
			try {
				// Anything JarFile can open counts, so a plain zip archive also returns true.
				new JarFile(f).close();
				return true;
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

	public static final FilenameFilter jarFilter = new JarFilenameFilter();

	//
	// File contents
	//

	public static StringBuffer readTextFile(File file) {
		// Every line, the last included, ends with "\n" whatever terminator the file used. A
		// missing or unreadable file gives an empty or partial buffer, not an error.
		StringBuffer sb = new StringBuffer();
		BufferedReader rd = null;
		try {
			try {
				rd = new BufferedReader(new FileReader(file));
				for (String ln; null != (ln = rd.readLine());) {
					sb.append(ln).append("\n");
				}
			} finally {
				try {
					if (rd != null) rd.close();
				} catch (IOException e) {
				}
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return sb;
	}

	public static void copyFile(File from, File to) throws Exception {
		FileInputStream in = new FileInputStream(from);
		FileOutputStream out = null;
		try {
			// FileOutputStream creates the target or truncates an existing one.
			out = new FileOutputStream(to);
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (Exception x) {
			throw x;
		} finally {
			if (in != null) in.close();
			if (out != null) out.close();
		}
	}

	public static void copyDirectory(File fromDir, File toDir) {
		// mkdir fails if toDir already exists or its parent is missing, so the target must be new.
		if (!toDir.mkdir()) throw new IllegalStateException("Could not create directory '" + toDir + "'");

		File[] fromFiles = fromDir.listFiles();
		if (fromFiles == null) throw new IllegalStateException("Could not get list of files for '" + fromDir + "'");

		for (int i = 0, len = fromFiles.length; i < len; i++) {
			File fromFile = fromFiles[i];
			File toFile = new File(toDir, fromFile.getName());

			if (fromFile.isDirectory()) {
				copyDirectory(fromFile, toFile);
			} else {
				// StreamUtils overwrites an existing target and throws unchecked on I/O errors.
				StreamUtils.copyFile(fromFile, toFile);
			}
		}
	}

  public static void moveFile(File oldFile, File newFile) throws IOException {
    if (RebelLog.isTraceEnabled()) {
      RebelLog.trace("Moving: "+oldFile+" to "+newFile);
    }

    // renameTo can fail, for example across file systems. The fallback is to copy and then delete.
    if (!oldFile.renameTo(newFile)) {
      StreamUtils.copyFile(oldFile, newFile);
      // If the original cannot be removed, the copy is deleted too, so only the original remains
      // and the move is reported as failed.
      if (!oldFile.delete()) {
        try {
          newFile.delete();
        } catch (Exception ignored) {
        }
        throw new IOException("Failed to delete original file '" + oldFile +
          "' after copy to '" + newFile + "'");
      }
    }
  }

}
