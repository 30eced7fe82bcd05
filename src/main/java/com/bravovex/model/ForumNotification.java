/*
 * Groups the system notice, floor, reply and the thread, floor or reply they target for one forum
 * notification.
 */
package com.bravovex.model;

public class ForumNotification {
  public ForumNotificationSystem system;
  public ForumFloor floor;
  public ForumFloor toFloor;
  public ForumThread toThread;
  public ForumReply reply;
  public ForumReply toReply;  
}
