/*
 * Shows one forum thread with its floors and handles replying, paging and moderation. onCreate
 * reads the thread id from the launch extras and fetchThread loads it. renderThread then hands the
 * thread to ForumFloorAdapter and decides whether the list may page further. onLoadMore and
 * didLoadMore append later pages to thread.floors, using nextLoadMorePage as the shared cursor.
 * The reply bar sends usename, threadId, toId and the typed text, and ReplyApiHandler routes a
 * successful reply back through onReplySuccess to the adapter. The action-bar menu picks a report,
 * delete or admin dialog from thread.permission and floor mode, and each action asks for
 * confirmation before calling Api and reporting the outcome in a Toast.
 */
package com.bravovex.ui.forum;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.StringUtil;
import com.bravovex.model.ForumFloor;
import com.bravovex.model.ForumThread;
import com.bravovex.model.Model;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.CommonUI;
import com.bravovex.ui.base.widget.CustomDialog;
import com.bravovex.ui.base.widget.LoadMoreListView;
import com.bravovex.ui.setting.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

// 帖子
public class ForumThreadUI extends CommonUI implements
		LoadMoreListView.OnLoadMoreListener {
	protected static final String TAG = "ForumThreadUI";
	private LoadMoreListView floorListView;
	public ForumFloorAdapter forumFloorAdapter;
	private RelativeLayout statusLayout;
	private TextView statusTextView;
	private LinearLayout loadingView;
	private ForumThread thread;
	private CustomProgressDialog progressDialog;
	protected int visibility;
	private String title;
	/**
	 * Page number that the next load-more request asks for. fetchThread sets it back to 2 after
	 * every full load, and onLoadMore raises it only when a page returns floors.
	 */
	private int nextLoadMorePage = 2;
	/**
	 * Thread that replies and load-more requests go to. It is set from the launch extras and
	 * overwritten by setReplyBarHidden.
	 */
	private int threadId;
	/**
	 * Reply target sent with each reply. replyButtonOnClick captures it per request, and
	 * onReplySuccess hides the reply bar only when the captured value was above zero.
	 */
	private int toId;
	private LinearLayout replyBar;
	private View replyBarView;
	private EditText replyEdit;
	private ImageView isAnonymity;// 匿名开关
	private Button replyButton;
	/**
	 * Set from the "reply" extra in onCreate. When it is true, renderThread opens the keyboard
	 * once the thread arrives.
	 */
	private boolean showReplyBar;
	/**
	 * Time at which onLoadMore sent its request. didLoadMore measures the elapsed time from it.
	 */
	private long loadStartTime;
	/**
	 * Name mode passed as the first argument of replyThread. It is "nickname" by default and
	 * "random" while the anonymity toggle is on.
	 */
	private String usename = "nickname";
	/**
	 * Tracks which of the two anonymity icons and name modes is active, so each tap knows which
	 * way to flip.
	 */
	private boolean isAnony = false;

	/**
	 * 获取主题ID
	 * 
	 * @return
	 */
	public int getThreadId() {
		return threadId;
	}

	/**
	 * 设置回复对象的ID
	 * 
	 * @param toId
	 */
	public void setToId(int toId) {
		this.toId = toId;
	}

	/**
	 * 获取原标题
	 * 
	 * @return
	 */
	public String getOldTitle() {
		return title;
	}

	/**
	 * 获取当前帖子的模式
	 * 
	 * @return
	 */
	public boolean getInFloorMode() {
		// Delegates to the adapter, which is created in onCreate, so this is valid only after
		// onCreate has run.
		return forumFloorAdapter.getInFloorMode();
	}

	/**
	 * 获取帖子列表
	 * 
	 * @return
	 */
	public LoadMoreListView getFloorListView() {
		return floorListView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum_thread);
		// The reply bar is built first so that replyBar and replyEdit exist for any later
		// renderThread or keyboard call.
		initReplyBar();
		setActionBarMenu(R.drawable.btn_floor_more);
		loadingView = (LinearLayout) findViewById(R.id.loading_view);
		floorListView = (LoadMoreListView) findViewById(R.id.listview_floors);
		floorListView.enableLoadMore();
		floorListView.setCacheColorHint(0);
		// The adapter is created here but attached to the list only in renderThread, once thread
		// data exists.
		forumFloorAdapter = new ForumFloorAdapter(this);
		Bundle bundle = getIntent().getExtras();
		// Without extras there is no thread to show, so the screen closes. The reply bar and list
		// set up above stay unused.
		if (bundle == null)
			finish();
		else {
			threadId = bundle.getInt("id");
			// An int id of 0 means the extra was absent or zero. In that case the id may have been
			// sent as a string, which is parsed with Integer.valueOf.
			if (threadId == 0) {
				String strId = bundle.getString("id");
				if (strId != null)
					threadId = Integer.valueOf(strId);
			}
			// The request starts before the title is set. Its result comes back through
			// fetchThread's handler, which calls renderThread.
			fetchThread(threadId);
			title = bundle.getString("title");
			// With no title extra, the generic thread string is both shown and stored, so
			// getOldTitle returns that string in this case.
			if (title != null) {
				setTitle(title);
			} else {
				setTitle(R.string.thread);
				title = getString(R.string.thread);
			}
			// Any positive "reply" extra asks for the keyboard, but renderThread acts on it only
			// after the thread loads.
			if (bundle.getInt("reply") > 0) {
				showReplyBar = true;
			} else {
				showReplyBar = false;
			}
			// The adapter is handed to the header cache after a 100 ms delay. onDestroy releases
			// the cache, so the two calls pair up over the screen's life.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					ForumFullFloorView.setHeaderViewCache(forumFloorAdapter);
				}
			}, 100);
		}
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onDestroy() {
		super.onDestroy();
		ForumFullFloorView.releaseHeaderViewCache();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		// Home goes through onBackPressed, so floor mode is left before the screen closes.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_more:// 更多的对话框显示
			// Nothing happens until the thread has loaded. Permission above 1 opens the admin
			// menu. Above 0 but not above 1 gets the owner's choices, and anything else gets the
			// normal user's choices. In floor mode the owner and the normal user are handled the
			// same way. Outside floor mode the owner deletes the thread while a normal user
			// reports it.
			if (thread != null) {
				// 管理员权限
				if (thread.permission > 1) {
					showOptions();
				} else if (thread.permission > 0) {// 楼主的权限
					if (forumFloorAdapter != null
							&& forumFloorAdapter.getInFloorMode()) {
						if (forumFloorAdapter.getForumFloor().permission > 0) {
							// Floor actions use the adapter's current floor id. That id comes as a
							// string; it is parsed to an int for deletion and passed unchanged for
							// reports.
							showDelete(2,
									Integer.valueOf(forumFloorAdapter.getId()),
									R.string.delete_floor);
						} else {// 举报楼层
							showReport("threadReply",
									forumFloorAdapter.getId(),
									R.string.report_floor);
						}
					} else {
						showDelete(1, thread.id, R.string.delete_thread);
					}

				} else {// 普通用户
					if (forumFloorAdapter != null
							&& forumFloorAdapter.getInFloorMode()) {
						if (forumFloorAdapter.getForumFloor().permission > 0)// 删除自己的回复
						{
							showDelete(2,
									Integer.valueOf(forumFloorAdapter.getId()),
									R.string.delete_floor);

						} else// 普通用户的举报楼层
						{
							showReport("threadReply",
									forumFloorAdapter.getId(),
									R.string.report_floor);
						}
					} else// 普通用户的举报楼主
					{
						showReport("thread",
								String.valueOf(thread.id),
								R.string.report_thread);
					}
				}
			}
			break;
		default:
			flag = super.onOptionsItemSelected(item);
			break;
		}
		// flag stays true for both handled items, even when the thread has not loaded and no
		// dialog was shown.
		return flag;
	}

	/**
	 * Confirmation text and success-toast text shared by the dialog flows below. Each click
	 * handler sets both just before starting its flow. deleteThread reads successMessage from this
	 * field rather than from a parameter.
	 */
	private String dialogMessage;
	private String successMessage;

	/**
	 * Confirms a report, then shows a reason picker, and the first radio button checked ends the
	 * flow. The first character of that button's label is parsed as the reason number, so a label
	 * starting with "3" sends reasonType 3; only one digit is ever read. A null dialogMessage
	 * shows nothing.
	 */
	private void reportTpye(String dialogMessage, final String type,
			final String id, final String successMessage) {
		if (dialogMessage != null) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(R.string.tip);
			builder.setMessage(dialogMessage);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
							final AlertDialog dlg = new AlertDialog.Builder(
									ForumThreadUI.this).create();
							dlg.show();
							final Window window = dlg.getWindow();
							window.setContentView(R.layout.opnion_view_selete_report_type);
							RadioGroup radiogroup = (RadioGroup) window
									.findViewById(R.id.radioGroup1);
							radiogroup
									.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
										public void onCheckedChanged(
												RadioGroup group, int checkedId) {
											dlg.dismiss();
											RadioButton rb = (RadioButton) window
													.findViewById(checkedId);
											String text = (String) rb.getText();
											// An empty label sends no report. The picker has
											// already been dismissed in either case.
											if (StringUtil.isNotEmpty(text)) {
												int reportT = Integer
														.valueOf((String) text
																.subSequence(
																		0, 1));
												report(type, id, reportT,
														successMessage);
											}
										}
									});
						}
					});
			builder.setNegativeButton(R.string.give_up,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}

	/**
	 * Opens a one-entry menu. Tapping the entry builds the confirmation and success texts from
	 * reportStr and passes type and id on to reportTpye. The callers here pass "thread" or
	 * "threadReply" as type.
	 */
	public void showReport(final String type, final String id,
			final int reportStr) {

		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		final Window window = dlg.getWindow();
		window.setContentView(R.layout.option_report);
		TextView reportTv = (TextView) window.findViewById(R.id.report_thread);
		reportTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				dialogMessage = "你确定要 " + getString(reportStr) + " 吗？";
				successMessage = getString(reportStr) + getString(R.string.success);
				reportTpye(dialogMessage, type, id, successMessage);
			}
		});
	}

	/**
	 * Target kind for the silence call. The admin menu sets it to "thread" just before slienced
	 * runs.
	 */
	private String encodeId;

	/**
	 * A type of 1 means the whole thread and any other value means a floor. The type picks the
	 * success text here and the API call in delThread, while deleteStr only shapes the
	 * confirmation question.
	 */
	public void showDelete(final int type, final int id, final int deleteStr) {

		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		final Window window = dlg.getWindow();
		window.setContentView(R.layout.option_delete_thread);
		TextView deleteTv = (TextView) window.findViewById(R.id.report_thread);
		deleteTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				dialogMessage = "你确定要 " + getString(deleteStr) + " 吗？";

				if (type == 1) {
					successMessage = getString(R.string.delete_thread)
							+ getString(R.string.success);
				} else {
					successMessage = getString(R.string.delete_floor)
							+ getString(R.string.success);
				}
				delThread(type, dialogMessage, id);
			}
		});
	}

	/**
	 * Admin menu, reached only when thread.permission is above 1. Each of its six entries
	 * dismisses the menu, sets dialogMessage and successMessage, and starts a confirmed action.
	 * The actions are report, delete, slienced, clearPublish, removeUserFromQueue and clearAll,
	 * each aimed at the thread or its author.
	 */
	private void showOptions() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		final Window window = dlg.getWindow();
		window.setContentView(R.layout.option_delete);
		TextView reportTv = (TextView) window.findViewById(R.id.report_thread);
		reportTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();

				final String type = "thread";
				final String id = String.valueOf(thread.id);
				dialogMessage = "你确定要 " + getString(R.string.report_thread)
						+ " 吗？";
				successMessage = getString(R.string.report_thread)
						+ getString(R.string.success);
				reportTpye(dialogMessage, type, id, successMessage);
			}
		});
		TextView delete = (TextView) window.findViewById(R.id.delete_thread);
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();

				dialogMessage = "你确定要 " + getString(R.string.delete_thread)
						+ " 吗？";
				successMessage = getString(R.string.delete_thread)
						+ getString(R.string.success);
				delThread(1, dialogMessage, thread.id);
			}
		});
		TextView silent = (TextView) window.findViewById(R.id.silent_host);
		silent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				encodeId = "thread";
				final String threadId = String.valueOf(thread.id);
				dialogMessage = "你确定要 " + getString(R.string.silent_host)
						+ " 吗？";
				successMessage = getString(R.string.silent_host)
						+ getString(R.string.success);
				slienced(dialogMessage, encodeId, threadId, successMessage);

			}
		});
		TextView deleteHostAll = (TextView) window
				.findViewById(R.id.delete_host_all);
		deleteHostAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();

				// The three author-level actions store the thread author's id in the shared userId
				// field and use "user" as the target kind.
				userId = String.valueOf(thread.userId);
				dialogMessage = "你确定要 " + getString(R.string.delete_host_all)
						+ " 吗？";
				successMessage = getString(R.string.delete_host_all)
						+ getString(R.string.success);
				clearPublish(dialogMessage, "user", userId, successMessage);
			}
		});
		TextView remove = (TextView) window
				.findViewById(R.id.host_remove_from_pair);
		remove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				userId = String.valueOf(thread.userId);
				dialogMessage = "你确定要 "
						+ getString(R.string.host_remove_from_pair) + " 吗？";
				successMessage = getString(R.string.host_remove_from_pair)
						+ getString(R.string.success);
				removeUserFromQueue(dialogMessage, "user", userId,
						successMessage);
			}
		});
		TextView clean = (TextView) window.findViewById(R.id.clean_all);
		clean.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();

				userId = String.valueOf(thread.userId);
				dialogMessage = "你确定要 " + getString(R.string.clean_all) + " 吗？";
				successMessage = getString(R.string.clean_all)
						+ getString(R.string.success);
				clearAll(dialogMessage, "user", userId, successMessage);
			}
		});
	}

	/**
	 * 删除帖子或楼层对话框
	 * @param type
	 * @param dialogMessage
	 * @param id
	 */
	private void delThread(final int type, String dialogMessage, final int id) {
		if (dialogMessage != null) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(R.string.tip);
			builder.setMessage(dialogMessage);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();

							// Only type 1 deletes the whole thread; every other value is treated
							// as a reply id.
							if (type == 1) {
								deleteThread(id);
							} else {
								delThreadReply(id);
							}
						}
					});
			builder.setNegativeButton(R.string.give_up,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();

						}
					});
			builder.create().show();
		}
	}

	/**
	 * 删除整个帖子
	 * @param threadId
	 */
	private void deleteThread(final int threadId) {
		// This local dialog shadows the progressDialog field, so onComplete closes only this
		// dialog and a reply in flight keeps its own.
		CustomProgressDialog progressDialog = new CustomProgressDialog(this);
		String meg = getString(R.string.progress_loading);
		progressDialog.setMessage(meg);
		progressDialog.show();
		Api api = Api.get();
		api.delThread(threadId, new ApiHandler() {
			@Override
			public void onSuccess(ApiResponse resp) {
				// Sets the static MyThreadListUI.refresh flag before leaving. The toast text comes
				// from the shared successMessage field, set by showDelete or showOptions.
				MyThreadListUI.refresh = true;
				Toast.makeText(ForumThreadUI.this, successMessage,
						Toast.LENGTH_SHORT).show();
				// The thread is gone, so the screen closes after the toast.
				finish();
			}

			@Override
			public void onNetworkFailre() {
				Toast.makeText(ForumThreadUI.this,
						getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(ForumThreadUI.this,
						getString(R.string.server_error), Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onError(ApiResponse resp) {
				Toast.makeText(ForumThreadUI.this, resp.getErrorMessage(),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete() {
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * Deletes one floor by id. On success it shows a fixed toast instead of successMessage and
	 * closes the whole screen. On failure it only shows a toast and the screen stays.
	 */
	private void delThreadReply(int replyId) {
		CustomProgressDialog progressDialog = new CustomProgressDialog(this);
		String meg = getString(R.string.progress_loading);
		progressDialog.setMessage(meg);
		progressDialog.show();
		Api api = Api.get();
		api.delThreadReply(replyId, new ApiHandler() {
			@Override
			public void onSuccess(ApiResponse resp) {
				Toast.makeText(ForumThreadUI.this, "删除回复成功",
						Toast.LENGTH_SHORT).show();
				finish();
			}

			@Override
			public void onNetworkFailre() {
				Toast.makeText(ForumThreadUI.this,
						getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(ForumThreadUI.this,
						getString(R.string.server_error), Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onError(ApiResponse resp) {
				Toast.makeText(ForumThreadUI.this, resp.getErrorMessage(),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete() {
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * 移出配对队列对话框
	 * @param dialogMessage
	 * @param encodeId
	 * @param userId
	 * @param successMessage
	 */
	private void removeUserFromQueue(String dialogMessage,
			final String encodeId, final String userId,
			final String successMessage) {
		if (dialogMessage != null) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(R.string.tip);
			builder.setMessage(dialogMessage);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
							CustomProgressDialog progressDialog = new CustomProgressDialog(
									ForumThreadUI.this);
							String message = getString(R.string.progress_loading);
							progressDialog.setMessage(message);
							progressDialog.show();
							Api api = Api.get();
							api.removeUserFromQueue(encodeId, userId,
									new ApiHandler() {
										@Override
										public void onSuccess(ApiResponse resp) {

											// Unlike clearAll and clearPublish, success here only
											// shows a toast and keeps the screen open.
											Toast.makeText(
													ForumThreadUI.this,
													successMessage,
													Toast.LENGTH_SHORT).show();

										}

										@Override
										public void onNetworkFailre() {
											Toast.makeText(
													ForumThreadUI.this,
													getString(R.string.network_error),
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onFailure(int statusCode,
												Header[] headers,
												byte[] responseBody,
												Throwable error) {
											Toast.makeText(
													ForumThreadUI.this,
													getString(R.string.server_error),
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onError(ApiResponse resp) {
											Toast.makeText(ForumThreadUI.this,
													resp.getErrorMessage(),
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onComplete() {
											progressDialog.dismiss();
										}
									});
						}
					});
			builder.setNegativeButton(R.string.give_up,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();

						}
					});
			builder.create().show();
		}
	}

	/**
	 * 清除发帖对话框
	 * @param dialogMessage
	 * @param encodeId
	 * @param userId
	 * @param successMessage
	 */
	private void clearAll(String dialogMessage, final String encodeId,
			final String userId, final String successMessage) {
		if (dialogMessage != null) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(R.string.tip);
			builder.setMessage(dialogMessage);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();

							CustomProgressDialog progressDialog = new CustomProgressDialog(
									ForumThreadUI.this);
							String message = getString(R.string.progress_loading);
							progressDialog.setMessage(message);
							progressDialog.show();
							Api api = Api.get();
							api.clearAll(encodeId, userId, new ApiHandler() {
								@Override
								public void onSuccess(ApiResponse resp) {

									// Success closes the screen, as in clearPublish; failures only
									// show a toast.
									Toast.makeText(ForumThreadUI.this,
											successMessage, Toast.LENGTH_SHORT)
											.show();
									finish();
								}

								@Override
								public void onNetworkFailre() {
									Toast.makeText(
											ForumThreadUI.this,
											getString(R.string.network_error),
											Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] responseBody,
										Throwable error) {
									Toast.makeText(ForumThreadUI.this,
											getString(R.string.server_error),
											Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onError(ApiResponse resp) {
									Toast.makeText(ForumThreadUI.this,
											resp.getErrorMessage(),
											Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onComplete() {
									progressDialog.dismiss();
								}
							});
						}
					});
			builder.setNegativeButton(R.string.give_up,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();

						}
					});
			builder.create().show();
		}
	}

	/**
	 * 清除发表对话框
	 * @param dialogMessage
	 * @param encodeId
	 * @param userId
	 * @param successMessage
	 */
	private void clearPublish(String dialogMessage, final String encodeId,
			final String userId, final String successMessage) {
		if (dialogMessage != null) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(R.string.tip);
			builder.setMessage(dialogMessage);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();

							CustomProgressDialog progressDialog = new CustomProgressDialog(
									ForumThreadUI.this);
							String message = getString(R.string.progress_loading);
							progressDialog.setMessage(message);
							progressDialog.show();
							Api api = Api.get();
							api.clearPublish(encodeId, userId,
									new ApiHandler() {
										@Override
										public void onSuccess(ApiResponse resp) {

											Toast.makeText(
													ForumThreadUI.this,
													successMessage,
													Toast.LENGTH_SHORT).show();
											finish();
										}

										@Override
										public void onNetworkFailre() {
											Toast.makeText(
													ForumThreadUI.this,
													getString(R.string.network_error),
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onFailure(int statusCode,
												Header[] headers,
												byte[] responseBody,
												Throwable error) {
											Toast.makeText(
													ForumThreadUI.this,
													getString(R.string.server_error),
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onError(ApiResponse resp) {
											Toast.makeText(ForumThreadUI.this,
													resp.getErrorMessage(),
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onComplete() {
											progressDialog.dismiss();
										}
									});
						}
					});
			builder.setNegativeButton(R.string.give_up,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();

						}
					});
			builder.create().show();
		}
	}

	/**
	 * Sends the report with the reason number picked in reportTpye. Success only shows a toast,
	 * and the local progress dialog closes in onComplete.
	 */
	private void report(String type, String id, int reasonType,
			final String successMessage) {
		CustomProgressDialog progressDialog = new CustomProgressDialog(this);
		String message = getString(R.string.progress_loading);
		progressDialog.setMessage(message);
		progressDialog.show();
		Api api = Api.get();
		api.report(type, id, reasonType, new ApiHandler() {
			@Override
			public void onSuccess(ApiResponse resp) {

				Toast.makeText(ForumThreadUI.this, successMessage,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNetworkFailre() {
				Toast.makeText(ForumThreadUI.this,
						getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(ForumThreadUI.this,
						getString(R.string.server_error), Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onError(ApiResponse resp) {
				Toast.makeText(ForumThreadUI.this, resp.getErrorMessage(),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete() {
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * Thread author's id as a string. The admin menu entries set it just before clearPublish,
	 * removeUserFromQueue or clearAll run.
	 */
	private String userId;

	/**
	 * 消音对话框
	 * @param dialogMessage
	 * @param type
	 * @param id
	 * @param successMessage
	 */
	private void slienced(String dialogMessage, final String type,
			final String id, final String successMessage) {
		if (dialogMessage != null) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(R.string.tip);
			builder.setMessage(dialogMessage);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();

							CustomProgressDialog progressDialog = new CustomProgressDialog(
									ForumThreadUI.this);
							String message = getString(R.string.progress_loading);
							progressDialog.setMessage(message);
							progressDialog.show();
							Api api = Api.get();
							// type is "thread" and id is the thread id, both from the admin menu.
							// Success leaves the screen open.
							api.slienced(type, id, new ApiHandler() {
								@Override
								public void onSuccess(ApiResponse resp) {

									Toast.makeText(ForumThreadUI.this,
											successMessage, Toast.LENGTH_SHORT)
											.show();
								}

								@Override
								public void onNetworkFailre() {
									Toast.makeText(
											ForumThreadUI.this,
											getString(R.string.network_error),
											Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] responseBody,
										Throwable error) {
									Toast.makeText(ForumThreadUI.this,
											getString(R.string.server_error),
											Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onError(ApiResponse resp) {
									Toast.makeText(ForumThreadUI.this,
											resp.getErrorMessage(),
											Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onComplete() {
									progressDialog.dismiss();
								}
							});
						}
					});
			builder.setNegativeButton(R.string.give_up,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();

						}
					});
			builder.create().show();
		}
	}

	/**
	 * 右侧按钮
	 */
	public void enableRightImageButton(int resId,
			View.OnClickListener onClickListener) {
		ImageButton btn = (ImageButton) findViewById(R.id.title_right_image_btn);
		// If the layout has no such button, the call does nothing.
		if (btn != null) {
			btn.setOnClickListener(onClickListener);
			btn.setImageResource(resId);
			btn.setVisibility(View.VISIBLE);
		}
	}

	protected void onBack() {
		// Back first leaves floor mode and restores the default comment hint. Only outside floor
		// mode does it close the screen and stop all voice playback.
		if (forumFloorAdapter != null && forumFloorAdapter.getInFloorMode()) {
			// 退出楼层模式
			forumFloorAdapter.quitFloorMode();
			if (replyEdit != null)
				replyEdit.setHint(R.string.comment);
			hideKeyboard();
		} else {
			super.onBack();
			// Stop music if any
			ForumVoicePlayer.stopAll();
		}
	}

	@Override
	public void onBackPressed() {
		// Sending system back through onBack means both paths leave floor mode the same way.
		onBack();
	}

	protected int keyBoardHeight = 0;

	private void initReplyBar() {
		// The null check turns repeat calls from showKeyboard, replyThread and setReplyBarHidden
		// into no-ops after the first one.
		if (replyBar == null) {
			replyBar = (LinearLayout) findViewById(R.id.view_reply_bar);
			replyBarView = LayoutInflater.from(this).inflate(
					R.layout.view_reply_bar, null);
			replyEdit = (EditText) replyBarView.findViewById(R.id.edit);
			isAnonymity = (ImageView) replyBarView
					.findViewById(R.id.isAnonymity);
			replyButton = (Button) replyBarView.findViewById(R.id.btn_reply);
			replyBar.setVisibility(View.VISIBLE);
			// The inflated bar is added into the layout's reply-bar container, so
			// activity_forum_thread must provide that container.
			replyBar.addView(replyBarView);

			// 更新用户信息
			User user = User.current();
			// Missing permissions trigger a profile refresh. Until it returns, the anonymity
			// toggle treats anonymous replies as not allowed.
			if (user.permission == null) {
				updateProfile();
			}
			// 点击匿名发表事件
			isAnonymity.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					User user = User.current();
					boolean forumCommentAnonymous = false;
					if (user.permission != null) {
						forumCommentAnonymous = user.permission.forumCommentAnonymous.value;
					}
					// When anonymous replies are allowed, each tap flips between nickname and
					// random naming and swaps the icon. When they are not, the server's
					// explanation text is shown, or nothing at all while permissions are still
					// unknown.
					if (forumCommentAnonymous) {
						if (!isAnony) {
							usename = "random";
							isAnonymity
									.setImageResource(R.drawable.btn_anonymous_un);
							isAnony = true;
						} else {
							usename = "nickname";
							isAnonymity
									.setImageResource(R.drawable.btn_anonymous);
							isAnony = false;
						}
					} else {
						if (user.permission != null) {
							Toast.makeText(ForumThreadUI.this,
									user.permission.forumCommentAnonymous.text,
									Toast.LENGTH_SHORT).show();
						}

					}

				}
			});
			replyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					replyButtonOnClick();
				}
			});
		}
	}

	/**
	 * 获取用户信息
	 */
	private void updateProfile() {
		Api api = Api.get();
		api.updateProfile(new ApiHandler() {
			@Override
			public void onSuccess(ApiResponse resp) {
				// Only emName, emPassword and permission are copied onto the current user; its
				// other fields stay as they were. The result is stored back through
				// User.current(user).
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
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.d("main", error.toString());
			}

			// A network failure is ignored, so permission stays as it was.
			@Override
			public void onNetworkFailre() {

			}

			@Override
			public void onComplete() {
			}
		});
	}

	/**
	 * 回复按钮
	 */
	private void replyButtonOnClick() {
		String content = replyEdit.getEditableText().toString().trim();
		// Whitespace-only text counts as empty. A trimmed length of 0 shows the length hint and
		// reopens the keyboard.
		if (content.length() == 0 || replyEdit == null) {
			Toast.makeText(this, R.string.confession_content_length_hint,
					Toast.LENGTH_SHORT).show();
			showKeyboard();
			return;
		} else if (StringUtil.containsAskContact(content) && !User.isFemale()) {
			Toast.makeText(this, R.string.reply_ask_contact_tip,
					Toast.LENGTH_LONG).show();
			showKeyboard();
			return;
		}
		// Kept in the field, not a local, because ReplyApiHandler.onComplete dismisses and clears
		// it.
		progressDialog = new CustomProgressDialog(this);
		String message = getString(R.string.replying);
		progressDialog.setMessage(message);
		progressDialog.show();
		Api api = Api.get();
		// toId is captured into the handler now, so a later setToId does not change how this
		// reply's success is applied.
		// threadId, not thread.id: the thread may not have loaded yet
		api.replyThread(usename, threadId, toId, content,
				new ReplyApiHandler(toId));
	}

	/**
	 * 根据接口获取帖子数据
	 * 
	 * @param threadId
	 */
	private void fetchThread(int threadId) {
		Api api = Api.get();
		// The loading view stays visible for the request, and onComplete hides it again.
		loadingView.setVisibility(View.VISIBLE);
		api.getThread(threadId, new ApiHandler() {
			@Override
			public void onSuccess(ApiResponse resp) {
				String json = resp.getResultString("thread");
				thread = Model.gson().fromJson(json, ForumThread.class);
				// A null parse result shows the status bar, which retries on tap, instead of
				// rendering.
				if (thread != null) {
					renderThread(thread);
					// A full load starts paging again at page 2, whatever pages were read before.
					nextLoadMorePage = 2;
				} else
					setStatusText(R.string.load_thread_error);
			}

			@Override
			public void onError(ApiResponse resp) {
				setStatusText(resp.getErrorMessage());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				setStatusText(R.string.server_error);
			}

			@Override
			public void onNetworkFailre() {
				setStatusText(R.string.network_error);
			}

			@Override
			public void onComplete() {
				loadingView.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * 渲染帖子
	 * @param thread
	 */
	public void renderThread(ForumThread thread) {
		replyBar.setVisibility(View.VISIBLE);

		forumFloorAdapter.setThread(thread);
		floorListView.setVisibility(View.VISIBLE);
		floorListView.setAdapter(forumFloorAdapter);
		loadingView.setVisibility(View.GONE);

		// Paging stays off when there are no floors, or when floorCount is no more than
		// floors.size() + 1. With 20 floors loaded, a count of 21 disables load-more. A count of
		// 30 enables it and registers this screen as the listener.
		if (thread.floors == null || thread.floors.size() <= 0
				|| thread.floorCount <= (thread.floors.size() + 1)) {
			floorListView.disableLoadMore();
			floorListView.onLoadMoreComplete();
		} else {
			floorListView.enableLoadMore();
			floorListView.setOnLoadMoreListener(this);
		}

		// The keyboard opens only after rendering, and only for screens launched with a positive
		// "reply" extra.
		if (showReplyBar)
			showKeyboard();
	}

	/**
	 * Show or hide reply bar
	 * @param hidden
	 * @param threadId
	 * @param toId
	 */
	public void setReplyBarHidden(boolean hidden, int threadId, int toId) {
		if (replyBar == null && !hidden) {
			initReplyBar();
		}
		// threadId and toId are overwritten on both paths, so later replies and load-more requests
		// use the values passed here.
		this.threadId = threadId;
		this.toId = toId;
		if (hidden) {
			if (replyBar != null)
				replyBar.setVisibility(View.GONE);
			// Hiding clears the typed text. Showing only clears the hint and keeps any draft.
			replyEdit.setText("");
			startAnimationDown();
		} else {
			if (replyBar != null)
				replyBar.setVisibility(View.VISIBLE);
			replyEdit.setHint("");
			startAnimationUp();
		}

	}

	// 向下动画
	private void startAnimationDown() {

		// Moves the bar from its place down to 15 times its own height below. It runs for 300 ms
		// after a 200 ms start offset.
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 15.0f);
		translateAnimation.setDuration(300);
		translateAnimation.setStartOffset(200);
		replyBar.startAnimation(translateAnimation);
	}

	// 向上动画
	private void startAnimationUp() {

		AnimationSet animationSet = new AnimationSet(true);
		// To up
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 5.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		translateAnimation.setDuration(100);
		animationSet.addAnimation(translateAnimation);
		replyBar.startAnimation(animationSet);
	}

	// 回复成功界面刷新
	public void onReplySuccess(final ApiResponse resp, final int toId) {
		// Posting to replyEdit runs the reset on the UI thread after any view work already queued.
		replyEdit.post(new Runnable() {
			public void run() {
				replyEdit.setText("");
				replyEdit.setHint("");
				// 隐藏输入法
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(replyEdit.getWindowToken(), 0);
				replyEdit.clearFocus();
				// A reply aimed at a positive toId hides the bar afterwards. With toId 0 the bar
				// stays open for the next reply.
				if (toId > 0) {
					replyBar.setVisibility(View.GONE);
				}
				// The adapter receives the same response and toId after the input state has been
				// reset.
				forumFloorAdapter.onReplySuccess(resp, toId);
			}
		});
	}

	public void replyThread(int toId, int forumId, String toName) {
		// The reply target is set before the bar is shown, so the next send goes to this toId.
		this.toId = toId;
		initReplyBar();
		if (replyEdit != null) {
			// A null name leaves an empty hint; otherwise the hint addresses toName.
			if (toName != null)
				replyEdit.setHint("回复" + toName + ":");
			else
				replyEdit.setHint("");
		}

		replyBar.setVisibility(View.VISIBLE);
		showKeyboard();
	}

	/**
	 * 显示键盘
	 */
	public void showKeyboard() {
		initReplyBar();
		replyBar.setVisibility(View.VISIBLE);
		// The 100 ms delay lets the bar become visible before focus is requested and the soft
		// input is shown.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (replyEdit != null) {

					// 打开输入法
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					replyEdit.requestFocus();
					inputMethodManager.showSoftInput(replyEdit,
							InputMethodManager.SHOW_IMPLICIT);
				}
			}
		}, 100);
	}

	/**
	 * 隐藏键盘
	 */
	public void hideKeyboard() {
		// Posted rather than run at once, so it runs after the current event has finished.
		new Handler().post(new Runnable() {
			public void run() {
				if (replyEdit != null) {
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(
							replyEdit.getWindowToken(), 0);
				}
			}
		});
	}

	/**
	 * 隐藏Bar
	 */
	public void hideReplyBar() {
		hideKeyboard();
		replyBar.setVisibility(View.GONE);
	}

	/**
	 * 显示Bar
	 * @param resId
	 */
	public void showReplyBar(int resId) {
		// A resId of 0 keeps the current hint.
		if (resId != 0)
			replyEdit.setHint(resId);
		replyBar.setVisibility(View.VISIBLE);
	}

	public void showReplyBar(String hint) {
		replyEdit.setHint(hint);
		replyBar.setVisibility(View.VISIBLE);
	}

	/**
	 * 点击加载更多回复
	 */
	public void onLoadMore() {
		Api api = Api.get();
		// The start time feeds the minimum wait in didLoadMore.
		loadStartTime = System.currentTimeMillis();
		api.getThread(threadId, nextLoadMorePage, new ApiHandler() {
			@Override
			public void onSuccess(ApiResponse resp) {
				String json = resp.getResultString("floors");
				ForumFloor[] floors = Model.gson().fromJson(json,
						ForumFloor[].class);
				// The page number advances only when floors come back, so an empty page or a
				// failed request leaves it for the next attempt. For example, loading page 2 moves
				// it to 3, and an empty page 3 keeps it at 3.
				if (floors != null && floors.length > 0) {
					nextLoadMorePage++;
					didLoadMore(floors);
				} else
					didLoadMore(null);
			}

			@Override
			public void onError(ApiResponse resp) {
				// Failure paths end the load-more state at once and keep the listener, so the user
				// can try again. The success path leaves this step to didLoadMore.
				floorListView.onLoadMoreComplete();
				Toast.makeText(ForumThreadUI.this, resp.getErrorMessage(),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				floorListView.onLoadMoreComplete();
				Toast.makeText(ForumThreadUI.this, R.string.server_error,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNetworkFailre() {
				floorListView.onLoadMoreComplete();
				Toast.makeText(ForumThreadUI.this, R.string.network_error,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete() {
				loadingView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 加载更多完成
	 * @param floors
	 */
	public void didLoadMore(final ForumFloor[] floors) {
		// The wait is 800 ms minus the request's elapsed time, floored at zero. A load that took
		// 200 ms waits 600 ms; anything over 800 ms waits 0.
		long delayed = 800 - (System.currentTimeMillis() - loadStartTime);
		if (delayed < 0)
			delayed = 0;
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// New floors are appended to the loaded thread's floors list before the list's
				// loading state ends and the adapter refreshes.
				if (floors != null)
					for (ForumFloor floor : floors)
						thread.floors.add(floor);
				floorListView.onLoadMoreComplete();
				forumFloorAdapter.notifyDataSetChanged();
				// Paging stops on a null or empty page, or when floorCount is no more than the
				// loaded floors plus one, the same rule renderThread uses. Removing the listener
				// stops further scrolls from calling onLoadMore.
				if (floors == null
						|| floors.length == 0
						|| thread.floorCount <= (thread.floors.size() + 1)) {
					floorListView.setOnLoadMoreListener(null);
					floorListView.disableLoadMore();

				}
			}
		}, delayed);

	}

	/**
	 * Handles one reply request, with the toId captured when it was sent. Success shows a toast
	 * and hands off to onReplySuccess. Errors only show a toast, leaving the typed text in place.
	 * onComplete closes the screen's shared reply progress dialog and clears the field, and its
	 * null check covers a dialog that was already cleared.
	 */
	public class ReplyApiHandler extends ApiHandler {
		private int toId;

		public ReplyApiHandler(int toId) {
			this.toId = toId;
		}

		@Override
		public void onSuccess(ApiResponse resp) {
			Toast.makeText(ForumThreadUI.this, getString(R.string.reply_success),
					Toast.LENGTH_SHORT).show();
			onReplySuccess(resp, toId);
		}

		@Override
		public void onError(ApiResponse resp) {
			Toast.makeText(ForumThreadUI.this, resp.getErrorMessage(),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			Toast.makeText(ForumThreadUI.this, getString(R.string.server_error),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onNetworkFailre() {
			Toast.makeText(ForumThreadUI.this, getString(R.string.network_error),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onComplete() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	private void setStatusText(int textId) {
		setStatusText(getString(textId));
	}

	private void setStatusText(String text) {
		// The status views are looked up on first use and then cached.
		if (statusLayout == null)
			statusLayout = (RelativeLayout) findViewById(R.id.status_layout);
		if (statusTextView == null)
			statusTextView = (TextView) findViewById(R.id.status_text);
		statusLayout.setVisibility(View.VISIBLE);
		statusTextView.setText(text);
		// Each call replaces the tap listener. A tap hides the status bar, shows the loading view
		// and repeats fetchThread with the current threadId.
		statusLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				statusLayout.setVisibility(View.GONE);
				fetchThread(threadId);
				loadingView.setVisibility(View.VISIBLE);
			}
		});

	}

}
