package com.bravovex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A comment (floor) on a photo-wall picture, with the replies to it.
 */
public class FeedFloor {
	public int id;
	public int pictureId;
	public int userId;
	public String name;
	public String avatar;
	public String content;
	public int time;
	public int floorNum;
	public int replyCount;
	public List<FeedReply> replies;

	public FeedFloor() {
	}

	/**
	 * Copies the fields; the copy gets its own replies list (empty when floor has none), holding
	 * the same reply objects.
	 */
	public FeedFloor(FeedFloor floor) {
		id = floor.id;
		pictureId = floor.pictureId;
		userId = floor.userId;
		name = floor.name;
		avatar = floor.avatar;
		content = floor.content;
		time = floor.time;
		floorNum = floor.floorNum;
		replyCount = floor.replyCount;
		replies = new ArrayList<FeedReply>();
		if (floor.replies != null) {
			replies.addAll(floor.replies);
		}
	}
}
