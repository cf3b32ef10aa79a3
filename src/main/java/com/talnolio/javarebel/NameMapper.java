package com.talnolio.javarebel;

/** Maps a name, or returns it unchanged. */
public interface NameMapper {
  String mapName(String name);
}
