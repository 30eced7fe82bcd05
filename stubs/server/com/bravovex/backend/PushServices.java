/*
 * The backend stand-in's pushes (see Backend): the push client id that each device binds to its
 * signed-in account (/service/user/bindGeTui), the pushes that the events of the other services
 * queue for an account (push), and the read marks the app sends back (/service/readnotification).
 * A push goes to every client id bound to its account, or waits for the account's next bind when
 * none is. The Getui stand-in of the app (com.igexin.sdk.PushManager) asks for what is queued for
 * its client id at /getui/pull?clientid=..., which holds the request up to a second while nothing
 * is queued and answers a JSON array of payload texts.
 */
package com.bravovex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushServices {
	/** How long a pull waits for a push, in milliseconds. */
	static final int HOLD = 1000;

	private static PushServices instance;

	private final Store store;
	/** Client id → the account bound to it. */
	private final Map<String, Integer> bindings = new HashMap<String, Integer>();
	/** Client id → the payloads not yet pulled. */
	private final Map<String, List<String>> queues = new HashMap<String, List<String>>();
	/** Account → the payloads queued while no client id was bound to it. */
	private final Map<Integer, List<String>> waiting = new HashMap<Integer, List<String>>();
	/** Push id → its account; the ids the account has marked read. */
	private final Map<Integer, Integer> owners = new HashMap<Integer, Integer>();
	private final Set<Integer> read = new HashSet<Integer>();
	/** Every readnotification request's id list, as sent. */
	private final List<String> readRequests = new ArrayList<String>();
	/** Account → fans that followed it since it last listed its fans. */
	private final Map<Integer, Integer> newFans = new HashMap<Integer, Integer>();
	/** Account → forum and picture-wall notifications since it last listed them. */
	private final Map<Integer, Integer> forumNotifications = new HashMap<Integer, Integer>();
	private final Map<Integer, Integer> photoNotifications = new HashMap<Integer, Integer>();
	private int nextId = 1;

	private PushServices(Store store) {
		this.store = store;
	}

	static void register(Backend b, Store store) {
		instance = new PushServices(store);
		final PushServices s = instance;

		b.route("/service/user/bindGeTui", call -> {
			s.bind(call.param("clientId"), store.user(call).id);
			return null;
		});

		// Marks the pushes of the signed-in account whose ids are listed ("1,2,3") as read.
		b.route("/service/readnotification", call -> {
			Account a = store.user(call);
			synchronized (s) {
				s.readRequests.add(call.param("id"));
				for (String id : call.param("id").split(",")) {
					Integer push = id.isEmpty() ? null : Integer.valueOf(id.trim());
					if (push != null && Integer.valueOf(a.id).equals(s.owners.get(push))) {
						s.read.add(push);
					}
				}
			}
			return null;
		});

		b.context("/getui/pull", s::pull);
	}

	/**
	 * Queues a push for an account: payload is what the app's NotificationConsumer reads ("type"
	 * and that type's keys); it gets its "id" here. Returns the id.
	 */
	public static int push(int accountId, JsonObject payload) {
		synchronized (instance) {
			int id = instance.nextId++;
			payload.addProperty("id", id);
			instance.owners.put(id, accountId);
			String text = payload.toString();
			boolean bound = false;
			for (Map.Entry<String, Integer> e : instance.bindings.entrySet()) {
				if (e.getValue() == accountId) {
					instance.queue(e.getKey()).add(text);
					bound = true;
				}
			}
			if (!bound) {
				List<String> list = instance.waiting.get(accountId);
				if (list == null) {
					list = new ArrayList<String>();
					instance.waiting.put(accountId, list);
				}
				list.add(text);
			}
			instance.notifyAll();
			return id;
		}
	}

	/**
	 * a and c liked each other: each gets the talk with the other (type 4), and the other leaves
	 * its pair queue (type 10).
	 */
	public static void paired(Account a, Account c) {
		int dialog = ChatServices.dialogId(a.id, c.id);
		for (Account[] two : new Account[][] { { a, c }, { c, a } }) {
			JsonObject talk = new JsonObject();
			talk.addProperty("id", dialog);
			talk.addProperty("toId", two[1].id);
			talk.addProperty("emName", two[1].emName);
			talk.add("contact", Backend.GSON.toJsonTree(two[1]));
			JsonArray dialogs = new JsonArray();
			dialogs.add(talk);
			JsonObject success = payload(4);
			success.add("dialogs", dialogs);
			push(two[0].id, success);

			JsonObject queue = payload(10);
			queue.add("addUsers", new JsonArray());
			JsonArray deleteIds = new JsonArray();
			deleteIds.add(String.valueOf(two[1].id));
			queue.add("deleteIds", deleteIds);
			push(two[0].id, queue);
		}
	}

	/** fan followed a (type 17), with a's count of new fans. */
	public static void followed(Account fan, Account a) {
		int count;
		synchronized (instance) {
			count = count(instance.newFans, a.id);
		}
		JsonObject p = payload(17);
		p.addProperty("newFanCount", count);
		p.addProperty("silence", 0);
		p.addProperty("title", "新粉丝");
		p.addProperty("description", fan.name + "关注了你");
		push(a.id, p);
	}

	/** The account listed its fans: none is new any more. */
	public static synchronized void fansSeen(int accountId) {
		instance.newFans.remove(accountId);
	}

	/** Someone replied to a's thread or floor (type 7), with a's count of unseen notifications. */
	public static void forumNotification(int accountId, String description) {
		int count;
		synchronized (instance) {
			count = count(instance.forumNotifications, accountId);
		}
		JsonObject p = payload(7);
		p.addProperty("num", count);
		p.addProperty("description", description);
		push(accountId, p);
	}

	public static synchronized void forumNotificationsSeen(int accountId) {
		instance.forumNotifications.remove(accountId);
	}

	/** Someone commented on a's picture (type 14), with a's count of unseen notifications. */
	public static void photoNotification(int accountId, String title, String description) {
		int count;
		synchronized (instance) {
			count = count(instance.photoNotifications, accountId);
		}
		JsonObject p = payload(14);
		p.addProperty("num", count);
		p.addProperty("title", title);
		p.addProperty("description", description);
		push(accountId, p);
	}

	public static synchronized void photoNotificationsSeen(int accountId) {
		instance.photoNotifications.remove(accountId);
	}

	/** One field of a changed (type 16), for each of a's contacts. */
	public static void contactChanged(Account a, String key, String value) {
		JsonObject change = new JsonObject();
		change.addProperty("key", key);
		change.addProperty("value", value);
		JsonArray update = new JsonArray();
		update.add(change);
		for (int contact : new ArrayList<Integer>(a.contacts)) {
			JsonObject p = payload(16);
			p.addProperty("contactId", a.id);
			p.add("update", update);
			push(contact, p);
		}
	}

	/**
	 * a signed in (type 8): a device still bound to a and signed in before then is signed out.
	 */
	public static void signedIn(Account a) {
		synchronized (instance) {
			if (!instance.bindings.containsValue(a.id)) {
				return;
			}
		}
		JsonObject p = payload(8);
		p.addProperty("time", a.loginTime);
		p.addProperty("description", "你的账号已在另一台设备上登录，请重新登录");
		push(a.id, p);
	}

	/** The session's account signed out: its client ids no longer get its pushes. */
	public static void signedOut(Store store, Backend.Call call) {
		try {
			int id = store.user(call).id;
			synchronized (instance) {
				instance.bindings.values().removeIf(a -> a == id);
			}
		} catch (Backend.ApiError e) {
			// nobody was signed in
		}
	}

	/** A newer release (type 13) for every device bound to an account. */
	public static void released(JsonObject release) {
		Set<Integer> accounts;
		synchronized (instance) {
			accounts = new HashSet<Integer>(instance.bindings.values());
		}
		for (int a : accounts) {
			JsonObject p = payload(13);
			p.add("version", release);
			p.addProperty("title", release.get("title").getAsString());
			p.addProperty("description", release.get("description").getAsString());
			push(a, p);
		}
	}

	/** The account a client id is bound to, or 0. */
	public static synchronized int boundAccount(String clientId) {
		Integer a = instance.bindings.get(clientId);
		return a == null ? 0 : a;
	}

	/** Whether the account has marked the push read. */
	public static synchronized boolean isRead(int pushId) {
		return instance.read.contains(pushId);
	}

	/** The id lists of the readnotification requests, oldest first. */
	public static synchronized List<String> readRequests() {
		return new ArrayList<String>(instance.readRequests);
	}

	private static JsonObject payload(int type) {
		JsonObject p = new JsonObject();
		p.addProperty("type", type);
		return p;
	}

	private static int count(Map<Integer, Integer> counts, int accountId) {
		Integer n = counts.get(accountId);
		int count = n == null ? 1 : n + 1;
		counts.put(accountId, count);
		return count;
	}

	private synchronized void bind(String clientId, int accountId) {
		bindings.put(clientId, accountId);
		List<String> list = waiting.remove(accountId);
		if (list != null) {
			queue(clientId).addAll(list);
			notifyAll();
		}
	}

	private List<String> queue(String clientId) {
		List<String> q = queues.get(clientId);
		if (q == null) {
			q = new ArrayList<String>();
			queues.put(clientId, q);
		}
		return q;
	}

	/** Hands over (and forgets) what is queued for the client id, waiting up to HOLD for some. */
	private void pull(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String clientId = query == null ? "" : URLDecoder.decode(query.replaceFirst("^clientid=", ""), StandardCharsets.UTF_8);
		JsonArray out = new JsonArray();
		synchronized (this) {
			long end = System.currentTimeMillis() + HOLD;
			while (queue(clientId).isEmpty() && System.currentTimeMillis() < end) {
				try {
					wait(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					break;
				}
			}
			for (String payload : queue(clientId)) {
				out.add(payload);
			}
			queue(clientId).clear();
		}
		byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
