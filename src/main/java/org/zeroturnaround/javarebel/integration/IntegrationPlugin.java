/*
 * Pairs fully qualified class names with processor instances through the Integration's
 * addIntegrationProcessor, and adds one class reload listener and some exclude filters to the
 * global Configuration. preinit is the only method that does work: it adds an
 * IntegrationClassEventListener to the reloader from ReloaderFactory, fetches the Integration
 * once, and passes that same object through a fixed sequence of private patch methods, each
 * grouping the names of one container or library family. A name is given either as one String or
 * as a String array that shares a single processor instance. The class keeps no instance fields,
 * and its descriptive Plugin methods return only null or false.
 */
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
import org.zeroturnaround.javarebel.integration.classworlds.UberJarRealmClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.clojure.ClojureDynamicClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.commonsbeanutils.PropertyUtilsBeanCBP;
import org.zeroturnaround.javarebel.integration.confluence.JarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.eclipse301.Eclipse301DefaultClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.elcommons.BeanInfoManagerElCommonsCBP;
import org.zeroturnaround.javarebel.integration.elcommons.BeanInfoManagerFacesCBP;
import org.zeroturnaround.javarebel.integration.elcommons.BeanInfoManagerStandardLangCBP;
import org.zeroturnaround.javarebel.integration.equinox.BundleLoaderCBP;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxClassPathManagerClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxDefaultClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxFWClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.equinox.FrameworkCBP;
import org.zeroturnaround.javarebel.integration.freemarker.BeansWrapperCBP;
import org.zeroturnaround.javarebel.integration.freemarker.FreemarkerJavaRebelIntegrationCBP;
import org.zeroturnaround.javarebel.integration.gae.GaeCustomSecurityManagerCBP;
import org.zeroturnaround.javarebel.integration.gae.GaeProxyPolicyCBP;
import org.zeroturnaround.javarebel.integration.gae.IsolatedAppClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.gae.JettyContainerServiceCBP;
import org.zeroturnaround.javarebel.integration.gae.KickStartCBP;
import org.zeroturnaround.javarebel.integration.gae.RestrictedUrlClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.generic.BaseServletContextImplClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.generic.ServletContextImplClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.geronimo.JarFileClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.geronimo.MultiParentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.gigaspaces.ServiceClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.ApplicationManagerCBP;
import org.zeroturnaround.javarebel.integration.glassfish.AutoDeployerCBP;
import org.zeroturnaround.javarebel.integration.glassfish.EJBClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.EarHandlerCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixContentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixContentLoaderImplCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixModuleClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.FelixModuleImplCBP;
import org.zeroturnaround.javarebel.integration.glassfish.GlassfishDelegatingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.glassfish.GlassfishWsOptionsCBP;
import org.zeroturnaround.javarebel.integration.glassfish.WebApplicationCBP;
import org.zeroturnaround.javarebel.integration.glassfish.WsgenToolCBP;
import org.zeroturnaround.javarebel.integration.google.GuiceBridgeClassLoaderCBP;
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
import org.zeroturnaround.javarebel.integration.jbossel.ReflectionUtilCBP;
import org.zeroturnaround.javarebel.integration.jbossel.ReflectionUtilMethodCacheCBP;
import org.zeroturnaround.javarebel.integration.jetty.EclipseJettyContextHandlerCBP;
import org.zeroturnaround.javarebel.integration.jetty.EclipseJettyWebappClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.netbeans.NetbeansJarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.netbeans.ProxyClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.oc4j.EJBPackageDeploymentCBP;
import org.zeroturnaround.javarebel.integration.oc4j.PolicyClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.AbstractClassGeneratorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.EnhancerCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.FastClassGeneratorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.FastConstructorCBP;
import org.zeroturnaround.javarebel.integration.proxy.cglib.FastMethodCBP;
import org.zeroturnaround.javarebel.integration.proxy.javassist.ProxyFactoryCBP;
import org.zeroturnaround.javarebel.integration.reflectionsLib.ClasspathHelperCBP;
import org.zeroturnaround.javarebel.integration.resin.LineConfigExceptionCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinDeployControllerConfigCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinDynamicClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.resin.ResinWatchdogCBP;
import org.zeroturnaround.javarebel.integration.resin.WatchdogArgsCBP;
import org.zeroturnaround.javarebel.integration.resin.WatchdogClientCBP;
import org.zeroturnaround.javarebel.integration.resin.WatchdogProcessCBP;
import org.zeroturnaround.javarebel.integration.sap.SapResourceLoaderCBP;
import org.zeroturnaround.javarebel.integration.sap.SapResourceMultiParentClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.sap.SapSystemURLStreamHandlerFactoryCBP;
import org.zeroturnaround.javarebel.integration.spring.ShadowingClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.TomcatInstrumentableClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.streambase.StreamBaseJarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.tcat.TcatClassLoaderFilter;
import org.zeroturnaround.javarebel.integration.tomcat.DefaultServletCBP;
import org.zeroturnaround.javarebel.integration.tomcat.ProxyDirContextCBP;
import org.zeroturnaround.javarebel.integration.tomcat.StandardClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.tomcat.WebappClassLoaderClassBytecodeProcessor;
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
import org.zeroturnaround.javarebel.integration.weblogic.EarCBP;
import org.zeroturnaround.javarebel.integration.weblogic.FilteringClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.GenericClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.weblogic.J2EEApplicationContainerCBP;
import org.zeroturnaround.javarebel.integration.weblogic.PersistenceUtilsCBP;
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
   * Entry point that performs every registration in this class. The patch methods run in the order
   * written, so registrations reach the Integration in this order. The one name given in two
   * groups, org.apache.catalina.loader.StandardClassLoader, gets its FindClass processor before
   * its StandardClassLoaderCBP. How the Integration treats two processors for one name is decided
   * inside the Integration, not here.
   */
  public void preinit() {
    // The listener goes to the ReloaderFactory's reloader, not to the Integration, and is added
    // before any processor is registered.
    ReloaderFactory.getInstance().addClassReloadListener(new IntegrationClassEventListener());
    // Fetched once and handed to every patch method, so all groups below register with this same
    // Integration object.
    Integration integration = IntegrationFactory.getInstance();
    // Runs before patchTomcat, which registers a second processor for the StandardClassLoader name
    // listed here.
    patchStandardClassLoaders(integration);
    patchTomcat(integration);
    patchJetty(integration);
    patchGlassfish(integration);
    patchWAS(integration); // IBM
    patchEquinox(integration);
    patchJBoss(integration);
    patchOC4J(integration);
    patchWeblogic(integration);
    patchResin(integration);
    patchGoogleAppEngine(integration);
    patchGuice2(integration);
    patchNetweaver(integration);
    patchNetbeans(integration);
    patchCglib(integration);
    patchJavassist(integration);
    patchGeronimo(integration);
    patchFreemarker(integration);
    // Last in the sequence and the only group that also reads and changes the global
    // Configuration, not just the Integration.
    patchMisc(integration);
  }
  
  /**
   * Returns null and never builds an identifier; getName, getDescription, getAuthor and getWebsite
   * below do the same.
   */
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
  
  /**
   * Returns false for every class loader and resource source; neither argument is read.
   */
  public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource) {
    return false;
  }
  
  /**
   * One FindClassClassBytecodeProcessor instance is shared by all five names, which come from
   * unrelated packages. Any state that processor keeps is therefore shared by all five target
   * classes.
   */
  private void patchStandardClassLoaders(Integration integration) {
    // The array form registers each name against the same processor object, not a copy per name.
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
   * Groups the org.apache.catalina and org.apache.naming registrations, plus two other webapp
   * class loader names that share the first processor.
   */
  private void patchTomcat(Integration integration) {
    // Three webapp class loader names from three packages share one
    // WebappClassLoaderClassBytecodeProcessor instance.
    integration.addIntegrationProcessor(
         new String[] {
           "org.apache.catalina.loader.WebappClassLoader",
           "org.glassfish.web.loader.WebappClassLoader",
           "de.hybris.tomcat.HybrisWebappClassLoader60"
         }, 
         new WebappClassLoaderClassBytecodeProcessor());
    // Second registration for this name; the first, with a FindClassClassBytecodeProcessor, was
    // made in patchStandardClassLoaders, which preinit calls first.
    integration.addIntegrationProcessor("org.apache.catalina.loader.StandardClassLoader", new StandardClassLoaderCBP());
    integration.addIntegrationProcessor("org.apache.naming.resources.ProxyDirContext", new ProxyDirContextCBP());
    // The context class itself gets the ServletContextImpl variant, while its facade on the next
    // line gets the BaseServletContextImpl variant; the two processor types are not
    // interchangeable here.
    integration.addIntegrationProcessor("org.apache.catalina.core.ApplicationContext", new ServletContextImplClassBytecodeProcessor());
    // A separate BaseServletContextImplClassBytecodeProcessor instance from the one registered for
    // the ContextHandler$Context name in patchJetty.
    integration.addIntegrationProcessor("org.apache.catalina.core.ApplicationContextFacade", new BaseServletContextImplClassBytecodeProcessor());
    integration.addIntegrationProcessor("org.apache.catalina.servlets.DefaultServlet", new DefaultServletCBP());
  }
  
  /**
   * Covers only org.eclipse.jetty names; the org.mortbay.jetty webapp loader is handled by the
   * shared FindClass processor in patchStandardClassLoaders.
   */
  private void patchJetty(Integration integration) {
    integration.addIntegrationProcessor("org.eclipse.jetty.webapp.WebAppClassLoader", new EclipseJettyWebappClassLoaderCBP());
    integration.addIntegrationProcessor("org.eclipse.jetty.server.handler.ContextHandler", new EclipseJettyContextHandlerCBP());
    // Uses the binary name with '$' because the target is a nested class, ContextHandler.Context.
    // A dotted nested name would not match a binary class name.
    integration.addIntegrationProcessor("org.eclipse.jetty.server.handler.ContextHandler$Context", new BaseServletContextImplClassBytecodeProcessor());
  }
  
  /**
   * Registers class loaders, web service tool classes, org.apache.felix module classes and
   * deployment classes from the com.sun.enterprise and org.glassfish packages.
   */
  private void patchGlassfish(Integration integration) {
    // Both loader names share one EJBClassLoaderCBP instance.
    integration.addIntegrationProcessor(
        new String[]{"com.sun.enterprise.loader.EJBClassLoader",
                     "com.sun.enterprise.loader.ASURLClassLoader"},
        new EJBClassLoaderCBP());
    
    // Targets the nested DelegatingClassLoader of each loader registered just above, again written
    // with '$', and again sharing one instance.
    integration.addIntegrationProcessor(
        new String[] {
            "com.sun.enterprise.loader.EJBClassLoader$DelegatingClassLoader",
            "com.sun.enterprise.loader.ASURLClassLoader$DelegatingClassLoader" }, 
        new GlassfishDelegatingClassLoaderCBP());
    
    // GlassFish WSGEN specific.
    integration.addIntegrationProcessor("com.sun.tools.ws.wscompile.WsgenTool", new WsgenToolCBP());
    // Paired with the WsgenTool registration above under the same com.sun.tools.ws.wscompile
    // package.
    integration.addIntegrationProcessor("com.sun.tools.ws.wscompile.Options", new GlassfishWsOptionsCBP());

    // Each name from here to the end of the method has its own processor type; only the two Felix
    // arrays share an instance between names.
    integration.addIntegrationProcessor("com.sun.enterprise.web.WebApplication", new WebApplicationCBP());
    // Uses the org.apache.felix.framework.searchpolicy package only; the two arrays below also
    // list the same class names directly under org.apache.felix.framework.
    integration.addIntegrationProcessor("org.apache.felix.framework.searchpolicy.ContentClassLoader", new FelixContentClassLoaderCBP());
    integration.addIntegrationProcessor("org.apache.felix.framework.searchpolicy.ContentLoaderImpl", new FelixContentLoaderImplCBP());
    // Lists ModuleImpl under two package locations so that either one is matched by the same
    // processor instance.
    integration.addIntegrationProcessor(
        new String[] {
            "org.apache.felix.framework.searchpolicy.ModuleImpl",
            "org.apache.felix.framework.ModuleImpl" }, 
        new FelixModuleImplCBP());
    // Same pairing of the two packages for the nested ModuleClassLoader, written with '$'.
    integration.addIntegrationProcessor(
        new String[] {
            "org.apache.felix.framework.searchpolicy.ModuleImpl$ModuleClassLoader",
            "org.apache.felix.framework.ModuleImpl$ModuleClassLoader" },
        new FelixModuleClassLoaderCBP());
    // The three deployment classes below come from three different packages and each gets its own
    // processor type.
    integration.addIntegrationProcessor("com.sun.enterprise.server.ApplicationManager", new ApplicationManagerCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.deployment.autodeploy.AutoDeployer", new AutoDeployerCBP());
    integration.addIntegrationProcessor("org.glassfish.javaee.full.deployment.EarHandler", new EarHandlerCBP());
  }

  /**
   * Two com.ibm.ws names, each with its own processor instance.
   */
  private void patchWAS(Integration integration) {
    integration.addIntegrationProcessor("com.ibm.ws.classloader.CompoundClassLoader", new CompoundClassLoaderCBP());
    integration.addIntegrationProcessor("com.ibm.ws.runtime.component.DeployedApplicationImpl", new DeployedApplicationImplCBP());
  }
  
  /**
   * Patching Equinox.
   */
  private void patchEquinox(Integration integration) {
    // The Equinox default class loader and a Geronimo hook loader share one processor instance.
    // The Geronimo kernel loaders are registered separately in patchGeronimo.
    integration.addIntegrationProcessor(
        new String[]{
            "org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader",
            "org.apache.geronimo.hook.equinox.GeronimoClassLoader"},
        new EquinoxDefaultClassLoaderClassBytecodeProcessor());
    
    // Targets the classpath manager in org.eclipse.osgi.baseadaptor.loader, not the class loader
    // itself.
    integration.addIntegrationProcessor(
        "org.eclipse.osgi.baseadaptor.loader.ClasspathManager",
        new EquinoxClassPathManagerClassBytecodeProcessor());
    
    // A different DefaultClassLoader class name, under the older framework.internal.defaultadaptor
    // package, gets a different processor type from the one at the top of this method.
    integration.addIntegrationProcessor(
        "org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader",
        new Eclipse301DefaultClassLoaderClassBytecodeProcessor());
    
    // BundleLoader is listed under two package locations so that either name is matched by one
    // shared instance.
    integration.addIntegrationProcessor(
        new String[] {
            "org.eclipse.osgi.internal.loader.BundleLoader",
            "org.eclipse.osgi.framework.internal.core.BundleLoader"},
        new BundleLoaderCBP());
    
    // The framework class is registered apart from the loaders and takes a separate processor
    // type.
    integration.addIntegrationProcessor("org.eclipse.osgi.framework.internal.core.Framework", new FrameworkCBP());
    
    // The launcher class loader in org.eclipse.osgi.launch gets its own processor, separate from
    // the adaptor loaders above.
    integration.addIntegrationProcessor("org.eclipse.osgi.launch.EquinoxFWClassLoader", new EquinoxFWClassLoaderCBP());
  }
  
  /**
   * Eight names, each with its own processor instance, from the org.jboss.mx.loading,
   * org.jboss.web, org.jboss.util.loading and org.jboss.classloader.spi.base packages.
   */
  private void patchJBoss(Integration integration) {
    integration.addIntegrationProcessor("org.jboss.mx.loading.UnifiedClassLoader", new UnifiedClassLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.web.AbstractWebContainer", new AbstractWebContainerCBP());
    integration.addIntegrationProcessor("org.jboss.web.AbstractWebDeployer", new AbstractWebDeployerCBP());
    integration.addIntegrationProcessor("org.jboss.mx.loading.RepositoryClassLoader", new RepositoryClassLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.util.loading.DelegatingClassLoader", new DelegatingClassLoaderCBP());
    // BaseClassLoader and BaseClassLoaderDomain on the next line are distinct targets with
    // distinct processor types.
    integration.addIntegrationProcessor("org.jboss.classloader.spi.base.BaseClassLoader", new BaseClassLoaderCBP());
    integration.addIntegrationProcessor("org.jboss.classloader.spi.base.BaseClassLoaderDomain", new BaseClassLoaderDomainCBP());
    // The loader repository is registered apart from the class loaders it sits next to in
    // org.jboss.mx.loading.
    integration.addIntegrationProcessor("org.jboss.mx.loading.UnifiedLoaderRepository3", new UnifiedLoaderRepository3CBP());
    
  }
  
  /**
   * The com.evermind.naming.ContextClassLoader name is handled by the shared FindClass processor
   * in patchStandardClassLoaders, not here.
   */
  private void patchOC4J(Integration integration) {
    integration.addIntegrationProcessor("oracle.classloader.PolicyClassLoader", new PolicyClassLoaderCBP());
    // Targets an EJB deployment class rather than a class loader.
    integration.addIntegrationProcessor("com.evermind.server.ejb.EJBPackageDeployment", new EJBPackageDeploymentCBP());
  }
  
  /**
   * Fifteen names, each with its own processor instance: class loaders and finders, persistence
   * and deployment classes, two logger classes and three compiler classes.
   */
  private void patchWeblogic(Integration integration) {
    integration.addIntegrationProcessor("weblogic.utils.classloaders.GenericClassLoader", new GenericClassLoaderCBP());
    integration.addIntegrationProcessor("weblogic.utils.classloaders.ChangeAwareClassLoader", new ChangeAwareClassLoaderCBP());
    integration.addIntegrationProcessor("weblogic.utils.classloaders.FilteringClassLoader", new FilteringClassLoaderCBP());
    // A class finder inside the weblogic.utils.classloaders package, registered next to the
    // loaders of that package.
    integration.addIntegrationProcessor("weblogic.utils.classloaders.DirectoryClassFinder", new DirectoryClassFinderCBP());
    // The persistence utility and the persistence unit registry on the next line take separate
    // processor types.
    integration.addIntegrationProcessor("weblogic.application.utils.PersistenceUtils", new PersistenceUtilsCBP());
    integration.addIntegrationProcessor("weblogic.deployment.AbstractPersistenceUnitRegistry", new AbstractPersistenceUnitRegistryCBP());
    integration.addIntegrationProcessor("weblogic.j2ee.J2EEApplicationContainer", new J2EEApplicationContainerCBP());
    integration.addIntegrationProcessor("weblogic.ejb20.deployer.EJBModule", new EJBModuleCBP());
    integration.addIntegrationProcessor("weblogic.application.io.Ear", new EarCBP());
    integration.addIntegrationProcessor("weblogic.ejb.spi.EJBJar", new EJBJarCBP());
    // The only name in this group outside the weblogic packages.
    integration.addIntegrationProcessor("com.bea.logging.BaseLogger", new BaseLoggerCBP());
    integration.addIntegrationProcessor("weblogic.diagnostics.debug.DebugLogger", new DebugLoggerCBP());
    // This line and the two after it cover the EJB compiler, the code generator and the compiler
    // invoker.
    integration.addIntegrationProcessor("weblogic.ejb.container.ejbc.CompilerForJDT", new CompilerForJDTCBP());
    integration.addIntegrationProcessor("weblogic.utils.compiler.CodeGenerator", new CodeGeneratorCBP());
    integration.addIntegrationProcessor("weblogic.utils.compiler.CompilerInvoker", new CompilerInvokerCBP());
  }
  
  /**
   * To be able to use jrebel on resin.
   */
  private void patchResin(Integration integration) {
    // The server class is registered first, then the loader, the watchdog classes, the deploy
    // controller and the config exception.
    integration.addIntegrationProcessor("com.caucho.server.resin.Resin", new ResinCBP());
    
    // The only class loader name in this group.
    integration.addIntegrationProcessor("com.caucho.loader.DynamicClassLoader", new ResinDynamicClassLoaderCBP());
    integration.addIntegrationProcessor("com.caucho.boot.ResinWatchdog", new ResinWatchdogCBP());
    // Two watchdog process names share one WatchdogProcessCBP instance.
    integration.addIntegrationProcessor(new String[]{ "com.caucho.boot.WatchdogProcess", "com.caucho.boot.WatchdogChildProcess"}, new WatchdogProcessCBP());
    // WatchdogArgs and ResinWatchdogManager share one WatchdogArgsCBP instance, although they are
    // different classes.
    integration.addIntegrationProcessor(new String[]{ "com.caucho.boot.WatchdogArgs", "com.caucho.boot.ResinWatchdogManager"}, new WatchdogArgsCBP());
    integration.addIntegrationProcessor("com.caucho.boot.WatchdogClient", new WatchdogClientCBP());
    // The deploy controller class is paired with a processor named ResinDeployControllerConfigCBP;
    // go by this string, not by the processor name, when matching targets.
    integration.addIntegrationProcessor("com.caucho.server.deploy.DeployController", new ResinDeployControllerConfigCBP());
    // An exception class is a target here as well as the loaders and boot classes.
    integration.addIntegrationProcessor("com.caucho.config.LineConfigException", new LineConfigExceptionCBP());    
  }
  
  /**
   * Six names under com.google.appengine.tools, each with its own processor instance.
   */
  private void patchGoogleAppEngine(Integration integration) {
    
    // The kickstart class is the only target outside the development package.
    integration.addIntegrationProcessor("com.google.appengine.tools.KickStart", new KickStartCBP());
    
    // The processor paired with the DevAppServerClassLoader name is a RestrictedUrlClassLoaderCBP.
    integration.addIntegrationProcessor("com.google.appengine.tools.development.DevAppServerClassLoader", new RestrictedUrlClassLoaderCBP());
    integration.addIntegrationProcessor("com.google.appengine.tools.development.JettyContainerService", new JettyContainerServiceCBP());

    // The isolated application loader; its nested ProxyPolicy class is registered two lines below
    // as a separate target.
    integration.addIntegrationProcessor("com.google.appengine.tools.development.IsolatedAppClassLoader", new IsolatedAppClassLoaderCBP());
    
    // Nested-class targets must be written with '$', as here and on the next line.
    integration.addIntegrationProcessor("com.google.appengine.tools.development.IsolatedAppClassLoader$ProxyPolicy", new GaeProxyPolicyCBP());
    integration.addIntegrationProcessor("com.google.appengine.tools.development.DevAppServerFactory$CustomSecurityManager", new GaeCustomSecurityManagerCBP());
  }
  
  /**
   * A single nested-class target, BytecodeGen$BridgeClassLoader, in the com.google.inject.internal
   * package.
   */
  private void patchGuice2(Integration integration) {
    integration.addIntegrationProcessor("com.google.inject.internal.BytecodeGen$BridgeClassLoader", new GuiceBridgeClassLoaderCBP());
  }

  /**
   * Four com.sap.engine names; the first two take the same processor type.
   */
  private void patchNetweaver(Integration integration) {
    // This call and the next each create their own SapResourceLoaderCBP, so the two targets do not
    // share one processor object.
    integration.addIntegrationProcessor("com.sap.engine.frame.core.load.ResourceLoader", new SapResourceLoaderCBP());
    integration.addIntegrationProcessor("com.sap.engine.services.deploy.server.ApplicationLoader", new SapResourceLoaderCBP());
    // A URL stream handler factory is a target here next to the loaders.
    integration.addIntegrationProcessor("com.sap.engine.system.SystemURLStreamHandlerFactory", new SapSystemURLStreamHandlerFactoryCBP());
    // A boot-time multi-parent loader from com.sap.engine.boot.loader.
    integration.addIntegrationProcessor("com.sap.engine.boot.loader.ResourceMultiParentClassLoader", new SapResourceMultiParentClassLoaderCBP());
  }

  
  /**
   * Two org.netbeans loader names, each with its own processor type.
   */
  private void patchNetbeans(Integration integration) {
    integration.addIntegrationProcessor("org.netbeans.JarClassLoader", new NetbeansJarClassLoaderCBP());
    integration.addIntegrationProcessor("org.netbeans.ProxyClassLoader", new ProxyClassLoaderCBP());
  }

  /**
   * Each of the five processor types here is registered under the same three package prefixes:
   * net.sf.cglib and two repackaged copies under com.google.inject. A new prefix has to be added
   * to all five arrays to be covered throughout.
   */
  private void patchCglib(Integration integration) {
    // One AbstractClassGeneratorCBP instance serves all three prefixes.
    integration.addIntegrationProcessor(
        new String[] {
            "net.sf.cglib.core.AbstractClassGenerator",
            "com.google.inject.cglib.core.AbstractClassGenerator",
            "com.google.inject.internal.cglib.core.AbstractClassGenerator"
            }, 
            new AbstractClassGeneratorCBP());
    
    // Enhancer under the same three prefixes, sharing one EnhancerCBP instance.
    integration.addIntegrationProcessor(
        new String[] {
            "net.sf.cglib.proxy.Enhancer",
            "com.google.inject.cglib.proxy.Enhancer",
            "com.google.inject.internal.cglib.proxy.Enhancer"
            }, 
            new EnhancerCBP());

    // CGLib FastClass, FastMethod and FastConstructor
    integration.addIntegrationProcessor(
        new String[] {
            "net.sf.cglib.reflect.FastClass$Generator",
            "com.google.inject.cglib.reflect.FastClass$Generator",
            "com.google.inject.internal.cglib.reflect.FastClass$Generator"
            }, 
            new FastClassGeneratorCBP());
    
    // FastMethod under the three prefixes; the FastClass generator above is the nested Generator
    // class, written with '$'.
    integration.addIntegrationProcessor(
        new String[] {
            "net.sf.cglib.reflect.FastMethod",
            "com.google.inject.cglib.reflect.FastMethod",
            "com.google.inject.internal.cglib.reflect.FastMethod"
            }, 
            new FastMethodCBP());
    
    // FastConstructor completes the set of three reflect classes, again under all three prefixes.
    integration.addIntegrationProcessor(
        new String[] {
            "net.sf.cglib.reflect.FastConstructor", 
            "com.google.inject.cglib.reflect.FastConstructor", 
            "com.google.inject.internal.cglib.reflect.FastConstructor" 
            },
            new FastConstructorCBP());
  }
  
  /**
   * One ProxyFactoryCBP instance covers the javassist class and the two other packages that carry
   * a class named ProxyFactory.
   */
  private void patchJavassist(Integration integration) {
    integration.addIntegrationProcessor(
        new String[] { 
            "javassist.util.proxy.ProxyFactory", 
            "org.jboss.seam.util.ProxyFactory", 
            "org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory" 
            },
        new ProxyFactoryCBP());
  }

  /**
   * The GeronimoClassLoader hook name is registered in patchEquinox; only the kernel loaders are
   * here.
   */
  private void patchGeronimo(Integration integration) {
    integration.addIntegrationProcessor(
        "org.apache.geronimo.kernel.classloader.JarFileClassLoader", 
        new JarFileClassLoaderCBP());
    // The multi-parent loader takes a processor type separate from the jar file loader above.
    integration.addIntegrationProcessor("org.apache.geronimo.kernel.config.MultiParentClassLoader", new MultiParentClassLoaderCBP());
  }
  
  /**
   * Both targets are in the freemarker.ext.beans package.
   */
  private void patchFreemarker(Integration integration) {
    // The target is the class named JavaRebelIntegration inside the freemarker package itself,
    // registered before BeansWrapper.
    integration.addIntegrationProcessor("freemarker.ext.beans.JavaRebelIntegration", new FreemarkerJavaRebelIntegrationCBP());

    // BeansWrapper takes its own processor type.
    integration.addIntegrationProcessor("freemarker.ext.beans.BeansWrapper", new BeansWrapperCBP());
  }
  
  /**
   * Mixes processor registrations with Configuration changes: one exclude filter object, one
   * exclude filter by class name that depends on a plugin setting, and class loader, EL, bean and
   * classpath utility processors.
   */
  private void patchMisc(Integration integration) {
    // Fetched once and used for both exclude filters and for the plugin check below.
    Configuration globalConfig = ConfigurationFactory.getInstance();

    // A URL class loader from the com.intellij packages.
    integration.addIntegrationProcessor("com.intellij.util.lang.UrlClassLoader", new IntelliJClassLoaderClassBytecodeProcessor());
    
    // A jar class loader from the com.atlassian plugin loaders; the processor type comes from the
    // confluence integration package.
    integration.addIntegrationProcessor("com.atlassian.plugin.loaders.classloading.JarClassLoader", new JarClassLoaderCBP());

    // Maven classworlds
    integration.addIntegrationProcessor("org.codehaus.plexus.classworlds.realm.ClassRealm", new ClassRealmCBP());
    // Two loader names from the older org.codehaus.classworlds package, each with its own
    // processor, next to the plexus ClassRealm above.
    integration.addIntegrationProcessor("org.codehaus.classworlds.RealmClassLoader", new RealmClassLoaderCBP());
    integration.addIntegrationProcessor("org.codehaus.classworlds.UberJarRealmClassLoader", new UberJarRealmClassLoaderCBP());

    // Three BeanInfoManager classes from three packages, each paired with its own variant of the
    // BeanInfoManager processor.
    integration.addIntegrationProcessor("org.apache.taglibs.standard.lang.jstl.BeanInfoManager", new BeanInfoManagerStandardLangCBP());
    integration.addIntegrationProcessor("org.apache.commons.el.BeanInfoManager", new BeanInfoManagerElCommonsCBP());
    integration.addIntegrationProcessor("com.sun.faces.el.impl.BeanInfoManager", new BeanInfoManagerFacesCBP());
    // The nested BeanProperties class of javax.el.BeanELResolver, written with '$'.
    integration.addIntegrationProcessor("javax.el.BeanELResolver$BeanProperties", new BeanELResolverBeanPropertiesCBP());
    
    // A jar class loader from com.streambase.
    integration.addIntegrationProcessor("com.streambase.sb.runtime.JarClassLoader", new StreamBaseJarClassLoaderCBP());
    
    // ReflectionUtil and its nested MethodCache on the next line are separate targets with
    // separate processors.
    integration.addIntegrationProcessor("org.jboss.el.util.ReflectionUtil", new ReflectionUtilCBP());
    integration.addIntegrationProcessor("org.jboss.el.util.ReflectionUtil$MethodCache", new ReflectionUtilMethodCacheCBP());
    
    // The commons-beanutils property utility class.
    integration.addIntegrationProcessor("org.apache.commons.beanutils.PropertyUtilsBean", new PropertyUtilsBeanCBP());

    // A classpath helper from org.reflections.util.
    integration.addIntegrationProcessor("org.reflections.util.ClasspathHelper", new ClasspathHelperCBP());
    
    // Added as a filter object, not a class name, so what it excludes is decided by
    // TcatClassLoaderFilter and not by a string here.
    globalConfig.addExcludeFilter(new TcatClassLoaderFilter());

    // Two org.springframework instrumentation loaders, each with its own processor.
    integration.addIntegrationProcessor("org.springframework.instrument.classloading.tomcat.TomcatInstrumentableClassLoader", new TomcatInstrumentableClassLoaderCBP());
    integration.addIntegrationProcessor("org.springframework.instrument.classloading.ShadowingClassLoader", new ShadowingClassLoaderCBP());
  
    // Exclude the Jasper loader when the jasper plugin is disabled
    if (!globalConfig.isPluginEnabled("jasper_plugin")) {
      // Only this string form of addExcludeFilter is used here; the JasperLoader name stays a
      // target unless the jasper_plugin setting is off.
      globalConfig.addExcludeFilter("org.apache.jasper.servlet.JasperLoader");
    }
    
    // The clojure.lang dynamic class loader.
    integration.addIntegrationProcessor("clojure.lang.DynamicClassLoader", new ClojureDynamicClassLoaderCBP());
    
    // A service class loader in the org.jini.rio.boot package, registered last of all names in
    // this class.
    integration.addIntegrationProcessor("org.jini.rio.boot.ServiceClassLoader", new ServiceClassLoaderCBP());
  }
  
}
