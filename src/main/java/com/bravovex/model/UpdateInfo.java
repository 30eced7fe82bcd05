package com.bravovex.model;

/**
 * A released version of the app, as the server offers it: the update dialog shows title and
 * description, and url is where the package is downloaded.
 */
public class UpdateInfo {
	public int versionCode;
	public String versionName;
	public String title;
	public String description;
	public String url;

	public int getVersionCode() {
		return versionCode;
	}
}
