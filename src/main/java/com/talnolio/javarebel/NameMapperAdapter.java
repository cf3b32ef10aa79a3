package com.talnolio.javarebel;

/**
 * Adapts a name mapper instance to the remapper API.
 */
class NameMapperAdapter extends RemapperBase {
  private final NameMapper nameMapper;

  public NameMapperAdapter(NameMapper mapper) {
    this.nameMapper = mapper;
  }

  /**
   * Every name is passed to the mapper as it is.
   */
  public String mapName(String name) {
    return nameMapper.mapName(name);
  }
}
