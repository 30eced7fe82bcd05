/*
 * The backend stand-in's services: what each /service/... path the app calls does, on the
 * in-memory data of Store. Part of the stand-in for the app's backend (see Backend).
 */
package com.bravovex.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class Services {
	static final int E_BAD_TOKEN = 11101;
	static final int E_BLOCKED = 11102;
	static final int E_RENN_BOUND = 11107;

	static void register(Backend b, Store store) {
		PairServices.register(b, store);
		ChatServices.register(b, store);
		// The first start of an install reports itself; nothing is answered but the envelope.
		b.route("/service/common/start", call -> null);
		ProfileServices.register(b, store);
		UploadServices.register(b, store);
		SettingServices.register(b, store);
		PushServices.register(b, store);

		b.route("/service/oauthlogin", call -> {
			String type = call.param("type");
			String identity;
			String name;
			int gender = 0;
			if ("weixin".equals(type)) {
				String code = call.param("code");
				if (code == null || code.isEmpty()) {
					throw new Backend.ApiError(E_BAD_TOKEN, "微信授权失败");
				}
				identity = "weixin:" + code;
				name = "微信用户";
			} else {
				JsonObject token = token(call);
				if ("renren".equals(type) && token.has("user")) {
					String uid = token.getAsJsonObject("user").get("id").getAsString();
					identity = "renren:" + uid;
					name = "人人用户" + uid;
				} else if ("qq".equals(type) && token.has("openid")) {
					identity = "qq:" + token.get("openid").getAsString();
					name = token.has("nickname") ? token.get("nickname").getAsString() : "QQ用户";
					gender = token.has("gender") && "女".equals(token.get("gender").getAsString()) ? 2 : 1;
				} else {
					throw new Backend.ApiError(E_BAD_TOKEN, "授权信息无效");
				}
			}
			Account a = store.byIdentity(identity);
			boolean created = a == null;
			if (created) {
				a = store.create(identity, name);
				a.gender = gender;
				if ("weixin".equals(type)) {
					a.wxId = identity.substring(7);
				}
			}
			if (a.blocked != null) {
				throw new Backend.ApiError(E_BLOCKED, a.blocked);
			}
			a.loginTime = (int) (System.currentTimeMillis() / 1000);
			PushServices.signedIn(a);
			call.startSession(store.openSession(a));
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("user", a);
			if (created && "renren".equals(type)) {
				result.put("firstAlertMsg", "只看人人好友，还是看所有人？");
			}
			return result;
		});

		b.route("/service/user/bindRenren", call -> {
			Account a = store.user(call);
			JsonObject token = token(call);
			String identity = "renren:" + token.getAsJsonObject("user").get("id").getAsString();
			Account owner = store.byIdentity(identity);
			if (owner != null && owner != a) {
				throw new Backend.ApiError(E_RENN_BOUND, "这个人人账号已绑定了其他用户");
			}
			a.identities.add(identity);
			a.rennId = token.getAsJsonObject("user").get("id").getAsLong();
			return one("user", a);
		});

		b.route("/service/user/updateProfile", call -> one("updateProfiles", store.user(call)));

		b.route("/service/user/bindEmChat", call -> {
			Account a = store.user(call);
			if (a.emName == null) {
				a.emName = "bv" + a.id;
				a.emPassword = UUID.randomUUID().toString().substring(0, 8);
			}
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("emName", a.emName);
			result.put("emPassword", a.emPassword);
			return result;
		});

		b.route("/service/trace", call -> {
			store.user(call);
			return null;
		});

		b.route("/service/logout", call -> {
			PushServices.signedOut(store, call);
			store.closeSession(call.session);
			return null;
		});

		b.route("/service/user/getContactList", call -> {
			List<Account> contacts = new ArrayList<Account>();
			for (int id : store.user(call).contacts) {
				contacts.add(store.accounts.get(id));
			}
			return one("contacts", contacts);
		});
		ForumServices.register(b, store);
		ConfessionServices.register(b, store);
		ThreadServices.register(b, store);
		FeedServices.register(b, store);
	}

	static Map<String, Object> one(String key, Object value) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put(key, value);
		return result;
	}

	private static JsonObject token(Backend.Call call) throws Backend.ApiError {
		try {
			return JsonParser.parseString(call.param("token")).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new Backend.ApiError(E_BAD_TOKEN, "授权信息无效");
		}
	}
}
