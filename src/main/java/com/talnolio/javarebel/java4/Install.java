package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.AgentLocation;
import com.talnolio.javarebel.BootstrapException;
import com.talnolio.javarebel.BytecodeTransformer;
import com.talnolio.javarebel.DefaultVersion;
import com.talnolio.javarebel.ExcludedNames;
import com.talnolio.javarebel.HotSwapRegistry;
import com.talnolio.javarebel.ProductInfo;
import com.talnolio.javarebel.RebelLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class Install implements ExcludedNames {

    public static final String REBEL_BOOTSTRAP_FILE_NAME = ProductInfo.getFileBase() + "-bootstrap.jar";

    public static final String REBEL_BOOTSTRAP_PROPERTIES = ProductInfo.getFileBase() + "-bootstrap.properties";

    /**
     * Null when the rebel.bootstrap system property is unset, which selects the default location
     * below.
     */
    public static final String REBEL_BOOTSTRAP_FILE = System.getProperty("rebel.bootstrap");
    
    public static final String JAVA_VENDOR_KEY = "java.vm.vendor";
    
    public static final String IBM_VENDOR_VALUE = "IBM Corporation";
    
    public static final String JAVA_FULLVERSION_KEY = "java.fullversion";


    public Install() {
        super();
    }

    /**
     * With "-license" as the first argument this only writes the license (second argument is the
     * file, optional third is the customer) and stops; otherwise it generates the bootstrap JAR.
     */
    public static void main(String[] aArgs) throws Exception {
        if (aArgs.length > 0) {
            if ("-license".equals(aArgs[0])) {
                String customer = null;
                if (aArgs.length > 2)
                    customer = aArgs[2];
                String lic = DefaultVersion.getLicense(customer);

                if (aArgs.length > 1) {
                    File f = new File(aArgs[1]);
                    // The old file is removed first, so a null license leaves no file behind.
                    f.delete();
                    if (lic != null) {
                        FileOutputStream fos = new FileOutputStream(f);
                        PrintWriter pw = new PrintWriter(fos);
                        pw.println(lic);
                        pw.flush();
                        fos.close();
                    }
                }
                return;
            }
        }

        try {

            File bootstrapJar = REBEL_BOOTSTRAP_FILE == null ? null : new File(REBEL_BOOTSTRAP_FILE);

            if (bootstrapJar == null) {
                File agentJar = AgentLocation.locate();

                // A configured bootstrap directory takes precedence over the directory holding the
                // agent JAR.
                File dir = ProductInfo.getBootstrapDir();
                if (dir != null) {
                    bootstrapJar = new File(dir, REBEL_BOOTSTRAP_FILE_NAME);
                } else {
                    bootstrapJar = new File(agentJar.getParentFile(), REBEL_BOOTSTRAP_FILE_NAME);
                }

            } else {
                // unfold the canonical file
                try {
                    // On failure the path is kept as given.
                    bootstrapJar = bootstrapJar.getCanonicalFile();
                } catch (IOException e) {
                    // Ignore.
                }

                // Creates missing parent directories so that opening the output stream does not
                // fail.
                bootstrapJar.getParentFile().mkdirs();
            }

            try {
                writeBootstrapJar(bootstrapJar);
            } catch (IOException e) {
                throw new BootstrapException(e);
            }
        
            String javaVersion = System.getProperty("java.runtime.version");
            
            if (isVendorIBM()) {
                // IBM runtimes report their version through java.fullversion; the words "enabled"
                // and "disabled" are removed from it.
                javaVersion = System.getProperty(JAVA_FULLVERSION_KEY).replaceAll("enabled", "").replaceAll("disabled", "");
            }
            
            System.out.println(ProductInfo.getProductName() + ": Generated boostrap JAR for Java version '"
                    + javaVersion + "' and " + ProductInfo.getProductName() + " version '"
                    + (installClass != null ? installClass : (installClass = loadClass("com.talnolio.javarebel.java4.Install"))).getPackage().getSpecificationVersion()
                    + "': " + bootstrapJar.getAbsolutePath());

        } catch (Throwable t) {
            // Every failure, including BootstrapException, leaves through AgentLocation.wrap.
            throw AgentLocation.wrap(t);
        }
    }

    /**
     * Writes one entry for each registered hotswap class that its processor changed, then a
     * properties entry with the Java and product versions.
     */
    public static void writeBootstrapJar(File aBootstrapJar) throws IOException {

        JarOutputStream jarOutputStream = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(aBootstrapJar)));

        try {
            // copy runtime specific hotswap classes
            for (Iterator iterator = HotSwapRegistry.processors.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry)iterator.next();

                Class clazz = (Class)entry.getKey();
                transformClass(jarOutputStream, clazz, (ClassBytecodeProcessor)entry.getValue());
            }
                      
            String javaVersion = System.getProperty("java.runtime.version");
            String vendor = System.getProperty(JAVA_VENDOR_KEY);
            if (vendor != null) {
	            // Same IBM handling as in main, except that a missing java.fullversion is
	            // tolerated here.
	            if (vendor.indexOf(IBM_VENDOR_VALUE) != -1) {
	                javaVersion = System.getProperty(JAVA_FULLVERSION_KEY);
	                if (javaVersion != null) {
	                	javaVersion = javaVersion.replaceAll("enabled", "").replaceAll("disabled", "");
	                }
	            }
            }
            
            Properties versionsProperties = new Properties();
            versionsProperties.setProperty("java.runtime.version", javaVersion);
            versionsProperties.setProperty("rebel.version",
                    (installClass != null ? installClass : (installClass = loadClass("com.talnolio.javarebel.java4.Install"))).getPackage().getSpecificationVersion());

            jarOutputStream.putNextEntry(new JarEntry(REBEL_BOOTSTRAP_PROPERTIES));
            versionsProperties.store(jarOutputStream, null);
            jarOutputStream.flush();

        } finally {
            // A failure while closing is logged, not thrown, so it cannot replace an exception
            // thrown by the body.
            try {
                jarOutputStream.close();
            } catch (Throwable t) {
                RebelLog.errorEcho(t);
            }
        }
    }

    private static void transformClass(JarOutputStream aJarOutputStream, Class aClazz, ClassBytecodeProcessor aProcessor) throws IOException {
        byte[] origBytes = BytecodeTransformer.readClassBytes(aClazz);
        byte[] newBytes = aProcessor.process(aClazz.getClassLoader(), aClazz.getName(), origBytes);
        // Compares references: a processor that returns the same array leaves the class out of the
        // JAR.
        if (newBytes != origBytes) {
            // The entry path uses the slash form, e.g. a.b.C becomes a/b/C.class.
            aJarOutputStream.putNextEntry(new JarEntry(aClazz.getName().replace('.', '/') + ".class"));
            aJarOutputStream.write(newBytes);
            aJarOutputStream.flush();
        }
    }

    public static boolean isVendorIBM() {
        String vendor = System.getProperty(JAVA_VENDOR_KEY);
        if (vendor != null) {
	        if (vendor.indexOf(Install.IBM_VENDOR_VALUE) != -1) {
	            return true;
	        }
        }
        return false;
    }
    
    static Class installClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked error, so it can be called inside
     * expressions.
     */
    static Class loadClass(String aName) {
        try {
            return Class.forName(aName);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
