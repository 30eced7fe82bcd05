/*
 * Fetches the dialog list from the server through one shared instance and parses it into Talk
 * objects. A background task then saves them in a single database transaction and reports each
 * stage to one registered DataSourceListener. fetchData is ignored while the fetching flag is set,
 * and the request handler's onComplete clears it. saveData then deletes stored talks and contacts
 * by the ids it kept and triggers Talk.fetchTalkList.
 */
package com.bravovex.datasource;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.bravovex.model.Contact;
import com.bravovex.model.Model;
import com.bravovex.model.Talk;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.storage.Storage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class TalkDataSource {

	private static TalkDataSource _instance;
	public static final String TAG = TalkDataSource.class.getSimpleName();

	/**
	 * Only one listener is held: setting a new one replaces the old, and null silences every
	 * callback.
	 */
	private DataSourceListener listener;
	private boolean fetching = false;

	protected TalkDataSource() {
	}

	public static TalkDataSource source() {
		// The instance is created lazily under the class lock, so concurrent first calls all get
		// the same instance.
		synchronized (TalkDataSource.class) {
			if (_instance == null) {
				_instance = new TalkDataSource();
			}
			return _instance;
		}
	}

	public void setDataSourceListener(DataSourceListener dataSourceListener) {
		this.listener = dataSourceListener;
	}

	public void fetchData() {
		// A call made while a request is pending returns at once, without notifying the listener.
		if (!fetching) {
			fetching = true;
			Api api = Api.get();
			api.fetchDialogList(new ApiHandler() {

				@Override
				public void onSuccess(ApiResponse resp) {
					String dialogsJSON = resp.getResultString("dialogs");
					Talk[] talks = Model.gson()
							.fromJson(dialogsJSON, Talk[].class);
					// An empty or missing list saves nothing; the listener gets onEmpty, then
					// onComplete.
					if (talks != null && talks.length > 0) {
						// Saving runs off the main thread, and the listener hears the outcome in
						// onPostExecute.
						new SaveDataTask().execute(talks);
					} else if (listener != null) {
						listener.onEmpty();
						listener.onComplete();
					}
				}

				@Override
				public void onError(ApiResponse resp) {
					Log.e(TAG, resp.getErrorMessage());
					if (listener != null) {
						// None of the three error paths calls the listener's onComplete.
						listener.onFetchServerError(resp.getAlertMessage());
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					if (listener != null) {
						listener.onFetchServerError();
					}
				}

				@Override
				public void onNetworkFailre() {
					if (listener != null) {
						listener.onFetchNetworkError();
					}
				}

				@Override
				public void onComplete() {
					fetching = false;
				}

			});
		}
	}

	/**
	 * As an inner class, it reads the outer listener when the save finishes, not when it starts.
	 */
	public class SaveDataTask extends AsyncTask<Talk, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Talk... params) {
			boolean ret = saveData(params);
			return new Boolean(ret);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			boolean ret = result.booleanValue();
			if (listener != null) {
				if (ret) {
					listener.onSaveSuccess();
				} else {
					listener.onSaveError();
				}
				listener.onComplete();
			}
		}

	}

	/**
	 * Because the method is synchronized, saves from overlapping fetches run one at a time on this
	 * instance.
	 */
	protected synchronized boolean saveData(Talk[] dialogs) {
		SQLiteDatabase db = Storage.helper().getWritableDatabase();
		db.beginTransaction();

		boolean ret = true;
		try {
			List<Integer> talkIds = new ArrayList<Integer>();
			List<Integer> contactIds = new ArrayList<Integer>();

			for (int i = 0; i < dialogs.length; i++) {
				Talk talk = dialogs[i];
				Contact contact = talk.getContact();
				if (contact != null) {
					// Talks without a contact are skipped entirely, so their ids are left out of
					// the lists passed to deleteNotIds.
					talk.toId = contact.getId();
					talk.unreadCount = 0;
					talk.lastTime = 0;
					// The non-short-circuit & keeps saving the remaining rows after a failure, and
					// ret ends false if any save fails.
					ret = ret & Talk.storage().save(talk, db);
					contact = talk.getContact();
					if (contact != null) {
						ret = ret & Contact.storage().save(contact, db);
					}
					talkIds.add(new Integer(talk.id));
					contactIds.add(new Integer(talk.toId));
				}
			}
			Talk.storage().deleteNotIds(talkIds, db);
			Contact.storage().deleteNotIds(contactIds, db);
			// If any save returned false or threw, the transaction rolls back, and the deletions
			// with it.
			if (ret) {
				db.setTransactionSuccessful();
			}
		} finally {
			// The transaction is ended even if a save throws. After a normal end,
			// Talk.fetchTalkList runs whether or not the changes were committed.
			db.endTransaction();
		}

		// 主动触发一次数据读取
		Talk.fetchTalkList();
		return ret;
	}

}
