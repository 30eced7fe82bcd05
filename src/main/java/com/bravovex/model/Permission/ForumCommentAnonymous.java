/*
 * Holds one permission setting as a text string and a boolean value.
 */
package com.bravovex.model.Permission;

public class ForumCommentAnonymous {
	public String text;
	public boolean value;
}
