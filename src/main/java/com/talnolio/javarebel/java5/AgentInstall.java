/*
 * Runs as the JVM agent entry point: premain sets up reloading support, registers processors for
 * the class names given in the agent arguments and installs an Instrumentation-backed class
 * redefiner. It then either redefines the preregistered classes and adds transformers, or prints a
 * boot class path warning, depending on which loader loaded the agent classes. redefineAll builds
 * one ClassDefinition per entry in HotSwapRegistry.classProcessors and passes each class's current
 * bytes through its processor in processClassBytes. The reflective handle on Class's redefinition
 * counter is looked up once in the static initializer and shared with
 * InstrumentationClassRedefiner through incrementRedefineCount.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.ClassByteReader;
import com.talnolio.javarebel.ClassBytes;
import com.talnolio.javarebel.ClassBytesRegistry;
import com.talnolio.javarebel.ClassBytesWriter;
import com.talnolio.javarebel.ClassRedefiner;
import com.talnolio.javarebel.ClassVisitorAdapter;
import com.talnolio.javarebel.ClassVisitorSkeleton;
import com.talnolio.javarebel.AgentLocation;
import com.talnolio.javarebel.BytecodeTransformer;
import com.talnolio.javarebel.HotSwapRegistry;
import com.talnolio.javarebel.PluginChecker;
import com.talnolio.javarebel.ProductInfo;
import com.talnolio.javarebel.RebelLog;
import com.talnolio.javarebel.ClassLoaderRegistry;
import org.zeroturnaround.javarebel.integration.generic.RestrictedClassResourceSource;
import com.talnolio.javarebel.ReflectionHelper;
import com.talnolio.javarebel.java4.RuntimeInstall;
import com.talnolio.javarebel.reload.AgentReloader;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * JavaRebel agent loader.
 */
public class AgentInstall {

    // Field from java.lang.Class to track the changes to the redefined classes
    private static Field classRedefinedCountField;

    static {
        // The lookup fails when the field is absent or access is denied. The field then stays null
        // and incrementRedefineCount does nothing, which is why both exceptions are swallowed.
        try {
            classRedefinedCountField = Class.class.getDeclaredField("classRedefinedCount");
            classRedefinedCountField.setAccessible(true);
        } catch (SecurityException e) {
        } catch (NoSuchFieldException e) {
        }
    }
    /**
     * Method which will be launched by the JVM as agent
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        // A NoClassDefFoundError from AgentReloader.init is ignored silently, and any other
        // failure is only printed. In both cases startup continues.
        try {
            AgentReloader.init(inst);
        } catch (NoClassDefFoundError e) {

        } catch (Throwable e) {
            e.printStackTrace();
        }
        ProductInfo.init();
        PluginChecker.loadPlugins();

        // The agent arguments are a comma-separated list of class names. Each is turned into
        // internal form (a.b.C becomes a/b/C) and given its own FindClassClassBytecodeProcessor.
        // Null or empty arguments register nothing.
        if (agentArgs != null && !"".equals(agentArgs)) {
            String[] integrationNames = agentArgs.split(",");
            for (int i = 0; i < integrationNames.length; i++) {
                String className = integrationNames[i].replace('.', '/');
                IntegrationFactory.getInstance().addIntegrationProcessor(className, new FindClassClassBytecodeProcessor());
            }
        }

        // The redefiner is registered in both branches below, whichever loader loaded the agent.
        ClassRedefiner.install(new InstrumentationClassRedefiner(inst));

        // Redefine and install transformers only when loaded by the bootstrap class loader
        if (ProductInfo.class.getClassLoader() == Class.class.getClassLoader()) {
            // Classes are redefined before the transformers are added, so neither transformer sees
            // the redefinitions made by redefineAll.
            redefineAll(inst);
            if (PluginChecker.isPluginEnabled("jbossaop_plugin")) inst.addTransformer(new JbossAopTransformer());
            inst.addTransformer(new HotSwapTransformer());
        }
        else {
            // This branch runs when the agent classes came from a non-bootstrap loader. If the
            // jar's parent directory equals user.dir, the suggested -Xbootclasspath/a entry is the
            // bare file name; otherwise it is the jar's path.
            File jarLocation = AgentLocation.getAgentJar();
            boolean isRoot = jarLocation.getParentFile().equals(new File(System.getProperty("user.dir")));
            RebelLog.echo();
            RebelLog.echo();
            RebelLog.echo("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            RebelLog.echoPrefix("Please rename '" + jarLocation.getName() + "' to '" + ProductInfo.getBaseName() + ".jar'");
            RebelLog.echoPrefix("or add '-Xbootclasspath/a:" + (isRoot ? jarLocation.getName() : jarLocation.getPath()) + "' to the command line!");
            RebelLog.echo("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            RebelLog.echo();
            RebelLog.echo();
        }

        // Runs in both branches, after the redefiner has been installed.
        RuntimeInstall.premain();

        // The system loader is registered as a URLClassLoader where it is one (JDK 8 and older),
        // otherwise (JDK 9+) as the integrations register their loaders.
        if (ClassLoader.getSystemClassLoader() instanceof URLClassLoader) {
            ClassLoaderRegistry.registerRebelClassLoader((URLClassLoader) ClassLoader.getSystemClassLoader());
        } else {
            IntegrationFactory.getInstance().registerClassLoader(ClassLoader.getSystemClassLoader(), new RestrictedClassResourceSource(ClassLoader.getSystemClassLoader()));
        }
    }

    /**
     * Redefines every class in HotSwapRegistry.classProcessors with a single redefineClasses call.
     * The array is sized from the map, so the map must not change during the loop. Any failure is
     * printed and then rethrown through AgentLocation.wrap, which propagates out of premain.
     */
    private static void redefineAll(Instrumentation inst) {
        try {
            ClassDefinition[] definitions = new ClassDefinition[HotSwapRegistry.classProcessors.size()];
            int i = 0;
            for (Map.Entry entry : (Set<Map.Entry>) HotSwapRegistry.classProcessors.entrySet()) {
                definitions[i++] = new ClassDefinition((Class) entry.getKey(),
                        processClassBytes((Class) entry.getKey(), (ClassBytecodeProcessor) entry.getValue()));
            }

            inst.redefineClasses(definitions);
            // Counters are bumped only after the whole batch is redefined, once per class.
            if (ProductInfo.isRedefineCountingEnabled()) {
                for (Class clazz : (Set<Class>) HotSwapRegistry.classProcessors.keySet()) {
                    incrementRedefineCount(clazz);
                }
            }

            // Called only after all classes have been redefined and, if enabled, counted.
            ReflectionHelper.initializeAfterRedefinition();
        } catch (Throwable e) {
            e.printStackTrace();
            throw AgentLocation.wrap(e);
        }
    }

    /**
     * Adds one to the class's classRedefinedCount through reflection, so 3 becomes 4. The method
     * is package-private so that InstrumentationClassRedefiner can call it after each single
     * redefinition. When the field lookup failed it does nothing, and access errors are logged
     * rather than thrown.
     */
    static void incrementRedefineCount(Class clazz) {
        if (classRedefinedCountField != null) {
            int val;
            try {
                val = classRedefinedCountField.getInt(clazz);
                classRedefinedCountField.setInt(clazz, val + 1);
            } catch (IllegalArgumentException e) {
                RebelLog.error(e);
            } catch (IllegalAccessException e) {
                RebelLog.error(e);
            }
        }
    }

    /**
     * Process bytes using the associated processor.
     */
    private static byte[] processClassBytes(Class clazz, ClassBytecodeProcessor processor) {
        // Records the structure of the unmodified bytes before processing, so the registry holds
        // the pre-processing form. The processor is given the class's loader and binary name, and
        // its output is the array that gets redefined.
        byte bytes[] = BytecodeTransformer.readClassBytes(clazz);

        if (ProductInfo.isClassRecordingEnabled()) {
            ClassBytesRegistry.register(clazz, readClassNode(bytes));
        }

        bytes = processor.process(clazz.getClassLoader(), clazz.getName(), bytes);

        RebelLog.dump("refl", bytes);
        return bytes;
    }

    /**
     * Reads the bytes with ClassByteReader and routes them through ClassVisitorAdapter into a
     * ClassBytesWriter, alongside a ClassVisitorSkeleton. It then returns the built ClassBytes.
     */
    private static ClassBytes readClassNode(byte[] bytes) {
        ClassBytesWriter classBytes = new ClassBytesWriter();
        ClassByteReader classByteReader = new ClassByteReader(bytes);
        ClassVisitorSkeleton skeleton = new ClassVisitorSkeleton();
        classByteReader.accept(new ClassVisitorAdapter(classBytes, skeleton), 1);

        return classBytes.build();
    }
}
