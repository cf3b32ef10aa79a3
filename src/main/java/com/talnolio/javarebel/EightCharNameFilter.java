/*
 * Accepts only names exactly eight characters long, such as "abcd1234".
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FilenameFilter;

final class EightCharNameFilter implements FilenameFilter {
      public boolean accept(File dir, String name) {
        return name.length() == 8;
      }
}
