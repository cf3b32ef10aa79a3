package com.talnolio.javarebel;

import org.apache.commons.httpclient.NameValuePair;

/**
 * A query parameter of the update check request.
 */
public class RequestParam extends NameValuePair {
  public RequestParam(String name, String value) {
    super(name, value);
  }
}
