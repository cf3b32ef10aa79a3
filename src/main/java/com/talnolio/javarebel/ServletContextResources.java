/*
 * Exposes a servlet context's resources through path lookups backed by a PathNode2 tree, whose
 * root is loaded in the constructor. Each entry records the URL, real path, last-modified time and
 * length read when its node was first loaded, and metadata calls return those stored values. Calls
 * into the context are wrapped in RebelState.enterResource and exitResource. The context is held
 * weakly, so getContext returns null once it has been collected.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;

public class ServletContextResources implements VirtualSource, ResourceAccessor {

  private final String realPath;
  private final WeakReference contextRef;
  private PathNode2 tree;

  public ServletContextResources(RebelServletContext context) {
    this.contextRef = new WeakReference(context);

    String rp = null;
    RebelState.enterResource();
    try {
      // If resolving the root real path fails, the error is logged and realPath stays null, which
      // makes getPath2 return null.
      rp = context.getRealPath("/");
    } catch (Exception e) {
      RebelLog.log("Failed to get real path for servlet resource '/':");
      RebelLog.error(e);
    } finally {
      RebelState.exitResource();
    }
    this.realPath = rp;
    
    RebelState.enterResource();
    try {
      ResourceEntry rootEntry = loadEntry("/", true);
      tree = new PathNode2(this, rootEntry);
    } finally {
      RebelState.exitResource();
    }
  }

  /**
   * Any failure while building the entry is logged and yields null, which callers treat as a
   * missing resource. A null URL still produces an entry, with zero time and length.
   */
  final ResourceEntry loadEntry(String path, boolean expectedDirectory) {
    ResourceEntry entry = null;
    URLConnection connection = null;
    URL url = null;
    try {
      url = getContext().getResource(path);
      String rp = null;
      try {
    	rp = getContext().getRealPath(path);
      } catch (Exception e) {
        RebelLog.log("Failed to get real path for servlet resource '" + path + "':");
        RebelLog.error(e);
      }

      try {
        long lm = 0;
        int cl = 0;
        if (url != null) {
          connection = url.openConnection();
          lm = connection.getLastModified();
          cl = connection.getContentLength();
        }
        entry = new ResourceEntry(url, rp, lm, cl, expectedDirectory);
      } finally {
        try {
          // For files, the stream behind the connection is closed after the headers are read.
          // Directories are skipped because their streams may not open.
          if (!expectedDirectory && connection != null) {
            connection.getInputStream().close();
          }
        } catch (Exception e) {
          RebelLog.log("Failed to close input stream of URL '" + url + "':");
          RebelLog.error(e);
        }
      }
    } catch (Exception e) {
      RebelLog.log("Failed to get servlet resource '" + path + "':");
      RebelLog.error(e);
    }

    return entry;
  }

  public VirtualResource getResource3(String path) {
    return exists(path) ? new VirtualResource(path, this) : null;
  }

  public boolean hasResource(String path) {
    return exists(path);
  }

  public URL findURL(String path) {
    ResourceEntry entry = getEntry(path);
    return entry == null ? null : entry.url;
  }

  /**
   * Returns null for unknown paths, for entries without a URL and for unreadable directories. A
   * read failure on a file is rethrown unchecked.
   */
  private InputStream openURLStream(String path) {
    ResourceEntry entry = getEntry(path);
    if (entry == null || entry.url == null) {
      return null;
    }
    URL url = entry.url;
    try {
      return url.openConnection().getInputStream();
    } catch (IOException e) {
      // it can be normal that directories can not be read, we cache also them
      if (entry.directory) {
        return null;
      } else {
        throw new RuntimeException(e);
      }
    }
  }

  public byte[] readBytes(String path) {
    InputStream in = openURLStream(path);
    return in == null ? null : StreamUtils.readStreamAndClose(in);
  }

  public String getRealPath2(String path) {
    ResourceEntry entry = getEntry(path);
    return entry == null ? null : entry.realPath;
  }

  /**
   * Resolves against the root real path without consulting the tree, so it returns a path even for
   * resources that do not exist.
   */
  public String getPath2(String path) {
    return realPath == null ? null : new File(realPath, path).getPath();
  }

  public RebelSource[] getSources() {
    return null;
  }

  public Set getAllPaths() {
    return tree.getAllPaths();
  }

  public Set getPathsIn(String dir) {
    return tree.listChildren(dir);
  }

  private ResourceEntry getEntry(String path) {
    return tree.getEntry(path);
  }

  private boolean exists(String path) {
    return getEntry(path) != null;
  }

  /**
   * Callers must pass a path known to the tree, because getEntry returns null otherwise.
   */
  public URL getURL(String path) {
    return getEntry(path).url;
  }

  public long getContentLength(String path) {
    return getEntry(path).contentLength;
  }

  /**
   * A file changed since its node loaded still reports the time read back then.
   */
  public long getLastModified(String path) {
    return getEntry(path).lastModified;
  }

  /**
   * Opens a fresh connection on every call, while the metadata stays as cached.
   */
  public InputStream openStream(String path) {
    URL url = getURL(path);
    try {
      return url.openConnection().getInputStream();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public byte[] getBytes(String path) {
    return StreamUtils.readStreamAndClose(openStream(path));
  }

  public boolean isDirectory2(String path) {
    ResourceEntry entry = getEntry(path);
    return entry.directory;
  }

  public String toString() {
    if (realPath == null) {
      return "Servlet Context";
    } else {
      return "Servlet context [" + realPath + "]";
    }
  }

  final RebelServletContext getContext() {
    return (RebelServletContext) contextRef.get();
  }
}
