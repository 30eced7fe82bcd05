/*
 * Forum entries come from a JSON array string kept in preferences, with a process-wide cached
 * list, and are passed between Android components as Parcelables. saveForumList stores new JSON
 * and drops the cache, so the next fetchList call parses it again. Changes saved this way only
 * show up through a later fetchList call, never through a list already handed out. The Parcel
 * constructor and writeToParcel must read and write fields in the same order.
 */
package com.bravovex.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bravovex.base.Preference;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class Forum implements Parcelable {

  /**
   * Cache shared by fetchList and saveForumList; null means the preferences JSON still has to be
   * parsed.
   */
  @Expose(deserialize = false, serialize = false)
  public static ArrayList<Forum> forumList;

  public String id;
  public String url;
  public String name;
  public String image;
  public int type;
  public int publish;
  public String description;
  public String statisticalInfo;
  
  public String hint;
  public Integer status;
  
  /**
   * Returns the cache when present. Otherwise it parses the stored JSON. An empty stored string
   * leaves the cache null and returns null. A literal JSON null or an empty array yields an empty
   * list.
   */
  public static ArrayList<Forum> fetchList() {
    if (null != forumList) {
      return forumList;
    } else {
      String jsonstr = Preference.getForumList();
      if (!TextUtils.isEmpty(jsonstr)) {
        try {
          Forum[] temp = Model.gson().fromJson(jsonstr, Forum[].class);
          // The list is created only after fromJson succeeds, so a JsonSyntaxException leaves
          // forumList null and the method returns null; the next call retries the parse.
          forumList = new ArrayList<Forum>();
          if (null != temp && temp.length > 0) {
            for (Forum f: temp) {
              forumList.add(f);
            }
          }
        } catch (JsonSyntaxException e) {
          e.printStackTrace();
        }
      }
    }
    return forumList;
  }

  public static void saveForumList(String jsonstr) {
    Preference.setForumList(jsonstr);
    // Clearing the cache forces the next fetchList to rebuild from the JSON just saved.
    forumList = null;
  }

  
  
  /**
   * 构造函数
   */
  public Forum() {
  }
  
  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<Forum> CREATOR = new Creator<Forum>() {

    @Override
    public Forum createFromParcel(Parcel source) {
      return new Forum(source);
    }

    @Override
    public Forum[] newArray(int size) {
      return new Forum[size];
    }
  };

  /**
   * Reads in the exact order writeToParcel writes. image, hint and status are not part of the
   * parcel, so they stay at their defaults after a round trip.
   */
  private Forum(Parcel source) {
    id = source.readString();
    url = source.readString();
    name = source.readString();
    type = source.readInt();
    publish = source.readInt();
    description = source.readString();
    statisticalInfo = source.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(url);
    dest.writeString(name);
    dest.writeInt(type);
    dest.writeInt(publish);
    dest.writeString(description);
    dest.writeString(statisticalInfo);
  }
}
