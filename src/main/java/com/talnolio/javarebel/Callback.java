/*
 * Single-method hook that receives a ClassVisitorChain to act on.
 */
package com.talnolio.javarebel;

public  interface Callback
{
  public abstract void accept(ClassVisitorChain visitor);
}
