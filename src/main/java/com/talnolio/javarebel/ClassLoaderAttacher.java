/*
 * Connects a class loader to the class-path sources described by the rebel.xml configurations it
 * can see. attach looks up the configuration resources from the context's config and passes them,
 * with their root URLs, to attachResources. That method gets one cached ResourceConfProcessor per
 * resource configuration and merges their class-path sources into one composite. It then writes
 * the composite and a fallback setting back into the context's lookup options. The context is left
 * unchanged when no configuration or no class-path source is found.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.support.resource.conf.AppConf;
import com.talnolio.javarebel.support.resource.conf.AppConfResource;
import com.talnolio.javarebel.support.resource.conf.AppConfUtil;
import com.talnolio.javarebel.support.resource.conf.ResourceConf;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.support.URLResource;

public class ClassLoaderAttacher {

  public static void attach(final RebelContext2 context) {
    AppConfResource[] resources = AppConfUtil.find(context.getConfig());
    if (resources == null && RebelLog.isTraceEnabled()) {
      RebelLog.trace("No rebel.xml found by Class Loader '" + context + "'.");
    }
    // Returning here leaves the context's options untouched.
    if (!AppConfUtil.hasAppConfs(resources)) {
      return;
    }
    String[] rootUrls = AppConfUtil.getRootUrls(resources);
    attachResources(resources, rootUrls, context);
  }

  private static void attachResources(final AppConfResource[] resources, final String[] rootUrls, final RebelContext2 context) {
    List sources = new ArrayList();
    // Starts above every real mode so the first contributing source sets it; after that the
    // smallest mode is kept, e.g. modes 2 and 1 give 1, so one non-strict configuration relaxes
    // the whole loader.
    int fallbackMode = Integer.MAX_VALUE;

    for (int i = 0; i < resources.length; i++) {
      AppConfResource rc = resources[i];
      AppConf appConf = rc.getConf();
      if (appConf == null)
        continue;

      ResourceConf conf = appConf.getResources();
      if (conf == null)
        continue;

      boolean isMainResource = rc.getResource() instanceof URLResource;

      ResourceConfProcessor processor = ResourceConfProcessor.getOrCreate(conf);
      if (isMainResource) {
        // configurations loaded from a URL resource refresh their directory monitors
        processor.refreshMonitors();
      }
      RebelSourceProvider src = processor.getClassPathSource();
      if (src != null) {
        fallbackMode = Math.min(fallbackMode, processor.getFallbackMode());
        sources.add(src);
      }
    }
    if (sources.isEmpty())
      return;

    RebelSourceProvider src = CompositeSource.ofCollection(sources);
    ResourceLookupBuilder opts = context.getOptions();
    opts.setRebelSource(src);
    // Only a mode of 2 makes lookups strict; 0 leaves the options as they are, and 1 or any other
    // value excludes the configuration root URLs.
    switch (fallbackMode) {
      case 2: // none
        if (RebelLog.isTraceEnabled()) {
          RebelLog.trace("Class Loader '" + context + "' fallback mode is set to 'none'.");
        }
        opts.setStrict(true);
        break;
      default:
        if (RebelLog.isTraceEnabled()) {
          RebelLog.trace("Class Loader '" + context + "' fallback mode is set to 'default'.");
        }
        opts.setExcludedRoots(rootUrls);
        break;
      case 0: // all
        if (RebelLog.isTraceEnabled()) {
          RebelLog.trace("Class Loader '" + context + "' fallback mode is set to 'all'.");
        }
        break;
    }
    // Stores the adjusted options back on the context once every change above is applied.
    context.setOptions(opts);
    if (RebelLog.isEnabled()) {
      RebelLog.log("Class Loader '" + context + "' attached to the source '" + src + "'.");
    }
  }
}
