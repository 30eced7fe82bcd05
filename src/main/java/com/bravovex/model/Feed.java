package com.bravovex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A picture on the photo wall ("trend"), with its owner and the first floors. The floors are not
 * parcelled; FeedUI loads them again by id.
 */
public class Feed implements Parcelable {
	public int id;
	public String url;
	public String description;
	public int width;
	public int height;
	public int likeCount;
	public int userLiked;
	public int time;
	public int userId;
	public String name;
	public String avatar;
	public int gender;
	public int isFriend;
	public int floorCount;
	public List<FeedFloor> floors;

	public Feed() {
	}

	/**
	 * Reads in the order writeToParcel writes.
	 */
	private Feed(Parcel source) {
		id = source.readInt();
		url = source.readString();
		description = source.readString();
		width = source.readInt();
		height = source.readInt();
		likeCount = source.readInt();
		userLiked = source.readInt();
		time = source.readInt();
		userId = source.readInt();
		name = source.readString();
		avatar = source.readString();
		gender = source.readInt();
		isFriend = source.readInt();
		floorCount = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(url);
		dest.writeString(description);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(likeCount);
		dest.writeInt(userLiked);
		dest.writeInt(time);
		dest.writeInt(userId);
		dest.writeString(name);
		dest.writeString(avatar);
		dest.writeInt(gender);
		dest.writeInt(isFriend);
		dest.writeInt(floorCount);
	}

	public static final Creator<Feed> CREATOR = new Creator<Feed>() {

		@Override
		public Feed createFromParcel(Parcel source) {
			return new Feed(source);
		}

		@Override
		public Feed[] newArray(int size) {
			return new Feed[size];
		}
	};
}
