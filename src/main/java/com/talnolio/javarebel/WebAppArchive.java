package com.talnolio.javarebel;

import java.io.File;
import java.util.Collection;

/**
 * A war file, extracted once into the agent's archive directory and then read like an exploded
 * war (see WarDirSource).
 */
public class WebAppArchive extends AbstractWarSource {

  private final File warFile;
  private final WarDirSource extracted;

  public WebAppArchive(File warFile, boolean isDeployedToWebCont) {
    this.warFile = warFile;
    File dir = ArchiveFiles.archiveFor(warFile, isDeployedToWebCont);
    JarWalker.extract(warFile, dir);
    this.extracted = new WarDirSource(dir, isDeployedToWebCont);
  }

  protected DirSource getSource() {
    return extracted.getSource();
  }

  public DirSource getClassesSource() {
    return extracted.getClassesSource();
  }

  public Collection getLibSources() {
    return extracted.getLibSources();
  }

  public String toString() {
    return "WAR [" + warFile.getPath() + "]";
  }

}
