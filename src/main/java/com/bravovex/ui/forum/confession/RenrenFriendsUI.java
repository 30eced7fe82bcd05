/*
 * Lists the signed-in user's Renren friends page by page through the Renren SDK, and returns the
 * picked friend's id and name to the calling activity as its result. A search box, wired one
 * second after creation, swaps the list between the friend adapter and a search adapter fed by the
 * app's own API. The shared LoadMoreListView's load-more callback then calls fetchFriends or
 * searchRenrenFriend, depending on whether the box is blank. Both paths share the unFirstLoading
 * flag, which decides whether the full-screen progress overlay shows, and each advances its own
 * page counter only when a page returned rows.
 */
package com.bravovex.ui.forum.confession;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.model.Model;
import com.bravovex.model.RennUser;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.CommonUI;
import com.bravovex.ui.base.widget.LoadMoreListView;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.RequestHandle;
import com.renn.rennsdk.RennClient;
import com.renn.rennsdk.RennExecutor;
import com.renn.rennsdk.RennResponse;
import com.renn.rennsdk.param.ListUserFriendParam;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

public class RenrenFriendsUI extends CommonUI implements LoadMoreListView.OnLoadMoreListener {
	protected static final String TAG = null;

	/**
	 * Both counters are 1-based numbers of the next page to request; only the friend request sends
	 * pageSize, while searchPage goes back to 1 on each new query.
	 */
	private int page = 1, searchPage = 1,pageSize = 20;
	
	/**
	 * loading stops fetchFriends from starting a second request while one is pending;
	 * unFirstLoading turns true after the first finished load of either kind, and from then on the
	 * overlay stays hidden.
	 */
	private boolean loading, unFirstLoading;
	
	private RennUserArrayAdapter rennUserArrayAdapter;
	private SearchRenrenFriendsAdapter searchRenrenFriendsAdapter;
	
	private LoadMoreListView friendsListView;
	private Button retryButton;
	private LinearLayout mProgressOverlay;
	private ProgressDialog progressDialog;
	private EditText search;

	/**
	 * These hold the query of the search in flight and its handle, so that a different query can
	 * cancel it; onComplete clears both, which lets the same query run again for its next page.
	 */
	private String searchingName;
	private RequestHandle searchingHandle;

	public LoadMoreListView getFriendsListView() {
		return friendsListView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_renren_friends);
		setTitle(R.string.select_confession_from_renren);
		
		friendsListView = (LoadMoreListView) findViewById(R.id.listView_friends);
		friendsListView.setCacheColorHint(0);
		
		retryButton = (Button) findViewById(R.id.retry);
		mProgressOverlay = (LinearLayout) findViewById(R.id.progress_overlay);
		
		friendsListView.enableLoadMore();
		rennUserArrayAdapter = new RennUserArrayAdapter(this);
		searchRenrenFriendsAdapter =new SearchRenrenFriendsAdapter(this);
		friendsListView.setAdapter(rennUserArrayAdapter);
		friendsListView.setOnLoadMoreListener(this);
		
		fetchFriends();
		search= (EditText) findViewById(R.id.search);
		// The watcher is attached only after 1000 ms, so text set in the box before then starts no
		// search.
		new Handler().postDelayed(new	Runnable() {
			
			@Override
			public void run() {
				search.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						if (searchRenrenFriendsAdapter != null) {
							// Clearing the search results before each edit keeps rows of the old
							// query out of the new one.
							searchRenrenFriendsAdapter.reset();
						}
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						// An earlier empty page may have removed the listener and switched
						// load-more off, so both are restored before each new query or return to
						// the friend list.
						friendsListView.setOnLoadMoreListener(RenrenFriendsUI.this);
						friendsListView.enableLoadMore();
						if (search.getText().toString().trim().length()!=0) {
							friendsListView.setAdapter(searchRenrenFriendsAdapter);
							searchPage=1;
							searchRenrenFriend();
						}else {
							friendsListView.setAdapter(rennUserArrayAdapter);
						}
					}
				});
			}
		}, 1000);

		friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item comes from whichever adapter is set at the time, so a tap works for
				// friend rows and search rows alike.
				RennUser friend = (RennUser) friendsListView.getAdapter().getItem(position);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The caller reads the choice back under the keys "id" and "name".
				bundle.putLong("id", friend.id);
				bundle.putString("name", friend.name);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	
	protected void showProgress(String title, String message) {
		progressDialog = ProgressDialog.show(this, title, message);
	}

	protected void dismissProgress() {
		// A dismiss failure is ignored, and nothing happens if no dialog was ever shown.
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
		}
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

	private void fetchFriends() {
		// Nothing is requested while a fetch is pending or when there is no current user; in that
		// case loading stays false.
		if (!loading) {
			final User user = User.current();
			if (user != null) {
				loading = true;
				RennClient rennClient = RennClient.getInstance(this);
				ListUserFriendParam friendListParam = new ListUserFriendParam();
				friendListParam.setUserId(user.rennId);
				friendListParam.setPageSize(pageSize);
				friendListParam.setPageNumber(page);

				// Only the first load covers the screen with the overlay; later pages keep the
				// list in view.
				if (unFirstLoading) {
					mProgressOverlay.setVisibility(View.GONE);
				} else {
					mProgressOverlay.setVisibility(View.VISIBLE);
				}
				retryButton.setVisibility(View.GONE);

				try {
					rennClient.getRennService().sendAsynRequest(friendListParam, new RennExecutor.CallBack() {
						@Override
						public void onSuccess(RennResponse response) {
							JSONArray friendsJSON = null;
							try {
								friendsJSON = response.getResponseArray();
							} catch (JSONException e1) {
								Log.e(TAG, "RennResponse.getResponseArray", e1);
							}
							// A missing array is handled like an empty friend list: onEmpty shows
							// a toast and the retry button.
							if (friendsJSON == null) {
								Log.e(TAG, "RennResponse.getResponseArray:null");
								onEmpty();
								return;
							}

							RennUser[] friends = null;
							try {
								friends = Model.gson().fromJson(friendsJSON.toString(), RennUser[].class);
								// An empty first page means the user has no friends, whereas an
								// empty later page only marks the end of the list.
								if (!unFirstLoading && (friends == null || friends.length == 0)) {
									onEmpty();
									return;
								}
								if (friends != null && friends.length > 0) {
									rennUserArrayAdapter.add(friends);
									Log.d(TAG, friends.toString());
									// page advances only when rows arrive, so a failed or empty
									// request asks for the same page again.
									page++;
								} else {
									friendsListView.disableLoadMore();
								}
							} catch (JsonSyntaxException e) {
							}

							// This also catches a JsonSyntaxException, which leaves friends null
							// and so switches load-more off.
							if (friends == null || friends.length == 0) {
								friendsListView.setOnLoadMoreListener(null);
								friendsListView.disableLoadMore();
								loading = false;
							}
							loading = false;
							unFirstLoading = true;
							onFetchFriendsComplete();
						}
						
						@Override
						public void onFailed(String errorCode, String errorMessage) {
							// A failure leaves page unchanged, so a later fetch repeats the same
							// page.
							Log.e(TAG, "获取人人相册列表出错：" + errorMessage);
							mProgressOverlay.setVisibility(View.GONE);
							retryButton.setVisibility(View.VISIBLE);
							Toast.makeText(RenrenFriendsUI.this, R.string.fetch_renren_albums_error, Toast.LENGTH_SHORT).show();
							loading = false;
							onFetchFriendsComplete();
						};
					});
				} catch (final Exception e) {
					Log.e(TAG, "获取人人相册列表出错：" + e);
					// An exception thrown while sending is handled the same way as an empty
					// result.
					onEmpty();
				}
			}
		}
	}

	/**
	 * Ends the list's load-more state, redraws the friend rows and hides the overlay.
	 */
	public void onFetchFriendsComplete() {
		friendsListView.onLoadMoreComplete();
		rennUserArrayAdapter.notifyDataSetChanged();
		mProgressOverlay.setVisibility(View.GONE);
	}

	private void searchRenrenFriend() {
		if (unFirstLoading) {
			mProgressOverlay.setVisibility(View.GONE);
		} else {
			mProgressOverlay.setVisibility(View.VISIBLE);
		}
		Api api = Api.get();
		final String name = search.getText().toString().trim();
		// A repeat request for the query already in flight is skipped. Because onComplete resets
		// searchingName, the next load-more call with the same text goes through.
		if (!name.equals(searchingName)) {
			if (searchingHandle != null)
				searchingHandle.cancel(true);
			searchingName = name;
			searchingHandle = api.searchRenrenFriend(name, searchPage, new ApiHandler() {

				@Override
				public void onSuccess(ApiResponse resp) {

					// A response for text no longer in the box is dropped, so late results cannot
					// mix into a newer query.
					if (search.getText().toString().trim().equals(name)) {
						String json = resp.getResultString("renrenUsers");
						int pageCount = resp.getResultInt("pageCount");
						RennUser[] renrens = Model.gson().fromJson(json, RennUser[].class);
						if (renrens != null && renrens.length > 0) {
							searchRenrenFriendsAdapter.add(renrens);
							searchPage++;
						} else if (renrens == null || renrens.length == 0) {
							friendsListView.setOnLoadMoreListener(null);
							friendsListView.disableLoadMore();
							// only a first page without anyone means no one was found
							if (searchPage == 1) {
								Toast.makeText(RenrenFriendsUI.this, R.string.search_renren_empty_friends, Toast.LENGTH_LONG).show();
							}
						}
						// For example, with pageCount 2, loading page 2 raises searchPage to 3,
						// and since 2 < 3 load-more is switched off.
						if (pageCount < searchPage) {
							friendsListView.setOnLoadMoreListener(null);
							friendsListView.disableLoadMore();
						}

					}

				}

				@Override
				public void onNetworkFailre() {
					Toast.makeText(RenrenFriendsUI.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Toast.makeText(RenrenFriendsUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
					friendsListView.onLoadMoreComplete();

				}

				@Override
				public void onError(ApiResponse resp) {
					Toast.makeText(RenrenFriendsUI.this, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onComplete() {
					// This runs after every outcome, so the overlay and busy state always clear,
					// even when the search failed.
					unFirstLoading = true;
					friendsListView.onLoadMoreComplete();
					searchRenrenFriendsAdapter.notifyDataSetChanged();
					mProgressOverlay.setVisibility(View.GONE);
					retryButton.setVisibility(View.GONE);
					searchingName = null;
					searchingHandle = null;
				}
			});
		}

	}
	/**
	 * Clearing loading lets fetchFriends run again later from the retry path or load-more.
	 */
	protected void onEmpty() {
		loading = false;
		Toast.makeText(this, R.string.renren_empty_friends, Toast.LENGTH_LONG).show();
		friendsListView.onLoadMoreComplete();
		mProgressOverlay.setVisibility(View.GONE);
		retryButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoadMore() {
		//搜索框为空时加载好友列表，否则继续加载搜索结果
		if (search.getText().toString().trim().length() == 0) {
			fetchFriends();	
		}else {
			searchRenrenFriend();
		}
	}
}
