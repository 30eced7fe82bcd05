/*
 * The backend stand-in's in-memory data (see Backend): accounts, their sign-in identities and
 * sessions, starting from the seeded accounts in seed.json.
 */
package com.bravovex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Store {
	public static final int E_LOGIN_REQUIRE = 10006;

	final Map<Integer, Account> accounts = new ConcurrentHashMap<Integer, Account>();
	/** The server's address, put before the seeded image paths. */
	final String base;
	private final Map<String, Integer> sessions = new ConcurrentHashMap<String, Integer>();
	private int nextId = 1000;

	/** base: the server's address, put before the seeded image paths. */
	Store(String base) {
		this.base = base;
		JsonObject seed = JsonParser.parseReader(new InputStreamReader(
				Store.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement e : seed.getAsJsonArray("accounts")) {
			JsonObject o = e.getAsJsonObject();
			Account a = Backend.GSON.fromJson(o, Account.class);
			if (a.avatar != null) {
				a.avatar = base + a.avatar;
			}
			for (JsonObject picture : a.pictures) {
				picture.addProperty("url", base + picture.get("url").getAsString());
			}
			for (JsonElement i : o.getAsJsonArray("identities")) {
				a.identities.add(i.getAsString());
			}
			JsonArray contacts = o.getAsJsonArray("contacts");
			if (contacts != null) {
				for (JsonElement c : contacts) {
					a.contacts.add(c.getAsInt());
				}
			}
			a.blocked = o.has("blocked") ? o.get("blocked").getAsString() : null;
			accounts.put(a.id, a);
		}
	}

	public synchronized Account byIdentity(String identity) {
		for (Account a : accounts.values()) {
			if (a.identities.contains(identity)) {
				return a;
			}
		}
		return null;
	}

	public synchronized Account create(String identity, String name) {
		Account a = new Account();
		a.id = nextId++;
		a.name = name;
		a.showId = String.valueOf(a.id);
		a.identities.add(identity);
		accounts.put(a.id, a);
		return a;
	}

	/** Opens a session for the account; its id goes into the session cookie. */
	public String openSession(Account a) {
		String id = UUID.randomUUID().toString();
		sessions.put(id, a.id);
		return id;
	}

	public void closeSession(String session) {
		if (session != null) {
			sessions.remove(session);
		}
	}

	/** The signed-in account of a call; without a session the call answers 10006. */
	public Account user(Backend.Call call) throws Backend.ApiError {
		Integer id = call.session == null ? null : sessions.get(call.session);
		if (id == null) {
			throw new Backend.ApiError(E_LOGIN_REQUIRE, "请先登录");
		}
		return accounts.get(id);
	}
}
