/*
 * A paired person built on ContactBase, created from JSON, from a User's JSON or from a Parcel.
 * The weight field orders pairs through compareTo. The Parcel format is defined by writeToParcel
 * and fromParcel together, which must keep the same field order.
 */
package com.bravovex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * 配对模型 pair = finder = target: 扫到的人
 */
public class Pair extends ContactBase implements Comparable<Pair> {

  private static final long serialVersionUID = -518282644968465003L;

  /**
   * pictures starts as an empty list because fromParcel fills it in place with readList rather
   * than assigning a new list.
   */
  public Pair() {
      pictures = new ArrayList<Picture>();
  }
  
    /**
     * Converts by round-tripping through JSON: fields whose names match Pair's are copied, and the
     * rest keep their defaults.
     */
    public static Pair fromUser(User user) {
        return gson().fromJson(user.toJSON(), Pair.class);
    }

  public static Pair fromJSON(String jsonStr) {
    return gson().fromJson(jsonStr, Pair.class);
  }

  public String toJSON() {
    return gson().toJson(this);
  }

  public String id;
  public String title;
  public int isFan;
  public int contactId;

  @Expose(deserialize = false, serialize = false)
  public int weight = 0;
  
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * contactId and weight are not written, so a parcelled Pair comes back with both at 0.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(name);
    dest.writeString(school);
    dest.writeString(title);
    dest.writeString(about);
    dest.writeString(age);
    dest.writeString(hobby);
    dest.writeString(birthday);
    dest.writeInt(isFan);
    dest.writeList(pictures);
    dest.writeString(avatar);
  }
  
  /**
   * Reads fields in the order writeToParcel wrote them, appending pictures into the list the
   * constructor created.
   */
  public static Pair fromParcel(Parcel dest) {
    Pair pair = new Pair();
    pair.id = dest.readString();
    pair.name = dest.readString();
    pair.school = dest.readString();
    pair.title = dest.readString();
    pair.about = dest.readString();
    pair.age = dest.readString();
    pair.hobby = dest.readString();
    pair.birthday = dest.readString();
    pair.isFan = dest.readInt();
    dest.readList(pair.pictures, ContactBase.Picture.class.getClassLoader());
    pair.avatar = dest.readString();
    return pair;
  }

  public static final Creator<Pair> CREATOR = new Creator<Pair>() {

    @Override
    public Pair createFromParcel(Parcel source) {
      return Pair.fromParcel(source);
    }

    @Override
    public Pair[] newArray(int size) {
      return new Pair[size];
    }
  };

  @Override
  public int compareTo(Pair other) {
    // Sorts by ascending weight: weights 3 and 5 give -2, so the first sorts first.
    return weight - other.weight;
  }

  @Override
  public boolean insert() {
    return false;
  }
}
