/*
 * Provides a temp directory under the app data directory, set up once when the class initializes,
 * and picks file names not yet present in it.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class TempFiles {

  private static final File tempDir = prepareTempDir();

  /**
   * An existing directory goes to FileUtil.cleanUp, and a failure there is only logged. If mkdirs
   * fails, the RuntimeException aborts class initialization.
   */
  private static File prepareTempDir() {
    File tmp = new File(WorkDirectory.getAppDataDirectory(), "temp");
    if (tmp.exists()) {
      RebelLog.log("Cleaning up '" + tmp + "'");
      try {
        FileUtil.cleanUp(tmp);
      } catch (IOException e) {
        RebelLog.log("Failed to clean up '" + tmp + "'");
        RebelLog.error(e);
      }
    } else {
      if (!tmp.mkdirs()) {
        throw new RuntimeException("could not create directory '" + tmp + "'");
      }
    }
    return tmp;
  }

  private static final Random random = new Random();
  public static File tempFileFor(String base) {
    File f = new File(tempDir, base);
    if (f.exists()) {
      String prefix = base + "_";
      do {
        // Keeps the low 16 bits, so suffixes run from 0 to 65535; base "x" may become "x_4821". No
        // file is created here.
        int random16 = random.nextInt() & 0xFFFF;
        f = new File(tempDir, prefix + String.valueOf(random16));
      } while (f.exists());
    }
    return f;
  }

}
