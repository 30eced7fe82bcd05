/*
 * A forum thread holding its title, content, media, floors, counters, owning forum and action
 * buttons. It is a Model for Gson JSON handling and a Parcelable for passing between Android
 * components. The Parcel constructor reads exactly the sequence writeToParcel writes, so a field
 * added to one side must go to the same position on the other, or every later read shifts. insert
 * returns false, so threads are not stored through Model.
 */
package com.bravovex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ForumThread extends Model implements Parcelable {

  private static final long serialVersionUID = -141632691342108534L;

  public int id;
  public String name;
  public int gender;
  public int userId;
  public String region;
  public String school;
  public String avatar;
  public String title;
  public String content;
  public List<ForumImage> images;
  public List<ForumVoice> voices;
  public List<ForumFloor> floors;
  public int floorCount;
  public int replyCount;
  public int likeCount;
  public int time;
  public int updateTime;
  public int permission;
  public Forum forum;
  public List<ForumButton> buttons;
  public int liked;
  public int isAnonymity;
  public boolean singleLargeImage;
  
  @Override
  public boolean insert() {
    return false;
  }
  
  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<ForumThread> CREATOR = new Creator<ForumThread>() {

    @Override
    public ForumThread createFromParcel(Parcel source) {
      return new ForumThread(source);
    }

    @Override
    public ForumThread[] newArray(int size) {
      return new ForumThread[size];
    }
  };

  /**
   * Only the fields read here cross a Parcel; voices, floors, updateTime and singleLargeImage come
   * back at their defaults (null, 0 or false).
   */
  private ForumThread(Parcel source) {
    id = source.readInt();
    name = source.readString();
    gender = source.readInt();
    userId = source.readInt();
    region = source.readString();
    school = source.readString();
    avatar = source.readString();
    title = source.readString();
    content = source.readString();
    // writeList writes -1 for a null list, so readArrayList returns null here. Otherwise each
    // element is read back with its recorded type, and the given class loader resolves ForumImage
    // or ForumButton.
    images = source.readArrayList(ForumImage.class.getClassLoader());
    buttons = source.readArrayList(ForumButton.class.getClassLoader());
    floorCount = source.readInt();
    replyCount = source.readInt();
    likeCount = source.readInt();
    time = source.readInt();
    permission = source.readInt();
    // Uses Forum's own Parcel format through Forum.CREATOR, so a change to Forum's field order
    // changes what this line reads.
    forum = source.readParcelable(Forum.class.getClassLoader());
    liked = source.readInt();
    isAnonymity = source.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeString(name);
    dest.writeInt(gender);
    dest.writeInt(userId);
    dest.writeString(region);
    dest.writeString(school);
    dest.writeString(avatar);
    dest.writeString(title);
    dest.writeString(content);
    dest.writeList(images);
    dest.writeList(buttons);
    dest.writeInt(floorCount);
    dest.writeInt(replyCount);
    dest.writeInt(likeCount);
    dest.writeInt(time);
    dest.writeInt(permission);
    dest.writeParcelable(forum, 0);
    dest.writeInt(liked);
    dest.writeInt(isAnonymity);
  }
}
