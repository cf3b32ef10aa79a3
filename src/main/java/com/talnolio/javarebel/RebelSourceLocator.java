/*
 * Finds the class path sources for an application root in one of two ways, chosen by
 * ConfigChecks.isEnabled(). The live path reads the deploy metadata and looks up a registered
 * source by its token. The configured path reads the application's configuration and takes the
 * sources from its resource mapping. Both paths return null when nothing is found.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.support.resource.conf.AppConf;
import com.talnolio.javarebel.support.resource.conf.AppConfUtil;
import com.talnolio.javarebel.support.resource.conf.ResourceConf;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegration;

public class RebelSourceLocator implements RebelXmlIntegration {
  public RebelSource[] getRebelClassPathSources(File appRoot) {
    if (ConfigChecks.isEnabled()) {
      return findLiveSources(appRoot);
    } else {
      return findConfiguredSources(appRoot);
    }
  }

  private RebelSource[] findConfiguredSources(File appRoot) {
    // A null return here means no configuration file was found under appRoot.
    AppConf rebelXml = AppConfUtil.find(appRoot, false);
    if (rebelXml == null) {
      if (RebelLog.isTraceEnabled()) {
        RebelLog.trace("No rebel.xml found from '" + appRoot + "'.");
      }
      return null;
    }

    ResourceConf resourceConf = rebelXml.getResources();
    if (resourceConf == null) {
      if (RebelLog.isTraceEnabled()) {
        RebelLog.trace("No rebel.xml mappings found from '" + appRoot + "'.");
      }
      return null;
    }

    RebelSource[] found = ResourceConfProcessor.getOrCreate(resourceConf).getClassPathSource().getRebelSources();
    // A null source array becomes an empty list, so once a resource mapping exists this method
    // returns an array of length 0 rather than null.
    Collection rebelSources = found == null ? Collections.EMPTY_LIST : Arrays.asList(found);
    if (RebelLog.isEnabled()) {
      RebelLog.log("Rebel sources found from '" + appRoot + "': " + rebelSources);
    }
    RebelSource[] sourceArray = (RebelSource[]) rebelSources.toArray(new RebelSource[rebelSources.size()]);
    return sourceArray;
  }

  public RebelSource[] findLiveSources(File appRoot) {
    String appId = null;
    // Any exception thrown while reading the metadata is treated as missing metadata and ends in a
    // null return.
    try {
      DeployMetadata template = MetadataReader.readMetadata(appRoot);
      if (template != null) {
        appId = template.getToken();
      }
    } catch (Exception e) {
      // treated as a missing liverebel.xml
    }

    if (appId == null) {
      if (RebelLog.isTraceEnabled()) {
        RebelLog.trace("No liverebel.xml found from '" + appRoot + "'.");
      }
      return null;
    }

    // A source is looked up by the metadata token. An unknown token is logged and returns null.
    RebelSourceProvider source = ClassLoaderRegistry2.getSourceByToken(appId);
    if (source == null) {
      RebelLog.log("No rebel source found for application '" + appId + "' at '" + appRoot + "'.");
      return null;
    } else {
      return source.getRebelSources();
    }
  }
}
