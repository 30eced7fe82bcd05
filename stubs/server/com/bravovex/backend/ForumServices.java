/*
 * The backend stand-in's forum (see Backend): topics, threads with their likes and replies, the
 * forum home's banners, and the files the threads point to (voice clips) and a web page. It
 * starts from the seeded data in forum.json; thread authors are the accounts of Store.
 *
 * Forum ids: 9996 all threads, 9997 the hot ones, 9999 those of the user's school; any other id
 * is a topic. Lists are paged, newest first (hot: most liked first).
 */
package com.bravovex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ForumServices {
	static final int E_NO_THREAD = 11201;
	static final int E_ALREADY_LIKED = 11202;
	static final int E_NO_FLOOR = 11203;
	static final int E_EMPTY_REPLY = 11204;
	static final int E_NO_FORUM = 11205;

	static final String ALL = "9996";
	static final String HOT = "9997";
	static final String SCHOOL = "9999";
	/** Threads with at least this many likes are hot. */
	static final int HOT_LIKES = 20;

	/** A thread: what the seed gives, and what users did to it since. */
	static class Post {
		int id;
		String topic;
		int userId;
		int time;
		String title;
		String content;
		int likeCount;
		int replyCount;
		int isAnonymity;
		JsonArray images;
		JsonArray voices;
		JsonArray buttons;
		final Set<Integer> likers = new HashSet<Integer>();
		final List<JsonObject> floors = new ArrayList<JsonObject>();
	}

	private static ForumServices instance;

	private final Store store;
	private final int pageSize;
	private final Map<String, String> notices = new LinkedHashMap<String, String>();
	private final Map<String, JsonObject> topics = new LinkedHashMap<String, JsonObject>();
	private final List<JsonObject> banners = new ArrayList<JsonObject>();
	private final List<Post> posts = new ArrayList<Post>();
	private int nextReplyId = 50000;

	static void register(Backend b, Store store) {
		instance = new ForumServices(b, store);
		instance.routes(b);
	}

	/** The threads; whoever walks or changes the list holds its lock. */
	List<Post> posts() {
		return posts;
	}

	synchronized int nextReplyId() {
		return nextReplyId++;
	}

	/** The forum of the running stand-in, for the other parts' services. */
	static ForumServices get() {
		return instance;
	}

	private ForumServices(Backend b, Store store) {
		this.store = store;
		JsonObject seed = JsonParser.parseReader(new InputStreamReader(
				ForumServices.class.getResourceAsStream("forum.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		pageSize = seed.get("pageSize").getAsInt();
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("notices").entrySet()) {
			notices.put(e.getKey(), e.getValue().getAsString());
		}
		for (JsonElement e : seed.getAsJsonArray("topics")) {
			JsonObject topic = e.getAsJsonObject().deepCopy();
			String id = topic.get("id").getAsString();
			notices.put(id, topic.remove("notice").getAsString());
			topic.addProperty("image", store.base + topic.get("image").getAsString());
			topics.put(id, topic);
		}
		int now = (int) (System.currentTimeMillis() / 1000);
		for (JsonElement e : seed.getAsJsonArray("threads")) {
			JsonObject o = e.getAsJsonObject();
			Post p = new Post();
			p.id = o.get("id").getAsInt();
			p.topic = o.get("topic").getAsString();
			p.userId = o.get("userId").getAsInt();
			p.time = now - o.get("ago").getAsInt() * 60;
			p.title = o.get("title").getAsString();
			p.content = o.get("content").getAsString();
			p.likeCount = o.get("likeCount").getAsInt();
			p.replyCount = o.get("replyCount").getAsInt();
			p.isAnonymity = o.get("isAnonymity").getAsInt();
			p.images = withBase(o.getAsJsonArray("images"), "url");
			p.voices = withBase(o.getAsJsonArray("voices"), "url");
			p.buttons = new JsonArray();
			if (o.has("buttons")) {
				for (JsonElement be : o.getAsJsonArray("buttons")) {
					p.buttons.add(button(be.getAsJsonObject()));
				}
			}
			for (JsonElement v : p.voices) {
				String url = v.getAsJsonObject().get("url").getAsString();
				b.file(url.substring(store.base.length()), "audio/wav", silence());
			}
			posts.add(p);
		}
		for (JsonElement e : seed.getAsJsonArray("banners")) {
			JsonObject seeded = e.getAsJsonObject();
			JsonObject banner = new JsonObject();
			banner.addProperty("imageUrl", store.base + seeded.get("imageUrl").getAsString());
			banner.addProperty("action", seeded.get("action").getAsString());
			JsonObject sp = seeded.getAsJsonObject("params");
			JsonObject params = new JsonObject();
			if (sp.has("topic")) {
				params.add("topic", topics.get(sp.get("topic").getAsString()));
			}
			if (sp.has("thread")) {
				JsonObject thread = new JsonObject();
				thread.addProperty("id", sp.get("thread").getAsInt());
				params.add("thread", thread);
			}
			if (sp.has("url")) {
				params.addProperty("url", store.base + sp.get("url").getAsString());
			}
			banner.add("params", params);
			banners.add(banner);
		}
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("pages").entrySet()) {
			b.file(e.getKey(), "text/html; charset=utf-8", e.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private void routes(Backend b) {
		b.route("/service/forum/getThreadList", call -> {
			Account viewer = store.user(call);
			String id = call.param("id");
			int page = call.param("page") == null ? 1 : Integer.parseInt(call.param("page"));
			List<Post> list = forum(id, viewer);
			JsonArray threads = new JsonArray();
			for (int i = (page - 1) * pageSize; i >= 0 && i < list.size() && i < page * pageSize; i++) {
				threads.add(thread(list.get(i), viewer));
			}
			JsonObject result = new JsonObject();
			result.add("threads", threads);
			result.addProperty("pageCount", (list.size() + pageSize - 1) / pageSize);
			if (page == 1 && notices.get(id) != null && !notices.get(id).isEmpty()) {
				result.addProperty("pageNotification", notices.get(id));
			}
			if (page == 1 && ALL.equals(id)) {
				result.add("banners", Backend.GSON.toJsonTree(banners));
				result.add("topics", topicList(0, topics.size()));
			}
			return result;
		});

		b.route("/service/forum/getTopicList", call -> {
			store.user(call);
			int page = call.param("page") == null ? 1 : Integer.parseInt(call.param("page"));
			JsonObject result = new JsonObject();
			result.add("topics", topicList((page - 1) * pageSize, page * pageSize));
			result.addProperty("pageCount", (topics.size() + pageSize - 1) / pageSize);
			return result;
		});

		b.route("/service/likeThread", call -> {
			Account viewer = store.user(call);
			Post p = post(call.param("id"));
			synchronized (p) {
				if (!p.likers.add(viewer.id)) {
					throw new Backend.ApiError(E_ALREADY_LIKED, "你已经赞过了");
				}
				p.likeCount++;
			}
			return null;
		});

		b.route("/service/replyThread", call -> {
			Account viewer = store.user(call);
			if (viewer.silenced) {
				throw new Backend.ApiError(ThreadServices.E_SILENCED, "你已被禁言");
			}
			Post p = post(call.param("threadId"));
			String content = call.param("content") == null ? "" : call.param("content").trim();
			if (content.isEmpty()) {
				throw new Backend.ApiError(E_EMPTY_REPLY, "回复内容不能为空");
			}
			int toId = Integer.parseInt(call.param("toId"));
			boolean anonymous = "random".equals(call.param("usename"));
			int now = (int) (System.currentTimeMillis() / 1000);
			JsonObject model;
			JsonObject to = null;
			synchronized (p) {
				if (toId == 0) {
					model = author(viewer, anonymous);
					model.addProperty("id", nextReplyId());
					model.addProperty("threadId", p.id);
					model.addProperty("content", content);
					model.addProperty("isLz", viewer.id == p.userId);
					model.add("images", new JsonArray());
					model.add("voices", new JsonArray());
					model.add("replies", new JsonArray());
					model.addProperty("replyCount", 0);
					model.addProperty("floorNum", p.floors.size() + 2);
					model.addProperty("time", now);
					model.addProperty("permission", 1);
					p.floors.add(model);
				} else {
					JsonObject floor = null;
					for (JsonObject f : p.floors) {
						if (f.get("id").getAsInt() == toId) {
							floor = f;
							to = f;
						}
						for (JsonElement r : f.getAsJsonArray("replies")) {
							if (r.getAsJsonObject().get("id").getAsInt() == toId) {
								floor = f;
								to = r.getAsJsonObject();
							}
						}
					}
					if (floor == null) {
						throw new Backend.ApiError(E_NO_FLOOR, "回复的楼层不存在");
					}
					model = author(viewer, anonymous);
					model.addProperty("id", nextReplyId());
					model.addProperty("threadId", p.id);
					model.addProperty("content", content);
					model.addProperty("isLz", viewer.id == p.userId);
					model.addProperty("isToLz", to.get("userId").getAsInt() == p.userId);
					model.addProperty("toName", to.get("name").getAsString());
					model.addProperty("time", now);
					model.addProperty("permission", 1);
					floor.getAsJsonArray("replies").add(model);
					floor.addProperty("replyCount", floor.get("replyCount").getAsInt() + 1);
				}
				model.addProperty("isAnonymity", anonymous ? 1 : 0);
				p.replyCount++;
			}
			ThreadServices.answered(p, to, model);
			JsonObject result = new JsonObject();
			result.add("model", model);
			// The web page puts this into its JavaScript as it is, so it is a string literal.
			result.addProperty("html", Backend.GSON.toJson("<p class=\"reply\"><b>" + escape(model.get("name").getAsString())
					+ "</b>：" + escape(content) + "</p>"));
			return result;
		});
	}

	/** The threads of a forum id, in the order they are listed. */
	List<Post> forum(String id, Account viewer) throws Backend.ApiError {
		List<Post> list = new ArrayList<Post>();
		synchronized (this) {
			for (Post p : posts) {
				Account author = store.accounts.get(p.userId);
				if (id == null || ALL.equals(id)
						|| (HOT.equals(id) && p.likeCount >= HOT_LIKES)
						|| (SCHOOL.equals(id) && viewer.schoolId != 0 && author.schoolId == viewer.schoolId)
						|| id.equals(p.topic)) {
					list.add(p);
				}
			}
		}
		if (id != null && !ALL.equals(id) && !HOT.equals(id) && !SCHOOL.equals(id) && !topics.containsKey(id)) {
			throw new Backend.ApiError(E_NO_FORUM, "这个话题不存在");
		}
		if (HOT.equals(id)) {
			list.sort(Comparator.comparingInt((Post p) -> -p.likeCount));
		} else {
			list.sort(Comparator.comparingInt((Post p) -> -p.time).thenComparingInt(p -> -p.id));
		}
		return list;
	}

	Post post(String id) throws Backend.ApiError {
		for (Post p : posts) {
			if (String.valueOf(p.id).equals(id)) {
				return p;
			}
		}
		throw new Backend.ApiError(E_NO_THREAD, "帖子不存在");
	}

	/** A thread as the viewer sees it: its author, its topic and whether the viewer liked it. */
	JsonObject thread(Post p, Account viewer) {
		JsonObject o = author(store.accounts.get(p.userId), p.isAnonymity == 1);
		synchronized (p) {
			o.addProperty("id", p.id);
			o.addProperty("title", p.title);
			o.addProperty("content", p.content);
			o.addProperty("time", p.time);
			o.addProperty("updateTime", p.time);
			o.add("images", p.images.deepCopy());
			o.add("voices", p.voices.deepCopy());
			o.addProperty("likeCount", p.likeCount);
			o.addProperty("replyCount", p.replyCount);
			o.addProperty("floorCount", p.floors.size() + 1);
			o.addProperty("liked", p.likers.contains(viewer.id) ? 1 : 0);
			o.addProperty("isAnonymity", p.isAnonymity);
			o.addProperty("permission", viewer.id == p.userId ? 1 : 0);
			o.add("forum", topics.get(p.topic));
			if (p.buttons.size() > 0) {
				o.add("buttons", p.buttons.deepCopy());
			}
		}
		return o;
	}

	/** Adds a thread that author published now to a topic; images: {url, width, height}. */
	synchronized Post add(String topic, Account author, String title, String content, int isAnonymity, JsonArray images) {
		Post p = new Post();
		for (Post other : posts) {
			p.id = Math.max(p.id, other.id);
		}
		p.id++;
		p.topic = topic;
		p.userId = author.id;
		p.time = (int) (System.currentTimeMillis() / 1000);
		p.title = title;
		p.content = content;
		p.isAnonymity = isAnonymity;
		p.images = images;
		p.voices = new JsonArray();
		p.buttons = new JsonArray();
		posts.add(p);
		return p;
	}

	synchronized void remove(Post p) {
		posts.remove(p);
	}

	/** The id of the topic with this id or name, or null. */
	String topic(String idOrName) {
		for (JsonObject topic : topics.values()) {
			if (topic.get("id").getAsString().equals(idOrName) || topic.get("name").getAsString().equals(idOrName)) {
				return topic.get("id").getAsString();
			}
		}
		return null;
	}

	/** Who wrote a thread or reply: hidden behind a plain name when anonymous. */
	static JsonObject author(Account a, boolean anonymous) {
		JsonObject o = new JsonObject();
		o.addProperty("userId", a.id);
		o.addProperty("name", anonymous ? "匿名同学" : a.name);
		o.addProperty("gender", a.gender);
		if (!anonymous) {
			o.addProperty("avatar", a.avatar);
		}
		if (a.school != null) {
			o.addProperty("school", a.school);
		}
		return o;
	}

	private JsonArray topicList(int from, int to) {
		JsonArray list = new JsonArray();
		int i = 0;
		for (JsonObject topic : topics.values()) {
			if (i >= from && i < to) {
				JsonObject t = topic.deepCopy();
				int count = 0;
				for (Post p : posts) {
					if (p.topic.equals(t.get("id").getAsString())) {
						count++;
					}
				}
				t.addProperty("statisticalInfo", count + "个帖子");
				list.add(t);
			}
			i++;
		}
		return list;
	}

	/** A thread button; its forum is the seeded topic, its url on this server. */
	private JsonObject button(JsonObject seeded) {
		JsonObject button = seeded.deepCopy();
		JsonObject param = button.getAsJsonObject("requestParam");
		if (param.has("forum")) {
			param.add("forum", topics.get(param.get("forum").getAsString()));
		}
		if (param.has("url")) {
			param.addProperty("url", store.base + param.get("url").getAsString());
		}
		return button;
	}

	private JsonArray withBase(JsonArray seeded, String key) {
		JsonArray list = new JsonArray();
		if (seeded != null) {
			for (JsonElement e : seeded) {
				JsonObject o = e.getAsJsonObject().deepCopy();
				o.addProperty(key, store.base + o.get(key).getAsString());
				list.add(o);
			}
		}
		return list;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** One second of silence, 8 kHz 8-bit mono WAV: a voice clip any player can play. */
	static byte[] silence() {
		int samples = 8000;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		le(out, 36 + samples, 4);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		le(out, 16, 4);
		le(out, 1, 2);
		le(out, 1, 2);
		le(out, 8000, 4);
		le(out, 8000, 4);
		le(out, 1, 2);
		le(out, 8, 2);
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		le(out, samples, 4);
		for (int i = 0; i < samples; i++) {
			out.write(128);
		}
		return out.toByteArray();
	}

	private static void le(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write((value >> (8 * i)) & 0xff);
		}
	}
}
