/*
 * Parameters a ForumBanner carries: a thread, a forum topic or a URL.
 */
package com.bravovex.model;

public class ForumParam {
  public ForumThread thread;
  public Forum topic;
  public String url;
}
