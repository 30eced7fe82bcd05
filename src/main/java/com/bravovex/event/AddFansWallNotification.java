package com.bravovex.event;

/**
 * Posted with the number of new fans.
 */
public class AddFansWallNotification {
	public int num;

	public AddFansWallNotification(int num) {
		this.num = num;
	}
}
