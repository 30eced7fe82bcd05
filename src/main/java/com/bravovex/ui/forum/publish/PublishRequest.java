package com.bravovex.ui.forum.publish;

import android.app.Activity;
import android.content.Context;

import com.bravovex.model.Forum;

import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * A post to send in the background by PublishService: a multipart POST to url of the text
 * parameters and the files, with the notification texts to show while it runs and after, and the
 * screen (and forum) that a failed post reopens.
 */
public class PublishRequest {
	private final Context context;
	private final String url;
	private final ArrayList<NameValue> parameters = new ArrayList<NameValue>();
	private final ArrayList<FileToUpload> files = new ArrayList<FileToUpload>();
	private int notificationIconResourceId;
	private String notificationTitle;
	private String notificationMessage;
	private String notificationCompleted;
	private String notificationError;
	private boolean autoClearOnSuccess;
	private Forum forum;

	public PublishRequest(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	public void addParameter(String name, String value) {
		parameters.add(new NameValue(name, value));
	}

	public void addFileToUpload(String path, String parameterName, String fileName, String contentType) {
		files.add(new FileToUpload(path, parameterName, fileName, contentType));
	}

	/**
	 * iconResourceId and title for all the notifications; message while sending, completed after
	 * a success, error after a failure; autoClearOnSuccess removes the success notification.
	 */
	public void setNotificationConfig(int iconResourceId, String title, String message, String completed,
			String error, boolean autoClearOnSuccess) {
		this.notificationIconResourceId = iconResourceId;
		this.notificationTitle = title;
		this.notificationMessage = message;
		this.notificationCompleted = completed;
		this.notificationError = error;
		this.autoClearOnSuccess = autoClearOnSuccess;
	}

	/** The forum the post was written for; a failed post reopens its screen with it. */
	public void setForum(Forum forum) {
		this.forum = forum;
	}

	/** Throws when the url is not an http(s) address. */
	void validate() throws MalformedURLException {
		if (url == null || !url.startsWith("http")) {
			throw new MalformedURLException("not an http address: " + url);
		}
	}

	Context getContext() {
		return context;
	}

	/** The screen that made the request, reopened to retry; null when it was not an activity. */
	Class<?> getOriginClass() {
		return context instanceof Activity ? context.getClass() : null;
	}

	String getUrl() {
		return url;
	}

	ArrayList<NameValue> getParameters() {
		return parameters;
	}

	ArrayList<FileToUpload> getFilesToUpload() {
		return files;
	}

	int getNotificationIconResourceId() {
		return notificationIconResourceId;
	}

	String getNotificationTitle() {
		return notificationTitle;
	}

	String getNotificationMessage() {
		return notificationMessage;
	}

	String getNotificationCompleted() {
		return notificationCompleted;
	}

	String getNotificationError() {
		return notificationError;
	}

	boolean isAutoClearOnSuccess() {
		return autoClearOnSuccess;
	}

	Forum getForum() {
		return forum;
	}
}
