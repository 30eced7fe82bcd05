/*
 * Holds one permission setting, a text string with its boolean value.
 */
package com.bravovex.model.Permission;

public class ForumComment {
	public String text;
	public boolean value;
}
