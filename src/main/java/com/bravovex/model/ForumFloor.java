/*
 * A numbered floor inside a forum thread, holding the author, content, media lists and its nested
 * replies. The copy constructor gives callers a separate reply list, so they can add or remove
 * replies without changing the source floor. insert stores nothing and returns false.
 */
package com.bravovex.model;

import java.util.ArrayList;
import java.util.List;

public class ForumFloor extends Model {
  private static final long serialVersionUID = 3246954865657279010L;
  
  public int id;
  public String name;
  public String avatar;
  public int gender;
  public int threadId;
  public int userId;
  public String content;
  public boolean isLz;
  public List<ForumImage> images;
  public List<ForumVoice> voices;
  public List<ForumReply> replies;
  public int replyCount;
  public int floorNum;
  public int time;
  public int permission;
  public int isAnonymity;
  
  public ForumFloor(ForumFloor o)
  {
    this.id = o.id;
    
    this.name =o.name;
    this.avatar = o.avatar;
    this.gender = o.gender;
    this.threadId = o.threadId;
    this.userId = o.userId;
    this.content = o.content;
    this.isLz = o.isLz;
    this.images = o.images;
    this.voices = o.voices;
    // Only the reply list is new; the ForumReply objects in it are still shared, and images and
    // voices point to the same lists as o. A null o.replies makes addAll throw
    // NullPointerException.
    this.replies = new ArrayList<ForumReply>();
    this.replies.addAll(o.replies);
    this.replyCount = o.replyCount;
    this.floorNum = o.floorNum;
    this.time = o.time;
    this.permission = o.permission;
    this.isAnonymity = o.isAnonymity;
  }

  @Override
  public boolean insert() {
    return false;
  }
}
