package com.bravovex.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.bravovex.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Profile fields shared by a contact (and the user) and by a pair card. The ids are left to the
 * subclasses, because Pair's id is a String and a contact's an int.
 */
public abstract class ContactBase extends Model implements Parcelable {

	private static final long serialVersionUID = 5125846003186326237L;

	public String name;
	public String school;
	public String about;
	public String age;
	public String hobby;
	/** yyyy-MM-dd */
	public String birthday;
	public List<Picture> pictures = new ArrayList<Picture>();
	public String avatar;
	/** 1 male, 2 female */
	public int gender;
	public String emName;
	public String department;
	public String infomation;
	public String showId;

	public String getSchool() {
		return school;
	}

	/**
	 * Replaces the pictures with the given ones, in their order.
	 */
	public void updatePictures(Picture[] pictures) {
		this.pictures = new ArrayList<Picture>(Arrays.asList(pictures));
	}

	private static final int[] CONSTELLATIONS = { R.string.capricorn, R.string.aquarius,
			R.string.pisces, R.string.aries, R.string.taurus, R.string.gemini, R.string.cancer,
			R.string.leo, R.string.virgo, R.string.libra, R.string.scorpio, R.string.sagittarius };

	private static final int[] CONSTELLATIONS_B = { R.string.capricorn_b, R.string.aquarius_b,
			R.string.pisces_b, R.string.aries_b, R.string.taurus_b, R.string.gemini_b,
			R.string.cancer_b, R.string.leo_b, R.string.virgo_b, R.string.libra_b,
			R.string.scorpio_b, R.string.sagittarius_b };

	/**
	 * Last day of each month that still belongs to the sign starting in the month before.
	 */
	private static final int[] LAST_DAYS = { 19, 18, 20, 19, 20, 21, 22, 22, 22, 23, 22, 21 };

	/**
	 * Index into CONSTELLATIONS for a "yyyy-MM-dd" birthday, or -1 when it cannot be read.
	 */
	private static int constellationIndex(String birthday) {
		if (birthday == null) {
			return -1;
		}
		String[] parts = birthday.split("-");
		if (parts.length < 3) {
			return -1;
		}
		int month;
		int day;
		try {
			month = Integer.parseInt(parts[1].trim());
			day = Integer.parseInt(parts[2].trim());
		} catch (NumberFormatException e) {
			return -1;
		}
		if (month < 1 || month > 12) {
			return -1;
		}
		// January 1-19 is capricorn (0), January 20 on aquarius (1), ... December 22 on capricorn.
		int index = (day <= LAST_DAYS[month - 1]) ? month - 1 : month;
		return index % 12;
	}

	/**
	 * The zodiac sign of the birthday, e.g. "白羊座"; "" when the birthday cannot be read.
	 */
	public String constellation(String birthday, Context ctx) {
		int index = constellationIndex(birthday);
		return index < 0 ? "" : ctx.getString(CONSTELLATIONS[index]);
	}

	/**
	 * The short form of the sign shown on a pair card; "" when the birthday cannot be read.
	 */
	public String constellation2(String birthday, Context ctx) {
		int index = constellationIndex(birthday);
		return index < 0 ? "" : ctx.getString(CONSTELLATIONS_B[index]);
	}

	/**
	 * One picture on a user's picture wall.
	 */
	public static class Picture implements Parcelable, Serializable {
		private static final long serialVersionUID = -4273519026434611427L;

		public int id;
		public String url;
		public String description;
		public int width;
		public int height;
		public int position;
		public int likeCount;
		public int status;
		public int time;

		public Picture() {
		}

		/**
		 * Reads in the order writeToParcel writes.
		 */
		public Picture(Parcel in) {
			id = in.readInt();
			url = in.readString();
			description = in.readString();
			width = in.readInt();
			height = in.readInt();
			position = in.readInt();
			likeCount = in.readInt();
			status = in.readInt();
			time = in.readInt();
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
			dest.writeInt(position);
			dest.writeInt(likeCount);
			dest.writeInt(status);
			dest.writeInt(time);
		}

		public static final Parcelable.Creator<Picture> CREATOR = new Parcelable.Creator<Picture>() {

			@Override
			public Picture createFromParcel(Parcel source) {
				return new Picture(source);
			}

			@Override
			public Picture[] newArray(int size) {
				return new Picture[size];
			}
		};
	}
}
