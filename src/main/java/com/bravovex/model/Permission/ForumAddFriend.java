/*
 * Holds one permission setting: a text string plus its boolean value.
 */
package com.bravovex.model.Permission;

public class ForumAddFriend {
	public String text;
	public boolean value;
}
