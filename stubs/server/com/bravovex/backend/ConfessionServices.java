/*
 * The backend stand-in's publishing and confession wall (see Backend): forum posts and
 * confessions sent as multipart bodies with their pictures (kept in memory and served back by
 * GET under /published/), stored as threads of the forum (ForumServices; the wall is forum 2);
 * the search of the wall by the name a confession is for; the search of the user's Renren
 * friends; and binding the user's phone number with an SMS code that this stand-in issues (the
 * "SMS" is kept here, see smsCode) and checks. Seed data: confession.json (the recipients of the
 * seeded confessions, the Renren friends of an account signed in with Renren).
 */
package com.bravovex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ConfessionServices {
	static final int E_EMPTY_CONTENT = 11301;
	static final int E_NO_NAME = 11302;
	static final int E_BAD_PICTURE = 11303;
	static final int E_BAD_PHONE = 11304;
	static final int E_NO_CODE = 11305;
	static final int E_WRONG_CODE = 11306;

	/** The forum of the confession wall. */
	static final String WALL = "2";
	/** A post without a forum id goes to the topic its text names as #name#, else to this one. */
	static final String DEFAULT_TOPIC = "1";
	static final int PAGE_SIZE = 10;
	static final int FRIENDS_PAGE_SIZE = 20;

	/** Whom a confession is for, and whether they are to be told. */
	public static class Confession {
		public final String toName;
		public final String toId;
		public final int toType;
		public final int share;

		Confession(String toName, String toId, int toType, int share) {
			this.toName = toName;
			this.toId = toId;
			this.toType = toType;
			this.share = share;
		}
	}

	/** A code sent to a phone number for an account to bind it. */
	private static class Sms {
		final String phoneNum;
		final String code;

		Sms(String phoneNum, String code) {
			this.phoneNum = phoneNum;
			this.code = code;
		}
	}

	private static ConfessionServices instance;

	private final Backend backend;
	private final Store store;
	private final ForumServices forum = ForumServices.get();
	private final Map<Integer, Confession> confessions = new ConcurrentHashMap<Integer, Confession>();
	private final List<JsonObject> renrenFriends = new ArrayList<JsonObject>();
	/** The threads published here since the start (or the last clearPublished). */
	private final List<ForumServices.Post> published = new ArrayList<ForumServices.Post>();
	private final Map<Integer, Sms> pendingCodes = new ConcurrentHashMap<Integer, Sms>();
	private final Map<String, String> sms = new ConcurrentHashMap<String, String>();
	private final Random random = new Random();
	private int pictures;

	static void register(Backend b, Store store) {
		new ConfessionServices(b, store).routes(b);
	}

	private ConfessionServices(Backend b, Store store) {
		instance = this;
		this.backend = b;
		this.store = store;
		JsonObject seed = JsonParser.parseReader(new InputStreamReader(
				ConfessionServices.class.getResourceAsStream("confession.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("recipients").entrySet()) {
			confessions.put(Integer.parseInt(e.getKey()), new Confession(e.getValue().getAsString(), null, 0, 0));
		}
		for (JsonElement e : seed.getAsJsonArray("renrenFriends")) {
			JsonObject f = e.getAsJsonObject();
			JsonObject user = new JsonObject();
			user.addProperty("id", f.get("id").getAsLong());
			user.addProperty("name", f.get("name").getAsString());
			JsonObject avatar = new JsonObject();
			avatar.addProperty("size", "HEAD");
			avatar.addProperty("url", store.base + "/placeholder/renren-" + f.get("id").getAsLong() + ".png");
			JsonArray avatars = new JsonArray();
			avatars.add(avatar);
			user.add("avatar", avatars);
			JsonObject school = new JsonObject();
			school.addProperty("name", f.get("school").getAsString());
			JsonArray education = new JsonArray();
			education.add(school);
			user.add("education", education);
			renrenFriends.add(user);
		}
	}

	private void routes(Backend b) {
		b.route("/service/publishthread", call -> {
			Account a = store.user(call);
			String content = text(call.param("content"));
			if (content.isEmpty()) {
				throw new Backend.ApiError(E_EMPTY_CONTENT, "内容不能为空");
			}
			String topic;
			if (call.param("forumId") != null) {
				topic = forum.topic(call.param("forumId"));
			} else {
				Matcher named = Pattern.compile("#([^#]+)#").matcher(content);
				topic = named.find() && forum.topic(named.group(1).trim()) != null ? forum.topic(named.group(1).trim())
						: DEFAULT_TOPIC;
			}
			if (topic == null) {
				throw new Backend.ApiError(ForumServices.E_NO_FORUM, "这个话题不存在");
			}
			ForumServices.Post p = forum.add(topic, a, text(call.param("title")), content, 0, pictures(call));
			synchronized (published) {
				published.add(p);
			}
			return Services.one("id", p.id);
		});

		b.route("/service/biaobai/publish", call -> {
			Account a = store.user(call);
			String toName = text(call.param("toName"));
			String content = text(call.param("content"));
			if (toName.isEmpty()) {
				throw new Backend.ApiError(E_NO_NAME, "请写上TA的名字");
			}
			if (content.isEmpty()) {
				throw new Backend.ApiError(E_EMPTY_CONTENT, "内容不能为空");
			}
			String toId = text(call.param("toId"));
			return Services.one("id", confess(a, toName, toId.isEmpty() ? null : toId, number(call.param("toType")),
					number(call.param("share")), content, pictures(call)).id);
		});

		b.route("/service/biaobai/search", call -> {
			Account viewer = store.user(call);
			String name = text(call.param("name"));
			int page = Math.max(1, number(call.param("page")));
			List<ForumServices.Post> found = new ArrayList<ForumServices.Post>();
			for (ForumServices.Post p : forum.forum(WALL, viewer)) {
				Confession c = confessions.get(p.id);
				if (!name.isEmpty() && c != null && c.toName.contains(name)) {
					found.add(p);
				}
			}
			JsonArray threads = new JsonArray();
			for (int i = (page - 1) * PAGE_SIZE; i < found.size() && i < page * PAGE_SIZE; i++) {
				threads.add(forum.thread(found.get(i), viewer));
			}
			JsonObject result = new JsonObject();
			result.add("threads", threads);
			result.addProperty("pageCount", (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
			return result;
		});

		b.route("/service/searchRenrenFriend", call -> {
			Account a = store.user(call);
			String name = text(call.param("name"));
			int page = Math.max(1, number(call.param("page")));
			boolean renren = false;
			for (String identity : a.identities) {
				renren |= identity.startsWith("renren:");
			}
			List<JsonObject> found = new ArrayList<JsonObject>();
			// the Renren friends are those of an account signed in with Renren
			for (JsonObject f : renrenFriends) {
				if (renren && f.get("name").getAsString().contains(name)) {
					found.add(f);
				}
			}
			JsonArray users = new JsonArray();
			for (int i = (page - 1) * FRIENDS_PAGE_SIZE; i < found.size() && i < page * FRIENDS_PAGE_SIZE; i++) {
				users.add(found.get(i));
			}
			JsonObject result = new JsonObject();
			result.add("renrenUsers", users);
			result.addProperty("pageCount", (found.size() + FRIENDS_PAGE_SIZE - 1) / FRIENDS_PAGE_SIZE);
			return result;
		});

		b.route("/service/sendSMSCode", call -> {
			Account a = store.user(call);
			String phoneNum = text(call.param("phoneNum"));
			if (!phoneNum.matches("1\\d{10}")) {
				throw new Backend.ApiError(E_BAD_PHONE, "手机号码不正确");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			pendingCodes.put(a.id, new Sms(phoneNum, code));
			sms.put(phoneNum, code);
			return null;
		});

		b.route("/service/verifySMSCode", call -> {
			Account a = store.user(call);
			Sms pending = pendingCodes.get(a.id);
			if (pending == null) {
				throw new Backend.ApiError(E_NO_CODE, "请先获取验证码");
			}
			if (!pending.code.equals(text(call.param("code")))) {
				throw new Backend.ApiError(E_WRONG_CODE, "验证码不正确");
			}
			pendingCodes.remove(a.id);
			a.phoneNum = pending.phoneNum;
			return null;
		});
	}

	/** Puts a confession on the wall, anonymous, its title the name it is for. */
	private ForumServices.Post confess(Account a, String toName, String toId, int toType, int share, String content,
			JsonArray images) {
		ForumServices.Post p = forum.add(WALL, a, toName, content, 1, images);
		confessions.put(p.id, new Confession(toName, toId, toType, share));
		synchronized (published) {
			published.add(p);
		}
		return p;
	}

	/** The files pictures[0], pictures[1] ... of a call, kept and served under /published/. */
	private JsonArray pictures(Backend.Call call) throws Backend.ApiError {
		JsonArray images = new JsonArray();
		for (int i = 0; call.files.containsKey("pictures[" + i + "]"); i++) {
			byte[] bytes = call.files.get("pictures[" + i + "]");
			BufferedImage image;
			try {
				image = ImageIO.read(new ByteArrayInputStream(bytes));
			} catch (IOException e) {
				image = null;
			}
			if (image == null) {
				throw new Backend.ApiError(E_BAD_PICTURE, "图片格式不对");
			}
			String path;
			synchronized (this) {
				path = "/published/picture-" + (++pictures) + ".jpg";
			}
			backend.file(path, "image/jpeg", bytes);
			JsonObject o = new JsonObject();
			o.addProperty("url", store.base + path);
			o.addProperty("width", image.getWidth());
			o.addProperty("height", image.getHeight());
			images.add(o);
		}
		return images;
	}

	private static String text(String param) {
		return param == null ? "" : param.trim();
	}

	private static int number(String param) {
		try {
			return Integer.parseInt(text(param));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Whom the confession of a thread is for, or null. */
	public static Confession confession(int threadId) {
		return instance.confessions.get(threadId);
	}

	/** The last code sent by SMS to a phone number, or null. */
	public static String smsCode(String phoneNum) {
		return instance.sms.get(phoneNum);
	}

	/** Puts a confession of the account id on the wall, as its publishing does; returns the thread id. */
	public static int confess(int userId, String toName, String content) {
		return instance.confess(instance.store.accounts.get(userId), toName, null, 0, 0, content, new JsonArray()).id;
	}

	/** Takes the threads published since the start off the forum again. */
	public static void clearPublished() {
		synchronized (instance.published) {
			for (ForumServices.Post p : instance.published) {
				instance.forum.remove(p);
				instance.confessions.remove(p.id);
			}
			instance.published.clear();
		}
	}
}
