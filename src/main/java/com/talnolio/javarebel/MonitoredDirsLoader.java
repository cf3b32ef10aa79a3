/*
 * Merges the configured monitored directories into one source: SourceCache turns each directory
 * into a file source, and CompositeSource.ofCollection combines the list in directory order. With
 * no directory array configured the result is null and nothing is logged; an empty array still
 * goes through ofCollection with an empty list.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.zeroturnaround.javarebel.ConfigurationFactory;

public final class MonitoredDirsLoader {
    
  public static RebelSourceProvider findOverrideSource() {
		RebelSourceProvider source = null;
    File[] monitoredDirs = ConfigurationFactory.getInstance().getMonitoredDirs();
		if (monitoredDirs != null) {
			Collection<RebelSourceProvider> sources = new ArrayList<RebelSourceProvider>();
			for (int i = 0; i < monitoredDirs.length; i++) {
				File monitoredItem = monitoredDirs[i];
				RebelSourceProvider src = SourceCache.getFileSource(monitoredItem);
				sources.add(src);
			}
			source = CompositeSource.ofCollection(sources);
		}
		if (source != null && RebelLog.isEnabled()) {
			RebelLog.log("Found override source (\"rebel.dirs\"): " + source);
		}
		return source;
	}  
}
