package com.bravovex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bravovex.storage.ContactStorage;
import com.bravovex.storage.TalkStorage;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class Talk extends Model implements Parcelable {
	private static final long serialVersionUID = 7684935664435521304L;
	private static ConcurrentHashMap<Integer, Talk> talkMap;
	private static TalkStorage _storage;
	private static List<Talk> talkList;
	@Expose(deserialize = true, serialize = false)
	public JsonElement contact;
	@Expose(deserialize = false, serialize = false)
	public boolean countIn = false;
	public int id;
	public int toId;
	public int type;
	public int lastTime;
	public int unreadCount;
	public String lastContent;
	@Expose(deserialize = false, serialize = false)
	public int lastSentId;
	@Expose(deserialize = false, serialize = false)
	public int lastStatus;
	@Expose(deserialize = false, serialize = false)
	public Contact _contact;
	public int lastActive;
	public static int totalUnreadCount = -1;
	public String emName;

	public String getEmName() {
		return emName;
	}

	public void setEmName(String emName) {
		this.emName = emName;
	}

	public Talk() {
	}

	private Talk(Parcel in) {
		this.id = in.readInt();
		this.toId = in.readInt();
		this.type = in.readInt();
		this.lastTime = in.readInt();
		this.lastActive = in.readInt();
		this.unreadCount = in.readInt();
		this.lastContent = in.readString();
		this.lastSentId = in.readInt();
		this.lastStatus = in.readInt();
		this.emName = in.readString();
		this._contact = in.readParcelable(Contact.class.getClassLoader());
	}

	public static TalkStorage storage() {
		if (_storage == null)
			_storage = new TalkStorage();
		return _storage;
	}

	public static Talk fetchByEmName(String lordId) {
		return storage().fetchByEmName(lordId);
	}

	public static Talk fetchByToId(int toId) {
		return storage().fetchByToId(toId);
	}

	public static ConcurrentHashMap<Integer, Talk> map() {
		if (talkMap == null)
			talkMap = new ConcurrentHashMap<>();
		return talkMap;
	}

	public static Talk fromJSON(String dialogJSON) {
		Talk dialog = gson().fromJson(dialogJSON, Talk.class);
		if (dialog.toId <= 0 || dialog.id <= 0) {
			return null;
		} else {
			return dialog;
		}
	}

	public boolean isValid() {
		return id > 0 && toId > 0 && getContact() != null;
	}

	public void clearUnread() {
		if (countIn) {
			totalUnreadCount -= unreadCount;
		}
		countIn = true;
		unreadCount = 0;
		storage().setUnreadCount(id, 0);
		Message.clearUnread(id);
	}

	@Override
	public boolean insert() {
		boolean ret = false;
		ret = storage().save(this);
		if (ret) {
			synchronized (Talk.class) {
				Talk old = map().get(id);
				if (talkList != null) {
					if (old != null)
						talkList.remove(old);
					talkList.add(0, this);
				}
				map().put(id, this);
				totalUnreadCount += unreadCount;
			}
		}
		return ret;
	}

	public static Talk get(int id) {
		fetchTalkList();
		return map().get(id);
	}

	public static Talk getByEmName(String lordId) {
		fetchTalkList();
		// the map is keyed by talk id, so search its values by emName
		for (Talk d : map().values()) {
			if (lordId != null && lordId.equals(d.emName)) {
				return d;
			}
		}
		return null;
	}

	public boolean exist() {
		return toId > 0 ? storage().exist(toId) : false;
	}

	public boolean saveLastInfo(Message message) {
		if (message.isTicker()) {
			if (message.isSelf()) {
				this.lastContent = "[表情]";
			} else {
				this.lastContent = "发来一个表情";
			}
		} else {
			this.lastContent = message.content;
		}
		this.lastTime = message.time;
		this.lastActive = (int) (System.currentTimeMillis() / 1000);
		this.lastStatus = message.status;
		return storage().saveLast(this);
	}

	public void saveLastStatus(Message message) {
		this.lastStatus = message.status;
		storage().saveLastStatus(id, message.status);
	}

	static public List<Talk> fetchTalkList() {
		synchronized (Talk.class) {
			if (talkList == null) {
				talkList = storage().fetchTalkList();
				totalUnreadCount = 0;
				int now = (int) (System.currentTimeMillis() / 1000);
				for (Talk d : talkList) {
					map().put(d.id, d);
					// only talks active within the last day count toward the total
					if (now - d.lastActive <= 86400) {
						totalUnreadCount += d.unreadCount;
						d.countIn = true;
					} else {
						d.countIn = false;
					}
				}
			}
		}
		return talkList;
	}

	public void moveToFirst() {
		if (talkList != null) {
			synchronized (Talk.class) {
				talkList.remove(this);
				talkList.add(0, this);
			}
		}
	}

	public void delete() {
		if (id > 0) {
			boolean ret = storage().delete(id);
			if (ret) {
				synchronized (Talk.class) {
					map().remove(id);
					totalUnreadCount -= unreadCount;
					if (talkList != null)
						talkList.remove(this);
				}
			}
			Contact.storage();
			ContactStorage.delete(toId);
			Message.storage().deleteByDialogId(id);
		}
	}

	public static void clearAll() {
		synchronized (Talk.class) {
			talkMap = null;
		}
	}

	public String getName() {
		Contact c = getContact();
		return c != null ? c.getName() : null;
	}

	public String getAvatarUrl() {
		Contact c = getContact();
		return c != null ? c.getAvatar() : null;
	}

	public Contact getContact() {
		if (_contact == null) {
			if (contact != null) {
				try {
					_contact = gson().fromJson(contact, Contact.class);
					contact = null;
				} catch (JsonSyntaxException e) {
				}
			} else
				_contact = Contact.fetch(toId);
		}
		return _contact;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getToId() {
		return toId;
	}

	public void setToId(int toId) {
		this.toId = toId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLastTime() {
		return lastTime;
	}

	public void setLastTime(int lastTime) {
		this.lastTime = lastTime;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public String getLastContent() {
		return lastContent;
	}

	public void setLastContent(String lastContent) {
		this.lastContent = lastContent;
	}

	public static int getTotalUnreadCount() {
		if (totalUnreadCount < 0) {
			totalUnreadCount = 0;
		}
		return totalUnreadCount;
	}

	public static int refreshTotalUnreadCount() {
		int count = 0;
		if (talkList != null) {
			synchronized (Talk.class) {
				for (Talk d : talkList) {
					count += d.unreadCount;
				}
			}
		}
		totalUnreadCount = count;
		return count;
	}

	public void incrementUnread() {
		if (countIn) {
			totalUnreadCount++;
		} else {
			totalUnreadCount += unreadCount + 1;
		}
		countIn = true;
		unreadCount++;
		storage().increaseUnreadCount(id);
	}

	public static void clearDialogList() {
		talkList = null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeInt(this.toId);
		dest.writeInt(this.type);
		dest.writeInt(this.lastTime);
		dest.writeInt(this.lastActive);
		dest.writeInt(this.unreadCount);
		dest.writeString(this.lastContent);
		dest.writeInt(this.lastSentId);
		dest.writeInt(this.lastStatus);
		dest.writeString(emName);
		dest.writeParcelable(_contact, 0);
	}

	public static final Parcelable.Creator<Talk> CREATOR = new Parcelable.Creator<Talk>() {
		public Talk createFromParcel(Parcel in) {
			return new Talk(in);
		}

		public Talk[] newArray(int size) {
			return new Talk[size];
		}
	};
}
