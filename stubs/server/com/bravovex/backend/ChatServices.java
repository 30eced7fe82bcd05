/*
 * The backend stand-in's chat services (see Backend): one dialog for each pair of contacts, the
 * messages written into a dialog (kept for the other party), the contact lookups, deleting a
 * contact.
 */
package com.bravovex.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatServices {
	static final int E_NO_DIALOG = 10401;
	static final int E_NOT_CONTACT = 10402;
	static final int E_NO_USER = 10403;

	/** A dialog between two accounts; its messages wait for the party they were written to. */
	static class Dialog {
		final int id;
		final int a;
		final int b;
		final List<JsonObject> messages = new ArrayList<JsonObject>();

		Dialog(int id, int a, int b) {
			this.id = id;
			this.a = a;
			this.b = b;
		}

		int other(int account) {
			return account == a ? b : a;
		}
	}

	private static ChatServices instance;

	private final Map<String, Dialog> byPair = new HashMap<String, Dialog>();
	private final Map<Integer, Dialog> byId = new HashMap<Integer, Dialog>();
	private int nextDialogId = 5000;
	private int nextMessageId = 1;

	static void register(Backend b, Store store) {
		ChatServices chat = new ChatServices();
		instance = chat;
		seed(store);

		b.route("/service/dialoglist", call -> {
			Account me = store.user(call);
			List<Map<String, Object>> dialogs = new ArrayList<Map<String, Object>>();
			for (int id : me.contacts) {
				Account contact = store.accounts.get(id);
				Dialog d = chat.dialog(me.id, id);
				Map<String, Object> dialog = new HashMap<String, Object>();
				dialog.put("id", d.id);
				dialog.put("toId", id);
				dialog.put("contact", contact);
				dialogs.add(dialog);
			}
			return Services.one("dialogs", dialogs);
		});

		b.route("/service/messagewrite", call -> {
			Account me = store.user(call);
			Dialog d = chat.byId(call.param("id"));
			if (d == null || (d.a != me.id && d.b != me.id)) {
				throw new Backend.ApiError(E_NO_DIALOG, "对话不存在");
			}
			int to = d.other(me.id);
			if (!me.contacts.contains(to)) {
				throw new Backend.ApiError(E_NOT_CONTACT, "对方已不是你的联系人");
			}
			JsonObject m = new JsonObject();
			synchronized (chat) {
				m.addProperty("id", chat.nextMessageId++);
			}
			m.addProperty("dialogId", d.id);
			m.addProperty("fromId", me.id);
			m.addProperty("toId", to);
			m.addProperty("content", call.param("content"));
			m.addProperty("format", Integer.parseInt(call.param("format")));
			m.addProperty("time", (int) (System.currentTimeMillis() / 1000));
			synchronized (d) {
				d.messages.add(m);
			}
			return null;
		});

		b.route("/service/user/getContact", call -> {
			store.user(call);
			Account contact = store.accounts.get(Integer.parseInt(call.param("id")));
			if (contact == null) {
				for (Account a : store.accounts.values()) {
					if (a.emName != null && a.emName.equals(call.param("emName"))) {
						contact = a;
					}
				}
			}
			if (contact == null) {
				throw new Backend.ApiError(E_NO_USER, "用户不存在");
			}
			return Services.one("contact", contact);
		});



	}

	/** Adds the chat part's accounts of seed-chat.json, as Store reads seed.json. */
	private static void seed(Store store) {
		JsonObject seed = JsonParser.parseReader(new InputStreamReader(
				ChatServices.class.getResourceAsStream("seed-chat.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement e : seed.getAsJsonArray("accounts")) {
			JsonObject o = e.getAsJsonObject();
			Account a = Backend.GSON.fromJson(o, Account.class);
			a.avatar = store.base + a.avatar;
			for (JsonObject picture : a.pictures) {
				picture.addProperty("url", store.base + picture.get("url").getAsString());
			}
			for (JsonElement i : o.getAsJsonArray("identities")) {
				a.identities.add(i.getAsString());
			}
			for (JsonElement c : o.getAsJsonArray("contacts")) {
				a.contacts.add(c.getAsInt());
			}
			store.accounts.put(a.id, a);
		}
	}

	/** The dialog of two accounts, made on first use; both see the same id. */
	private synchronized Dialog dialog(int x, int y) {
		String key = Math.min(x, y) + "-" + Math.max(x, y);
		Dialog d = byPair.get(key);
		if (d == null) {
			d = new Dialog(nextDialogId++, x, y);
			byPair.put(key, d);
			byId.put(d.id, d);
		}
		return d;
	}

	/** The dialog id of two accounts (made on first use). */
	public static int dialogId(int x, int y) {
		return instance.dialog(x, y).id;
	}

	/** The other account of a dialog that the account takes part in, or 0. */
	static int partner(int account, String dialogId) {
		Dialog d = instance.byId(dialogId);
		return d == null || (d.a != account && d.b != account) ? 0 : d.other(account);
	}

	private synchronized Dialog byId(String id) {
		try {
			return byId.get(Integer.parseInt(id));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The messages written to an account, oldest first, for the push that delivers them. */
	public static List<JsonObject> messagesFor(int account) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		synchronized (instance) {
			for (Dialog d : instance.byId.values()) {
				synchronized (d) {
					for (JsonObject m : d.messages) {
						if (m.get("toId").getAsInt() == account) {
							out.add(m);
						}
					}
				}
			}
		}
		out.sort((m1, m2) -> m1.get("id").getAsInt() - m2.get("id").getAsInt());
		return out;
	}

}
