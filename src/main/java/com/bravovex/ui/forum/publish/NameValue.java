/*
 * Parcelable name and value for one text part of a multipart post, carried through both the
 * service intent and the retry intent.
 */
package com.bravovex.ui.forum.publish;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One text field of a PublishRequest. The value may be null.
 */
public final class NameValue implements Parcelable {
	private final String name;
	/**
	 * May be null; PublishService sends a null value as an empty part.
	 */
	private final String value;

	public NameValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the reads in createFromParcel.
		dest.writeString(name);
		dest.writeString(value);
	}

	public static final Parcelable.Creator<NameValue> CREATOR = new Parcelable.Creator<NameValue>() {
		@Override
		public NameValue createFromParcel(Parcel in) {
			// Arguments evaluate left to right, so name is read before value.
			return new NameValue(in.readString(), in.readString());
		}

		@Override
		public NameValue[] newArray(int size) {
			return new NameValue[size];
		}
	};
}
