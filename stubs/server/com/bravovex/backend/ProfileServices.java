/*
 * The backend stand-in's profile services (see Backend): a person's home and picture wall,
 * picture likes, the profile behind a talk, follows (a follow both ways makes the two friends and
 * each other's contacts), the fans and follows lists paged by lastId, the fan and follow counts,
 * and reports. More accounts, pictures, follows and to start with are data in profile.json.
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
import java.util.List;
import java.util.Map;

public class ProfileServices {
	static final int E_NO_USER = 11201;
	static final int E_NO_PICTURE = 11202;
	static final int E_NO_TALK = 11203;
	/** Pictures a page of a picture wall. */
	static final int PICTURE_PAGE = 5;
	/** Users a page of the fans and follows lists. */
	static final int USER_PAGE = 10;

	/** One follow: who follows whom; ids grow with time and are the lists' lastId cursor. */
	private static class Follow {
		final int id;
		final int from;
		final int to;

		Follow(int id, int from, int to) {
			this.id = id;
			this.from = from;
			this.to = to;
		}
	}

	private static ProfileServices instance;

	private final Store store;
	private final List<Follow> follows = new ArrayList<Follow>();
	private final List<String> reports = new ArrayList<String>();
	private int nextFollowId = 1;

	private ProfileServices(Store store) {
		this.store = store;
		JsonObject data = JsonParser.parseReader(new InputStreamReader(
				ProfileServices.class.getResourceAsStream("profile.json"), StandardCharsets.UTF_8))
				.getAsJsonObject();
		for (JsonElement e : data.getAsJsonArray("accounts")) {
			Account a = Backend.GSON.fromJson(e, Account.class);
			a.avatar = store.base + a.avatar;
			store.accounts.put(a.id, a);
		}
		for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("pictures").entrySet()) {
			Account a = store.accounts.get(Integer.parseInt(e.getKey()));
			for (JsonElement p : e.getValue().getAsJsonArray()) {
				JsonObject picture = p.getAsJsonObject();
				picture.addProperty("url", store.base + picture.get("url").getAsString());
				a.pictures.add(picture);
			}
		}
		for (JsonElement e : data.getAsJsonArray("follows")) {
			JsonArray pair = e.getAsJsonArray();
			follows.add(new Follow(nextFollowId++, pair.get(0).getAsInt(), pair.get(1).getAsInt()));
		}
	}

	/** Whether account from follows account to. */
	public static synchronized boolean follows(int from, int to) {
		return instance.find(from, to) != null;
	}

	/** The reports received, each "reporter type id reasonType". */
	public static synchronized List<String> reports() {
		return new ArrayList<String>(instance.reports);
	}

	static void register(Backend b, Store store) {
		instance = new ProfileServices(store);
		final ProfileServices s = instance;

		// A person's home: the user with the signed-in user's relation to them and one page of
		// their pictures, by user id, or by showId with type=showId.
		b.route("/service/user/home", call -> {
			Account me = store.user(call);
			Account a = "showId".equals(call.param("type")) ? s.byShowId(call.param("id"))
					: s.byId(call.param("id"));
			synchronized (ProfileServices.class) {
				List<JsonObject> pictures = page(a.pictures, page(call), PICTURE_PAGE);
				JsonObject user = s.user(me, a);
				user.add("pictures", Backend.GSON.toJsonTree(pictures));
				Map<String, Object> result = Services.one("user", user);
				result.put("pageCount", pageCount(a.pictures.size(), PICTURE_PAGE));
				return result;
			}
		});

		// One page of a picture wall: by showId (fromType=showId), by the other user of a talk
		// (fromType=message), by user id, or the signed-in user's own without an id.
		b.route("/service/user/listPicture", call -> {
			Account me = store.user(call);
			String id = call.param("id");
			String type = call.param("fromType");
			Account a;
			if (id == null) {
				a = me;
			} else if ("showId".equals(type)) {
				a = s.byShowId(id);
			} else if ("message".equals(type)) {
				a = s.talkPartner(me, id);
			} else {
				a = s.byId(id);
			}
			synchronized (ProfileServices.class) {
				Map<String, Object> result = Services.one("pictures", page(a.pictures, page(call), PICTURE_PAGE));
				result.put("pageCount", pageCount(a.pictures.size(), PICTURE_PAGE));
				return result;
			}
		});

		// Likes a picture addCount times, or takes the likes back with cancel=1.
		b.route("/service/user/likePicture", call -> {
			store.user(call);
			int id = Integer.parseInt(call.param("id"));
			int count = call.param("addCount") == null ? 1 : Integer.parseInt(call.param("addCount"));
			synchronized (ProfileServices.class) {
				for (Account a : store.accounts.values()) {
					for (JsonObject picture : a.pictures) {
						if (picture.get("id").getAsInt() == id) {
							int likes = picture.has("likeCount") ? picture.get("likeCount").getAsInt() : 0;
							likes += "1".equals(call.param("cancel")) ? -count : count;
							picture.addProperty("likeCount", likes);
							return Services.one("likeCount", likes);
						}
					}
				}
			}
			throw new Backend.ApiError(E_NO_PICTURE, "照片不存在");
		});

		// The profile of the other user of a talk, with all their pictures.
		b.route("/service/profile", call -> {
			Account me = store.user(call);
			Account a = s.talkPartner(me, call.param("id"));
			synchronized (ProfileServices.class) {
				return Services.one("user", s.user(me, a));
			}
		});

		b.route("/service/user/addFollowUser", call -> {
			Account me = store.user(call);
			Account a = s.byShowId(call.param("userShowId"));
			synchronized (ProfileServices.class) {
				if (s.find(me.id, a.id) == null) {
					s.follows.add(new Follow(s.nextFollowId++, me.id, a.id));
					PushServices.followed(me, a);
					if (s.find(a.id, me.id) != null) {
						me.contacts.add(a.id);
						a.contacts.add(me.id);
					}
				}
			}
			return null;
		});

		b.route("/service/user/delFollowUser", call -> {
			Account me = store.user(call);
			Account a = s.byShowId(call.param("userShowId"));
			synchronized (ProfileServices.class) {
				Follow f = s.find(me.id, a.id);
				if (f != null) {
					s.follows.remove(f);
					if (s.find(a.id, me.id) != null) {
						me.contacts.remove(a.id);
						a.contacts.remove(me.id);
					}
				}
			}
			return null;
		});

		b.route("/service/user/getFans", call -> {
			PushServices.fansSeen(store.user(call).id);
			return s.list(store.user(call), call, false);
		});
		b.route("/service/user/getFollows", call -> s.list(store.user(call), call, true));

		// The signed-in user's attributes named in "attributes" (comma-separated): fanCount,
		// followCount, or any field of the user.
		b.route("/service/user/getAttributes", call -> {
			Account me = store.user(call);
			synchronized (ProfileServices.class) {
				JsonObject user = s.user(me, me);
				JsonObject result = new JsonObject();
				for (String name : call.param("attributes").split(",")) {
					if (user.has(name.trim())) {
						result.add(name.trim(), user.get(name.trim()));
					}
				}
				return result;
			}
		});

		b.route("/service/admin/report", call -> {
			Account me = store.user(call);
			synchronized (ProfileServices.class) {
				s.reports.add(me.id + " " + call.param("type") + " " + call.param("id") + " "
						+ call.param("reasonType"));
			}
			return null;
		});
	}

	/** A page of users who follow the signed-in user (fans) or whom they follow, newest first. */
	private Object list(Account me, Backend.Call call, boolean ofFollows) {
		String last = call.param("lastId");
		int lastId = last == null || last.isEmpty() ? 0 : Integer.parseInt(last);
		synchronized (ProfileServices.class) {
			List<JsonObject> users = new ArrayList<JsonObject>();
			for (int i = follows.size() - 1; i >= 0 && users.size() < USER_PAGE; i--) {
				Follow f = follows.get(i);
				if ((ofFollows ? f.from : f.to) == me.id && (lastId == 0 || f.id < lastId)) {
					users.add(user(me, store.accounts.get(ofFollows ? f.to : f.from)));
					lastId = f.id;
				}
			}
			Map<String, Object> result = Services.one("users", users);
			result.put("lastId", lastId);
			return result;
		}
	}

	/** The user JSON of a, with the relation of me to a and a's counts. */
	private JsonObject user(Account me, Account a) {
		JsonObject user = Backend.GSON.toJsonTree(a).getAsJsonObject();
		int isFollow = find(me.id, a.id) != null ? 1 : 0;
		int isFan = find(a.id, me.id) != null ? 1 : 0;
		int fanCount = 0;
		int followCount = 0;
		for (Follow f : follows) {
			fanCount += f.to == a.id ? 1 : 0;
			followCount += f.from == a.id ? 1 : 0;
		}
		user.addProperty("isFollow", isFollow);
		user.addProperty("isFan", isFan);
		user.addProperty("isFriend", isFollow & isFan);
		user.addProperty("fanCount", fanCount);
		user.addProperty("followCount", followCount);
		return user;
	}

	private Follow find(int from, int to) {
		for (Follow f : follows) {
			if (f.from == from && f.to == to) {
				return f;
			}
		}
		return null;
	}

	private Account byId(String id) throws Backend.ApiError {
		Account a = null;
		try {
			a = store.accounts.get(Integer.parseInt(id));
		} catch (NumberFormatException e) {
			// not a user id: no such user
		}
		if (a == null) {
			throw new Backend.ApiError(E_NO_USER, "用户不存在");
		}
		return a;
	}

	private Account byShowId(String showId) throws Backend.ApiError {
		for (Account a : store.accounts.values()) {
			if (a.showId != null && a.showId.equals(showId)) {
				return a;
			}
		}
		throw new Backend.ApiError(E_NO_USER, "用户不存在");
	}

	/** The other user of the signed-in user's talk id. */
	private Account talkPartner(Account me, String id) throws Backend.ApiError {
		int other = ChatServices.partner(me.id, id);
		if (other == 0) {
			throw new Backend.ApiError(E_NO_TALK, "对话不存在");
		}
		return store.accounts.get(other);
	}

	private static int page(Backend.Call call) {
		String page = call.param("page");
		return page == null || page.isEmpty() ? 1 : Math.max(1, Integer.parseInt(page));
	}

	private static <T> List<T> page(List<T> all, int page, int size) {
		int from = Math.min(all.size(), (page - 1) * size);
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
	}

	private static int pageCount(int n, int size) {
		return (n + size - 1) / size;
	}
}
