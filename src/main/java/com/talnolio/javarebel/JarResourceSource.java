package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.support.URLResource;

/**
 * The entries of a jar, read once as a stream, so that a jar inside another jar
 * (jar:file:/a.jar!/b.jar) works too. Entries are served from memory.
 */
public class JarResourceSource implements ResourceSource {

  private final URL jarUrl;

  /**
   * Entry name to CachedResource.
   */
  private final Map entries = new HashMap();

  public JarResourceSource(URL jarUrl) {
    this.jarUrl = jarUrl;
    try {
      InputStream in = jarUrl.openStream();
      try {
        JarInputStream jar = new JarInputStream(in);
        // JarInputStream reads the manifest itself and does not return it as an entry.
        if (jar.getManifest() != null) {
          java.io.ByteArrayOutputStream mf = new java.io.ByteArrayOutputStream();
          jar.getManifest().write(mf);
          String prefix = "jar".equals(jarUrl.getProtocol()) ? "" : "jar:";
          entries.put("META-INF/MANIFEST.MF", new CachedResource(new URLResource(new URL(prefix + jarUrl + "!/META-INF/MANIFEST.MF")), mf.toByteArray(), 0));
        }
        for (JarEntry entry = jar.getNextJarEntry(); entry != null; entry = jar.getNextJarEntry()) {
          if (entry.isDirectory()) continue;
          byte[] bytes = StreamUtils.readStream(jar);
          // A jar inside a jar keeps one "jar:" prefix: jar:file:/a.jar!/b.jar!/entry.
          String prefix = "jar".equals(jarUrl.getProtocol()) ? "" : "jar:";
          URL entryUrl = new URL(prefix + jarUrl + "!/" + entry.getName());
          entries.put(entry.getName(), new CachedResource(new URLResource(entryUrl), bytes, entry.getTime()));
        }
        // A stream that is not a jar reads as one without a manifest or an entry.
        if (entries.isEmpty()) throw new IOException("not a jar");
      }
      finally {
        in.close();
      }
    }
    catch (MalformedURLException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
    catch (IOException e) {
      throw new IllegalStateException("Could not read '" + jarUrl + "': " + e.getMessage());
    }
  }

  public Resource getLocalResource(String name) {
    return (Resource) entries.get(name);
  }

  public Resource[] getLocalResources(String name) {
    Resource resource = getLocalResource(name);
    return resource == null ? null : new Resource[] { resource };
  }

  public String toString() {
    return jarUrl.toString();
  }

}
