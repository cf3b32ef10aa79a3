package com.talnolio.javarebel;

/**
 * Unchecked exception carrying a category and numeric code fixed at construction.
 */
public class CategorizedException extends RuntimeException {
  private String category;
  private int code;

  public CategorizedException(String category, int code, String msg) {
    super(msg);
    this.category = category;
    this.code = code;
  }

  public String getCategory() {
    return this.category;
  }

  public int getCode() {
    return code;
  }
}
