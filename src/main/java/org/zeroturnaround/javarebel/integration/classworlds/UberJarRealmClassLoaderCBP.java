package org.zeroturnaround.javarebel.integration.classworlds;

/**
 * As RealmClassLoaderCBP: UberJarRealmClassLoader declares its own addConstituent,
 * loadClassDirect and findResourcesDirect, so the same patches land on it.
 */
public class UberJarRealmClassLoaderCBP extends RealmClassLoaderCBP {
}
