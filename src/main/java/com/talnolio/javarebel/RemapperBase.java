package com.talnolio.javarebel;

/** Class-name remapper whose hook is mapName (NameMapperAdapter). */
public abstract class RemapperBase extends org.objectweb.asm.commons.Remapper {
  public abstract String mapName(String internalName);

  @Override
  public String map(String internalName) {
    String mapped = mapName(internalName);
    return mapped == null ? internalName : mapped;
  }
}
