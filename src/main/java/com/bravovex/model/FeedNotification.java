/*
 * Plain data holder that bundles a feed notification's picture, floor and reply with the sender's
 * details and counters.
 */
package com.bravovex.model;

public class FeedNotification {
  public Feed picture;
  public FeedFloor floor;
  public int id;
  public int userId;
  public String name;
  public String avatar;
  public int time;
  public int type;
  public int likeNum;
  public FeedReply reply;  
}
