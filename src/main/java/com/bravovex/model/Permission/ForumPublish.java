/*
 * Holds one permission setting: a text string paired with a boolean flag.
 */
package com.bravovex.model.Permission;

public class ForumPublish {
	public String text;
	public boolean value;
}
