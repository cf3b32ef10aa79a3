package com.talnolio.javarebel;

/**
 * Keeps only whether a source was given, never the source text itself.
 */
public class MemberDefinition {
  public final String name;
  public final boolean hasSource;
  public final int revision;

  public MemberDefinition(String name, String source, int revision) {
    this.name = name;
    this.hasSource = (source != null);
    this.revision = revision;
  }
}
