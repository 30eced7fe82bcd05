package com.bravovex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a ForumButton opens: a thread (id), a forum, or a link (url), depending on its action.
 */
public class ForumButtonParam implements Parcelable {

	public String id;
	public Forum forum;
	public String url;

	public ForumButtonParam() {
	}

	/**
	 * Reads in the order writeToParcel writes.
	 */
	private ForumButtonParam(Parcel source) {
		id = source.readString();
		forum = source.readParcelable(Forum.class.getClassLoader());
		url = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeParcelable(forum, 0);
		dest.writeString(url);
	}

	public static final Creator<ForumButtonParam> CREATOR = new Creator<ForumButtonParam>() {

		@Override
		public ForumButtonParam createFromParcel(Parcel source) {
			return new ForumButtonParam(source);
		}

		@Override
		public ForumButtonParam[] newArray(int size) {
			return new ForumButtonParam[size];
		}
	};
}
