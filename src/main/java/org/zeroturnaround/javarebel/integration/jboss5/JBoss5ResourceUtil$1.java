package org.zeroturnaround.javarebel.integration.jboss5;

import java.security.PrivilegedAction;

 /**
  * A privileged action for a single resource lookup; its result may be null.
  */
 final class JBoss5ResourceUtil$1
   implements PrivilegedAction
 {
   private final JBoss5ResourceSource source;
   private final String resourcePath;

   JBoss5ResourceUtil$1(JBoss5ResourceSource source, String resourcePath)
   {
     this.source = source;
     this.resourcePath = resourcePath;
   }

   public Object run()
   {
     return this.source.getJBoss5LocalResource(this.resourcePath);
   }
 }
