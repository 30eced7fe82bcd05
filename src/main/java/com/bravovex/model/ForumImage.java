package com.bravovex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image of a thread or floor. loaded is set on the client once the full image has been shown.
 */
public class ForumImage extends Model implements Parcelable {
	private static final long serialVersionUID = 2926384160751346023L;

	public String url;
	public int width;
	public int height;
	public boolean loaded;

	public ForumImage() {
	}

	/**
	 * Reads in the order writeToParcel writes.
	 */
	private ForumImage(Parcel source) {
		url = source.readString();
		width = source.readInt();
		height = source.readInt();
		loaded = source.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(loaded ? 1 : 0);
	}

	public static final Creator<ForumImage> CREATOR = new Creator<ForumImage>() {

		@Override
		public ForumImage createFromParcel(Parcel source) {
			return new ForumImage(source);
		}

		@Override
		public ForumImage[] newArray(int size) {
			return new ForumImage[size];
		}
	};

	/**
	 * Images are never stored locally.
	 */
	@Override
	public boolean insert() {
		return false;
	}
}
