package com.talnolio.javarebel;

/**
 * A resource of a managed application's source (CachedDirSource, LiveJarSource): its class is
 * checked for changes only once a version switch enables reload checks for it.
 */
public class ManagedVirtualResource extends VirtualResource implements ManagedResource {

  public ManagedVirtualResource(String path, ResourceAccessor source) {
    super(path, source);
  }
}
