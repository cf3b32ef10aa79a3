/*
 * Turns each method into a public static one. Constructors become __init__ and static initializers
 * become __rebel_clinit.
 */
package com.talnolio.javarebel;

public class MethodRemapper implements ExcludedNames, ClassVisitorHook {

  public static MethodInfo remapMethod(String className, MethodInfo m) {
    // 9 = public static, 8 = static
    if (m.getName().equals("<init>")) {
      String d = DescriptorRenamer.insertReceiverDescriptor(className, m.getDescriptor());
      return new MethodInfo(9, "__init__", d);
    } else if (m.getName().equals("<clinit>")) {
      return new MethodInfo(9, "__rebel_clinit", m.getDescriptor());
    } else {
      String desc = m.getDescriptor();
      String name = m.getName();
 	  // An instance method gets the class added as its first parameter. A static method keeps its
 	  // descriptor, and its name goes through NameUtil.addRsSuffix.
 	  if ((m.getAccess() & 8) == 0x00) {
 	    desc = DescriptorRenamer.insertReceiverDescriptor(className, desc);
      } else {
   	    name = NameUtil.addRsSuffix(name);
      }
      return new MethodInfo(9, name, desc);
    }
  }
  
}
