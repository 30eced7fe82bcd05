/*
 * Data holder for a reply under a feed picture, carrying details of both the author and the person
 * addressed. Its only constructor copies every field from another instance.
 */
package com.bravovex.model;

public class FeedReply {
  public int floorId;
  public int toId;
  public String toName;
  public int id;
  public int pictureId;
  public int userId;
  public int gender;
  public String name;
  public String avatar;
  public String content;
  public int time;
  public int permission;
  public String school;
  public String region;
  
  /**
   * Field-by-field shallow copy; the String fields share references, which is harmless because
   * strings are immutable. Passing null throws NullPointerException on the first field read.
   */
  public FeedReply(FeedReply relpy) {
    floorId = relpy.floorId;
    toId = relpy.toId;
    toName = relpy.toName;
    id = relpy.id;
    pictureId = relpy.pictureId;
    userId = relpy.userId;
    gender = relpy.gender;
    name = relpy.name;
    avatar = relpy.avatar;
    content = relpy.content;
    time = relpy.time;
    permission = relpy.permission;
    school = relpy.school;
    region = relpy.region;
  }
  
}
