/*
 * Builds a multi-line text report on one RebelApplication: its id, its type, and its active
 * version with checksum, followed by either its live modules or, when it is not running, only the
 * class resource source. describe writes into a StringWriter through a PrintWriter and returns the
 * text. For a live EAR it prints the URL mappings, then reports the application name and each
 * mapped module id; any other live application gets one module section. Each module section looks
 * up a source and a class loader in ClassLoaderRegistry2, using the module id as token, then dumps
 * the attached runtime if there is one.
 */
package com.talnolio.javarebel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;

public class ApplicationReporter {
  
  public static String describe(RebelApplication a) {
    StringWriter out = new StringWriter();
    writeApplication(new PrintWriter(out, true), a);
    return out.getBuffer().toString();
  }

  private static void writeApplication(PrintWriter writer, RebelApplication a) {
    writer.print("Application Id: ");
    writer.println(a.getApplicationId());
    writer.print("Application Type: ");
    writer.println(a.getApplicationType());
    // When getVersion returns null, the checksum is printed as "null" rather than failing.
    AppVersion version = a.getVersion(a.getActiveVersion());
    String checksum = version == null ? null : version.getChecksum();
    writer.print("Application Active Version: ");
    writer.print(a.getActiveVersion());
    writer.print(" (checksum: ");
    writer.print(checksum);
    writer.println(")");
    // isDeployed is checked first because getLiveApplication throws IllegalStateException when
    // nothing is live.
    if (a.isDeployed()) {
      ManagedApplication la = a.getLiveApplication();
      writeLiveApplication(writer, la);
    } else {
      writer.println("Application is currently not running.");
      writeClassResourceSource(writer, a.getApplicationId());
    }
  }

  private static void writeLiveApplication(PrintWriter writer, ManagedApplication la) {
    if (la.getApplication().isEar()) {
      writer.print("Modules: ");
      writer.println(la.getUrlMappings());
      writeModule(writer, la.getName());
      // Iterates the mapping values, so a module id reached from several paths gets one section
      // per mapping.
      for (Iterator i = la.getUrlMappings().values().iterator(); i.hasNext();) {
        String moduleId = (String) i.next();
        writeModule(writer, moduleId);        
      }
    } else {
      writeModuleDetails(writer, la.getName());
    }
    
    // The whole section is skipped when the collection is null, but an empty collection still
    // prints its heading.
    Collection globalListeners = SDKReloaderImpl.getGlobalReloadListenersForDebug();
    if (globalListeners != null) {
      writer.println();
      writer.println("Global ReloadListeners:");
      for (Iterator i = globalListeners.iterator(); i.hasNext();) {
        writer.println(AgentLocator.identityToString(i.next()));
      }
    }
  }

  private static void writeModule(PrintWriter writer, String moduleId) {
    writer.println();
    writer.print("Module id: ");
    writer.println(moduleId);
    writeModuleDetails(writer, moduleId);
  }

  private static void writeModuleDetails(PrintWriter writer, String moduleId) {
    writeClassResourceSource(writer, moduleId);
    writeClassLoader(writer, moduleId);
  }

  private static void writeClassResourceSource(PrintWriter writer, String moduleId) {
    RebelSourceProvider source = ClassLoaderRegistry2.getSourceByToken(moduleId);
    writer.print("Class Resource Source: ");
    writer.println(source);
  }

  /**
   * Stops at the first missing piece: with no loader no runtime is looked up, and a loader without
   * a runtime prints its identity but no dump.
   */
  private static void writeClassLoader(PrintWriter writer, String moduleId) {
    ClassLoader classLoader = getClassLoader(moduleId);
    if (classLoader == null) {
      writer.println("No class loader attached.");
      return;
    }
    writer.print("Class loader: ");
    writer.println(AgentLocator.identityToString(classLoader));

    RebelContext loader = ClassRegistry2.getRuntime(classLoader);
    if (loader == null) {
      writer.println("No rebel runtime attached.");
      return;
    }
    loader.dump(writer);
  }

  private static ClassLoader getClassLoader(String moduleId) {
    RebelContext2 context = ClassLoaderRegistry2.getLoaderByToken(moduleId);
    return context == null ? null : context.getClassLoader();
  }

}
