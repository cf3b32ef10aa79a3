package org.zeroturnaround.javarebel;

import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;

public interface Integration {

  /**
   * Marks the classloader as reloadable and makes it parseable by JRebel.
   *
   * @param classLoader Newly created classloader.
   * @param source      Class resource provider for looking up class bytecode to support instrumentation.
   */
  void registerClassLoader(ClassLoader classLoader, ClassResourceSource source);

  /**
   * Reinitializes a classloader to stop using old cached resources.
   * <p/>
   * Should be used when adding constituent locations to a classloader after it has already been registered.
   *
   * @param classLoader Reloadable classloader.
   */
  void reinitializeClassLoader(ClassLoader classLoader);

  /**
   * Takes a classloader that was earlier passed to registerClassLoader.
   */
  void unregisterClassLoader(ClassLoader classLoader);

  void registerModularClassLoader(ClassLoader classLoader);

  /**
   * Marks the classloader instance to be shared with other classloaders so that they could reload same classes.
   *
   * @param classLoader A classloader which is already registered in JRebel to share with other classloaders.
   */
  void registerSharedClassLoader(ClassLoader classLoader);

  URL[] getRebelURLs(ClassLoader classLoader);

  URL[] getRebelURLs(ClassLoader classLoader, boolean parentFirst);

  RebelSource[] getRebelSources(ClassLoader classLoader);

  /**
   * The classworlds loadClassDirect hook treats a null result as not reloadable and falls through
   * to normal loading.
   */
  Class findReloadableClass(ClassLoader classLoader, String className) throws ClassNotFoundException;

  Class defineReloadableClass(ClassLoader classLoader, String name, byte[] b, ProtectionDomain protectionDomain);

  /**
   * Returns a boolean, so callers should check it rather than assume the redefinition took effect.
   */
  boolean redefineReloadableClass(Class cls, byte[] bytecode);

  boolean isResourceReplaced(ClassLoader classLoader, String resourcePath);

  URL findResource(ClassLoader classLoader, String resourcePath);

  Enumeration findResources(ClassLoader classLoader, String resourcePath);

  Enumeration findRebelResources(ClassLoader classLoader, String resourcePath);

  Enumeration getTransparentResources(ClassLoader classLoader, String resourcePath);

  void makeTransparent(String className);

  /**
   * The addIntegrationProcessor overloads differ in scope: one classloader or none, and one class
   * name, several names or none.
   */
  void addIntegrationProcessor(ClassLoader classLoader, String processorClassName, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(String processorClassName, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(ClassLoader classLoader, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(ClassBytecodeProcessor processor, boolean forLoadedClassesToo);

  void addIntegrationProcessor(String[] processorClassNames, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(ClassLoader classLoader, String[] processorClassNames, ClassBytecodeProcessor processor);

  /**
   * Removal takes only the listener, not the classloader it was added for.
   */
  void addClassLoaderDestructionListener(ClassLoader classLoader, ClassLoaderDestructionListener listener);

  void removeClassLoaderDestructionListener(ClassLoaderDestructionListener listener);

  boolean isCheckingPluginDependencies(ClassLoader classLoader);

}
