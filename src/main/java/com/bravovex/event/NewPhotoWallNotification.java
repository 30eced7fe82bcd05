package com.bravovex.event;

/**
 * Posted with the number of unread photo-wall notifications.
 */
public class NewPhotoWallNotification {
	public int num;

	public NewPhotoWallNotification(int num) {
		this.num = num;
	}
}
