/*
 * Builds new Resource arrays by joining two arrays or appending one element. The given arrays are
 * not modified.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class ResourceArrays extends ResourceUtil {

  public static org.zeroturnaround.javarebel.Resource[] concatResources(
      org.zeroturnaround.javarebel.Resource[] a1, org.zeroturnaround.javarebel.Resource[] a2) {
    // A null array counts as empty and the other argument is returned as it is, not copied, so two
    // nulls give null.
    if (a1 == null) return a2;
    if (a2 == null) return a1;
    org.zeroturnaround.javarebel.Resource[] res = new org.zeroturnaround.javarebel.Resource[a1.length + a2.length];
    System.arraycopy(a1, 0, res, 0, a1.length);
    System.arraycopy(a2, 0, res, a1.length, a2.length);
    return res;
  }

  public static org.zeroturnaround.javarebel.Resource[] appendResource(
      org.zeroturnaround.javarebel.Resource[] resources, org.zeroturnaround.javarebel.Resource r) {
    // With no array, a one-element array is made even if r is null. A null r with an existing
    // array returns that same array.
    if (resources == null)
      return new org.zeroturnaround.javarebel.Resource[] { r };
    else if (r == null)
      return resources;
    org.zeroturnaround.javarebel.Resource[] res = new org.zeroturnaround.javarebel.Resource[resources.length + 1];
    System.arraycopy(resources, 0, res, 0, resources.length);
    res[resources.length] = r;
    return res;
  }
}
