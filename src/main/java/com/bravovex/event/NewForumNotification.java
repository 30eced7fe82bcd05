package com.bravovex.event;

/**
 * Posted with the number of unread forum notifications.
 */
public class NewForumNotification {
	public int num;

	public NewForumNotification(int num) {
		this.num = num;
	}
}
