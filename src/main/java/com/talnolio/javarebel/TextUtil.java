package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

/**
 * Text layout for console messages.
 */
public class TextUtil {

  /**
   * Breaks the text into lines of at most width characters, at spaces where it can; line breaks in
   * the text are kept.
   */
  public static String[] wrapLines(String text, int width) {
    List lines = new ArrayList();
    String[] paragraphs = text.split("\n", -1);
    for (int p = 0; p < paragraphs.length; p++) {
      String rest = paragraphs[p];
      while (rest.length() > width) {
        int cut = rest.lastIndexOf(' ', width);
        if (cut <= 0) cut = width;
        lines.add(rest.substring(0, cut));
        rest = rest.substring(cut).trim();
      }
      lines.add(rest);
    }
    return (String[]) lines.toArray(new String[lines.size()]);
  }
}
