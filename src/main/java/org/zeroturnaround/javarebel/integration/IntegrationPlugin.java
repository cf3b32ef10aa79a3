package org.zeroturnaround.javarebel.integration;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.classworlds.ClassRealmCBP;
import org.zeroturnaround.javarebel.integration.classworlds.RealmClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.clojure.ClojureDynamicClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.confluence.JarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.eclipse301.Eclipse301DefaultClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.elcommons.BeanInfoManagerElCommonsCBP;
import org.zeroturnaround.javarebel.integration.elcommons.BeanInfoManagerFacesCBP;
import org.zeroturnaround.javarebel.integration.elcommons.BeanInfoManagerStandardLangCBP;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxClassPathManagerClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxFWClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.equinox.FrameworkCBP;
import org.zeroturnaround.javarebel.integration.freemarker.BeansWrapperCBP;
import org.zeroturnaround.javarebel.integration.freemarker.FreemarkerJavaRebelIntegrationCBP;
import org.zeroturnaround.javarebel.integration.gae.GaeCustomSecurityManagerCBP;
import org.zeroturnaround.javarebel.integration.gae.GaeProxyPolicyCBP;
import org.zeroturnaround.javarebel.integration.gae.JettyContainerServiceCBP;
import org.zeroturnaround.javarebel.integration.gae.KickStartCBP;
import org.zeroturnaround.javarebel.integration.gae.RestrictedUrlClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.intellij.IntelliJClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.javaxel.BeanELResolverBeanPropertiesCBP;
import org.zeroturnaround.javarebel.integration.jboss3.AbstractWebContainerCBP;
import org.zeroturnaround.javarebel.integration.jboss3.AbstractWebDeployerCBP;
import org.zeroturnaround.javarebel.integration.jboss3.UnifiedClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss4.DelegatingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss4.RepositoryClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss4.UnifiedLoaderRepository3CBP;
import org.zeroturnaround.javarebel.integration.jboss5.BaseClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.jboss5.BaseClassLoaderDomainCBP;
import org.zeroturnaround.javarebel.integration.proxy.javassist.ProxyFactoryCBP;
import org.zeroturnaround.javarebel.integration.reflectionsLib.ClasspathHelperCBP;
import org.zeroturnaround.javarebel.integration.weblogic.AbstractPersistenceUnitRegistryCBP;
import org.zeroturnaround.javarebel.integration.weblogic.BaseLoggerCBP;
import org.zeroturnaround.javarebel.integration.weblogic.ChangeAwareClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.CodeGeneratorCBP;
import org.zeroturnaround.javarebel.integration.weblogic.CompilerForJDTCBP;
import org.zeroturnaround.javarebel.integration.weblogic.CompilerInvokerCBP;
import org.zeroturnaround.javarebel.integration.weblogic.DebugLoggerCBP;
import org.zeroturnaround.javarebel.integration.weblogic.DirectoryClassFinderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.EJBJarCBP;
import org.zeroturnaround.javarebel.integration.weblogic.EJBModuleCBP;
import org.zeroturnaround.javarebel.integration.websphere.CompoundClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.websphere.DeployedApplicationImplCBP;

/**
 * The main part of the JavaRebel integration with other products:
 * Tomcat, Jetty, Glassfish, Websphere, Equinox, JBoss, OC4J, Weblogic, Resin, GAE.
 */
public class IntegrationPlugin implements Plugin {  

  /**
   * Name of the system property for the EJB integration.
   */
  public static final String SYSPROP_EJB_INTEGRATION = "rebel.ejb";
  
  /**
   * Adds one class reload listener, then all processors and exclude filters, grouped by product.
   * Every patch method gets the same Integration instance, so all registrations go to one place.
   * Only patchMisc also reads and changes the global configuration.
   */
  public void preinit() {
    ReloaderFactory.getInstance().addClassReloadListener(new IntegrationClassEventListener());
    Integration integration = IntegrationFactory.getInstance();
    patchStandardClassLoaders(integration);
    patchWAS(integration); // IBM
    patchEquinox(integration);
    patchJBoss(integration);
    patchWeblogic(integration);
    patchGoogleAppEngine(integration);
    patchJavassist(integration);
    patchFreemarker(integration);
    patchMisc(integration);
  }
  
  public String getId() {
    return null;
  }
  
  public String getName() {
    return null;
  }
  
  public String getDescription() {
    return null;
  }
  
  public String getAuthor() {
    return null;
  }
  
  public String getWebsite() {
    return null;
  }
  
  public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource) {
    return false;
  }
  
  /**
   * Every name in this array gets the same FindClassClassBytecodeProcessor instance, so any state
   * it keeps is shared across all five loaders.
   */
  private void patchStandardClassLoaders(Integration integration) {
    integration.addIntegrationProcessor(
		 new String[]{
		   "org.apache.catalina.loader.StandardClassLoader",
		   "org.mortbay.jetty.webapp.WebAppClassLoader",
		   "com.evermind.naming.ContextClassLoader",
		   "org.objectweb.jonas_lib.loader.EjbJarClassLoader",
		   "com.sun.jnlp.JNLPClassLoader"
		 }, 
		 new FindClassClassBytecodeProcessor());
  }
      
  /**
   * Two WebSphere classes: the compound class loader and the deployed application component.
   */
  private void patchWAS(Integration integration) {
    integration.addIntegrationProcessor("com.ibm.ws.classloader.CompoundClassLoader", new CompoundClassLoaderCBP());
    integration.addIntegrationProcessor("com.ibm.ws.runtime.component.DeployedApplicationImpl", new DeployedApplicationImplCBP());
  }
  
  /**
   * Patching Equinox.
   */
  private void patchEquinox(Integration integration) {
    
    integration.addIntegrationProcessor(
        "org.eclipse.osgi.baseadaptor.loader.ClasspathManager",
        new EquinoxClassPathManagerClassBytecodeProcessor());
    
    // The DefaultClassLoader of the framework.internal.defaultadaptor package has its own
    // processor.
    integration.addIntegrationProcessor(
        "org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader",
        new Eclipse301DefaultClassLoaderClassBytecodeProcessor());

    integration.addIntegrationProcessor("org.eclipse.osgi.framework.internal.core.Framework", new FrameworkCBP());
    
    integration.addIntegrationProcessor("org.eclipse.osgi.launch.EquinoxFWClassLoader", new EquinoxFWClassLoaderCBP());
  }
  
  /**
   * Loaders from several JBoss class-loading packages are registered side by side, each with its
   * own processor.
   */
  private void patchJBoss(Integration integration) {
    integration.addIntegrationProcessor("org.jboss.mx.loading.UnifiedClassLoader", new UnifiedClassLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.web.AbstractWebContainer", new AbstractWebContainerCBP());
    integration.addIntegrationProcessor("org.jboss.web.AbstractWebDeployer", new AbstractWebDeployerCBP());
    integration.addIntegrationProcessor("org.jboss.mx.loading.RepositoryClassLoader", new RepositoryClassLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.util.loading.DelegatingClassLoader", new DelegatingClassLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.classloader.spi.base.BaseClassLoader", new BaseClassLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.classloader.spi.base.BaseClassLoaderDomain", new BaseClassLoaderDomainCBP());
    integration.addIntegrationProcessor("org.jboss.mx.loading.UnifiedLoaderRepository3", new UnifiedLoaderRepository3CBP());
    
  }
    
  /**
   * Besides the loaders, this covers WebLogic persistence, deployment, logging and compiler
   * classes, each with its own processor.
   */
  private void patchWeblogic(Integration integration) {
    integration.addIntegrationProcessor("weblogic.utils.classloaders.ChangeAwareClassLoader", new ChangeAwareClassLoaderCBP());
    integration.addIntegrationProcessor("weblogic.utils.classloaders.DirectoryClassFinder", new DirectoryClassFinderCBP());
    integration.addIntegrationProcessor("weblogic.deployment.AbstractPersistenceUnitRegistry", new AbstractPersistenceUnitRegistryCBP());
    integration.addIntegrationProcessor("weblogic.ejb20.deployer.EJBModule", new EJBModuleCBP());
    integration.addIntegrationProcessor("weblogic.ejb.spi.EJBJar", new EJBJarCBP());
    integration.addIntegrationProcessor("com.bea.logging.BaseLogger", new BaseLoggerCBP());
    integration.addIntegrationProcessor("weblogic.diagnostics.debug.DebugLogger", new DebugLoggerCBP());
    integration.addIntegrationProcessor("weblogic.ejb.container.ejbc.CompilerForJDT", new CompilerForJDTCBP());
    integration.addIntegrationProcessor("weblogic.utils.compiler.CodeGenerator", new CodeGeneratorCBP());
    integration.addIntegrationProcessor("weblogic.utils.compiler.CompilerInvoker", new CompilerInvokerCBP());
  }
    
  private void patchGoogleAppEngine(Integration integration) {
    
    integration.addIntegrationProcessor("com.google.appengine.tools.KickStart", new KickStartCBP());
    
    // DevAppServerClassLoader is handled by RestrictedUrlClassLoaderCBP; here the processor name
    // does not match the class name.
    integration.addIntegrationProcessor("com.google.appengine.tools.development.DevAppServerClassLoader", new RestrictedUrlClassLoaderCBP());
    integration.addIntegrationProcessor("com.google.appengine.tools.development.JettyContainerService", new JettyContainerServiceCBP());

    integration.addIntegrationProcessor("com.google.appengine.tools.development.IsolatedAppClassLoader$ProxyPolicy", new GaeProxyPolicyCBP());
    integration.addIntegrationProcessor("com.google.appengine.tools.development.DevAppServerFactory$CustomSecurityManager", new GaeCustomSecurityManagerCBP());
  }

  private void patchJavassist(Integration integration) {
    // ProxyFactory is matched in plain Javassist, in the Seam copy and in the bundled copy, and
    // all three share one processor instance.
    integration.addIntegrationProcessor(
        new String[] { 
            "javassist.util.proxy.ProxyFactory", 
            "org.jboss.seam.util.ProxyFactory", 
            "org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory" 
            },
        new ProxyFactoryCBP());
  }
  
  private void patchFreemarker(Integration integration) {
    // FreeMarker's JavaRebelIntegration class and BeansWrapper get separate processors.
    integration.addIntegrationProcessor("freemarker.ext.beans.JavaRebelIntegration", new FreemarkerJavaRebelIntegrationCBP());

    integration.addIntegrationProcessor("freemarker.ext.beans.BeansWrapper", new BeansWrapperCBP());
  }
  
  private void patchMisc(Integration integration) {
    // Read once and used for the exclude filter below and for the plugin check.
    Configuration globalConfig = ConfigurationFactory.getInstance();

    integration.addIntegrationProcessor("com.intellij.util.lang.UrlClassLoader", new IntelliJClassLoaderClassBytecodeProcessor());
    
    integration.addIntegrationProcessor("com.atlassian.plugin.loaders.classloading.JarClassLoader", new JarClassLoaderCBP());

    // Maven classworlds
    integration.addIntegrationProcessor("org.codehaus.plexus.classworlds.realm.ClassRealm", new ClassRealmCBP());
    integration.addIntegrationProcessor("org.codehaus.classworlds.RealmClassLoader", new RealmClassLoaderCBP());

    // Three BeanInfoManager classes from different EL implementations each get their own
    // processor. Their simple names are the same, so keep the packages exact.
    integration.addIntegrationProcessor("org.apache.taglibs.standard.lang.jstl.BeanInfoManager", new BeanInfoManagerStandardLangCBP());
    integration.addIntegrationProcessor("org.apache.commons.el.BeanInfoManager", new BeanInfoManagerElCommonsCBP());
    integration.addIntegrationProcessor("com.sun.faces.el.impl.BeanInfoManager", new BeanInfoManagerFacesCBP());
    integration.addIntegrationProcessor("javax.el.BeanELResolver$BeanProperties", new BeanELResolverBeanPropertiesCBP());

    integration.addIntegrationProcessor("org.reflections.util.ClasspathHelper", new ClasspathHelperCBP());

    // Exclude the Jasper loader when the jasper plugin is disabled
    if (!globalConfig.isPluginEnabled("jasper_plugin")) {
      // Uses the String overload to exclude by class name. The enabled check runs once, during
      // preinit, and this code does not re-evaluate it.
      globalConfig.addExcludeFilter("org.apache.jasper.servlet.JasperLoader");
    }
    
    integration.addIntegrationProcessor("clojure.lang.DynamicClassLoader", new ClojureDynamicClassLoaderCBP());
    
  }
  
}
