/*
 * An account of the backend stand-in (see Backend). Its public fields are the User JSON that the
 * app reads; transient fields are the server's own and never leave it.
 */
package com.bravovex.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Account {
	public int id;
	public String name;
	public String namePY;
	public int gender;
	public String avatar;
	public String school;
	public int schoolId;
	public String age;
	public String birthday;
	public String about;
	public String hobby;
	public String showId;
	public String emName;
	public String emPassword;
	public int loginTime;
	public long rennId;
	public String qqId;
	public String wxId;
	public String phoneNum;
	public JsonObject permission;
	public List<JsonObject> pictures = new ArrayList<JsonObject>();

	/** Sign-in identities, "renren:uid", "qq:openid" or "weixin:code". */
	transient Set<String> identities = new LinkedHashSet<String>();
	/** Ids of the accounts in this one's contact list. */
	transient Set<Integer> contacts = new LinkedHashSet<Integer>();
	/** Why this account may not sign in, or null. */
	transient String blocked;
	/** A moderator silenced it: it may not reply in the forum. */
	transient boolean silenced;
	/** A moderator took it out of the pair queue: nobody is recommended it. */
	transient boolean outOfQueue;
}
