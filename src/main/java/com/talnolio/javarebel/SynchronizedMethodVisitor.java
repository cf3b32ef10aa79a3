/*
 * Chooses which methods of the visited class are wrapped in MonitorMethodAdapter, which brackets
 * them with enter and exit calls. Abstract and native methods are never wrapped. Among the rest,
 * public methods are always wrapped, non-private ones are wrapped when includePackagePrivate is
 * set, and so is any method whose name is in the extra list.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SynchronizedMethodVisitor extends ClassFilterVisitor implements ClassVisitorHook {

  public SynchronizedMethodVisitor(ClassSink cw) {
    this(cw, false, null);
  }

  public SynchronizedMethodVisitor(ClassSink cw, boolean includePackagePrivate, String[] additionalSynchronizedMethodNames) {
    super(cw);
    this.includePackagePrivate = includePackagePrivate;
    // A null name array becomes an empty set, and duplicate names collapse into one entry.
    extraMethodNames = new HashSet(Arrays.asList(additionalSynchronizedMethodNames == null ?
        new String[0] : additionalSynchronizedMethodNames));
  }

  public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // For example, protected access 0x4 is wrapped when includePackagePrivate is true, since only
    // the private bit is tested. Private access 0x2 is wrapped only if its name is listed.
    ClassVisitorChain result = super.visitMethod(access, name, desc, signature, exceptions);
    // skip abstract (0x400) and native (0x100) methods
    if ((access & 0x400) == 0 && (access & 0x100) == 0) {
      // public (0x1), non-private (0x2) when requested, or explicitly listed
      if ((access & 1) != 0 || (includePackagePrivate && (access & 2) == 0) || extraMethodNames.contains(name))
        return new MonitorMethodAdapter(result, access, name, desc);
      else
        return result;
    } else {
      return result;
    }
  }

  private final boolean includePackagePrivate;
  private final Set extraMethodNames;
}
