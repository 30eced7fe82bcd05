/*
 * Plain holder for a single image URL.
 */
package com.bravovex.model;

public class Image {
  public String url;
}
