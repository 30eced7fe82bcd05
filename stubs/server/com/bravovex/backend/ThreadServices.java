/*
 * The backend stand-in's thread services (see Backend): a thread with its floors and their
 * replies, a floor's replies, deleting one's own thread, floor or reply, the moderators' actions
 * (silence a user, clear what they published or all they wrote, take them out of the pair queue),
 * and the forum notifications: who answered the signed-in user's thread, floor or reply, and the
 * system's notices. The threads are those of ForumServices; this part's seed data is thread.json:
 * the floors and replies of some threads, a moderator account, forum permissions and notices.
 *
 * A thread lists its floors a page at a time, each floor with its first page of replies; a floor's
 * later pages list their replies latest first (the app turns each page round).
 */
package com.bravovex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThreadServices {
	static final int E_NO_REPLY = 11206;
	static final int E_NO_RIGHT = 11207;
	static final int E_NOT_ADMIN = 11208;
	static final int E_SILENCED = 11209;

	private static ThreadServices instance;

	private final Store store;
	private final ForumServices forum;
	private final int floorPage;
	private final int replyPage;
	private final int notificationPage;
	private final Set<Integer> admins = new HashSet<Integer>();
	/** Per account: its forum notifications, oldest first. */
	private final Map<Integer, List<JsonObject>> notifications = new HashMap<Integer, List<JsonObject>>();

	private ThreadServices(Backend b, Store store) {
		this.store = store;
		this.forum = ForumServices.get();
		JsonObject seed = JsonParser.parseReader(new InputStreamReader(
				ThreadServices.class.getResourceAsStream("thread.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		floorPage = seed.get("floorPage").getAsInt();
		replyPage = seed.get("replyPage").getAsInt();
		notificationPage = seed.get("notificationPage").getAsInt();
		for (JsonElement e : seed.getAsJsonArray("accounts")) {
			JsonObject o = e.getAsJsonObject();
			Account a = Backend.GSON.fromJson(o, Account.class);
			a.avatar = store.base + a.avatar;
			for (JsonElement i : o.getAsJsonArray("identities")) {
				a.identities.add(i.getAsString());
			}
			if (o.has("admin") && o.get("admin").getAsBoolean()) {
				admins.add(a.id);
			}
			store.accounts.put(a.id, a);
		}
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("permissions").entrySet()) {
			store.accounts.get(Integer.valueOf(e.getKey())).permission = e.getValue().getAsJsonObject();
		}
		int now = (int) (System.currentTimeMillis() / 1000);
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("floors").entrySet()) {
			ForumServices.Post p = null;
			for (ForumServices.Post q : forum.posts()) {
				p = String.valueOf(q.id).equals(e.getKey()) ? q : p;
			}
			for (JsonElement fe : e.getValue().getAsJsonArray()) {
				JsonObject f = fe.getAsJsonObject();
				JsonObject floor = ForumServices.author(store.accounts.get(f.get("userId").getAsInt()), false);
				floor.addProperty("id", f.get("id").getAsInt());
				floor.addProperty("threadId", p.id);
				floor.addProperty("content", f.get("content").getAsString());
				floor.addProperty("isLz", f.get("userId").getAsInt() == p.userId);
				floor.add("images", new JsonArray());
				floor.add("voices", new JsonArray());
				if (f.has("voices")) {
					for (JsonElement v : f.getAsJsonArray("voices")) {
						JsonObject voice = new JsonObject();
						voice.addProperty("url", store.base + v.getAsString());
						floor.getAsJsonArray("voices").add(voice);
						b.file(v.getAsString(), "audio/wav", ForumServices.silence());
					}
				}
				floor.add("replies", new JsonArray());
				floor.addProperty("floorNum", p.floors.size() + 2);
				floor.addProperty("time", now - f.get("ago").getAsInt() * 60);
				floor.addProperty("isAnonymity", 0);
				p.floors.add(floor);
				answer(p, null, floor);
				if (f.has("replies")) {
					for (JsonElement re : f.getAsJsonArray("replies")) {
						JsonObject r = re.getAsJsonObject();
						JsonObject to = r.has("to") ? find(floor.getAsJsonArray("replies"), r.get("to").getAsInt()) : floor;
						JsonObject reply = ForumServices.author(store.accounts.get(r.get("userId").getAsInt()), false);
						reply.addProperty("id", r.get("id").getAsInt());
						reply.addProperty("threadId", p.id);
						reply.addProperty("content", r.get("content").getAsString());
						reply.addProperty("isLz", r.get("userId").getAsInt() == p.userId);
						reply.addProperty("isToLz", to.get("userId").getAsInt() == p.userId);
						reply.addProperty("toName", to.get("name").getAsString());
						reply.addProperty("time", now - r.get("ago").getAsInt() * 60);
						reply.addProperty("isAnonymity", 0);
						floor.getAsJsonArray("replies").add(reply);
						answer(p, to, reply);
					}
				}
				floor.addProperty("replyCount", floor.getAsJsonArray("replies").size());
			}
		}
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("system").entrySet()) {
			for (JsonElement se : e.getValue().getAsJsonArray()) {
				JsonObject s = se.getAsJsonObject();
				JsonObject system = new JsonObject();
				system.addProperty("fromUserName", store.accounts.get(1).name);
				system.addProperty("fromUserAvatar", store.accounts.get(1).avatar);
				system.addProperty("content", s.get("content").getAsString());
				system.addProperty("time", now - s.get("ago").getAsInt() * 60);
				if (s.has("threadId")) {
					system.addProperty("threadId", s.get("threadId").getAsInt());
				}
				if (s.has("url")) {
					system.addProperty("url", store.base + s.get("url").getAsString());
				}
				JsonObject n = new JsonObject();
				n.add("system", system);
				notify(Integer.parseInt(e.getKey()), n);
			}
		}
		for (List<JsonObject> list : notifications.values()) {
			list.sort((x, y) -> time(x) - time(y));
		}
	}

	static void register(Backend b, Store store) {
		instance = new ThreadServices(b, store);
		instance.routes(b);
	}

	private void routes(Backend b) {
		// A thread with its first page of floors; with a page, only that page's floors.
		b.route("/service/getThread", call -> {
			Account viewer = store.user(call);
			ForumServices.Post p = forum.post(call.param("id"));
			int page = call.param("page") == null ? 1 : Integer.parseInt(call.param("page"));
			JsonArray floors = new JsonArray();
			synchronized (p) {
				for (int i = (page - 1) * floorPage; i >= 0 && i < p.floors.size() && i < page * floorPage; i++) {
					floors.add(floor(p.floors.get(i), viewer));
				}
			}
			if (call.param("page") != null) {
				return Services.one("floors", floors);
			}
			JsonObject thread = forum.thread(p, viewer);
			if (admins.contains(viewer.id)) {
				thread.addProperty("permission", 2);
			}
			thread.add("floors", floors);
			return Services.one("thread", thread);
		});

		b.route("/service/getFloorReply", call -> {
			Account viewer = store.user(call);
			int page = call.param("page") == null ? 1 : Integer.parseInt(call.param("page"));
			JsonArray replies = new JsonArray();
			synchronized (forum.posts()) {
				for (ForumServices.Post p : forum.posts()) {
					synchronized (p) {
						for (JsonObject f : p.floors) {
							if (String.valueOf(f.get("id").getAsInt()).equals(call.param("id"))) {
								JsonArray all = f.getAsJsonArray("replies");
								for (int i = Math.min(page * replyPage, all.size()) - 1; i >= (page - 1) * replyPage; i--) {
									replies.add(reply(all.get(i).getAsJsonObject(), viewer));
								}
								return Services.one("replies", replies);
							}
						}
					}
				}
			}
			throw new Backend.ApiError(ForumServices.E_NO_FLOOR, "楼层不存在");
		});

		b.route("/service/forum/delThread", call -> {
			Account viewer = store.user(call);
			ForumServices.Post p = forum.post(call.param("id"));
			if (p.userId != viewer.id && !admins.contains(viewer.id)) {
				throw new Backend.ApiError(E_NO_RIGHT, "只能删除自己的帖子");
			}
			synchronized (forum.posts()) {
				forum.posts().remove(p);
			}
			return null;
		});

		// A floor or a reply, by its id.
		b.route("/service/forum/delThreadReply", call -> {
			Account viewer = store.user(call);
			synchronized (forum.posts()) {
				for (ForumServices.Post p : forum.posts()) {
					synchronized (p) {
						for (JsonObject f : p.floors) {
							JsonObject r = find(f.getAsJsonArray("replies"), Integer.parseInt(call.param("id")));
							JsonObject item = f.get("id").getAsString().equals(call.param("id")) ? f : r;
							if (item == null) {
								continue;
							}
							if (item.get("userId").getAsInt() != viewer.id && !admins.contains(viewer.id)) {
								throw new Backend.ApiError(E_NO_RIGHT, "只能删除自己的回复");
							}
							if (item == f) {
								p.floors.remove(f);
								p.replyCount = Math.max(0, p.replyCount - 1 - f.getAsJsonArray("replies").size());
							} else {
								f.getAsJsonArray("replies").remove(r);
								f.addProperty("replyCount", f.get("replyCount").getAsInt() - 1);
								p.replyCount = Math.max(0, p.replyCount - 1);
							}
							return null;
						}
					}
				}
			}
			throw new Backend.ApiError(E_NO_REPLY, "回复不存在");
		});

		// The moderators' actions: on the author of a thread (type=thread) or on a user (type=user).
		b.route("/service/admin/silenced", call -> {
			target(call).silenced = true;
			return null;
		});

		b.route("/service/admin/clearPublish", call -> {
			Account a = target(call);
			synchronized (forum.posts()) {
				forum.posts().removeIf(p -> p.userId == a.id);
			}
			return null;
		});

		b.route("/service/admin/clearAll", call -> {
			Account a = target(call);
			synchronized (forum.posts()) {
				forum.posts().removeIf(p -> p.userId == a.id);
				for (ForumServices.Post p : forum.posts()) {
					synchronized (p) {
						p.floors.removeIf(f -> f.get("userId").getAsInt() == a.id);
						for (JsonObject f : p.floors) {
							JsonArray replies = f.getAsJsonArray("replies");
							for (Iterator<JsonElement> i = replies.iterator(); i.hasNext();) {
								if (i.next().getAsJsonObject().get("userId").getAsInt() == a.id) {
									i.remove();
								}
							}
							f.addProperty("replyCount", replies.size());
						}
					}
				}
			}
			return null;
		});

		b.route("/service/admin/removeUserFromQueue", call -> {
			target(call).outOfQueue = true;
			return null;
		});

		// Latest first, a page at a time.
		b.route("/service/getForumNotificationList", call -> {
			Account viewer = store.user(call);
			PushServices.forumNotificationsSeen(viewer.id);
			int page = call.param("page") == null ? 1 : Integer.parseInt(call.param("page"));
			JsonArray list = new JsonArray();
			int pageCount;
			synchronized (this) {
				List<JsonObject> mine = notifications.getOrDefault(viewer.id, new ArrayList<JsonObject>());
				for (int i = mine.size() - 1 - (page - 1) * notificationPage; i >= 0
						&& i >= mine.size() - page * notificationPage; i--) {
					list.add(mine.get(i).deepCopy());
				}
				pageCount = (mine.size() + notificationPage - 1) / notificationPage;
			}
			JsonObject result = new JsonObject();
			result.add("notifications", list);
			result.addProperty("pageCount", pageCount);
			return result;
		});
	}

	/**
	 * A new floor (to == null) or reply (to: the floor or reply it answers) was written in thread
	 * p: the one answered hears of it, unless they answered themselves.
	 */
	static void answered(ForumServices.Post p, JsonObject to, JsonObject model) {
		instance.answer(p, to, model);
	}

	private void answer(ForumServices.Post p, JsonObject to, JsonObject model) {
		JsonObject n = new JsonObject();
		int whom;
		if (to == null) {
			whom = p.userId;
			n.add("floor", model.deepCopy());
			n.add("toThread", forum.thread(p, store.accounts.get(whom)));
		} else {
			whom = to.get("userId").getAsInt();
			n.add("reply", model.deepCopy());
			n.add(to.has("floorNum") ? "toFloor" : "toReply", to.deepCopy());
		}
		if (whom != model.get("userId").getAsInt()) {
			notify(whom, n);
			PushServices.forumNotification(whom, model.get("name").getAsString() + "回复了你");
		}
	}

	private synchronized void notify(int whom, JsonObject notification) {
		notifications.computeIfAbsent(whom, k -> new ArrayList<JsonObject>()).add(notification);
	}

	/** A floor as the viewer sees it: whether it is theirs, and its first page of replies. */
	private JsonObject floor(JsonObject stored, Account viewer) {
		JsonObject f = stored.deepCopy();
		f.addProperty("permission", f.get("userId").getAsInt() == viewer.id ? 1 : 0);
		JsonArray all = f.remove("replies").getAsJsonArray();
		JsonArray first = new JsonArray();
		for (int i = 0; i < all.size() && i < replyPage; i++) {
			first.add(reply(all.get(i).getAsJsonObject(), viewer));
		}
		f.add("replies", first);
		return f;
	}

	private static JsonObject reply(JsonObject stored, Account viewer) {
		JsonObject r = stored.deepCopy();
		r.addProperty("permission", r.get("userId").getAsInt() == viewer.id ? 1 : 0);
		return r;
	}

	/** The account a moderator's action is on; only moderators may act. */
	private Account target(Backend.Call call) throws Backend.ApiError {
		if (!admins.contains(store.user(call).id)) {
			throw new Backend.ApiError(E_NOT_ADMIN, "只有版主可以这样做");
		}
		Account a = "thread".equals(call.param("type"))
				? store.accounts.get(forum.post(call.param("id")).userId)
				: store.accounts.get(Integer.valueOf(call.param("id")));
		if (a == null) {
			throw new Backend.ApiError(ProfileServices.E_NO_USER, "用户不存在");
		}
		return a;
	}

	private static JsonObject find(JsonArray list, int id) {
		for (JsonElement e : list) {
			if (e.getAsJsonObject().get("id").getAsInt() == id) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static int time(JsonObject notification) {
		for (String key : new String[] { "system", "floor", "reply" }) {
			if (notification.has(key)) {
				return notification.getAsJsonObject(key).get("time").getAsInt();
			}
		}
		return 0;
	}
}
