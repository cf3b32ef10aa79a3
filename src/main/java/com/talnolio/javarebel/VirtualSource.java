package com.talnolio.javarebel;

import java.net.URL;

import org.zeroturnaround.javarebel.RebelSource;

/**
 * A source of virtual resources looked up by path.
 */
public interface VirtualSource extends PathIndex {
  /**
   * Returns null when the path is absent or excluded.
   */
  public VirtualResource getResource3(String path);

  public boolean hasResource(String path);

  public byte[] readBytes(String path);

  public URL findURL(String path);

  public String getRealPath2(String path);

  /**
   * Maps a path to a disk location without checking that the resource exists.
   */
  public String getPath2(String path);

  public RebelSource[] getSources();
}
