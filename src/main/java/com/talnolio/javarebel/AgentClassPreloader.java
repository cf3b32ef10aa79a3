/*
 * Walks the entries of a JAR, loading each class without initializing it and, for selected
 * classes, keeping their bytes. The two steps are switched by separate feature flags, and the
 * caller reads the counters and the byte map after the walk.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

/**
 * Preloads agent classes and caches the bytes of JRebel classes.
 */
class AgentClassPreloader implements JarEntryVisitor, JarStreamVisitor {
  int loaded;
  int failed;

  final Map classBytes = new HashMap();
  long cachedSize;

  public void visitEntry(ZipEntry entry) throws IOException {
    handle(null, entry);
  }

  public void handle(InputStream in, ZipEntry entry) throws IOException {
    String name = entry.getName();
    // Non-class entries are skipped, as are entries under the java5 package when running on a
    // legacy JVM.
    if (!name.endsWith(".class") || (JvmInfo.isLegacyJvm && name.startsWith("com/talnolio/javarebel/java5"))) return;
    // For example "a/b/C.class" becomes "a.b.C".
    String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');

    if (FeatureFlags.isPreloadAgentClasses()) {
      try {
        // A null loader means the bootstrap loader, and false leaves static initializers unrun.
        Class.forName(className, false, null);
        ++loaded;
      } catch (Throwable e) {
        AgentManager.log.log("Could not load '" + className + "':");
        AgentManager.log.error(e);
        ++failed;
      }
    }
    if (FeatureFlags.isCacheAgentClasses()) {
      try {
        byte[] bytes = StreamUtil.readBytes(in);
        if (AgentManager.isJavaRebelClass(className)) {
          classBytes.put(className, bytes);
          cachedSize += bytes.length;
        }
      } catch (Throwable e) {
        AgentManager.log.log("Could not load resource for '" + className + "':");
        AgentManager.log.error(e);
      }        
    }
  }

}
