package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.AgentLocation;
import com.talnolio.javarebel.DefaultVersion;
import com.talnolio.javarebel.ProductInfo;
import com.talnolio.javarebel.ClassRegistry2;
import com.talnolio.javarebel.RebelLog;
import com.talnolio.javarebel.RebelState;
import com.talnolio.javarebel.SDKIntegrationImpl;
import com.talnolio.javarebel.SDKReloaderImpl;
import com.talnolio.javarebel.StopWatchFactory;

import java.io.File;
import java.util.Arrays;

/**
 * Agent premain and main methods.
 */
public class RuntimeInstall
{
    /**
     * Always returns a new array holding only classBytes[offset, offset + length), so the caller's
     * buffer is never returned.
     */
    public static byte[] transform(ClassLoader loader,String className,byte[] classBytes,int offset,int length)
    {
        byte[] array = new byte[length];
        System.arraycopy(classBytes,offset,array,0,length);

        // Classes without a name are returned unprocessed.
        if(className == null)
        {
            return array;
        }

        // A 28-byte buffer starting with this marker is passed back untouched with a warning.
        if(array.length == 28 && new String(array).startsWith("J9ROMCLASSCOOKIE"))
        {
            RebelLog.echoPrefix("Please add -Xshareclasses:none to the JVM command line!");
            return array;
        }

        try
        {
            boolean wasRebeled;

            int oldBytesLength = array.length;
            String internalClassName = className.replace('.','/');

            classBytes = SDKIntegrationImpl.runBytecodeProcessors(loader,internalClassName,array,true);

            if (ClassRegistry2.isReloadableByName(loader, internalClassName))
            {
                // Registered loaders and active instrumentation count bytes after processing;
                // "other" counts the original length.
                StopWatchFactory.rebelBytes += classBytes.length;
                StopWatchFactory.instrumentedOriginalBytes += oldBytesLength;
                StopWatchFactory.rebelCount++;
                wasRebeled = true;
                
            } else
                
            if(RebelState.isInstrumentActive(internalClassName))
            {
                StopWatchFactory.instrumentBytes += classBytes.length;
                StopWatchFactory.instrumentCount++;
                wasRebeled = true;
            }
            else
            {
                StopWatchFactory.otherBytes += oldBytesLength;
                StopWatchFactory.otherCount++;
                wasRebeled = false;
            }

            // Processed classes are always dumped; others only when trace logging is on.
            if(wasRebeled || RebelLog.isTraceEnabled())
                RebelLog.dump(internalClassName,classBytes);
        }
        catch(ClassCircularityError cce)
        {
            RebelLog.error(cce);
            // Logged before rethrowing so the error is recorded even if the fatal wrapper is lost.
            throw AgentLocation.fatal(cce);
        }
        catch(Throwable t)
        {
            throw AgentLocation.wrap(t);
        }

        return classBytes;
    }

    public static void afterDefineClass(Class clazz,ClassLoader cl,String className)
    {
        if((clazz != null) && (className != null) &&
           !RebelState.isInstrumentActive(className.replace('.','/')))
        {
            // Load listeners fire only for registered classes outside active instrumentation.
            if(ClassRegistry2.isReloadable(clazz))
                SDKReloaderImpl.fireLoadListeners(clazz);
        }
    }

    private static final Object lock = new Object();

    public static volatile boolean premain_called = false;
    public static volatile boolean main_called = false;

    public static volatile String main_jar_path;
    public static volatile String main_class_name;
    public static volatile String[] main_method_args;

    /**
     * Runs DefaultVersion.init() at most once; the flag is set under the lock after init returns.
     */
    public static void premain()
    {
        synchronized(lock)
        {
            if(premain_called) return;

        DefaultVersion.init();
        // Bundle watching (BundleReloader.attach) follows the licence gate's result.
        if (DefaultVersion.reloadEnabled)
            ProductInfo.requestReload();

        premain_called = true;
        }
    }

    /**
     * called by instrumented mains.
     *
     * @param mainClass the main class
     * @param args arguments to main
     */
    public static void main(Class mainClass,String[] args)
    {
        synchronized(lock)
        {
            if(main_called) return;
        }

        File mainJar = null;
        try
        {
            // A failure to locate the JAR is not fatal; the path is then logged as null.
            mainJar = AgentLocation.locate(mainClass);
        }
        catch(Throwable t)
        {
            // ignored
        }

        String jarPath = (mainJar == null ? null : mainJar.getPath());
        String className = mainClass.getName();

        String[] margs = args;

        main_jar_path = jarPath;
        main_class_name = className;
        main_method_args = margs;

        RebelLog.log("Main JAR: " + jarPath);
        RebelLog.log("Main class: " + className);
        RebelLog.log("Arguments: " + Arrays.asList(margs).toString());

        // Ensures initialization even when no agent premain ran before the instrumented main.
        premain();

        main_called = true;
    }
}
