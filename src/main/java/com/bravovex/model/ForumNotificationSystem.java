/*
 * System notice about a thread: sender name and avatar, time, text and link.
 */
package com.bravovex.model;

public class ForumNotificationSystem {
  public int threadId;
  public String fromUserName;
  public int time;
  public String content;
  public String fromUserAvatar;
  public String url;
}
