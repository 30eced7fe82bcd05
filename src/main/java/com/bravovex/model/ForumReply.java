/*
 * Reply under a forum floor, holding the author's details, the isLz and isToLz flags, the
 * addressee's name and the content.
 */
package com.bravovex.model;

public class ForumReply extends Model {
  private static final long serialVersionUID = 7087358192715175455L;

  public int id;
  public int threadId;
  public String name;
  public String avatar;
  public int gender;
  public int userId;
  public boolean isLz;
  public boolean isToLz;
  public String toName;
  public String content;
  public int time;
  public int permission;
  public int isAnonymity;

  public ForumReply() {
  }

  /**
   * Replies are not written through the Model storage path; this returns false.
   */
  @Override
  public boolean insert() {
    return false;
  }
}
