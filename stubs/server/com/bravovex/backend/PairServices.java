/*
 * The backend stand-in's pair services (see Backend): recommended people, like and pass, the pair
 * history, the pair filters and the universities, on the accounts of Store. This part's seed data
 * is pair.json: the universities, pictures of seeded accounts, two more seeded people and the
 * Renren friend lists (by Renren identity) that "only Renren friends" reads.
 */
package com.bravovex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PairServices {
	static final int E_BAD_PARAM = 10001;
	/** The user's profile lacks what pairing needs (a school). */
	static final int E_PROFILE_INCOMPLETE = 10305;
	/** Nobody is left to recommend under the user's filters. */
	static final int E_QUEUE_END = 10306;
	/** Showing Renren friends needs a bound Renren account whose friends are known. */
	static final int E_RENN_BIND_REQUIRED = 11106;
	/** The gender was set before; it is set only once. */
	static final int E_GENDER_SET = 10307;
	static final String LIKE = "like";
	static final String IGNORE = "ignore";
	static final String KEY_FRIEND = "showFriend";
	static final String KEY_SCHOOL_SWITCH = "schoolSwitch";
	static final String KEY_SCHOOL = "school";
	/** At most this many people a recommendation. */
	static final int PAGE = 10;

	private static PairServices instance;

	private final Store store;
	private final Map<Integer, String> universities = new LinkedHashMap<Integer, String>();
	private final List<Integer> recommended = new ArrayList<Integer>();
	private final Map<String, Set<String>> renrenFriends = new HashMap<String, Set<String>>();
	/** Per account: whom it judged, in order, "like" or "ignore". */
	private final Map<Integer, LinkedHashMap<Integer, String>> judged = new HashMap<Integer, LinkedHashMap<Integer, String>>();
	/** Per account: its friend filter ("true"/"false") and its school filter (a name, "" = off). */
	private final Map<Integer, String> friendFilter = new HashMap<Integer, String>();
	private final Map<Integer, String> schoolFilter = new HashMap<Integer, String>();

	private PairServices(Store store) {
		this.store = store;
		JsonObject seed = JsonParser.parseReader(new InputStreamReader(
				PairServices.class.getResourceAsStream("pair.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement e : seed.getAsJsonArray("universities")) {
			universities.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject().get("name").getAsString());
		}
		for (JsonElement e : seed.getAsJsonArray("recommendedUniversities")) {
			recommended.add(e.getAsInt());
		}
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("pictures").entrySet()) {
			Account a = store.accounts.get(Integer.valueOf(e.getKey()));
			for (JsonElement p : e.getValue().getAsJsonArray()) {
				a.pictures.add(withBase(p.getAsJsonObject()));
			}
		}
		for (JsonElement e : seed.getAsJsonArray("accounts")) {
			JsonObject o = e.getAsJsonObject();
			Account a = Backend.GSON.fromJson(o, Account.class);
			a.avatar = store.base + a.avatar;
			for (JsonObject p : a.pictures) {
				withBase(p);
			}
			for (JsonElement i : o.getAsJsonArray("identities")) {
				a.identities.add(i.getAsString());
			}
			store.accounts.put(a.id, a);
		}
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("renrenFriends").entrySet()) {
			Set<String> friends = new LinkedHashSet<String>();
			for (JsonElement i : e.getValue().getAsJsonArray()) {
				friends.add(i.getAsString());
			}
			renrenFriends.put(e.getKey(), friends);
		}
	}

	private JsonObject withBase(JsonObject picture) {
		picture.addProperty("url", store.base + picture.get("url").getAsString());
		return picture;
	}

	static void register(Backend b, Store store) {
		final PairServices s = new PairServices(store);
		instance = s;

		b.route("/service/pm/recommendUser",
				call -> s.recommend(store.user(call), "1".equals(call.param("showFriend"))));

		b.route("/service/likeornot", call -> {
			Account a = store.user(call);
			String type = call.param("type");
			if (!"yes".equals(type) && !"no".equals(type)) {
				throw new Backend.ApiError(E_BAD_PARAM, "参数错误");
			}
			s.judge(a, s.account(call.param("id")), "yes".equals(type));
			return null;
		});

		b.route("/service/pm/history", call -> Services.one("history", s.history(store.user(call))));

		b.route("/service/user/deleteContact", call -> {
			s.deleteContact(store.user(call), s.account(call.param("id")));
			return null;
		});

		b.route("/service/pm/getFilterDescription", call -> Services.one("json", s.filters(store.user(call))));

		b.route("/service/pm/setFilter", call -> {
			s.setFilter(store.user(call), call.param("key"), call.param("defaultValue"));
			return null;
		});

		b.route("/service/pm/recFollowUniversity",
				call -> Services.one("universitys", s.recommendedUniversities(store.user(call))));

		b.route("/service/common/searchUniversity",
				call -> Services.one("universitys", s.searchUniversities(call.param("name"))));

		// The user's settings: the school (schoolId), which pairing needs, and the name (username),
		// birthday (yyyy-MM-dd, which gives the age) and gender (1 or 2, set once), each as given.
		b.route("/service/setting", call -> {
			Account a = store.user(call);
			if (call.param("schoolId") != null) {
				s.setSchool(a, call.param("schoolId"));
			}
			String name = call.param("username");
			if (name != null && (name.trim().length() < 2 || name.length() > 15)) {
				throw new Backend.ApiError(E_BAD_PARAM, "名字应为2到15个字");
			} else if (name != null) {
				a.name = name;
				PushServices.contactChanged(a, "name", name);
			}
			if (call.param("birthday") != null) {
				try {
					java.time.LocalDate birthday = java.time.LocalDate.parse(call.param("birthday"));
					a.age = String.valueOf(java.time.Period.between(birthday, java.time.LocalDate.now()).getYears());
					a.birthday = call.param("birthday");
				} catch (java.time.format.DateTimeParseException e) {
					throw new Backend.ApiError(E_BAD_PARAM, "生日格式不对");
				}
			}
			String gender = call.param("gender");
			if (gender != null && !"1".equals(gender) && !"2".equals(gender)) {
				throw new Backend.ApiError(E_BAD_PARAM, "参数错误");
			} else if (gender != null && a.gender != 0) {
				throw new Backend.ApiError(E_GENDER_SET, "性别只能设置一次");
			} else if (gender != null) {
				a.gender = Integer.parseInt(gender);
			}
			return null;
		});
	}

	synchronized Map<String, Object> recommend(Account a, boolean friendsOnly) throws Backend.ApiError {
		if (a.school == null || a.school.isEmpty()) {
			throw new Backend.ApiError(E_PROFILE_INCOMPLETE, "配对前请先设置你的学校");
		}
		Set<String> friends = null;
		if (friendsOnly) {
			for (String identity : a.identities) {
				if (renrenFriends.containsKey(identity)) {
					friends = renrenFriends.get(identity);
				}
			}
			if (friends == null) {
				throw new Backend.ApiError(E_RENN_BIND_REQUIRED, "显示人人好友需要绑定人人账号");
			}
		}
		String school = schoolFilter.get(a.id);
		Map<Integer, String> mine = judged(a.id);
		List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
		for (Account c : new TreeMap<Integer, Account>(store.accounts).values()) {
			if (users.size() == PAGE) {
				break;
			}
			if (c.id == a.id || c.blocked != null || c.outOfQueue || c.pictures.isEmpty() || mine.containsKey(c.id)
					|| (school != null && !school.isEmpty() && !school.equals(c.school))
					|| (friends != null && Collections.disjoint(friends, c.identities))) {
				continue;
			}
			users.add(pair(a, c));
		}
		if (users.isEmpty()) {
			throw new Backend.ApiError(E_QUEUE_END,
					friendsOnly ? "人人好友都看过了，双击头像看看所有人" : "附近的人都看过了，过会儿再来吧");
		}
		return Services.one("users", users);
	}

	/** The Pair JSON the app reads: the person as seen by a. */
	private Map<String, Object> pair(Account a, Account c) {
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("id", String.valueOf(c.id));
		p.put("title", c.name);
		p.put("isFan", LIKE.equals(judged(c.id).get(a.id)) ? 1 : 0);
		p.put("contactId", a.contacts.contains(c.id) ? c.id : 0);
		p.put("name", c.name);
		p.put("gender", c.gender);
		p.put("school", c.school);
		p.put("about", c.about);
		p.put("age", c.age);
		p.put("hobby", c.hobby);
		p.put("birthday", c.birthday);
		p.put("avatar", c.avatar);
		p.put("showId", c.showId);
		p.put("pictures", c.pictures);
		return p;
	}

	private LinkedHashMap<Integer, String> judged(int id) {
		LinkedHashMap<Integer, String> m = judged.get(id);
		if (m == null) {
			m = new LinkedHashMap<Integer, String>();
			judged.put(id, m);
		}
		return m;
	}

	public Account account(String id) throws Backend.ApiError {
		Account c = null;
		try {
			c = store.accounts.get(Integer.valueOf(id));
		} catch (NumberFormatException e) {
			// answered below
		}
		if (c == null) {
			throw new Backend.ApiError(E_BAD_PARAM, "用户不存在");
		}
		return c;
	}

	/** The services of the running stand-in, for tests that prepare or check pair state. */
	public static PairServices get() {
		return instance;
	}

	/** "like", "ignore" or null: what who made of whom. */
	public synchronized String judgement(int who, int whom) {
		return judged(who).get(whom);
	}

	/** Whether a and c are in each other's contact list. */
	public synchronized boolean paired(Account a, Account c) {
		return a.contacts.contains(c.id) && c.contacts.contains(a.id);
	}

	/** Records a's like or pass of c (a pass from the history replaces a like); a mutual like pairs them as contacts. */
	public synchronized void judge(Account a, Account c, boolean like) {
		judged(a.id).put(c.id, like ? LIKE : IGNORE);
		if (like && LIKE.equals(judged(c.id).get(a.id))) {
			a.contacts.add(c.id);
			c.contacts.add(a.id);
			PushServices.paired(a, c);
		}
	}

	/** Latest first. */
	synchronized List<Map<String, Object>> history(Account a) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map.Entry<Integer, String> e : judged(a.id).entrySet()) {
			Map<String, Object> h = new LinkedHashMap<String, Object>();
			h.put("type", e.getValue());
			h.put("model", pair(a, store.accounts.get(e.getKey())));
			list.add(0, h);
		}
		return list;
	}

	synchronized void deleteContact(Account a, Account c) {
		a.contacts.remove(c.id);
		c.contacts.remove(a.id);
	}

	/** [0] the friend filter, [1] the school filter: its switch, then the school name. */
	synchronized List<Map<String, Object>> filters(Account a) {
		String friend = friendFilter.containsKey(a.id) ? friendFilter.get(a.id) : "false";
		String school = schoolFilter.containsKey(a.id) ? schoolFilter.get(a.id) : "";
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		list.add(filter("打开后只会看到你的人人好友", row("只看人人好友", "switch", KEY_FRIEND, friend)));
		list.add(filter("打开后只会看到这所学校的学生",
				row("只看某学校的学生", "switch", KEY_SCHOOL_SWITCH, String.valueOf(!school.isEmpty())),
				row("学校", "school", KEY_SCHOOL, school)));
		return list;
	}

	@SafeVarargs
	private static Map<String, Object> filter(String footerText, Map<String, Object>... rows) {
		Map<String, Object> f = new LinkedHashMap<String, Object>();
		f.put("footerText", footerText);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Collections.addAll(list, rows);
		f.put("rows", list);
		return f;
	}

	private static Map<String, Object> row(String name, String type, String key, String value) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("name", name);
		r.put("type", type);
		r.put("key", key);
		r.put("defaultValue", value);
		return r;
	}

	/** showFriend "true"/"false"; school a university name, "" for off; schoolSwitch "false" turns the school off. */
	synchronized void setFilter(Account a, String key, String value) throws Backend.ApiError {
		if (KEY_FRIEND.equals(key) && ("true".equals(value) || "false".equals(value))) {
			friendFilter.put(a.id, value);
		} else if (KEY_SCHOOL.equals(key) && value != null && (value.isEmpty() || universities.containsValue(value))) {
			schoolFilter.put(a.id, value);
		} else if (KEY_SCHOOL_SWITCH.equals(key) && ("true".equals(value) || "false".equals(value))) {
			if ("false".equals(value)) {
				schoolFilter.put(a.id, "");
			}
		} else {
			throw new Backend.ApiError(E_BAD_PARAM, "参数错误");
		}
	}

	/** The user's own university first, then the recommended ones. */
	List<Map<String, Object>> recommendedUniversities(Account a) {
		Set<Integer> ids = new LinkedHashSet<Integer>();
		if (universities.containsKey(a.schoolId)) {
			ids.add(a.schoolId);
		}
		ids.addAll(recommended);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int id : ids) {
			list.add(university(id));
		}
		return list;
	}

	List<Map<String, Object>> searchUniversities(String name) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int id : universities.keySet()) {
			if (name != null && !name.isEmpty() && universities.get(id).contains(name)) {
				list.add(university(id));
			}
		}
		return list;
	}

	private Map<String, Object> university(int id) {
		Map<String, Object> u = new LinkedHashMap<String, Object>();
		u.put("id", id);
		u.put("name", universities.get(id));
		return u;
	}

	synchronized void setSchool(Account a, String schoolId) throws Backend.ApiError {
		Integer id = null;
		try {
			id = Integer.valueOf(schoolId);
		} catch (NumberFormatException e) {
			// answered below
		}
		if (id == null || !universities.containsKey(id)) {
			throw new Backend.ApiError(E_BAD_PARAM, "没有这所学校");
		}
		a.schoolId = id;
		a.school = universities.get(id);
	}
}
