/*
 * Shows one feed item passed in the intent under "trend", with its paged list of floors, and lets
 * the user reply to it. onCreate wires the views and fetches page 1. getFloorList asks the Api for
 * the current page, renderFeedFloor hands the parsed floors to FeedFloorAdapter and advances page,
 * and both load-more and the tap-to-retry status bar call getFloorList again. A reply passes a
 * permission check in the button listener, then a text check in replyButtonOnClick, and is sent
 * with toId; ReplyApiHandler closes the progress dialog and passes success to the adapter.
 * replyBar, heartLayout and the touch point are static, so other classes can reach them.
 */
package com.bravovex.ui.feed;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.StringUtil;
import com.bravovex.model.Feed;
import com.bravovex.model.FeedFloor;
import com.bravovex.model.Model;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.CommonUI;
import com.bravovex.ui.base.widget.HeartLayout;
import com.bravovex.ui.base.widget.LoadMoreListView;
import com.bravovex.ui.setting.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

/**
 * Implements the list's load-more callback, which fetches the page held in page; renderFeedFloor
 * registers this activity as the listener only while more pages remain.
 */
public class FeedUI extends CommonUI implements LoadMoreListView.OnLoadMoreListener {

	private LoadMoreListView floorListView;
	public FeedFloorAdapter feedFloorAdapter;
	private EditText replyEdit;
	private Button replyButton;
	/**
	 * Static and shared by every instance; onCreate clears it before initReplyBar so the view
	 * lookup runs against this activity's layout.
	 */
	public static RelativeLayout replyBar;
	private CustomProgressDialog progressDialog;
	/**
	 * Static; onDestroy clears it only when it still belongs to this activity, so a newer
	 * instance's reference survives an older one's teardown.
	 */
	public static HeartLayout heartLayout;
	private RelativeLayout statusLayout;
	private TextView statusTextView;
	private LinearLayout loadingView;

	private Feed feed;
	/**
	 * 1-based number of the next page to request; renderFeedFloor increments it after each page
	 * that arrives.
	 */
	private int page = 1;
	private int pictureId;
	/**
	 * Floor or user the next reply targets, set by setToId, replyFeed and replyFloor and sent with
	 * the reply request.
	 */
	private int toId;
	@SuppressWarnings("unused")
	private int goInto;
	/**
	 * Raw screen coordinates of the last touch-down on heartLayout, kept static so other code can
	 * read where the user pressed.
	 */
	public static float pointX;
	public static float pointY;
	
	

	public void setToId(int toId) {
		this.toId = toId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed);
		// Without this reset a replyBar left over from an earlier instance would make initReplyBar
		// skip the lookup, leaving replyEdit and replyButton unset.
		replyBar = null;
		initReplyBar();
		setTitle(R.string.photo);
		loadingView = (LinearLayout) findViewById(R.id.loading_view);
		floorListView = (LoadMoreListView) findViewById(R.id.listview_floors);
		floorListView.enableLoadMore();
		floorListView.setCacheColorHint(0);
		// The caller must supply the feed under "trend"; getFloorList reads feed.id right away.
		feed = getIntent().getParcelableExtra("trend");
		feedFloorAdapter = new FeedFloorAdapter(this);
		feedFloorAdapter.setFeed(feed);
		floorListView.setAdapter(feedFloorAdapter);
		heartLayout = (HeartLayout) findViewById(R.id.heart_layout);
		heartLayout.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					pointX = event.getRawX();
					pointY = event.getRawY();
					break;
				}
				// Returning false leaves the touch unconsumed, so heartLayout and its children
				// still handle it after the point is recorded.
				return false;
			}
		});
		getFloorList();
		if (goInto == 1) {
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_more:
			return true;
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		replyBar = null;
		if (heartLayout != null && heartLayout.getContext() == this) {
			heartLayout = null;
		}
	}

	@Override
	protected void onBack() {
		// In floor mode, back only leaves that mode and restores the comment hint; the activity
		// closes on a later back.
		if (feedFloorAdapter != null && feedFloorAdapter.getInFloorMode()) {
			feedFloorAdapter.quitFloorMode();
			if (replyEdit != null) {
				replyEdit.setHint(R.string.comment);
			}
			hideKeyboard(replyEdit);
		} else {
			hideKeyboard(replyEdit);
			super.onBack();
		}
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	private void initReplyBar() {
		if (replyBar == null) {
			replyBar = (RelativeLayout) findViewById(R.id.view_reply_bar);
			replyEdit = (EditText) findViewById(R.id.edit);
			replyButton = (Button) findViewById(R.id.btn_reply);
		}
		User u = User.current();
		// When permissions are not loaded yet, a profile refresh is started in the background; the
		// click listener reads User.current() again at click time so it sees the result.
		if(u.permission==null){
			updateProfile();
		}
		replyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User user = User.current();
				boolean removeCommentAnonlenceFlag = false;
				// Replies to a friend's feed skip the permission check. Otherwise the flag comes
				// from forumCommentAnonymous.value, and with no permission loaded it stays false
				// and no toast appears.
				if(feed.isFriend==1){
					removeCommentAnonlenceFlag = true;
				}else if (user.permission != null) {
					removeCommentAnonlenceFlag = user.permission.forumCommentAnonymous.value;
				}
				if (removeCommentAnonlenceFlag) {
					replyButtonOnClick();
				} else {
					if (user.permission != null) {
						Toast.makeText(FeedUI.this,
								user.permission.forumCommentAnonymous.text,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	private void updateProfile() {
		Api api = Api.get();
		api.updateProfile(new ApiHandler() {

			@Override
			public void onSuccess(ApiResponse resp) {
				// Copies only emName, emPassword and permission from the response into the current
				// user, then stores it back so other fields stay as they were.
				String json = resp.getResultString("updateProfiles");
				User u = Model.gson().fromJson(json, User.class);
				User user = User.current();
				user.emName = u.emName;
				user.emPassword = u.emPassword;
				user.permission = u.permission;
				User.current(user);
			}

			@Override
			public void onError(ApiResponse resp) {
				Log.d("main", resp.toString());
			}

			@Override
			public void onNetworkFailre() {

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.d("main", error.toString());
			}

			@Override
			public void onComplete() {

			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void replyButtonOnClick() {
		String comment = replyEdit.getEditableText().toString().trim();
		// Text that is empty after trimming is refused: a toast shows and the keyboard reopens so
		// the user can type.
		if (comment.length() == 0 || replyEdit == null) {
			Toast.makeText(this, R.string.confession_content_length_hint,
					Toast.LENGTH_SHORT).show();
			showKeyboard(replyEdit);
		} else {
			boolean isContainsContactInfo = StringUtil
					.containsAskContact(comment);
			// Text that asks for contact details is blocked unless User.isFemale() is true; the
			// text stays in the box.
			if (isContainsContactInfo && !User.isFemale()) {
				Toast.makeText(this, R.string.reply_ask_contact_tip,
						Toast.LENGTH_LONG).show();
				showKeyboard(replyEdit);
				return;
			}
			// The box is cleared before the request; the text to send is already held in comment.
			replyEdit.setText("");
			replyEdit.setHint("");
			progressDialog = new CustomProgressDialog(this);
			String replying = getString(R.string.replying);
			progressDialog.setMessage(replying);
			progressDialog.show();
			pictureId = this.feed.id;
			Api api = Api.get();
			// The handler receives its own copy of toId, so a later replyFloor or setToId does not
			// change which target the success is reported for.
			api.replyFeed(pictureId, comment, toId, new ReplyApiHandler(toId));
		}
	}

	/**
	 * Handles one reply request: each outcome shows a toast, success also goes to onReplySuccess,
	 * and onComplete dismisses the progress dialog.
	 */
	public class ReplyApiHandler extends ApiHandler {

		private int toId;

		public ReplyApiHandler(int toId) {
			this.toId = toId;
		}

		@Override
		public void onSuccess(ApiResponse resp) {
			Toast.makeText(FeedUI.this, getString(R.string.reply_success),
					Toast.LENGTH_SHORT).show();
			onReplySuccess(resp, toId);
		}

		@Override
		public void onError(ApiResponse resp) {
			Toast.makeText(FeedUI.this, resp.getErrorMessage(),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			Toast.makeText(FeedUI.this, getString(R.string.server_error),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onNetworkFailre() {
			Toast.makeText(FeedUI.this, getString(R.string.network_error),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onComplete() {
			// The dialog is nulled after dismissal, so a repeat onComplete does nothing.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	public void onReplySuccess(final ApiResponse resp, final int toId) {
		// Posting to replyEdit runs the reset and the adapter update on that view's UI thread.
		replyEdit.post(new Runnable() {
			@Override
			public void run() {
				replyEdit.setText("");
				replyEdit.setHint("");
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(replyEdit.getWindowToken(), 0);
				replyEdit.clearFocus();
				if (toId > 0) {
				}
				// The adapter receives the raw response and the target id to update its rows.
				feedFloorAdapter.onReplySuccess(resp, toId);
			}
		});
	}

	/**
	 * Sets the reply target and hint and opens the keyboard; replyFloor does the same without the
	 * keyboard.
	 */
	public void replyFeed(int toId, String toName) {
		this.toId = toId;
		if (replyEdit != null) {
			if (toName != null) {
				replyEdit.setHint("回复" + toName + ":");
			} else {
				replyEdit.setHint("");
			}
		}
		showKeyboard(replyEdit);
	}

	public void replyFloor(int toId, String toName) {
		this.toId = toId;
		if (replyEdit != null) {
			if (toName != null) {
				replyEdit.setHint("回复" + toName + ":");
			} else {
				replyEdit.setHint("");
			}
		}
	}

	/**
	 * A null feed shows the load error in the status bar; otherwise the floors are fetched again.
	 */
	private void renderFeed(Feed feed) {
		if (feed != null) {
			getFloorList();
		} else {
			setStatusText(R.string.load_photo_error);
		}
	}

	/**
	 * Clears focus and hides the keyboard but leaves the reply bar visible.
	 */
	public void hideReplyBar(){
		replyEdit.clearFocus();
		hideKeyboard();
	}

	/** 完全删除回复界面 */
	public void dismissReplyBar() {
		// Drops the static reference so the next initReplyBar looks the bar up again.
		replyBar = null;
		hideKeyboard();
	}
	
	/** 显示回复界面 */
	public void showReplyBar(int hint) {
		// A hint of 0 keeps the current hint and only shows the bar.
		if (hint != 0) {
			replyEdit.setHint(hint);
		}
		replyBar.setVisibility(View.VISIBLE);
	}

	public void showReplyBar(String name) {
		replyEdit.setHint("回复" + name + ":");
		replyBar.setVisibility(View.VISIBLE);
	}

	private void getFloorList() {
		Api api = Api.get();
		// Requests page number page for feed.id; load-more and the status-bar retry both come
		// through here.
		api.getTrendFloorList(feed.id, page, new ApiHandler() {
			@Override
			public void onSuccess(ApiResponse resp) {
				String json = resp.getResultString("floors");
				FeedFloor[] floors = Model.gson().fromJson(json,
						FeedFloor[].class);
				// Gson returns null when the "floors" result is absent or null, and that case
				// shows the load error.
				if (floors != null) {
					renderFeedFloor(resp, floors);
				} else {
					setStatusText(R.string.load_photo_error);
				}
			}

			@Override
			public void onNetworkFailre() {
				setStatusText(R.string.network_error);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				setStatusText(R.string.server_error);
			}

			@Override
			public void onError(ApiResponse resp) {
				setStatusText(resp.getErrorMessage());
			}

			@Override
			public void onComplete() {
				// Ends the list's load-more state and hides the loading view that renderFeedFloor
				// or a retry made visible.
				floorListView.onLoadMoreComplete();
				loadingView.setVisibility(View.GONE);
			}
		});
	}

	public void renderFeedFloor(ApiResponse resp, FeedFloor[] floors) {
		loadingView.setVisibility(View.VISIBLE);
		floorListView.setVisibility(View.VISIBLE);
		if (floors != null) {
			// Page 1 means a fresh load, so existing floors are cleared before the new ones are
			// added.
			if (page == 1) {
				feedFloorAdapter.reset();
			}
			feedFloorAdapter.addTrendFloors(floors);
			++page;
			int pageCount = resp.getResultInt("pageCount");
			// Example: with pageCount 3, page goes from 1 to 2 after the first page and load-more
			// stays on; after the third page, page is 4, 4 > 3, so it turns off. An empty page
			// turns it off too.
			if (floors != null && floors.length > 0 && pageCount >= page) {
				floorListView.enableLoadMore();
				floorListView.setOnLoadMoreListener(this);
			} else {
				floorListView.disableLoadMore();
			}
		}
	}

	private void setStatusText(int res) {
		setStatusText(getString(res));
	}

	private void setStatusText(String text) {
		// Both views are looked up on first use and cached for later calls.
		if (statusLayout == null) {
			statusLayout = (RelativeLayout) findViewById(R.id.status_layout);
		}
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		statusLayout.setVisibility(View.VISIBLE);
		statusTextView.setText(text);
		// A tap hides the message, shows the loading view and asks again.
		statusLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				statusLayout.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
				getFloorList();
			}
		});
	}

	@Override
	public void onLoadMore() {
		getFloorList();
	}

	/**
	 * Hides the keyboard using the reply box.
	 */
	public void hideKeyboard() {
		hideKeyboard(replyEdit);
	}
	
}
