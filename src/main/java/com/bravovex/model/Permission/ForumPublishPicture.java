/*
 * Holds one permission setting, a text string alongside its boolean value.
 */
package com.bravovex.model.Permission;

public class ForumPublishPicture {
	public String text;
	public boolean value;
}
