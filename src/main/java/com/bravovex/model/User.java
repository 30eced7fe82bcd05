/*
 * Represents the logged-in user and keeps one cached copy of it, backed by UserStorage. The static
 * helpers go through current(User), which returns the cache (loading it from storage on first use)
 * or replaces and persists it. logout clears storage, cookies and the cache under the same class
 * lock. Instances convert to and from JSON through the inherited gson().
 */
package com.bravovex.model;

import android.util.Log;

import com.bravovex.base.Preference;
import com.bravovex.model.Permission.Permission;
import com.bravovex.net.Api;
import com.bravovex.storage.Storage;
import com.bravovex.storage.UserStorage;
import com.google.gson.JsonSyntaxException;

import java.util.Hashtable;

public class User extends Contact {
	private static final long serialVersionUID = 3879980927117801685L;
	public String phoneNum;
	public String wxId;
	public String qqId;
	public long rennId;
	public int showFriend;
	public int loginTime;
	public Permission permission;
	public String emPassword;
	public String firstAlertMessage;
	public Hashtable hashtable;
	private static User _current = null;

	public FilterDescription[] filterDescription;

	/**
	 * Lazily creates a two-slot array whose entries start null, so callers always get a non-null
	 * array even when none was set.
	 */
	public FilterDescription[] getFilterDescription() {
		if (filterDescription == null) {
			filterDescription = new FilterDescription[2];
		}
		return filterDescription;
	}

	public void setFilterDescription(FilterDescription[] filterDescription) {
		this.filterDescription = filterDescription;
	}

	/**
	 * Returns null when the JSON is malformed, after logging the parse error with an empty tag, so
	 * callers must check for null.
	 */
	public static User fromJSON(String userJSON) {
		User user = null;
		try {
			user = gson().fromJson(userJSON, User.class);
		} catch (JsonSyntaxException e) {
			Log.d("", e.toString());
		}
		return user;
	}

	public static User current() {
		return current(null);
	}

	public static boolean isLoggedIn() {
		return current(null) != null;
	}

	/**
	 * Returns 0 when no user is cached or stored.
	 */
	public static int id() {
		User user = current(null);
		return (user != null) ? user.id : 0;
	}

	/**
	 * True only when a user exists and its gender field equals 2.
	 */
	public static boolean isFemale() {
		User user = current(null);
		return (user != null) && (user.gender == 2);
	}

	/**
	 * With null it reads the cache, or on a miss the stored user; if storage has none, the cache
	 * stays null and later calls try storage again. With a user it replaces the cache and saves
	 * it.
	 */
	synchronized static public User current(User user) {
		if (user == null) {
			if (_current != null)
				user = _current;
			else
				user = _current = UserStorage.fetchCurrent();
		} else {
			user = _current = user;
			UserStorage.saveCurrent(user);
		}
		return user;
	}

	public String toJSON() {
		return gson().toJson(this);
	}

	/**
	 * Saves through storage only; _current is not touched, so current() keeps returning the object
	 * it already holds.
	 */
	@Override
	public boolean insert() {
		return UserStorage.saveCurrent(this);
	}

	/**
	 * Holding the same class lock as current() means no current() call can run between these steps
	 * and refill the cache mid-logout.
	 */
	synchronized public static void logout() {
		UserStorage.clearCurrent();
		Storage.helper(null, true);
		Preference.setBoundSuccess(false);
		Api.get().clearCookie();
		_current = null;
	}
}
