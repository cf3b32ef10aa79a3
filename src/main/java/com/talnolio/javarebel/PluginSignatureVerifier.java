/*
 * Checks a plugin file against a detached signature stored at the same URL plus .sig, using the
 * embedded key bytes and HashDigest through DigestSigner. A URL or I/O problem is logged and
 * reported as not verified. GREY_LIST is a public set of fully qualified class names, grouped by
 * the kind of container code they belong to.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PluginSignatureVerifier {

  public static final Set GREY_LIST = new HashSet(Arrays.asList(new String[] {
      /* JSP/JSF Java Compilers */
      "org.apache.jasper.servlet.JasperLoader",
      "oracle.jsp.runtimev2.JspClassLoader",
      "oracle.jsp.app.JspJavacCompiler",
      "com.caucho.java.JavaCompiler",
      "weblogic.servlet.jsp.JspClassLoader",
      "weblogic.servlet.jsp.TagFileClassLoader",
      "com.ibm.ws.jsp.webcontainerext.JSPExtensionClassLoader",

      /*  JBoss EJB */
      "org.jboss.ejb.SessionContainer",

      /* Sun EJB Compilers */
      "com.sun.ejb.containers.BaseContainer",
      "com.sun.ejb.containers.util.MethodMap",
      "com.sun.ejb.EJBUtils",
      "com.sun.corba.ee.impl.codegen.CodeGeneratorUtil",
      "com.sun.corba.ee.impl.orbutil.codegen.CodeGeneratorUtil",
      "com.sun.corba.ee.impl.presentation.rmi.IDLNameTranslatorImpl",
      "com.sun.corba.ee.impl.presentation.rmi.bcel.BCELStubBase",
      "com.sun.corba.ee.impl.presentation.rmi.codegen.CodegenStubBase",
      "com.sun.corba.ee.impl.presentation.rmi.bcel.StubFactoryBCELImpl",
      "com.sun.corba.ee.impl.presentation.rmi.codegen.StubFactoryCodegenImpl",
      
      /* Weblogic EJB Compilers */
      "weblogic.ejb20.ejbc.EJBCompiler",
      "weblogic.ejb.container.ejbc.EJBCompiler",
      "weblogic.ejb20.ejbc.VersionHelper",
      "weblogic.ejb.container.ejbc.VersionHelperImpl",
      "weblogic.ejb.container.ejbc.EjbCodeGenerator",
      "weblogic.ejb20.deployer.EJBDeployer",
      "weblogic.ejb.container.deployer.EJBDeployer",
      "weblogic.ejb20.deployer.ClientDrivenBeanInfoImpl",
      "weblogic.ejb.container.deployer.ClientDrivenBeanInfoImpl",
      "weblogic.ejb.container.deployer.Ejb3SessionBeanInfoImpl",
      "weblogic.ejb.container.deployer.BeanInfoImpl",

      /* Websphere EJB Compilers */
      "com.ibm.ejs.container.EJSWrapperCommon",
      "com.ibm.ws.runtime.component.EJBContainerImpl"
  }));

  //
  // PUBLIC_KEY to verify plugin signatures.
  //
  private static final byte[] PUBLIC_KEY = new byte[] {
      /* PUBLIC_KEY_BYTES */
  };

  /**
   * Order matters: init with the key, feed the whole file through update, then pass the .sig bytes
   * to verifySignature. Only MalformedURLException and IOException become false; other exceptions
   * reach the caller.
   */
  public static boolean verify(URL url) {
    try {
      PublicKeyParams pubKey = (PublicKeyParams) PublicKeyDecoder.decode(PUBLIC_KEY);

      DigestSigner engine = new DigestSigner(new HashDigest());
      engine.init(false, pubKey);
      // The whole file is read into memory and digested in one update call.
      byte[] contents = StreamUtils.readStreamAndClose(url.openStream());
      engine.update(contents, 0, contents.length);

      // For example, file:/p/a.jar is checked against file:/p/a.jar.sig; a missing .sig raises
      // IOException and yields false.
      URL sigUrl = new URL(url + ".sig");
      return engine.verifySignature(StreamUtils.readStreamAndClose(sigUrl.openStream()));
    } catch (MalformedURLException e) {
      RebelLog.error(e);
      return false;
    } catch (IOException e) {
      RebelLog.error(e);
      return false;
    }
  }
}
