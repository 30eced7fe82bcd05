package com.bravovex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bravovex.storage.ContactStorage;

/**
 * A person the user can chat with, stored in the contact table. The user himself is a Contact
 * too (User).
 */
public class Contact extends ContactBase {

	private static final long serialVersionUID = -3630718718163302853L;

	private static ContactStorage _storage;

	public int id;
	public String namePY;
	public String location;
	public String year;
	public int schoolId;
	public int type;
	public int emotionalState;
	public int emEnabled;

	public int unreadCount;
	public String lastContent;
	public int lastTime;
	public int lastActive;
	public int lastStatus;

	public int isFan;
	public int isFollow;
	public int isFriend;
	public int followCount;

	public Contact() {
	}

	public static synchronized ContactStorage storage() {
		if (_storage == null) {
			_storage = new ContactStorage();
		}
		return _storage;
	}

	/**
	 * The stored contact with this id, or null.
	 */
	public static Contact fetch(int id) {
		return storage().fetchById(id);
	}

	/**
	 * The stored contact with this chat name, or null.
	 */
	public static Contact fetchByEmName(String emName) {
		return storage().fetchByEmName(emName);
	}

	/**
	 * Saves this contact, replacing a stored one with the same id.
	 */
	@Override
	public boolean insert() {
		return storage().save(this);
	}

	/**
	 * Also writes the pictures to the stored contact with this id, if there is one.
	 */
	@Override
	public void updatePictures(Picture[] pictures) {
		super.updatePictures(pictures);
		storage().updatePictures(id, pictures);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getEmName() {
		return emName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(namePY);
		dest.writeInt(gender);
		dest.writeString(age);
		dest.writeString(location);
		dest.writeString(year);
		dest.writeString(school);
		dest.writeInt(schoolId);
		dest.writeInt(type);
		dest.writeInt(emotionalState);
		dest.writeString(department);
		dest.writeString(avatar);
		dest.writeList(pictures);
		dest.writeString(emName);
		dest.writeInt(emEnabled);
		dest.writeInt(unreadCount);
		dest.writeString(lastContent);
		dest.writeInt(lastTime);
		dest.writeInt(lastActive);
		dest.writeInt(lastStatus);
		dest.writeString(birthday);
		dest.writeString(about);
		dest.writeString(hobby);
		dest.writeString(infomation);
		dest.writeString(showId);
		dest.writeInt(isFan);
		dest.writeInt(isFollow);
		dest.writeInt(isFriend);
		dest.writeInt(followCount);
	}

	/**
	 * Reads in exactly the order writeToParcel writes.
	 */
	protected Contact(Parcel in) {
		id = in.readInt();
		name = in.readString();
		namePY = in.readString();
		gender = in.readInt();
		age = in.readString();
		location = in.readString();
		year = in.readString();
		school = in.readString();
		schoolId = in.readInt();
		type = in.readInt();
		emotionalState = in.readInt();
		department = in.readString();
		avatar = in.readString();
		in.readList(pictures, Picture.class.getClassLoader());
		emName = in.readString();
		emEnabled = in.readInt();
		unreadCount = in.readInt();
		lastContent = in.readString();
		lastTime = in.readInt();
		lastActive = in.readInt();
		lastStatus = in.readInt();
		birthday = in.readString();
		about = in.readString();
		hobby = in.readString();
		infomation = in.readString();
		showId = in.readString();
		isFan = in.readInt();
		isFollow = in.readInt();
		isFriend = in.readInt();
		followCount = in.readInt();
	}

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {

		@Override
		public Contact createFromParcel(Parcel source) {
			return new Contact(source);
		}

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};
}
