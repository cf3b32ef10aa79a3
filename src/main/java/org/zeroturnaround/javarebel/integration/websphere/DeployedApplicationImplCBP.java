/*
 * Patches an application deployment class so that its start method logs the application's binaries
 * location and registers it with ApplicationIntegrationFactory, skipping system applications.
 * Classes without an isSystemApp field are left untouched. The presence of binariesURL decides
 * whether the injected code reads that field directly or calls
 * applicationDeployment.getBinariesURL().
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DeployedApplicationImplCBP extends JavassistClassBytecodeProcessor
{

  public void process( ClassPool cPool, ClassLoader cl, CtClass clazz ) throws Exception
  {
    cPool.importPackage( "java.io" );
    cPool.importPackage( "java.util" );
    cPool.importPackage( "org.zeroturnaround.javarebel" );

    boolean legacyWas;

    try
    {
      // Without isSystemApp the class is returned unmodified.
      clazz.getDeclaredField( "isSystemApp" );
      legacyWas = false;
    }
    catch ( NotFoundException e )
    {
      return;
    }

    // check what WAS do we have?
    try
    {
      // A declared binariesURL field marks the legacy layout, whose path is read straight from the
      // field.
      clazz.getDeclaredField( "binariesURL" );
      legacyWas = true;
    }
    catch ( NotFoundException e )
    {
      legacyWas = false;
    }

    CtMethod m = clazz.getDeclaredMethod( "start" );
    String binary = legacyWas ? "  File file = new File(binariesURL);" : "  File file = new File(applicationDeployment.getBinariesURL());";
    // The code is inserted before the original start body, so registration happens before the
    // application starts. The log line is written only when the logger is enabled.
    m.insertBefore(
      "if (!isSystemApp) {" +
      binary +
      "  Logger log =  LoggerFactory.getInstance();" +
      "  if (log.isEnabled())" +
      "     log.log(\"com.ibm.ws.runtime.component.DeployedApplicationImpl.start '\" + file + \"'\");" +
      "  ApplicationIntegrationFactory.getInstance().registerApplication(file);" +
      "}" );
  }
}
