/*
 * Shows the users returned by the follows-list request as a paged list with a follow toggle on
 * each row. Each page request sends lastId as a cursor: 0 asks for the first page, and a
 * successful page stores the server's next lastId and keeps the one just used in previousID. The
 * onfresh flag blocks load-more until a fetch finishes; pull-to-refresh restarts from 0, and an
 * empty page disables load-more and shows a no-more footer. It owns the progress dialog that
 * FollowsAdapter shows around follow requests, and it refreshes a row when the profile screen
 * returns.
 */
package com.bravovex.ui.setting;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.model.Model;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.CommonUI;
import com.bravovex.ui.base.widget.LoadMoreListView;
import com.bravovex.ui.base.widget.PullToRefreshLoadMoreListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.loopj.android.http.RequestHandle;

import org.apache.http.Header;

public class FollowsUI extends CommonUI implements LoadMoreListView.OnLoadMoreListener {
	private FollowsAdapter adapter;
	public LoadMoreListView followsListView;
	public PullToRefreshLoadMoreListView pullToRefreshListView;
	public View listFooterView;
	/**
	 * Paging cursor sent with each list request; 0 means the first page, and a successful reply to
	 * it replaces the adapter's contents.
	 */
	public int lastId = 0;
	private boolean refresh = false;
	private TextView noMore;
	public Dialog progressDialog;
	private LinearLayout loadingView;

	/**
	 * Size of the last page received; 0 makes onFetchComplete1 end the load-more spinner without
	 * waiting.
	 */
	private int usercount = 1;
	public long startTime;
	private RelativeLayout title_back;
	/**
	 * Kept so that pull-to-refresh can cancel the pending list request before starting over.
	 */
	private RequestHandle followsListRequestHandle;
	private RelativeLayout statusLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.follows_listview);

		loadingView = (LinearLayout) findViewById(R.id.loading_view);

		title_back = (RelativeLayout) findViewById(R.id.title_wrapper);

		// Not cancelable, so the back key cannot hide it while a follow request is pending; the
		// adapter shows and dismisses it.
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog);
		progressDialog.setCancelable(false);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);

		pullToRefreshListView = (PullToRefreshLoadMoreListView) findViewById(R.id.list_view);
		pullToRefreshListView.setEnabled(false);
		followsListView = pullToRefreshListView.getRefreshableView();
		followsListView.setCacheColorHint(0);

		followsListView.enableLoadMore();
		adapter = new FollowsAdapter(pullToRefreshListView,this, this);
		followsListView.setAdapter(adapter);
		followsListView.setOnLoadMoreListener(this);
		pullToRefreshListView.setAdapter(adapter);

		loadingView = (LinearLayout) findViewById(R.id.loading_view);
		loadingView.setVisibility(View.VISIBLE);
		lastId = 0;
		adapter.reset();
		// On a new instance onfresh is false and lastId is 0, so this guard always passes and the
		// first page is requested.
		if (!onfresh && (lastId == 0 || previousID != lastId)) {
			getFollowsList();
		}

		followsListView.enableLoadMore();

		bindEvents();
	}

	public void bindEvents() {

		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<LoadMoreListView>() { // 下拉刷新

					@Override
					public void onRefresh(
							PullToRefreshBase<LoadMoreListView> refreshView) {
						// Hides the footer, cancels the pending page request, rewinds lastId to 0
						// and clears onfresh so load-more is ignored until the new first page
						// arrives. getFollowsList has just reset startTime, so onFetchComplete
						// keeps the refresh spinner for about one second.
						if (listFooterView != null) {
							listFooterView.setVisibility(View.GONE);
						}
						if (followsListRequestHandle != null) {
							followsListRequestHandle.cancel(true);
						}
						lastId = 0;
						followsListView.disableLoadMore();
						onfresh = false;
						getFollowsList();
						onFetchComplete();
					}

				});
		title_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				followsListRequestHandle = null;
				finish();
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;

		// A back press with no repeat finishes the screen; other keys get the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			followsListRequestHandle = null;
			finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		if (listFooterView != null) {
			listFooterView.setVisibility(View.GONE);
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		setContentView(R.layout.null_contant);

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// A profile result for request code 1 with result code 0 (Activity.RESULT_CANCELED)
		// carries acposition and isfollow; the adapter update is posted, so it runs after this
		// callback returns.
		if (requestCode == 1 && resultCode == 0) {

			Bundle bundle = data.getExtras();
			final int acposition = bundle.getInt("acposition");
			final int isfollow = bundle.getInt("isfollow");
			Handler mHandler = new Handler();

			mHandler.postDelayed(new Runnable() {
				public void run() {
					adapter.refreshItem(acposition, isfollow);
				}
			}, 0);

		} 
	}

	public void getFollowsList() {
		Api api = Api.get();
		startTime = System.currentTimeMillis();
		followsListRequestHandle = api.getFollowsList(lastId,
				new ApiHandler() {
					public void onSuccess(ApiResponse resp) {

						// Parses the users array with the shared Gson instance; a missing or empty
						// array is handled below.
						String json = resp.getResultString("users");
						User[] users = Model.gson().fromJson(json, User[].class);

						if (users != null && users.length > 0) {
							usercount = users.length;
							// The first page replaces the list, and later pages are appended.
							if (lastId == 0) {

								adapter.reset();
							}
							adapter.additem(users);
							followsListView.enableLoadMore();
							// Example: a fetch with lastId 0 that returns lastId 37 leaves
							// previousID 0 and lastId 37, so the next load-more sends 37. If that
							// reply returns 37 again, both values are 37 and onLoadMore stops
							// requesting.
							previousID = lastId;
							lastId = Integer.valueOf(resp.getResultString("lastId"));
						}

						if (loadingView != null) {
							loadingView.setVisibility(View.GONE);
						}
						// An empty page disables load-more and shows the no-more footer, inflating
						// and adding it only the first time; on a first page the list is also
						// cleared and redrawn.
						if (users == null || users.length == 0) {
							usercount = users == null ? 0 : users.length;
							if (lastId == 0) {
								adapter.reset();
								adapter.notifyDataSetChanged();
							}
							followsListView.disableLoadMore();

							if (listFooterView == null) {
								listFooterView = LayoutInflater.from(
										FollowsUI.this).inflate(
										R.layout.view_no_more, null);
								((TextView) listFooterView
										.findViewById(R.id.no_more)).setText(R.string.no_more);
								followsListView.addFooterView(listFooterView);
							} else {
								listFooterView.setVisibility(View.VISIBLE);
							}

						}

						// An empty first page leaves lastId at 0, so the load-more spinner is not
						// ended here.
						if (lastId != 0) {
							onFetchComplete1();	
						}
						
						// Marks the fetch as finished so that onLoadMore may request again.
						onfresh = true;
						
					}

					public void onError(ApiResponse resp) {
						Log.d("User", "onError");
						onFetchFailed();
					}

					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Log.d("User", "onFailure");
						onFetchFailed();
					}

					public void onNetworkFailre() {
						Toast.makeText(FollowsUI.this,
								R.string.the_current_network,
								Toast.LENGTH_SHORT).show();
						onFetchFailed();
						Log.d("User", "onNetworkFailre");
					}

					public void onComplete() {
						Log.d("User", "onComplete");
					}
				});

	}

	private int previousID = 0;
	private boolean onfresh = false;

	/**
	 * A failure hides the loading view, ends the load-more spinner and re-enables onLoadMore,
	 * without changing lastId.
	 */
	private void onFetchFailed() {
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
		onFetchComplete1();
		onfresh = true;
	}

	@Override
	public void onLoadMore() {

		// While a fetch is pending (onfresh false), load-more does nothing.
		if (onfresh) {
			if (lastId == 0 || previousID != lastId) {
				getFollowsList();
			}

			pullToRefreshListView.onRefreshComplete();
		}

	}

	/**
	 * Keeps the pull-to-refresh spinner for at least 1000 ms from startTime: a reply after 300 ms
	 * waits 700 ms more, and one after 1500 ms gives -500, which is clamped to 0.
	 */
	protected void onFetchComplete() {
		long endTime = System.currentTimeMillis();
		long delay = 1000 - (endTime - startTime);
		if (delay < 0) {
			delay = 0;
		}

		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if(pullToRefreshListView != null){
				pullToRefreshListView.onRefreshComplete();
				}
			}
		}, delay);
	}

	/**
	 * Uses the same timing for the load-more spinner, except that an empty last page (usercount 0)
	 * ends it at once.
	 */
	protected void onFetchComplete1() {
		long endTime = System.currentTimeMillis();
		long delay = 1000 - (endTime - startTime);
		if (usercount == 0) {
			delay = 0;
		}
		if (delay < 0) {
			delay = 0;
		}

		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if(followsListView != null){
				   followsListView.onLoadMoreComplete();
				}
			}
		}, delay);
	}

}
