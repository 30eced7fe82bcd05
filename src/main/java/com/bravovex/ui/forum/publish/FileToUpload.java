/*
 * Parcelable description of one file to send. PublishService writes its part name, file name and
 * type into the multipart part header and streams the bytes found at path. It travels inside both
 * the service intent and the retry intent, so it must survive parcelling intact.
 */
package com.bravovex.ui.forum.publish;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file of a PublishRequest: the file at path, sent as the part parameterName with the file
 * name fileName and the type contentType.
 */
public class FileToUpload implements Parcelable {
	/**
	 * Local filesystem path. PublishService opens it with FileInputStream and also uses its length
	 * to size the whole body.
	 */
	private final String path;
	private final String parameterName;
	private final String fileName;
	private final String contentType;

	public FileToUpload(String path, String parameterName, String fileName, String contentType) {
		this.path = path;
		this.parameterName = parameterName;
		this.fileName = fileName;
		this.contentType = contentType;
	}

	public String getPath() {
		return path;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getContentType() {
		return contentType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here must match the read order in createFromParcel; swapping two writes
	 * would swap the two values.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(path);
		dest.writeString(parameterName);
		dest.writeString(fileName);
		dest.writeString(contentType);
	}

	public static final Parcelable.Creator<FileToUpload> CREATOR = new Parcelable.Creator<FileToUpload>() {
		@Override
		public FileToUpload createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the four reads come back in the order
			// writeToParcel wrote them.
			return new FileToUpload(in.readString(), in.readString(), in.readString(), in.readString());
		}

		@Override
		public FileToUpload[] newArray(int size) {
			return new FileToUpload[size];
		}
	};
}
