/*
 * Carries a boolean uploaded flag with a URL string and integer width and height.
 */
package com.bravovex.model;

public class UploadParam {
	public boolean uploaded;
	public String url;
	public int width;
	public int height;
}
