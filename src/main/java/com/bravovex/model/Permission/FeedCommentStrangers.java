/*
 * Holds one permission setting as a text string paired with a boolean value.
 */
package com.bravovex.model.Permission;

public class FeedCommentStrangers {
	public String text;
	public boolean value;
}
