/*
 * Forwards every modification event on the watched archive to its JarSource, so the extracted copy
 * is brought up to date.
 */
package com.talnolio.javarebel;

class JarChangeListener extends FileListenerAdapter {
  
  private final JarSource source;

  JarChangeListener(JarSource source) {
    this.source = source;
  }
  
  public void fileModified(int wd, String rootPath, String filePath) {
    source.syncExtracted();
  }
  
}
