/*
 * Image reference with a URL and a size string.
 */
package com.bravovex.model;

public class RennImage {
  public String url;
  public String size;
}
