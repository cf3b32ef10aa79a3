/*
 * AccessChecker lookup result: the proxy flag, the member's modifiers and the type in the
 * hierarchy where it was found.
 */
package com.talnolio.javarebel;

public class ResolvedMember
{
  public final boolean proxy;
  public final int modifiers;
  public final Class owner;
  
  public ResolvedMember(boolean proxy, int modifiers, Class owner)
  {
    this.proxy = proxy;
    this.modifiers = modifiers;
    this.owner = owner;
  }
}
