package com.talnolio.javarebel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtils {
  public static String encode(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError("UTF-8 should be supported");
    }
  }
}
