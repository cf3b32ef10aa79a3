package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.gae.KickStartCBP;

/**
 * App Engine SDK 1.9.98: the patched KickStart takes the agent jar off the class path after it
 * builds the child command, and hands the command to JavaForkUtil before the child starts.
 */
public class GaeIntegrationTest {

  @Test
  public void kickStartPassesAgentToChildJvm() throws Exception {
    String name = "com.google.appengine.tools.KickStart";
    byte[] patched = new KickStartCBP().process(getClass().getClassLoader(), name.replace('.', '/'), HostClasses.bytes(name));
    CtClass c = new ClassPool(true).makeClass(new ByteArrayInputStream(patched));
    final List<String> calls = new ArrayList<String>();
    c.getDeclaredConstructor(new CtClass[] {c.getClassPool().get("java.lang.String[]")}).instrument(new ExprEditor() {
      public void edit(MethodCall m) {
        String n = m.getMethodName();
        if (n.equals("command") || n.equals("start") || n.equals("removeRebelFromSystemClassPath") || n.equals("processArguments"))
          calls.add(n);
      }
    });
    assertEquals("[command, removeRebelFromSystemClassPath, processArguments, start]", calls.toString());
  }
}
