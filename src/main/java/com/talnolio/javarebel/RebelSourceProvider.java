/*
 * ResourceSource that also exposes an array of RebelSource objects.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ResourceSource;

public abstract interface RebelSourceProvider
  extends ResourceSource
{
  public abstract RebelSource[] getRebelSources();
}
