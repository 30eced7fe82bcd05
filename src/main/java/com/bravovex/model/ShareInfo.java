/*
 * Content for sharing: key, title, image, description, a separate descriptionForRenren text, and a
 * URL.
 */
package com.bravovex.model;

public class ShareInfo {
  public String key;
  public String title;
  public String image;
  public String description;
  public String descriptionForRenren;
  public String url;
}
