package com.bravovex.event;

/**
 * Posted by the new-feed push with the count of each kind of new item; 0 means none.
 */
public class NewFeed {
	public int newFeed;
	public int forum;
	public int biaobai;
	public int pictureFeed;
}
