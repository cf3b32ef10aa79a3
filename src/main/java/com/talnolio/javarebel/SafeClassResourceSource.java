/*
 * Decorates a class resource source so that each lookup runs between RebelState.enterResource and
 * exitResource. The exit call sits in a finally block, so it runs even when the target throws.
 * toString returns an identity string computed once at construction.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;

public class SafeClassResourceSource implements ClassResourceSource {
  private final ClassResourceSource target;
  private final String identityString;

  public SafeClassResourceSource(final ClassResourceSource target) {
    // A null target is rejected here, so the lookups never need to check for it.
    if (target == null) {
      throw new IllegalArgumentException("'target' is required");
    }
    this.target = target;
    this.identityString = AgentLocator.identityToString(target);
  }

  public Resource getClassResource(String name) {
    RebelState.enterResource();
    try {
      return this.target.getClassResource(name);
    } finally {
      RebelState.exitResource();
    }
  }

  public Resource getLocalResource(String name) {
    RebelState.enterResource();
    try {
      return this.target.getLocalResource(name);
    } finally {
      RebelState.exitResource();
    }
  }

  public Resource[] getLocalResources(String name) {
    RebelState.enterResource();
    try {
      return this.target.getLocalResources(name);
    } finally {
      RebelState.exitResource();
    }
  }

  public String toString() {
    return this.identityString;
  }
}
