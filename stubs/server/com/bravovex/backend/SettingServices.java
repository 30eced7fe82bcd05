/*
 * The backend stand-in's settings services (see Backend): the about and hobby texts, the user's own
 * pictures (paged, deleted, and the avatar, which is put first among them), the latest release of
 * the app (/service/version, settable with release()), the statistics page that the app's web view
 * opens with the session cookie, and sharing it: share info by id, the auto-share setting, and the
 * posts shared to Renren (renrenShares()). The name, birthday and gender are saved by
 * /service/setting in PairServices. This part's seed data is setting.json: the first release and
 * the texts of a share.
 */
package com.bravovex.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SettingServices {
	/** Pictures a page of the user's own pictures. */
	static final int PICTURE_PAGE = 12;
	/** The path of the statistics page; its shared snapshots are under STATISTICS + "/share/". */
	public static final String STATISTICS = "/statistics";

	private static SettingServices instance;

	private final Store store;
	private final JsonObject shares;
	private JsonObject release;
	/** Per account: 1 when its shares go to Renren and WeChat without asking. */
	private final Map<Integer, Integer> autoShare = new HashMap<Integer, Integer>();
	/** The share info handed out, by its key. */
	private final Map<String, JsonObject> shareInfos = new HashMap<String, JsonObject>();
	/** The posts shared to Renren: account, key and text. */
	private final List<JsonObject> renrenShares = new ArrayList<JsonObject>();
	private int nextPictureId = 60000;

	private SettingServices(Store store) {
		this.store = store;
		JsonObject seed = JsonParser.parseReader(new InputStreamReader(
				SettingServices.class.getResourceAsStream("setting.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		release = seed.getAsJsonObject("release");
		release.addProperty("url", store.base + release.get("url").getAsString());
		shares = seed.getAsJsonObject("shares");
	}

	/** Makes this the latest release that /service/version offers. */
	public static synchronized void release(int versionCode, String versionName, String description) {
		JsonObject r = new JsonObject();
		r.addProperty("versionCode", versionCode);
		r.addProperty("versionName", versionName);
		r.addProperty("title", "BravoVex " + versionName);
		r.addProperty("description", description);
		r.addProperty("url", instance.store.base + "/download/bravovex-" + versionName + ".apk");
		instance.release = r;
		PushServices.released(r);
	}

	/** The posts an account shared to Renren, each {"key", "description"}, oldest first. */
	public static synchronized List<JsonObject> renrenShares(int accountId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject share : instance.renrenShares) {
			if (share.get("user").getAsInt() == accountId) {
				list.add(share);
			}
		}
		return list;
	}

	static void register(Backend b, Store store) {
		instance = new SettingServices(store);
		final SettingServices s = instance;

		b.route("/service/user/setAbout", call -> {
			store.user(call).about = required(call, "about");
			return null;
		});

		b.route("/service/user/setHobby", call -> {
			store.user(call).hobby = required(call, "hobby");
			return null;
		});

		// One page of the signed-in user's pictures, with their counts.
		b.route("/service/user/listmypicture", call -> {
			Account a = store.user(call);
			String p = call.param("page");
			int page = p == null || p.isEmpty() ? 1 : Math.max(1, Integer.parseInt(p));
			synchronized (ProfileServices.class) {
				int from = Math.min(a.pictures.size(), (page - 1) * PICTURE_PAGE);
				Map<String, Object> result = Services.one("pictures",
						new ArrayList<JsonObject>(a.pictures.subList(from, Math.min(a.pictures.size(), from + PICTURE_PAGE))));
				int likes = 0;
				for (JsonObject picture : a.pictures) {
					likes += picture.has("likeCount") ? picture.get("likeCount").getAsInt() : 0;
				}
				result.put("pictureCount", a.pictures.size());
				result.put("likeCount", likes);
				result.put("pageCount", (a.pictures.size() + PICTURE_PAGE - 1) / PICTURE_PAGE);
				return result;
			}
		});

		// Deletes one of the user's pictures; deleting the avatar makes the next picture the avatar.
		b.route("/service/user/delPicture", call -> {
			Account a = store.user(call);
			String id = call.param("id");
			synchronized (ProfileServices.class) {
				for (JsonObject picture : a.pictures) {
					if (picture.get("id").getAsString().equals(id)) {
						a.pictures.remove(picture);
						if (picture.get("url").getAsString().equals(a.avatar)) {
							a.avatar = a.pictures.isEmpty() ? null : a.pictures.get(0).get("url").getAsString();
						}
						numberPictures(a);
						return null;
					}
				}
			}
			throw new Backend.ApiError(ProfileServices.E_NO_PICTURE, "照片不存在");
		});

		// The uploaded picture becomes the avatar and the first of the user's pictures.
		b.route("/service/user/setAvatar", call -> {
			Account a = store.user(call);
			String url = required(call, "url");
			JsonObject picture = new JsonObject();
			synchronized (ProfileServices.class) {
				picture.addProperty("id", s.nextPictureId++);
				picture.addProperty("url", url);
				picture.addProperty("description", call.param("description") == null ? "" : call.param("description"));
				picture.addProperty("width", number(call, "width"));
				picture.addProperty("height", number(call, "height"));
				picture.addProperty("time", (int) (System.currentTimeMillis() / 1000));
				picture.addProperty("likeCount", 0);
				a.pictures.add(0, picture);
				numberPictures(a);
				a.avatar = url;
			}
			return Services.one("picture", picture);
		});

		b.route("/service/version", call -> {
			synchronized (SettingServices.class) {
				return Services.one("version", s.release);
			}
		});

		b.route("/service/getShareInfo", call -> s.shareInfo(store.user(call), call.param("id")));

		b.route("/service/shareSetting", call -> {
			Account a = store.user(call);
			synchronized (SettingServices.class) {
				s.autoShare.put(a.id, "1".equals(call.param("renrenAutoShare")) ? 1 : 0);
			}
			return null;
		});

		b.route("/service/renrenShare", call -> {
			Account a = store.user(call);
			synchronized (SettingServices.class) {
				JsonObject info = s.shareInfos.get(call.param("key"));
				if (info == null || info.get("user").getAsInt() != a.id) {
					throw new Backend.ApiError(PairServices.E_BAD_PARAM, "分享的内容不存在");
				}
				if (!renren(a)) {
					throw new Backend.ApiError(PairServices.E_RENN_BIND_REQUIRED, "分享到人人网需要绑定人人账号");
				}
				JsonObject share = new JsonObject();
				share.addProperty("user", a.id);
				share.addProperty("key", call.param("key"));
				String text = call.param("description");
				share.addProperty("description", text != null ? text : info.get("descriptionForRenren").getAsString());
				s.renrenShares.add(share);
			}
			return null;
		});

		b.context(STATISTICS, s::page);
	}

	private static boolean renren(Account a) {
		for (String identity : a.identities) {
			if (identity.startsWith("renren:")) {
				return true;
			}
		}
		return false;
	}

	private static void numberPictures(Account a) {
		for (int i = 0; i < a.pictures.size(); i++) {
			a.pictures.get(i).addProperty("position", i + 1);
		}
	}

	private static String required(Backend.Call call, String key) throws Backend.ApiError {
		String value = call.param(key);
		if (value == null) {
			throw new Backend.ApiError(PairServices.E_BAD_PARAM, "参数错误");
		}
		return value;
	}

	private static int number(Backend.Call call, String key) throws Backend.ApiError {
		try {
			return Integer.parseInt(required(call, key));
		} catch (NumberFormatException e) {
			throw new Backend.ApiError(PairServices.E_BAD_PARAM, "参数错误");
		}
	}

	/** a's statistics: [likes received, likes given, fans]. */
	private int[] statistics(Account a) {
		int[] n = new int[3];
		for (Account c : store.accounts.values()) {
			if (c.id == a.id) {
				continue;
			}
			n[0] += PairServices.LIKE.equals(PairServices.get().judgement(c.id, a.id)) ? 1 : 0;
			n[1] += PairServices.LIKE.equals(PairServices.get().judgement(a.id, c.id)) ? 1 : 0;
			n[2] += ProfileServices.follows(c.id, a.id) ? 1 : 0;
		}
		return n;
	}

	/** The share info of what id names (only "statistics": the user's statistics), under a new key. */
	private Map<String, Object> shareInfo(Account a, String id) throws Backend.ApiError {
		synchronized (SettingServices.class) {
			return shareInfoLocked(a, id);
		}
	}

	private Map<String, Object> shareInfoLocked(Account a, String id) throws Backend.ApiError {
		JsonObject texts = id == null ? null : shares.getAsJsonObject(id);
		if (texts == null) {
			throw new Backend.ApiError(PairServices.E_BAD_PARAM, "分享的内容不存在");
		}
		int[] n = statistics(a);
		String key = UUID.randomUUID().toString().replace("-", "");
		JsonObject info = new JsonObject();
		info.addProperty("user", a.id);
		info.addProperty("url", store.base + STATISTICS + "/share/" + key);
		info.addProperty("image", store.base + texts.get("image").getAsString());
		info.addProperty("title", texts.get("title").getAsString());
		info.addProperty("description", String.format(texts.get("description").getAsString(), a.name, n[0], n[1], n[2]));
		info.addProperty("descriptionForRenren",
				String.format(texts.get("descriptionForRenren").getAsString(), a.name, n[0], n[1], n[2]));
		shareInfos.put(key, info);
		Map<String, Object> result = new HashMap<String, Object>();
		for (Map.Entry<String, JsonElement> e : info.entrySet()) {
			if (!e.getKey().equals("user")) {
				result.put(e.getKey(), e.getValue().getAsString());
			}
		}
		result.put("key", key);
		result.put("renrenAutoShare", autoShare.containsKey(a.id) ? autoShare.get(a.id) : 0);
		return result;
	}

	/**
	 * The statistics page of the session's user, whose share button hands "statistics" to the app's
	 * AppInterface; or, under /share/<key>, the shared snapshot, which anyone may open.
	 */
	private void page(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String html;
		int status = 200;
		if (path.startsWith(STATISTICS + "/share/")) {
			JsonObject info;
			synchronized (SettingServices.class) {
				info = shareInfos.get(path.substring((STATISTICS + "/share/").length()));
			}
			if (info == null) {
				status = 404;
				html = page("没有这个分享", "<p>没有这个分享</p>");
			} else {
				html = page(info.get("title").getAsString(), "<p>" + escape(info.get("description").getAsString()) + "</p>");
			}
		} else {
			Account a;
			try {
				a = store.user(new Backend.Call(new HashMap<String, String>(), Backend.cookie(ex, "session")));
			} catch (Backend.ApiError e) {
				a = null;
			}
			if (a == null) {
				status = 403;
				html = page("请先登录", "<p>请先登录</p>");
			} else {
				int[] n;
				synchronized (SettingServices.class) {
					n = statistics(a);
				}
				html = page("我的统计", "<h1>" + escape(a.name) + "</h1>"
						+ "<p>喜欢我的人：<b id=\"liked\">" + n[0] + "</b></p>"
						+ "<p>我喜欢的人：<b id=\"likes\">" + n[1] + "</b></p>"
						+ "<p>粉丝：<b id=\"fans\">" + n[2] + "</b></p>"
						+ "<button onclick=\"AppInterface.share('statistics')\">分享</button>");
			}
		}
		byte[] out = html.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body>"
				+ body + "</body></html>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
