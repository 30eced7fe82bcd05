/*
 * Voice clip reference holding only its URL; insert stores nothing.
 */
package com.bravovex.model;

public class ForumVoice extends Model {
  private static final long serialVersionUID = -2178492223293469488L;
  
  public String url;
  
  @Override
  public boolean insert() {
    return false;
  }
}
