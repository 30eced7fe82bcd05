/*
 * Bundles six permission settings, each a text-and-boolean pair; unset fields stay null, so check
 * before reading a value.
 */
package com.bravovex.model.Permission;

public class Permission {
	public FeedCommentStrangers feedCommentStrangers;
	public ForumAddFriend forumAddFriend;
	public ForumComment forumComment;
	public ForumCommentAnonymous forumCommentAnonymous;
	public ForumPublish forumPublish;
	public ForumPublishPicture forumPublishPicture;
}
