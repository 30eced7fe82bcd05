// Stand-in for the Renren SDK's com.renn.rennsdk.RennService (the SDK is served by no registry).
// The friend list request answers from the friends this stand-in holds for the test account (the uid of
// system property bravovex.renren.uid, default 900001): the page the param asks for, as Renren v2 user
// objects {id, name, avatar:[{size, url}], education:[{name}]}; avatars are <bravovex.server>/placeholder/
// renren-<id>.png. Any other user has no friends here. The answer reaches the CallBack on the main looper.
package com.renn.rennsdk;

import com.renn.rennsdk.param.ListUserFriendParam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RennService {

	private static final String[] FRIEND_NAMES = { "张伟", "王芳", "李娜", "刘洋", "陈静", "杨帆", "赵磊", "黄丽",
			"周杰", "吴敏", "徐涛", "孙悦", "马超", "朱婷", "胡斌", "郭佳", "林峰", "何雪", "高翔", "罗琳", "郑凯", "梁爽",
			"谢宇", "宋佳" };
	private static final String[] SCHOOLS = { "北京大学", "清华大学", "中国人民大学" };

	private RennExecutor executor = new RennExecutor();

	public void sendAsynRequest(ListUserFriendParam param, RennExecutor.CallBack callBack) {
		JSONArray page = new JSONArray();
		long uid = Long.getLong("bravovex.renren.uid", 900001L);
		if (param.getUserId() != null && param.getUserId() == uid) {
			String server = System.getProperty("bravovex.server", "http://app.sampleapp.example");
			int start = (param.getPageNumber() - 1) * param.getPageSize();
			int end = Math.min(FRIEND_NAMES.length, start + param.getPageSize());
			try {
				for (int n = Math.max(0, start); n < end; n++) {
					long id = 900101 + n;
					JSONObject avatar = new JSONObject().put("size", "HEAD")
							.put("url", server + "/placeholder/renren-" + id + ".png");
					JSONObject school = new JSONObject().put("name", SCHOOLS[n % SCHOOLS.length]);
					page.put(new JSONObject().put("id", id).put("name", FRIEND_NAMES[n])
							.put("avatar", new JSONArray().put(avatar)).put("education", new JSONArray().put(school)));
				}
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		executor.answer(new RennResponse(page.toString()), callBack);
	}
}
