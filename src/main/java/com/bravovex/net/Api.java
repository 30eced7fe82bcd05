/*
 * Builds and sends this app's server requests through one shared client that extends ApiBase. Each
 * method creates an ApiRequest from a numeric kind, a service path and the caller's ApiHandler,
 * adds parameters as strings, and passes it to the inherited execute. Most methods return the
 * resulting RequestHandle, while the void ones discard it, so their callers cannot keep or cancel
 * the call. Replies reach callers only through the handler. Several paths are shared by more than
 * one method and told apart only by the parameters sent, for example /service/setting,
 * /service/likeornot and /service/user/home.
 */
package com.bravovex.net;

import android.content.Context;
import android.text.TextUtils;

import com.bravovex.app.BravoVexApplication;
import com.bravovex.model.Filter;
import com.bravovex.model.Message;
import com.bravovex.model.UploadParam;
import com.loopj.android.http.RequestHandle;

import java.util.List;

import org.json.JSONObject;

/**
 * Every public method follows one pattern: build a request, add only the parameters the case
 * needs, then hand it to execute. No request state is kept between calls, so the methods can be
 * called in any order.
 */
public class Api extends ApiBase {
	public Api(Context context) {
		super(context);
	}

	/**
	 * Holds the instance created lazily by get(). The constructor is public, so other instances
	 * can still be built; only callers that use get() share this one.
	 */
	protected static Api _api;

	/**
	 * The method is synchronized, so two threads calling it at the first access cannot each build
	 * an instance. The instance is bound to the application-wide context from
	 * BravoVexApplication.instance() rather than to any screen's context.
	 */
	public static synchronized Api get() {
		if (_api == null)
			_api = new Api(BravoVexApplication.instance());
		return _api;
	}

	/**
	 * A null handler is passed and the handle is discarded, so nothing observes the result of this
	 * call.
	 */
	public void firstTimeLaunch() {
		ApiRequest req = new ApiRequest(1, "/service/common/start", null);
		this.execute(req);
	}

	/******************************************************************************************/
	/** Session **/
	/******************************************************************************************/
	public RequestHandle oauthLogin(String type, String deviceId,
			String deviceInfo, JSONObject token, int ver, ApiHandler handler) {
		// This overload sends a provider token as its JSON text, so token must be non-null, since
		// toString is called on it. The other overload posts to the same path but sends an
		// authorization code and appid instead of a token.
		ApiRequest req = new ApiRequest(2, "/service/oauthlogin", handler);
		req.addParameter("type", type);
		req.addParameter("token", token.toString());
		req.addParameter("deviceId", deviceId);
		req.addParameter("deviceInfo", deviceInfo);
		req.addParameter("versionCode", String.valueOf(ver));

		return this.execute(req);
	}

	/**
	 * This overload shares the path and the type, deviceId, deviceInfo and versionCode fields with
	 * the token-based overload. It replaces token with the appid and code values.
	 */
	public RequestHandle oauthLogin(String type, String deviceId,
			String deviceInfo, String code, String appid, int ver,
			ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/oauthlogin", handler);
		req.addParameter("type", type);
		req.addParameter("appid", appid);
		req.addParameter("code", code);
		req.addParameter("deviceId", deviceId);
		req.addParameter("deviceInfo", deviceInfo);
		req.addParameter("versionCode", String.valueOf(ver));

		return this.execute(req);
	}

	/**
	 * The token is serialized with JSONObject.toString, so a null token throws before any request
	 * is built.
	 */
	public RequestHandle bindRenn(JSONObject token, ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/user/bindRenren",
				handler);
		req.addParameter("token", token.toString());
		return this.execute(req);
	}

	public void trace(ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/trace", handler);
		this.execute(req);
	}

	public void logout(ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/logout", handler);
		this.execute(req);
	}

	public RequestHandle bindGeTui(String clientId, ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/user/bindGeTui",
				handler);
		req.addParameter("clientId", clientId);
		return this.execute(req);
	}

	/**
	 * Exactly one of the two flags is sent. For example, showFriend 1 sends showFriend=1, while 0,
	 * 2 or any other value sends showAll=1 instead. The coordinates are sent as their
	 * String.valueOf decimal text.
	 */
	public RequestHandle fetchRecommendUsers(double lat, double lng,
			int showFriend, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/pm/recommendUser",
				handler);
		req.addParameter("lat", String.valueOf(lat));
		req.addParameter("lng", String.valueOf(lng));
		if (showFriend == 1) {
			req.addParameter("showFriend", "1");
		} else {
			req.addParameter("showAll", "1");
		}
		return this.execute(req);
	}

	/**
	 * Shares /service/likeornot with pass and the history variants. This call is distinguished
	 * only by type=yes and by the absence of fromHistory.
	 */
	public RequestHandle like(String id, ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/likeornot", handler);
		req.addParameter("id", id);
		req.addParameter("type", "yes");
		return this.execute(req);
	}

	public RequestHandle pass(String id, ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/likeornot", handler);
		req.addParameter("id", id);
		req.addParameter("type", "no");
		return this.execute(req);
	}

	/** 获取所有未过期的聊天数据 **/
	public RequestHandle fetchDialogList(ApiHandler handler) {
		// This request carries no parameters, so the server decides which dialogs to return.
		ApiRequest req = new ApiRequest(1, "/service/dialoglist", handler);
		return this.execute(req);
	}

	public RequestHandle getContact(int id, String emName, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/user/getContact",
				handler);
		req.addParameter("id", String.valueOf(id));
		req.addParameter("emName", emName);
		return this.execute(req);
	}

	/**
	 * Only the message's content and its format field are sent, with format converted to decimal
	 * text. The dialog is identified by the id argument.
	 */
	public RequestHandle sendMessage(int id, Message msg, ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/messagewrite", handler);
		req.addParameter("id", String.valueOf(id));
		req.addParameter("content", msg.getContent());
		req.addParameter("format", String.valueOf(msg.format));
		return this.execute(req);
	}

	/** 删除会话 **/
	public RequestHandle deleteDialog(int id, ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/dialogdelete", handler);
		req.addParameter("id", String.valueOf(id));
		return this.execute(req);
	}

	/** 设置照片 **/
	public RequestHandle setProfile(String[] pictures, String about,
			ApiHandler handler) {
		// This request shares /service/setting with setName, setBirth, setGender and setSchool.
		// Each of those sends only its own field.
		ApiRequest req = new ApiRequest(2, "/service/setting", handler);
		// Positions come from the array index, so gaps are kept. For example, {"a", "", "b"} sends
		// pictures[1] with position 1 and pictures[3] with position 3, and nothing is sent for
		// index 2. Null and empty entries are both skipped by TextUtils.isEmpty.
		for (int i = 0; i < pictures.length; i++) {
			String url = pictures[i];
			if (!TextUtils.isEmpty(url)) {
				req.addParameter("pictures[" + (i + 1) + "][url]", url);
				req.addParameter("pictures[" + (i + 1) + "][position]",
						String.valueOf(i + 1));
			}

		}

		// This sends the caller's "about" text whenever about is non-null. A null about leaves the
		// parameter out.
		if (about != null)
			req.addParameter("about", about);

		return this.execute(req);
	}

	/** 设置照片 ，可带width和height **/
	public RequestHandle setPicture(UploadParam[] params, String picSignature,
			ApiHandler handler) {
		// Unlike setProfile, positions here are packed. Entries that are null are skipped without
		// using up a slot.
		ApiRequest req = new ApiRequest(2, "/service/user/setPicture",
				handler);
		// count only advances for entries that are not null. For example, {p, null, q} sends
		// pictures[1] for p and pictures[2] for q, and each gets a matching position value.
		int count = 0;
		for (UploadParam param : params) {
			if (param == null)
				continue;
			req.addParameter("pictures[" + (count + 1) + "][url]", param.url);
			req.addParameter("pictures[" + (count + 1) + "][position]",
					String.valueOf(count + 1));
			// Width and height are sent together, and only when both are non-zero. A picture whose
			// size is unknown, with either value at 0, is sent with just its url and position.
			if (param.width != 0 && param.height != 0) {
				req.addParameter("pictures[" + (count + 1) + "][width]",
						String.valueOf(param.width));
				req.addParameter("pictures[" + (count + 1) + "][height]",
						String.valueOf(param.height));
			}
			count++;
		}
		return this.execute(req);
	}

	/** 设置名字 **/
	public RequestHandle setName(String name, ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/setting", handler);
		req.addParameter("username", name);
		return this.execute(req);
	}

	/** 设置签名 **/
	public RequestHandle setAbout(String about, ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/user/setAbout", handler);
		req.addParameter("about", about);
		return this.execute(req);
	}

	/** 设置兴趣 **/
	public RequestHandle setHobby(String hobby, ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/user/setHobby", handler);
		req.addParameter("hobby", hobby);
		return this.execute(req);
	}

	/** 设置生日 **/
	public RequestHandle setBirth(String birthday, ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/setting", handler);
		req.addParameter("birthday", birthday);
		return this.execute(req);
	}

	/** 设置性别 **/
	public RequestHandle setGender(int gender, ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/setting", handler);
		req.addParameter("gender", String.valueOf(gender));
		return this.execute(req);
	}

	/** 设置学校 **/
	public RequestHandle setSchool(int schoolId, ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/setting", handler);
		req.addParameter("schoolId", String.valueOf(schoolId));
		return this.execute(req);
	}

	/** 设置头像 **/
	public void setAvatar(String url, String description, int width,
			int height, ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/user/setAvatar",
				handler);
		req.addParameter("url", url);
		req.addParameter("description", description);
		req.addParameter("width", String.valueOf(width));
		req.addParameter("height", String.valueOf(height));
		// The handle from execute is dropped here, so this upload request cannot be cancelled
		// through a return value.
		this.execute(req);
	}

	/** 获得用户profile - 私聊 **/
	public RequestHandle getProfile(int dialogId, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/profile", handler);
		req.addParameter("id", String.valueOf(dialogId));
		// String.valueOf on a literal just yields "message", so fromType is always that constant.
		// The dialogId argument travels as the id parameter.
		req.addParameter("fromType", String.valueOf("message"));
		return this.execute(req);
	}

	/** 获取最新的论坛信息 **/
	public RequestHandle getForumList(int stamp, ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/getforumlist", handler);
		// A stamp of 0 or less omits time entirely, so the request goes out with no parameters.
		if (stamp > 0) {
			req.addParameter("time", String.valueOf(stamp));
		}

		return this.execute(req);
	}

	/** 获取主题列表 **/
	public RequestHandle getTopicList(int page, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/forum/getTopicList",
				handler);
		req.addParameter("page", String.valueOf(page));

		return this.execute(req);
	}

	/** 回复帖子 **/
	public RequestHandle replyThread(String usename, int threadId, int toId,
			String content, ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/replyThread", handler);
		req.addParameter("threadId", String.valueOf(threadId));
		req.addParameter("toId", String.valueOf(toId));
		// String.valueOf turns a null content into the four-character text "null" rather than
		// omitting the field. isPrivate is always "0" and returnModel always "1" in this method.
		req.addParameter("content", String.valueOf(content));
		req.addParameter("isPrivate", "0");
		req.addParameter("usename", usename);
		req.addParameter("returnModel", "1");
		return this.execute(req);
	}

	/** 获取人人网分享信息 **/
	public RequestHandle getShareInfo(String id, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/getShareInfo", handler);
		req.addParameter("id", id);

		return this.execute(req);
	}

	/** 用户设置 **/
	public RequestHandle setShareSetting(int autoShare, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/shareSetting", handler);
		req.addParameter("renrenAutoShare", String.valueOf(autoShare));

		return this.execute(req);
	}

	/** 人人网分享 **/
	public RequestHandle renrenShare(String key, String description,
			ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/renrenShare", handler);
		req.addParameter("key", key);
		if (description != null)
			req.addParameter("description", description);
		return this.execute(req);
	}

	/** 获取未读通知数量 **/
	public RequestHandle getUnreadNotification(ApiHandler handler) {
		ApiRequest req = new ApiRequest(
				1,
				"/service/user/getUnreadNotification",
				handler);
		return this.execute(req);
	}

	// 获取主题数据

	public RequestHandle getThread(int threadId, ApiHandler handler) {

		// Delegates with page 0. Because the two-argument form adds page only when it is above 0,
		// this sends just the thread id.
		return this.getThread(threadId, 0, handler);
	}

	public RequestHandle getThread(int threadId, int page, ApiHandler handler) {

		ApiRequest req = new ApiRequest(1, "/service/getThread", handler);
		req.addParameter("id", String.valueOf(threadId));
		// Pages of 0 or below are left out rather than sent. getFloorReplies and getThreadList use
		// the same check.
		if (page > 0) {
			req.addParameter("page", String.valueOf(page));
		}
		return this.execute(req);
	}

	/** 传入楼层id及页数，返回楼层详细 **/
	public RequestHandle getFloorReplies(int floorId, int page,
			ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/getFloorReply", handler);
		req.addParameter("id", String.valueOf(floorId));
		if (page > 0) {
			req.addParameter("page", String.valueOf(page));
		}
		return this.execute(req);
	}

	/**
	 * 获取帖子列表
	 * 
	 * @param page
	 *            页数
	 */
	public RequestHandle getThreadList(int page, ApiHandler apiHandler) {
		// Passes a null id, which the next overload treats as "send no id", so the list is not
		// narrowed by id.
		return this.getThreadList(null, page, apiHandler);
	}

	public RequestHandle getThreadList(String id, int page, ApiHandler apiHandler) {
		ApiRequest req = new ApiRequest(1, "/service/forum/getThreadList",
				apiHandler);
		if (page > 0) {
			req.addParameter("page", String.valueOf(page));
		}
		if (id != null) {
			req.addParameter("id", id);
		}
		return this.execute(req);
	}

	/**
	 * 主题点赞
	 * 
	 * @param id
	 *            主题id
	 */
	public RequestHandle likeThread(int id, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/likeThread", handler);
		req.addParameter("id", String.valueOf(id));
		return this.execute(req);
	}

	public RequestHandle getForumNotificationList(int page, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/getForumNotificationList",
				handler);
		req.addParameter("page", String.valueOf(page));
		return this.execute(req);
	}

	/** 获取照片上传的密钥信息 **/
	public RequestHandle getUploadSecret(String type, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/getUploadSecret", handler);
		req.addParameter("type", type);
		return this.execute(req);
	}

	/** 上传通信录 **/
	public RequestHandle saveCellphoneContact(String[] contactBook,
			ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/saveCellphoneContact",
				handler);
		// Positions follow the array index, as in setProfile. Empty or null entries leave a gap in
		// the numbering instead of shifting later contacts down.
		for (int i = 0; i < contactBook.length; i++) {
			String contact = contactBook[i];
			if (!TextUtils.isEmpty(contact)) {
				req.addParameter("contactBook[" + (i + 1) + "][contact]",
						contact);
				req.addParameter("contactBook[" + (i + 1) + "][position]",
						String.valueOf(i + 1));
			}
		}
		return this.execute(req);
	}

	/** 发送验证码 **/
	public RequestHandle sendSMSCode(int type, String phoneNum,
			ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/sendSMSCode", handler);

		req.addParameter("type", String.valueOf(type));
		req.addParameter("phoneNum", phoneNum);
		return this.execute(req);
	}

	/** 验证验证码 **/
	public RequestHandle verifySMSCode(int type, String code,
			ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/verifySMSCode", handler);

		req.addParameter("type", String.valueOf(type));
		req.addParameter("code", code);
		return this.execute(req);
	}

	/** 搜索校内人人好友 **/
	public RequestHandle searchRenrenFriend(String name, int page,
			ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/searchRenrenFriend",
				handler);

		req.addParameter("name", name);
		req.addParameter("page", String.valueOf(page));
		return this.execute(req);
	}

	/** 发表表白 **/
	public RequestHandle publishBiaobai(String toName, int toType,
			String toId, String content, int share, ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/biaobai/publish", handler);

		req.addParameter("toName", toName);
		req.addParameter("toType", String.valueOf(toType));
		req.addParameter("toId", toId);
		req.addParameter("content", content);
		req.addParameter("share", String.valueOf(share));

		return this.execute(req);
	}

	/** 搜索表白墙 **/
	public RequestHandle searchBiaobai(String name, int page, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/biaobai/search", handler);

		req.addParameter("name", name);
		req.addParameter("page", String.valueOf(page));
		return this.execute(req);
	}

	/** 根据名称，搜索大学 **/
	public RequestHandle searchUniversity(String name, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/common/searchUniversity",
				handler);
		req.addParameter("name", name);
		return this.execute(req);
	}

	/** 设置推荐偏好 **/
	public RequestHandle setFilter(Filter filter, ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/pm/setFilter", handler);
		req.addParameter("school", "");
		return this.execute(req);
	}

	/** 按 key 设置推荐偏好 **/
	public RequestHandle setFilter(String key, String defaultValue,
			ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/pm/setFilter", handler);

		req.addParameter("key", key);
		req.addParameter("defaultValue", defaultValue);
		return this.execute(req);
	}

	/** 获取某个 key 值的 默认 string **/
	public RequestHandle getFilterDescription(int type, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1,
				"/service/pm/getFilterDescription", handler);
		req.addParameter("type", String.valueOf(type));
		return this.execute(req);
	}

	/** 获取当前用户 Follow 的大学的最新照片列表 **/
	public RequestHandle recFollowUniversity(ApiHandler handler) {
		ApiRequest req = new ApiRequest(1,
				"/service/pm/recFollowUniversity", handler);
		return this.execute(req);
	}

	/** 获得配对历史 **/
	public RequestHandle pairHistory(ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/pm/history", handler);
		return this.execute(req);
	}

	/** 好友历史点 Like **/
	public RequestHandle likeFromHisotry(String id, ApiHandler handler) {
		// Identical to like except for fromHistory=1. passFromHisotry likewise mirrors pass.
		ApiRequest req = new ApiRequest(2, "/service/likeornot", handler);
		req.addParameter("id", id);
		req.addParameter("type", "yes");
		req.addParameter("fromHistory", "1");
		return this.execute(req);
	}

	public RequestHandle passFromHisotry(String id, ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/likeornot", handler);
		req.addParameter("id", id);
		req.addParameter("type", "no");
		req.addParameter("fromHistory", "1");
		return this.execute(req);
	}

	/** 删除一张照片 **/
	public RequestHandle delPicture(int id, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/user/delPicture",
				handler);
		req.addParameter("id", String.valueOf(id));
		return this.execute(req);

	}

	/** 举报事件 **/
	public RequestHandle report(String type, String id, int reasonType,
			ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/admin/report", handler);
		req.addParameter("type", type);
		req.addParameter("id", id);
		req.addParameter("reasonType", String.valueOf(reasonType));

		return this.execute(req);
	}

	/** 清除这个上传事件的记录 **/
	public RequestHandle clearPublish(String type, String id, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/admin/clearPublish",
				handler);
		req.addParameter("type", type);
		req.addParameter("id", id);
		return this.execute(req);
	}

	/** 清除全部数据 **/
	public RequestHandle clearAll(String type, String id, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/admin/clearAll",
				handler);
		req.addParameter("type", type);
		req.addParameter("id", id);

		return this.execute(req);
	}

	/** 从队列中剔除 **/
	public RequestHandle removeUserFromQueue(String type, String id,
			ApiHandler handler) {
		ApiRequest req = new ApiRequest(1,
				"/service/admin/removeUserFromQueue", handler);
		req.addParameter("type", type);
		req.addParameter("id", id);

		return this.execute(req);
	}

	/** 屏蔽 **/
	public RequestHandle slienced(String type, String id, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/admin/silenced", handler);
		req.addParameter("type", type);
		req.addParameter("id", id);
		return this.execute(req);
	}

	/** 删除主题 **/
	public RequestHandle delThread(int id, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/forum/delThread", handler);
		req.addParameter("id", String.valueOf(id));
		return this.execute(req);
	}

	/** 删除回复 **/
	public RequestHandle delThreadReply(int id, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/forum/delThreadReply",
				handler);
		req.addParameter("id", String.valueOf(id));
		return this.execute(req);
	}

	/** 批量确认，每次请求最多 200 个 id **/
	public void confirmNotification(List<Integer> notificationIds,
			ApiHandler handler) {

		// Sends the ids as comma-joined lists of at most 200 per request, and every request uses
		// the same handler. For example, 450 ids become two full requests covering indices 0–199
		// and 200–399, then a third request with the remaining 50.
		int len = notificationIds.size();
		StringBuilder builder = new StringBuilder();
		ApiRequest req;
		int offset = 0;
		// s counts the full batches of 200. Each batch reuses the builder after clearing it, and
		// only the last id in a batch gets no trailing comma, because of the j < 199 check.
		if (len >= 200) {
			int s = len / 200;
			for (int i = 0; i < s; i++) {
				builder.setLength(0);
				for (int j = 0; j < 200; j++) {
					builder.append(notificationIds.get(i * 200 + j).intValue());
					if (j < 199) {
						builder.append(',');
					}
				}
				req = new ApiRequest(1, "/service/readnotification",
						handler);
				req.addParameter("id", builder.toString());
				this.execute(req);

			}
			// offset marks where the leftover ids begin. For exactly 200 ids, s is 1 and len drops
			// to 0, so the method returns after the single full batch.
			offset = s * 200;
			if (s == 1) {
				len = len - 200;
				if (len == 0) {
					return;
				}
			} else {
				len = len - s * 200;
			}

		}
		// Joins len ids starting at offset, putting commas between them but not after the last
		// one. For 450 ids this covers indices 400–449.
		if (len < 200) {
			builder.setLength(0);
			for (int i = 0; i < len; i++) {
				builder.append(notificationIds.get(offset + i).intValue());
				if (i < len - 1) {
					builder.append(',');
				}
			}
			req = new ApiRequest(1, "/service/readnotification", handler);
			req.addParameter("id", builder.toString());
			this.execute(req);
		}
	}

	/*****************************************************************************************/
	/** Picture Wall, Trend ***/
	/*****************************************************************************************/
	public void listPicture(int page, ApiHandler handler) {
		// Both id and type are null here, so only page is sent. listPicture then omits id and
		// fromType.
		this.listPicture(null, null, page, handler);
	}

	/** 获得一个人的所有公开照片 **/
	public void listPicture(String id, String type, int page, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/user/listPicture", handler);
		if (id != null)
			req.addParameter("id", id);
		req.addParameter("page", String.valueOf(page));
		if (type != null)
			req.addParameter("fromType", type);
		// The handle is discarded, as in the other picture-wall methods that return void.
		this.execute(req);
	}

	/** 上传一张照片 **/
	public void addPicture(String url, String description, int width,
			int height, ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/user/addPicture", handler);
		req.addParameter("url", url);
		req.addParameter("description", description);
		req.addParameter("width", String.valueOf(width));
		req.addParameter("height", String.valueOf(height));
		this.execute(req);
	}

	/** 给一张照片点赞或者取消赞 **/
	public void likePicture(String from, int cancel, int id, int count,
			ApiHandler handler) {
		// The count argument travels under the name addCount, and cancel is sent as its decimal
		// value alongside id and from.
		ApiRequest req = new ApiRequest(1, "/service/user/likePicture", handler);
		req.addParameter("id", String.valueOf(id));
		req.addParameter("cancel", String.valueOf(cancel));
		req.addParameter("from", from);
		req.addParameter("addCount", String.valueOf(count));
		this.execute(req);
	}

	/** 删除照片 **/
	public void delUserPicture(int id, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/user/delPicture", handler);
		req.addParameter("id", String.valueOf(id));
		this.execute(req);
	}

	public void setSocialAvatar(int id, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/user/setSocialAvatar",
				handler);
		req.addParameter("id", String.valueOf(id));
		this.execute(req);
	}

	/** 是否展示和人人好友的关系 **/
	public void showRenrenFriend(int showFriend, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/user/pqSetting", handler);
		req.addParameter("showFriend", String.valueOf(showFriend));
		this.execute(req);
	}

	/** 获取自己的照片列表 **/
	public void getListMyPicture(int page, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/user/listmypicture", handler);
		req.addParameter("page", String.valueOf(page));
		this.execute(req);
	}

	/******************************************************************************************/
	/** Feed ,for Activity Trend **/
	/******************************************************************************************/
	public RequestHandle getFeedList(int lastId, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/feed/list", handler);
		// lastId is always sent, even when it is 0. Paging here is keyed by id rather than by page
		// number.
		req.addParameter("lastId", String.valueOf(lastId));
		return this.execute(req);
	}

	public RequestHandle getTrendFloorList(int id, int page, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/feed/getFloor", handler);
		req.addParameter("id", String.valueOf(id));
		req.addParameter("page", String.valueOf(page));
		return this.execute(req);
	}

	public RequestHandle getFloorReplyList(int id, int page, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/feed/getFloorReply", handler);
		req.addParameter("id", String.valueOf(id));
		req.addParameter("page", String.valueOf(page));
		return this.execute(req);
	}

	/** 动态的通知栏 **/
	public RequestHandle getTrendNotificationList(int id, int page,
			ApiHandler handler) {
		// Sends both page and id unconditionally. Unlike the forum list methods, no check skips a
		// zero page.
		ApiRequest req = new ApiRequest(1, "/service/feed/news", handler);
		req.addParameter("page", String.valueOf(page));
		req.addParameter("id", String.valueOf(id));
		return this.execute(req);
	}

	/** 动态的回复 **/
	public RequestHandle replyFeed(int pictureId, String content, int toId,
			ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/feed/reply", handler);
		req.addParameter("pictureId", String.valueOf(pictureId));
		req.addParameter("content", content);
		req.addParameter("toId", String.valueOf(toId));
		return this.execute(req);
	}

	/** 主页接口，访问别人主页 **/
	public RequestHandle getUserHome(int id, int page, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/user/home", handler);
		req.addParameter("id", String.valueOf(id));
		req.addParameter("page", String.valueOf(page));
		return this.execute(req);
	}

	public RequestHandle shareApp(ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/common/shareApp", handler);
		return this.execute(req);
	}

	/** 删除联系人 **/
	public RequestHandle deleteContact(int id, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/user/deleteContact", handler);
		req.addParameter("id", String.valueOf(id));
		return this.execute(req);
	}

	/** 错误记录，type,info **/
	public RequestHandle recordError(String type, String info, ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/recordError", handler);
		req.addParameter("type", type);
		req.addParameter("info", info);
		return this.execute(req);
	}

	/** 注册到环信 **/
	public RequestHandle bindEmChat(ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/user/bindEmChat", handler);
		return this.execute(req);
	}

	public RequestHandle updateProfile(ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/user/updateProfile", handler);
		return this.execute(req);

	}

	/** 分页拉取联系人 **/
	public RequestHandle getContactList(int listByPage, int lastId,
			ApiHandler handler) {
		// Shares its path with getAllContactList, which sends no parameters at all. Here both
		// listByPage and lastId are always sent.
		ApiRequest req = new ApiRequest(1, "/service/user/getContactList", handler);
		req.addParameter("listByPage", String.valueOf(listByPage));
		req.addParameter("lastId", String.valueOf(lastId));
		return this.execute(req);
	}

	/** 获取全部联系人 **/
	public RequestHandle getAllContactList(ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/user/getContactList", handler);
		// we don't add any param here.
		return this.execute(req);
	}

	/** 发送信息到联系人 **/
	public RequestHandle sendToContact(String content, int contactId,
			String emName, ApiHandler handler) {
		ApiRequest req = new ApiRequest(2, "/service/msg/sendToContact", handler);
		req.addParameter("content", content);
		req.addParameter("contactId", String.valueOf(contactId));
		req.addParameter("emName", emName);
		return this.execute(req);
	}

	/*****************************************************************************************/
	/** Follow, Fans **/
	/*****************************************************************************************/

	public RequestHandle getFollowsList(int lastId, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/user/getFollows", handler);
		req.addParameter("lastId", String.valueOf(lastId));
		return execute(req);
	}

	public RequestHandle getFansList(int lastId, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/user/getFans", handler);
		req.addParameter("lastId", String.valueOf(lastId));
		return execute(req);
	}

	public RequestHandle addFollowUser(String showId, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/user/addFollowUser", handler);
		req.addParameter("userShowId", showId);
		return execute(req);
	}

	public RequestHandle delFollowUser(String showId, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/user/delFollowUser", handler);
		req.addParameter("userShowId", showId);
		return execute(req);
	}

	/**
	 * 拿到你现在粉丝和你现在的follow
	 */
	public RequestHandle getffcount(ApiHandler handler) {
		// Uses the same path as getAttributes but with the attribute list fixed to fanCount and
		// followCount.
		ApiRequest req = new ApiRequest(2, "/service/user/getAttributes", handler);
		req.addParameter("attributes", "fanCount,followCount");
		return execute(req);
	}

	/** 从后台获取你想要的属性，attributes 以逗号分隔 **/
	public RequestHandle getAttributes(ApiHandler handler, String attributes) {
		ApiRequest req = new ApiRequest(2, "/service/user/getAttributes", handler);
		req.addParameter("attributes", attributes);
		return execute(req);
	}

	public RequestHandle getuserbyshowId(String showId, ApiHandler handler) {
		// Shares /service/user/home with getUserHome. Here id carries a show id, type=showId marks
		// it as such, and no page is sent.
		ApiRequest req = new ApiRequest(1, "/service/user/home", handler);
		req.addParameter("id", showId);
		req.addParameter("type", "showId");
		return execute(req);
	}

	/** 拿到动态的一些数据 **/
	public RequestHandle getfeedbypicid(int picid, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/feed/view", handler);
		req.addParameter("id", String.valueOf(picid));
		return execute(req);
	}

	/**
	 * 屏蔽某用户的动态
	 * 
	 * @param userId
	 *            任意用户id
	 */
	public RequestHandle hideUser(int userId, ApiHandler handler) {
		// The user's id travels as userId, whereas hide sends a feed item's id under the name id.
		ApiRequest req = new ApiRequest(1, "/service/feed/hideUser", handler);
		req.addParameter("userId", String.valueOf(userId));
		return execute(req);
	}

	/**
	 * 屏蔽动态
	 * 
	 * @param picid
	 *            动态的id不是用户id
	 */
	public RequestHandle hide(int picid, ApiHandler handler) {
		ApiRequest req = new ApiRequest(1, "/service/feed/hide", handler);
		req.addParameter("id", String.valueOf(picid));
		return execute(req);
	}
}
