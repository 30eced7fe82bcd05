/*
 * Button with display text, an action and request parameters. It can be written into and read back
 * from a Parcel, for example inside ForumThread's button list. The private Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.bravovex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ForumButton implements Parcelable {

  public String text;
  public String action;
  public ForumButtonParam requestParam;
  
  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<ForumButton> CREATOR = new Creator<ForumButton>() {

    @Override
    public ForumButton createFromParcel(Parcel source) {
      return new ForumButton(source);
    }

    @Override
    public ForumButton[] newArray(int size) {
      return new ForumButton[size];
    }
  };

  /**
   * requestParam is read with ForumButtonParam's class loader so the nested Parcelable's class can
   * be resolved; a null written by writeParcelable reads back as null.
   */
  private ForumButton(Parcel source) {
    text = source.readString();
    action = source.readString();
    requestParam = source.readParcelable(ForumButtonParam.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(text);
    dest.writeString(action);
    // writeParcelable records the class name before the object's own data, which lets
    // readParcelable recreate the right type.
    dest.writeParcelable(requestParam, 0);
  }
}
