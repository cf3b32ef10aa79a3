/*
 * Turns one resource configuration into the sources used for class and servlet lookups, and caches
 * the result per configuration. The constructor builds a class-path composite from the configured
 * items and adds an exploded or archived WAR when one is given. It then prepares either a fixed
 * servlet source or a factory that completes one per servlet context. While building, directory
 * sources are recorded in monitors, and directory, JAR and WAR parts in monitoredItems, so callers
 * can refresh or inspect them later.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.support.resource.conf.ResourceConf;
import com.talnolio.javarebel.support.resource.conf.VirtualLink;
import com.talnolio.javarebel.support.resource.conf.resource.DirConf;
import com.talnolio.javarebel.support.resource.conf.resource.DirSetConf;
import com.talnolio.javarebel.support.resource.conf.resource.ItemConf;
import com.talnolio.javarebel.support.resource.conf.resource.JarConf;
import com.talnolio.javarebel.support.resource.conf.resource.JarSetConf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Turns {@link ResourceConf} to {@link RebelSourceProvider}
 *
 */
public class ResourceConfProcessor {

  /**
   * Evaluated once when the class loads, from the upper-cased os.name property.
   */
  private static final boolean isWindowsOrMac = (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1
      || System.getProperty("os.name").toUpperCase().indexOf("MAC OS") != -1);

  /**
   * Cache from configuration to processor, guarded by the synchronized getOrCreate; entries are
   * never removed, so an equal configuration is processed at most once.
   */
  private static Map processedConfs = new HashMap();

  // Directory sources handled by refreshMonitors()
  private final Collection monitors = new ArrayList();
  /**
   * Holds every watched source, including JAR and WAR library sources; monitors holds only what
   * refreshMonitors casts to DirSource, so JAR sources must not go there.
   */
  private final Collection monitoredItems = new ArrayList();

  // class path source
  private final RebelSourceProvider classPathSource;

  // Rebel source for servlet context
  private final ServletResourceSource servletContextSource;
  /**
   * At most one of these two is set: the fixed source when a WAR exists, the factory when only web
   * links are given; both stay null when neither is configured.
   */
  private final ServletSourceFactory servletContextSourceFactory;

  // fallback mode
  private final int fallbackMode;

  /**
   * Synchronized so two callers with the same configuration get the same processor; lookup relies
   * on the configuration's equals and hashCode.
   */
  public static synchronized ResourceConfProcessor getOrCreate(ResourceConf conf) {
    ResourceConfProcessor result = (ResourceConfProcessor) processedConfs.get(conf);
    if (result == null) {
      result = new ResourceConfProcessor(conf);
      processedConfs.put(conf, result);
    }
    return result;
  }

  /**
   * The monitor collections are usable here because field initializers run before this body; the
   * final fields are assigned only at the end, once every branch has settled.
   */
  private ResourceConfProcessor(ResourceConf conf) {
    if (conf == null) {
      throw new IllegalArgumentException("conf must be provided");
    }

    if (RebelLog.isEnabled()) {
      RebelLog.log("Processing resource configuration [" + conf + "]");
    }

    AbstractWarSource warSource = null;

    // Process the path (classpath)
    RebelSourceProvider source = buildSourceFromItems(conf.getClasspath());

    // Fallback mode (1 = default)
    int fallback = 1;
    // A missing setting keeps mode 1; ClassLoaderAttacher reads the result through
    // getFallbackMode.
    if (conf.getClasspathFallback() != null) {
      fallback = conf.getClasspathFallback().intValue();
    }

    File war = conf.getWar();
    if (war != null) {
      // 2 = no fallback
      boolean isStrict = fallback == 2;
      // An exploded WAR is wrapped directly; its classes source goes into both collections and its
      // library sources only into monitoredItems.
      if (war.isDirectory()) {
        WarDirSource wds = SourceCache.getDirectorySource(war, isStrict);
        warSource = wds;

        source = CompositeSource.combine(source, wds);
        monitors.add(wds.getClassesSource());
        monitoredItems.add(wds.getClassesSource());
        for (Iterator iterator = wds.getLibSources().iterator(); iterator.hasNext();) {
          monitoredItems.add(iterator.next());
        }
        RebelLog.echoPrefix("Directory '" + war + "' will be monitored for changes.");
      } else { // WarJarSource
        WebAppArchive wjs = null;
        // A failure to open the archive is logged and the WAR is then left out, so the class-path
        // items still work without it.
        try {
          wjs = SourceCache.getDirectorySourceWithFlag(war, isStrict);
        } catch (Exception e) {
          RebelLog.echoPrefix("Could not monitor file '" + war + "' for changes.");
          RebelLog.errorEcho(e);
        }
        if (wjs != null) {
          warSource = wjs;
          source = CompositeSource.combine(source, wjs);
          monitors.add(wjs.getClassesSource());
          monitoredItems.add(wjs.getClassesSource());
          for (Iterator iterator = wjs.getLibSources().iterator(); iterator.hasNext();) {
            monitoredItems.add(iterator.next());
          }
          RebelLog.echoPrefix("File '" + war + "' will be monitored for changes.");
        }
      }
    }

    ServletResourceSource servletResource = null;
    ServletSourceFactory servletResourceFactory = null;

    // Process the web
    VirtualLink[] webSources = conf.getWeb();
    if (webSources != null) {
      Collection sources2 = new ArrayList();
      for (int i = 0; i < webSources.length; i++) {
        VirtualLink webSource = webSources[i];
        String target = webSource.getTarget();
        ItemConf[] subcomponents = webSource.getSource();
        // Each web link becomes its item sources mounted under the link's target path.
        VirtualSource sources3 = buildServletSources(subcomponents);
        sources2.add(new PrefixedResourceSource(target, sources3));
      }
      // With a WAR the servlet source can be fixed now; without one, the factory waits until a
      // servlet context is known so that context's own resources can be added.
      if (warSource != null) {
        sources2.add(warSource);
        servletResource = new ServletResourceSource(CompositeSource2.fromCollection(sources2));
      } else {
        VirtualSource source3 = CompositeSource2.fromCollection(sources2);
        servletResourceFactory = new ServletContextSourceFactory(this, source3);
      }
    } else if (warSource != null) {
      servletResource = new ServletResourceSource(warSource);
    }

    if (RebelLog.isEnabled()) {
      RebelLog.log("Found source for the class path: " + source + " (fallback: " + ResourceConf.fallbackToString(fallback) + ")");
      if (servletResourceFactory != null) {
        RebelLog.log("Found source factory for the servlet context.");
      } else {
        RebelLog.log("Found source for the servlet context: " + servletResource);
      }
    }

    this.classPathSource = source;
    this.fallbackMode = fallback;
    this.servletContextSource = servletResource;
    this.servletContextSourceFactory = servletResourceFactory;
  }

  /**
   * Returns null for a missing list, otherwise one composite of the built items, skipping items
   * that come back null; an unknown item type throws IllegalStateException.
   */
  private RebelSourceProvider buildSourceFromItems(ItemConf[] subcomponents) {
    if (subcomponents == null) {
      return null;
    }
    List elements = new ArrayList();
    for (int i = 0; i < subcomponents.length; i++) {
      ItemConf subcomponent = subcomponents[i];
      Object element;
      if (subcomponent instanceof DirConf) {
        DirConf dc = (DirConf) subcomponent;
        // Directory sources are recorded in both collections so refreshMonitors can reach them.
        DirSource dirSource = SourceCache.getFileSource(dc.getFile(), dc.getPattern());
        monitors.add(dirSource);
        monitoredItems.add(dirSource);
        element = dirSource;
        RebelLog.echoPrefix("Directory '" + dc.getFile() + "' will be monitored for changes.");
      } else if (subcomponent instanceof JarConf) {
        JarConf jc = (JarConf) subcomponent;
        JarSource jarSource = SourceCache.getFileSourceWithLog(jc.getFile(), jc.getPattern());
        // JAR sources are only watched, never added to monitors.
        monitoredItems.add(jarSource);
        element = jarSource;
        RebelLog.echoPrefix("File '" + jc.getFile() + "' will be monitored for changes.");
      } else if (subcomponent instanceof DirSetConf) {
        DirSetConf dsc = (DirSetConf) subcomponent;
        File dirs[] = dsc.getDirs();
        RebelSourceProvider multiDirSource = buildDirectorySource(dirs, DefaultFilters.matchAll);
        element = multiDirSource;
        if (dirs.length > 0) {
          for (int j = 0; j < dirs.length; j++) {
            File dir = dirs[j];
            RebelLog.echoPrefix("Directory '" + dir + "' will be monitored for changes.");
          }
        }
      } else if (subcomponent instanceof JarSetConf) {
        JarSetConf jsc = (JarSetConf) subcomponent;
        // Copied into an ArrayList because the list from Arrays.asList cannot remove elements;
        // non-JAR files are dropped below before the JAR source is built.
        Collection files = new ArrayList(Arrays.asList(jsc.getFiles()));
        if (!files.isEmpty()) {
          for (Iterator iterator = files.iterator(); iterator.hasNext();) {
            File file = (File) iterator.next();
            if (FileUtils.isJarFile(file)) {
              RebelLog.echoPrefix("File '" + file + "' will be monitored for changes.");
            } else {
              RebelLog.echoPrefix("Skipping '" + file + "' which is not a JAR.");
              iterator.remove();
            }
          }
        }
        element = buildJarSource(files, DefaultFilters.matchAll);
      } else {
        throw new IllegalStateException("Unexpected element: " + subcomponent);
      }
      if (element != null) {
        elements.add(element);
      }
    }
    return CompositeSource.ofCollection(elements);
  }

  /**
   * Builds the content of one web link from directory and JAR items only; unlike class-path items,
   * these sources go into neither monitored collection, and any other item type throws.
   */
  private VirtualSource buildServletSources(ItemConf[] subcomponents) {
    List elements = new ArrayList();
    for (int i = 0; i < subcomponents.length; i++) {
      ItemConf subcomponent = subcomponents[i];

      Object element;
      if (subcomponent instanceof DirConf) {
        DirConf dc = (DirConf) subcomponent;
        element = SourceCache.getFileSource(dc.getFile(), dc.getPattern());
        RebelLog.echoPrefix("Directory '" + dc.getFile() + "' will be monitored for changes.");
      } else if (subcomponent instanceof JarConf) {
        JarConf jc = (JarConf) subcomponent;
        element = SourceCache.getFileSourceWithLog(jc.getFile(), jc.getPattern());
        RebelLog.echoPrefix("File '" + jc.getFile() + "' will be monitored for changes.");
      } else {
        throw new IllegalStateException("Unexpected element: " + subcomponent);
      }

      if (element != null) {
        elements.add(element);
      }
    }
    return CompositeSource2.fromCollection(elements);
  }

  /**
   * Creates one directory source per directory, each registered in both monitored collections, and
   * passes them to combine in array order.
   */
  private RebelSourceProvider buildDirectorySource(File[] dirs, PathFilter filter) {
    DirSource builders[] = new DirSource[dirs.length];
    for (int i = 0; i < dirs.length; i++) {
      DirSource builder = SourceCache.getFileSource(dirs[i], filter);
      monitors.add(builder);
      monitoredItems.add(builder);
      builders[i] = builder;
    }
    return CompositeSource.combine(builders);
  }

  /**
   * Creates one JAR source per file, recorded only in monitoredItems, and returns their composite.
   */
  private RebelSourceProvider buildJarSource(Collection jarFiles, PathFilter filter) {
    Collection sources = new ArrayList(jarFiles.size());
    for (Iterator iterator = jarFiles.iterator(); iterator.hasNext();) {
      File jarLocation = (File) iterator.next();
      JarSource source = SourceCache.getFileSourceWithLog(jarLocation, filter);
      monitoredItems.add(source);
      sources.add(source);
    }
    return CompositeSource.ofCollection(sources);
  }

  /**
   * On Windows and Mac, marks all monitored directory sources as case sensitive.
   */
  public void refreshMonitors() {
    // ClassLoaderAttacher calls this each time a configuration comes from a URL resource, so
    // repeated attaches repeat the marking.
    if (isWindowsOrMac) {
      for (Iterator iterator = this.monitors.iterator(); iterator.hasNext();) {
        DirSource builder = (DirSource) iterator.next();
        builder.markCaseSensitive();
      }
    }
  }

  public RebelSourceProvider getClassPathSource() {
    return this.classPathSource;
  }

  /**
   * Returns the live collection rather than a copy, so a caller's changes show up here.
   */
  public Collection getMonitoredItems() {
    return this.monitoredItems;
  }

  public int getFallbackMode() {
    return this.fallbackMode;
  }

  /**
   * A factory, when present, builds a fresh source for each context; otherwise every context
   * shares the fixed source, which is null when no WAR or web links are configured.
   */
  public ServletResourceSource getServletContextSource(final RebelServletContext ctx) {
    if (this.servletContextSourceFactory == null) {
      return this.servletContextSource;
    }
    return this.servletContextSourceFactory.createServletSource(ctx);
  }
}
