package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

/**
 * A resource whose class is checked for changes only once reload checks are enabled for it.
 */
public interface ManagedResource extends Resource {
}
