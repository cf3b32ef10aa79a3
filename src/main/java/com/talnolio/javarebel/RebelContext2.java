/*
 * Groups a context's config source, class loader, arguments, listener and resource lookup options
 * behind one interface.
 */
package com.talnolio.javarebel;

public abstract interface RebelContext2
{
  public abstract SafeClassResourceSource getConfig();

  public abstract ClassLoader getClassLoader();

  public abstract void setListener(RebelSourceProvider provider);

  public abstract void setArguments(String[] arguments);

  public abstract ResourceLookupBuilder getOptions();

  /**
   * Pairs with getOptions to replace the current options.
   */
  public abstract void setOptions(ResourceLookupBuilder options);
}
