/*
 * Builds, once during class initialization, the map from a target class to the bytecode processor
 * that rewrites it. Most entries wrap a ProcessorBuilder in a FactoryBytecodeProcessor. Classes
 * that a given runtime may lack are looked up by name, and their entry is skipped silently when
 * the lookup fails. RebelFeatures flags add some entries, leave others out, or choose between
 * processors. Class, Method, Constructor, Field and PropertyResourceBundle each get their own
 * ProcessorCache, which their factory shares with the visitors it builds.
 */
package com.talnolio.javarebel;

import java.io.ObjectStreamClass;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLClassLoader;
import java.security.SecureClassLoader;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

public class BytecodeProcessorRegistry {
  /**
   * Keys are Class objects and values are processors. All entries are put by the static block
   * below, so the map's contents are fixed once this class has finished initializing.
   */
  public static final Map processors = new HashMap();

  static {
    // Initializes Proxy up front
    Proxy.isProxyClass(Proxy.class);

    {
      // Each braced block creates a fresh cache, so no two target classes share cached state.
      final ProcessorCache cache = new ProcessorCache();
      processors.put(Class.class, new FactoryBytecodeProcessor(new ClassProcessorFactory(cache)));
    }

    {
      final ProcessorCache cache = new ProcessorCache();
      processors.put(Method.class, new FactoryBytecodeProcessor(new MethodProcessorFactory(cache)));
    }

    {
      final ProcessorCache cache = new ProcessorCache();
      processors.put(Constructor.class, new FactoryBytecodeProcessor(new ConstructorProcessorFactory(cache)));
    }

    {
      final ProcessorCache cache = new ProcessorCache();
      processors.put(Field.class, new FactoryBytecodeProcessor(new FieldProcessorFactory(cache)));
    }

    // The ClassLoader and URLClassLoader processors are built without a cache.
    processors.put(ClassLoader.class, new FactoryBytecodeProcessor(new ClassLoaderProcessorFactory()));

    processors.put(URLClassLoader.class, new FactoryBytecodeProcessor(new UrlClassLoaderProcessorFactory()));

    try {
      // The JDK 9+ application class loader: its class path lookups are hooked as URLClassLoader's.
      processors.put(Class.forName("jdk.internal.loader.BuiltinClassLoader"), new FactoryBytecodeProcessor(new UrlClassLoaderProcessorFactory()));
    } catch (ClassNotFoundException e) {
    }

    // SecureClassLoader gets its own factory, separate from the URLClassLoader one registered
    // above.
    processors.put(SecureClassLoader.class, new FactoryBytecodeProcessor(new SecureClassLoaderProcessorFactory()));

    processors.put(Proxy.class, new ProxyClassProcessor());

    // When field reflection processing is on, ObjectStreamClass gets a direct processor instead of
    // the factory-based one in the else branch.
    if (RebelFeatures.isFieldReflectorEnabled()) {
      processors.put(ObjectStreamClass.class, new ObjectStreamClassBytecodeProcessor());
      try {
        // This lookup does not initialize the nested class and uses this class's own loader.
        // Unlike the other optional lookups, a missing class here is rethrown, which fails this
        // class's initialization and makes the registry unusable.
        processors.put(Class.forName("java.io.ObjectStreamClass$FieldReflector", false, BytecodeProcessorRegistry.class.getClassLoader()), new SerializationFieldProcessor());
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
    } else {
      processors.put(ObjectStreamClass.class, new FactoryBytecodeProcessor(new ObjectStreamClassProcessorFactory()));
    }

    try {
      // The one-argument Class.forName used here and below also initializes the class it finds.
      processors.put(Class.forName("sun.reflect.annotation.AnnotationParser"), new AnnotationParserBytecodeProcessor());
    } catch (ClassNotFoundException e) {
      // not available on this JVM
    }

    try {
      // This runtime-specific annotation helper is registered only if the class can be loaded.
      Class annotationHelperClass = Class.forName("com.ibm.oti.reflect.AnnotationHelper");
      processors.put(annotationHelperClass, new AnnotationHelperBytecodeProcessor());
    } catch (ClassNotFoundException e) {
    }

    // Throwable and StackTraceElement are registered only when stack trace processing is enabled.
    if (RebelFeatures.isStackTraceProcessingEnabled()) {
      processors.put(Throwable.class, new StackTraceFilterProcessor());
      processors.put(StackTraceElement.class, new StackTraceElementConstructorProcessor());
    }

    try {
      // Only a NoClassDefFoundError raised while building this entry is caught; the other entries
      // are unaffected.
      processors.put(Enum.class, new FactoryBytecodeProcessor(new EnumProcessorFactory()));
    } catch (NoClassDefFoundError e) {
      // not available on this JVM
    }

    {
      try {
        // This vendor-specific ObjectStreamClass and the one below both end up with an
        // ObjectStreamClassVisitor, through two separate factories.
        Class stubClass = Class.forName("com.ibm.rmi.io.ObjectStreamClass");
        processors.put(stubClass, new FactoryBytecodeProcessor(new RmiObjectStreamFactory()));
      } catch (ClassNotFoundException e) {
      }
    }

    {
      try {
        Class stubClass = Class.forName("com.sun.corba.se.impl.io.ObjectStreamClass");
        processors.put(stubClass, new FactoryBytecodeProcessor(new CorbaObjectStreamFactory()));
      } catch (ClassNotFoundException e) {
      }
    }

    // This flag is negated: AccessibleObject is processed unless the feature is explicitly
    // disabled.
    if (!RebelFeatures.isAccessibleObjectProcessingDisabled()) {
      processors.put(AccessibleObject.class, new FactoryBytecodeProcessor(new AccessibleObjectFactory()));
    }

    if (RebelFeatures.isResourceBundleReloadingEnabled()) {
      {
        // Of the resource bundle classes, only PropertyResourceBundle gets a cache.
        final ProcessorCache cache = new ProcessorCache();
        processors.put(PropertyResourceBundle.class, new FactoryBytecodeProcessor(new ResourceBundleFactory(cache)));
      }

      processors.put(ListResourceBundle.class, new FactoryBytecodeProcessor(new ListResourceBundleProcessorFactory()));

      processors.put(ResourceBundle.class, new FactoryBytecodeProcessor(new ResourceBundleProcessorFactory()));

      {
        // The nested Control class is registered only when this runtime has it.
        Class processorClass = null;
        try {
          processorClass = Class.forName("java.util.ResourceBundle$Control");
        } catch (ClassNotFoundException e) {
        }

        if (processorClass != null) {
          processors.put(processorClass, new FactoryBytecodeProcessor(new ResourceBundleControlProcessorFactory()));
        }
      }
    }

    if (!RebelFeatures.isJnlpProcessingDisabled()) {
      {
        try {
          Class processorClass = Class.forName("com.sun.jnlp.JNLPClassLoader");
          // The JNLP class loader uses the generic find-class processor directly, with no factory.
          processors.put(processorClass, new FindClassClassBytecodeProcessor());
        } catch (ClassNotFoundException e) {
        }
      }

      {
        try {
          Class processorClass = Class.forName("com.sun.javaws.Main");
          processors.put(processorClass, new FactoryBytecodeProcessor(new JavawsMainProcessorFactory()));
        } catch (ClassNotFoundException e) {
        }
      }
    }

    {
      try {
        // The applet launcher is registered whether or not JNLP processing is disabled.
        Class processorClass = Class.forName("sun.applet.Main");
        processors.put(processorClass, new FactoryBytecodeProcessor(new AppletMainProcessorFactory()));
      } catch (ClassNotFoundException e) {
      }
    }
  }
}
