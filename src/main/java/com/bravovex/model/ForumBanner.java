/*
 * Banner with an image URL, an action and its parameters; insert stores nothing and returns false.
 */
package com.bravovex.model;

public class ForumBanner extends Model {
  public String imageUrl;
  public String action;
  public ForumParam params;
  
  @Override
  public boolean insert() {
    return false;
  }
}
