/*
 * Converts between Class objects and descriptor strings. It turns classes into internal names,
 * loads classes back from DescriptorUtil types through a given ClassLoader, and rewrites method
 * descriptors to add a leading receiver or a trailing parameter.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Array;

public abstract class DescriptorRenamer {

  /**
   * Holds only what DescriptorUtil.getInternalName returns for RebelLoader, with no "L" or ";"
   * around it.
   */
  public final static String rebelClassLoaderDescriptor = DescriptorUtil.getInternalName(RebelLoader.class);

  /**
   *  Descriptor for a no-argument method returning the rebel runtime.
   */
  public final static String rebelRuntimeGetterDescriptor =
      "()L" + DescriptorUtil.getInternalName(RebelContext.class) + ";";

  /**
   * Lists the eight primitive types, without void; loadClass handles void on its own branch.
   */
  static Class[] primitiveClasses = new Class[]{boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class, double.class};

  public static String[] toDescriptors(Class[] sig) {
    String[] res = new String[sig.length];
    for (int i = sig.length - 1; i >= 0; i--) {
      res[i] = DescriptorUtil.getInternalName(sig[i]);
    }
    return res;
  }

  public static Class[] loadClasses(DescriptorUtil[] ots, ClassLoader cl) throws ClassNotFoundException {
    Class[] res = new Class[ots.length];
    for (int i = 0; i < ots.length; i++) {
      res[i] = loadClass(ots[i], cl);
    }
    return res;
  }

  public static Class loadClass(DescriptorUtil ot, ClassLoader cl) throws ClassNotFoundException {
    if (ot.getSort() == 10) { // object type
      return cl.loadClass(ot.getClassName());
    } else if (ot.getSort() == 9) { // array type
      // Builds the array class from its element class, one dimension per pass. For example,
      // element int with 2 dimensions gives int[] and then int[][].
      Class acls = loadClass(ot.getElementType(), cl);
      for (int i = 0; i < ot.getDimensions(); i++)
        acls = Array.newInstance(acls, 0).getClass();
      return acls;
    } else if (ot.getSort() == 0) { // void
      return void.class;
    } else {
      // Other sorts are looked up by name and return null when the name matches no primitive.
      return primitiveClassByName(ot.getClassName());
    }
  }
  
  /**
   * Every primitive name has at most 7 characters, so longer names skip the scan and return null.
   */
  public static Class primitiveClassByName(final String name) {
    if (name.length() <= 8) {
      for (int i = 0; i < primitiveClasses.length; i++) {
        Class pc = primitiveClasses[i];
        if (pc.getName().equals(name)) return pc;
      }
    }
    return null;
  }

  /**
   * Gives "(java.lang.String, int)" for those two classes. A null array gives "()" and a null
   * element is written as "null".
   */
  public static String describeParams(Class[] params) {
    StringBuffer sb = new StringBuffer();
    sb.append("(");
    if (params != null) {
      for (int i = 0; i < params.length; i++) {
        if (i > 0) sb.append(", ");
        Class pc = params[i];
        sb.append(pc == null ? "null" : pc.getName());
      }
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Keeps the return type and adds ot after the existing arguments, so "(I)V" with a second int
   * becomes "(II)V".
   */
  public static String appendParameter(DescriptorUtil ot,String descriptor) {
    DescriptorUtil[] oldTypes = DescriptorUtil.getArgumentTypes(descriptor);
    DescriptorUtil[] newTypes = new DescriptorUtil[oldTypes.length + 1];
    System.arraycopy(oldTypes, 0, newTypes, 0, oldTypes.length);
    newTypes[oldTypes.length] = ot;
    return DescriptorUtil.getMethodDescriptor(DescriptorUtil.getReturnType(descriptor), newTypes);
  }

  /**
   * Expects descriptor to start with '(' and desc to be an internal name. "a/B" with "(I)V" gives
   * "(La/B;I)V"; the buffer holds "(L", desc, ";" and descriptor minus its '('.
   */
  public static String insertReceiverDescriptor(String desc, String descriptor) {
    char[] buf = new char[desc.length() + descriptor.length() + 2];
    buf[0] = '(';
    buf[1] = 'L';
    System.arraycopy(desc.toCharArray(), 0, buf, 2, desc.length());
    buf[desc.length() + 2] = ';';
    System.arraycopy(descriptor.toCharArray(), 1, buf, desc.length() + 3, descriptor.length() - 1);
    return new String(buf);
  }
  
  /**
   * Returns 0 for an empty array.
   */
  public static int sumParameterSizes(DescriptorUtil[] ps) {
    int sum = 0;
    for (int i = 0; i < ps.length; i++) {
      sum += ps[i].getSize();
    }
    return sum;
  }
  
}
