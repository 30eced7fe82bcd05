/*
 * The backend stand-in's picture wall services (see Backend): the wall of pictures, newest first,
 * paged by lastId; the comments on a picture (floors), paged; the replies in a floor, paged from
 * the newest; commenting and replying, which gives the picture's owner a notification; the photo
 * notifications, paged by id or page; adding a picture, which joins the user's pictures (the ones
 * ProfileServices and the settings serve) and the wall; and the app's error records. The pictures
 * on the wall, the floors, replies and likes to start with are data in feed.json.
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

public class FeedServices {
	static final int E_NO_FLOOR = 11301;
	static final int E_EMPTY_CONTENT = 11302;
	/** Pictures a page of the wall. */
	static final int FEED_PAGE = 3;
	/** Floors a page of a picture's comments; the wall shows the first ones of them with each picture. */
	static final int FLOOR_PAGE = 10;
	static final int FIRST_FLOORS = 3;
	static final int REPLY_PAGE = 10;
	static final int NEWS_PAGE = 10;

	/** A picture on the wall; seq grows with time and is the wall's lastId cursor. */
	private static class Entry {
		final int seq;
		final Account owner;
		final JsonObject picture;

		Entry(int seq, Account owner, JsonObject picture) {
			this.seq = seq;
			this.owner = owner;
			this.picture = picture;
		}
	}

	private static class Floor {
		int id;
		int pictureId;
		int userId;
		String content;
		int time;
		int floorNum;
		final List<Reply> replies = new ArrayList<Reply>();
	}

	private static class Reply {
		int id;
		int floorId;
		int pictureId;
		int userId;
		int toId;
		int toUserId;
		String content;
		int time;
	}

	/** A photo notification of an account: type 1 likes, type 2 a comment or reply. */
	private static class News {
		int id;
		int to;
		int from;
		int type;
		int pictureId;
		int likeNum;
		Floor floor;
		Reply reply;
		int time;
		boolean read;
	}

	private static FeedServices instance;

	private final Store store;
	private final List<Entry> wall = new ArrayList<Entry>();
	private final Map<Integer, List<Floor>> floors = new HashMap<Integer, List<Floor>>();
	private final Map<Integer, Floor> floorsById = new HashMap<Integer, Floor>();
	private final Map<Integer, Reply> repliesById = new HashMap<Integer, Reply>();
	private final List<News> news = new ArrayList<News>();
	private final List<String> errors = new ArrayList<String>();
	private int nextSeq = 1;
	/** Floors and replies share their ids: a reply's toId may name either. */
	private int nextCommentId = 80000;
	private int nextNewsId = 1;
	private int nextPictureId = 70000;

	private FeedServices(Store store) throws Backend.ApiError {
		this.store = store;
		JsonObject data = JsonParser.parseReader(new InputStreamReader(
				FeedServices.class.getResourceAsStream("feed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement e : data.getAsJsonArray("wall")) {
			JsonArray pair = e.getAsJsonArray();
			Account owner = store.accounts.get(pair.get(0).getAsInt());
			wall.add(new Entry(nextSeq++, owner, picture(owner, pair.get(1).getAsInt())));
		}
		int now = now();
		JsonArray seeded = data.getAsJsonArray("floors");
		for (int i = 0; i < seeded.size(); i++) {
			JsonObject f = seeded.get(i).getAsJsonObject();
			Floor floor = comment(store.accounts.get(f.get("user").getAsInt()), f.get("picture").getAsInt(),
					f.get("content").getAsString(), now - (seeded.size() - i) * 600);
			if (f.has("replies")) {
				JsonArray replies = f.getAsJsonArray("replies");
				for (int j = 0; j < replies.size(); j++) {
					JsonArray r = replies.get(j).getAsJsonArray();
					reply(store.accounts.get(r.get(0).getAsInt()), floor.id, r.get(1).getAsString(),
							floor.time + (j + 1) * 10);
				}
			}
		}
		for (JsonElement e : data.getAsJsonArray("likes")) {
			JsonObject l = e.getAsJsonObject();
			int pictureId = l.get("picture").getAsInt();
			// Only the notification: the picture's like count is the profile part's seed.
			News n = news(owner(pictureId).id, l.get("user").getAsInt(), 1, pictureId, now - 60);
			n.likeNum = l.get("count").getAsInt();
		}
	}

	/** A picture's comments in order, each floor's text followed by "floor text > reply text" for its replies. */
	public static List<String> comments(int pictureId) {
		synchronized (ProfileServices.class) {
			List<String> list = new ArrayList<String>();
			for (Floor f : instance.floorsOf(pictureId)) {
				list.add(f.content);
				for (Reply r : f.replies) {
					list.add(f.content + " > " + r.content);
				}
			}
			return list;
		}
	}

	static void register(Backend b, Store store) {
		try {
			instance = new FeedServices(store);
		} catch (Backend.ApiError e) {
			throw new IllegalStateException("feed.json names a picture that no account has", e);
		}
		final FeedServices s = instance;

		// One page of the wall, newest first: the pictures older than lastId (all with 0).
		b.route("/service/feed/list", call -> {
			Account me = store.user(call);
			int lastId = number(call.param("lastId"), 0);
			synchronized (ProfileServices.class) {
				List<JsonObject> feeds = new ArrayList<JsonObject>();
				int last = 0;
				for (int i = s.wall.size() - 1; i >= 0 && feeds.size() < FEED_PAGE; i--) {
					Entry e = s.wall.get(i);
					if ((lastId == 0 || e.seq < lastId) && e.owner.pictures.contains(e.picture)) {
						feeds.add(s.feed(me, e.owner, e.picture, true));
						last = e.seq;
					}
				}
				Map<String, Object> result = Services.one("feeds", feeds);
				result.put("lastId", last);
				return result;
			}
		});

		// One page of a picture's floors in their order, with the page count and how many follow.
		b.route("/service/feed/getFloor", call -> {
			Account me = store.user(call);
			int id = number(call.param("id"), 0);
			int page = Math.max(1, number(call.param("page"), 1));
			synchronized (ProfileServices.class) {
				s.owner(id);
				List<Floor> all = s.floorsOf(id);
				List<JsonObject> list = new ArrayList<JsonObject>();
				for (int i = (page - 1) * FLOOR_PAGE; i < Math.min(all.size(), page * FLOOR_PAGE); i++) {
					list.add(s.floor(all.get(i)));
				}
				Map<String, Object> result = Services.one("floors", list);
				result.put("pageCount", (all.size() + FLOOR_PAGE - 1) / FLOOR_PAGE);
				result.put("remain", Math.max(0, all.size() - page * FLOOR_PAGE));
				return result;
			}
		});

		// One page of a floor's replies, oldest first within the page: page 1 holds the newest.
		b.route("/service/feed/getFloorReply", call -> {
			store.user(call);
			int page = Math.max(1, number(call.param("page"), 1));
			synchronized (ProfileServices.class) {
				Floor floor = s.floorsById.get(number(call.param("id"), 0));
				if (floor == null) {
					throw new Backend.ApiError(E_NO_FLOOR, "评论不存在");
				}
				int end = Math.max(0, floor.replies.size() - (page - 1) * REPLY_PAGE);
				List<JsonObject> list = new ArrayList<JsonObject>();
				for (int i = Math.max(0, end - REPLY_PAGE); i < end; i++) {
					list.add(s.reply(floor.replies.get(i)));
				}
				return Services.one("replies", list);
			}
		});

		// A new floor on a picture (toId 0), or a reply to the floor or reply whose id is toId.
		b.route("/service/feed/reply", call -> {
			Account me = store.user(call);
			String content = call.param("content");
			if (content == null || content.trim().isEmpty()) {
				throw new Backend.ApiError(E_EMPTY_CONTENT, "内容不能为空");
			}
			int toId = number(call.param("toId"), 0);
			synchronized (ProfileServices.class) {
				if (toId == 0) {
					return Services.one("model", s.floor(s.comment(me, number(call.param("pictureId"), 0), content, now())));
				}
				return Services.one("model", s.reply(s.reply(me, toId, content, now())));
			}
		});

		// The signed-in user's photo notifications, newest first: those older than id, or the
		// page-th page without an id. Page 1 marks them all read.
		b.route("/service/feed/news", call -> {
			Account me = store.user(call);
			PushServices.photoNotificationsSeen(me.id);
			int id = number(call.param("id"), 0);
			int page = Math.max(1, number(call.param("page"), 1));
			synchronized (ProfileServices.class) {
				List<News> mine = new ArrayList<News>();
				int unread = 0;
				for (int i = s.news.size() - 1; i >= 0; i--) {
					News n = s.news.get(i);
					if (n.to == me.id && (id == 0 || n.id < id) && s.exists(n.pictureId)) {
						mine.add(n);
						unread += n.read ? 0 : 1;
					}
				}
				int from = id == 0 ? Math.min(mine.size(), (page - 1) * NEWS_PAGE) : 0;
				int to = Math.min(mine.size(), from + NEWS_PAGE);
				List<JsonObject> list = new ArrayList<JsonObject>();
				for (News n : mine.subList(from, to)) {
					list.add(s.news(me, n));
				}
				if (page == 1) {
					for (News n : mine) {
						n.read = true;
					}
				}
				Map<String, Object> result = Services.one("news", list);
				result.put("count", mine.size() - to);
				result.put("unreadCount", unread);
				return result;
			}
		});

		// An uploaded picture joins the user's pictures (the first one is the avatar) and the wall.
		b.route("/service/user/addPicture", call -> {
			Account me = store.user(call);
			String url = call.param("url");
			if (url == null || url.isEmpty()) {
				throw new Backend.ApiError(PairServices.E_BAD_PARAM, "参数错误");
			}
			JsonObject picture = new JsonObject();
			synchronized (ProfileServices.class) {
				picture.addProperty("id", s.nextPictureId++);
				picture.addProperty("url", url);
				picture.addProperty("description", call.param("description") == null ? "" : call.param("description"));
				picture.addProperty("width", number(call.param("width"), 0));
				picture.addProperty("height", number(call.param("height"), 0));
				picture.addProperty("time", now());
				picture.addProperty("likeCount", 0);
				me.pictures.add(picture);
				picture.addProperty("position", me.pictures.size());
				if (me.pictures.size() == 1) {
					me.avatar = url;
				}
				s.wall.add(new Entry(s.nextSeq++, me, picture));
			}
			return Services.one("picture", picture);
		});

		b.route("/service/recordError", call -> {
			synchronized (ProfileServices.class) {
				s.errors.add(call.param("type") + " " + call.param("info"));
			}
			return null;
		});
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	private static int number(String value, int otherwise) {
		try {
			return value == null ? otherwise : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static JsonObject picture(Account owner, int id) {
		for (JsonObject picture : owner.pictures) {
			if (picture.get("id").getAsInt() == id) {
				return picture;
			}
		}
		throw new IllegalArgumentException("no picture " + id);
	}

	/** The account whose pictures hold the picture id. */
	private Account owner(int pictureId) throws Backend.ApiError {
		for (Account a : store.accounts.values()) {
			for (JsonObject picture : a.pictures) {
				if (picture.get("id").getAsInt() == pictureId) {
					return a;
				}
			}
		}
		throw new Backend.ApiError(ProfileServices.E_NO_PICTURE, "照片不存在");
	}

	/** Whether the picture is still among its owner's pictures (the settings may delete it). */
	private boolean exists(int pictureId) {
		try {
			owner(pictureId);
			return true;
		} catch (Backend.ApiError e) {
			return false;
		}
	}

	private List<Floor> floorsOf(int pictureId) {
		List<Floor> list = floors.get(pictureId);
		if (list == null) {
			list = new ArrayList<Floor>();
			floors.put(pictureId, list);
		}
		return list;
	}

	private Floor comment(Account me, int pictureId, String content, int time) throws Backend.ApiError {
		Account owner = owner(pictureId);
		Floor floor = new Floor();
		floor.id = nextCommentId++;
		floor.pictureId = pictureId;
		floor.userId = me.id;
		floor.content = content;
		floor.time = time;
		List<Floor> list = floorsOf(pictureId);
		floor.floorNum = list.size() + 1;
		list.add(floor);
		floorsById.put(floor.id, floor);
		if (owner.id != me.id) {
			news(owner.id, me.id, 2, pictureId, time).floor = floor;
			PushServices.photoNotification(owner.id, "照片评论", me.name + "评论了你的照片");
		}
		return floor;
	}

	private Reply reply(Account me, int toId, String content, int time) throws Backend.ApiError {
		Floor floor = floorsById.get(toId);
		int toUser;
		if (floor != null) {
			toUser = floor.userId;
		} else {
			Reply to = repliesById.get(toId);
			if (to == null) {
				throw new Backend.ApiError(E_NO_FLOOR, "评论不存在");
			}
			floor = floorsById.get(to.floorId);
			toUser = to.userId;
		}
		Reply reply = new Reply();
		reply.id = nextCommentId++;
		reply.floorId = floor.id;
		reply.pictureId = floor.pictureId;
		reply.userId = me.id;
		reply.toId = toId;
		reply.toUserId = toUser;
		reply.content = content;
		reply.time = time;
		floor.replies.add(reply);
		repliesById.put(reply.id, reply);
		Account owner = owner(floor.pictureId);
		if (owner.id != me.id) {
			News n = news(owner.id, me.id, 2, floor.pictureId, time);
			n.floor = floor;
			n.reply = reply;
			PushServices.photoNotification(owner.id, "照片评论", me.name + "评论了你的照片");
		}
		return reply;
	}

	private News news(int to, int from, int type, int pictureId, int time) {
		News n = new News();
		n.id = nextNewsId++;
		n.to = to;
		n.from = from;
		n.type = type;
		n.pictureId = pictureId;
		n.time = time;
		news.add(n);
		return n;
	}

	/**
	 * A picture as the app's Feed: the picture, its owner, its floor count, and isFriend 1 when it
	 * is the viewer's own or a friend's (a follow both ways), which lets the viewer comment.
	 */
	private JsonObject feed(Account me, Account owner, JsonObject picture, boolean withFloors) {
		JsonObject o = picture.deepCopy();
		if (!o.has("likeCount")) {
			o.addProperty("likeCount", 0);
		}
		o.addProperty("userId", owner.id);
		o.addProperty("name", owner.name);
		o.addProperty("avatar", owner.avatar);
		o.addProperty("gender", owner.gender);
		o.addProperty("isFriend", me.id == owner.id
				|| ProfileServices.follows(me.id, owner.id) && ProfileServices.follows(owner.id, me.id) ? 1 : 0);
		List<Floor> list = floorsOf(picture.get("id").getAsInt());
		o.addProperty("floorCount", list.size());
		if (withFloors) {
			JsonArray first = new JsonArray();
			for (Floor f : list.subList(0, Math.min(FIRST_FLOORS, list.size()))) {
				first.add(floor(f));
			}
			o.add("floors", first);
		}
		return o;
	}

	private JsonObject floor(Floor f) {
		Account a = store.accounts.get(f.userId);
		JsonObject o = new JsonObject();
		o.addProperty("id", f.id);
		o.addProperty("pictureId", f.pictureId);
		o.addProperty("userId", f.userId);
		o.addProperty("name", a.name);
		o.addProperty("avatar", a.avatar);
		o.addProperty("content", f.content);
		o.addProperty("time", f.time);
		o.addProperty("floorNum", f.floorNum);
		o.addProperty("replyCount", f.replies.size());
		return o;
	}

	private JsonObject reply(Reply r) {
		Account a = store.accounts.get(r.userId);
		JsonObject o = new JsonObject();
		o.addProperty("id", r.id);
		o.addProperty("floorId", r.floorId);
		o.addProperty("pictureId", r.pictureId);
		o.addProperty("toId", r.toId);
		o.addProperty("toName", store.accounts.get(r.toUserId).name);
		o.addProperty("userId", r.userId);
		o.addProperty("gender", a.gender);
		o.addProperty("name", a.name);
		o.addProperty("avatar", a.avatar);
		o.addProperty("content", r.content);
		o.addProperty("time", r.time);
		o.addProperty("school", a.school);
		return o;
	}

	private JsonObject news(Account me, News n) throws Backend.ApiError {
		Account from = store.accounts.get(n.from);
		JsonObject o = new JsonObject();
		o.addProperty("id", n.id);
		o.addProperty("userId", from.id);
		o.addProperty("name", from.name);
		o.addProperty("avatar", from.avatar);
		o.addProperty("time", n.time);
		o.addProperty("type", n.type);
		o.addProperty("likeNum", n.likeNum);
		Account owner = owner(n.pictureId);
		o.add("picture", feed(me, owner, picture(owner, n.pictureId), false));
		if (n.floor != null) {
			o.add("floor", floor(n.floor));
		}
		if (n.reply != null) {
			o.add("reply", reply(n.reply));
		}
		return o;
	}
}
