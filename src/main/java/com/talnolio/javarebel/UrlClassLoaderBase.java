/*
 * Class loader over a single jar URL that defines classes from its own resource source before
 * asking its parent. The constructor may widen that source with class-path locations configured by
 * a rebel.xml inside the jar. loadClass, findResource and getResourceBytes all read from the
 * resulting source.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.support.resource.conf.AppConf;

import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/** Implements the {@link ClassLoader} and uses {@link ResourceSource} as underlying resource. */
public class UrlClassLoaderBase extends ClassLoader {

  private final ResourceSource source;

  public UrlClassLoaderBase(URL url) {
    final JarResourceSource source = new JarResourceSource(url);

    final ResourceSource tryResolve = resolveAppSource(source, url.toString());
    // Falls back to the jar alone whenever resolveAppSource returns null.
    this.source = tryResolve != null ? tryResolve : source;
  }

  public Class loadClass(String name) throws ClassNotFoundException {
    final Class loaded = findLoadedClass(name);
    if (loaded != null) return loaded;
    // Child-first: a class present in the source is defined here even if the parent could load it,
    // and only absent classes go to super.loadClass.
    final Resource resource = ResourceUtil.getClassResource(source, name);

    if (resource != null) {
      byte[] bytes = resource.getBytes();
      // The bracket is keyed by the slash form, e.g. a.b.C becomes a/b/C, and is released in
      // finally even if defineClass throws.
      RebelState.enterInstrument(name.replace('.', '/'));
      try {
        // The domain's code source is the resource URL with no certificates, and its permissions
        // are RebelContext.permissions.
        return defineClass(name, bytes, 0, bytes.length, new ProtectionDomain(new CodeSource(resource.toURL(), (Certificate[]) null), RebelContext.permissions));
      } finally {
        RebelState.exitInstrument(name.replace('.', '/'));
      }
    }

    return super.loadClass(name);
  }

  /**
   * Only this loader's source is consulted, and null means the resource was not found here.
   */
  public URL findResource(String name) {
    Resource resource = this.source.getLocalResource(name);
    if (resource != null) {
      return resource.toURL();
    } else {
      return null;
    }
  }

  public byte[] getResourceBytes(String name) {
    Resource resource = this.source.getLocalResource(name);
    if (resource != null) {
      return resource.getBytes();
    } else {
      return null;
    }
  }

  public ResourceSource getSource() {
    return this.source;
  }

  private static ResourceSource resolveAppSource(ResourceSource s, String url) {
    // Each step that finds nothing returns null: configuration switched off, no rebel.xml, no
    // AppConf, or no class-path source; any Throwable is echoed and also yields null.
    if (!ProductInfo.isRebelConfiguration()) {
      return null;
    }
    try {
      Resource conf = s.getLocalResource("rebel.xml");
      if (conf == null) {
        return null;
      } else {
        AppConf appConf = AppConf.get(conf.getBytes(), url);
        if (appConf == null) {
          return null;
        } else {
          RebelSourceProvider sp = ResourceConfProcessor.getOrCreate(appConf.getResources()).getClassPathSource();
          if (sp == null) {
            return null;
          } else {
            // The configured class-path source is passed first, then the jar source.
            return MultiResourceSource.combine(sp, s);
          }
        }
      }
    } catch (Throwable t) {
      RebelLog.errorEcho(t);
      return null;
    }
  }
}
