/*
 * Feeds a forum thread's list view from the thread given to setThread, which must be called before
 * the list asks for counts or views. Row 0 is the first floor, the last row is a placeholder, and
 * the rows between are floors bound through a view holder; when there are no floors, row 1 is an
 * empty prompt instead. Tapping a floor row, its load-more button or its reply icon calls
 * goIntoFloorMode. That lays a ForumFullFloorView over the list, grows it with a 300 ms animation
 * and updates the hosting ForumThreadUI's title and reply bar. quitFloorMode reverses those steps
 * and removes the overlay, and onReplySuccess routes a posted reply either to the open overlay or
 * into the floor list.
 */
package com.bravovex.ui.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.CommonUtil;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.common.util.ScreenUtil;
import com.bravovex.common.util.TimeUtil;
import com.bravovex.model.ForumFloor;
import com.bravovex.model.ForumImage;
import com.bravovex.model.ForumReply;
import com.bravovex.model.ForumThread;
import com.bravovex.model.ForumVoice;
import com.bravovex.model.Model;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.ProfileUI;
import com.bravovex.ui.base.image.WebImageView;
import com.bravovex.ui.base.image.WebImageView2;

import java.util.List;

public class ForumFloorAdapter extends BaseAdapter {

	public static final String TAG = "ForumFloorAdapter";
	/**
	 * Each of these views is built on first request and then reused for every later getView call.
	 */
	private LinearLayout emptyView;
	private LinearLayout placeholder;

	/**
	 * Built from the thread on the first request for row 0; a later setThread call does not
	 * rebuild it.
	 */
	private ForumFirstFloor firstFloor;

	/**
	 * This field and floorId hold the floor opened by the latest goIntoFloorMode; quitFloorMode
	 * leaves them unchanged.
	 */
	public ForumFloor forumFloor;
	private String floorId = null;

	private LayoutInflater inflator;
	private Context context;

	/**
	 * Set at the start of goIntoFloorMode and cleared by quitFloorMode; both methods return early
	 * if it already has the target value.
	 */
	public boolean inFloorMode;

	/**
	 * The overlay currently shown. After a close animation it is nulled only if no newer overlay
	 * has replaced it.
	 */
	private ForumFullFloorView fullFloorView;
	/**
	 * Read once in the constructor and used as the bottom edge of the expanded overlay.
	 */
	private int screenHeight;
	private ForumThread thread;

	public ForumFloorAdapter(Context context) {
		inflator = LayoutInflater.from(context);
		this.context = context;
		this.screenHeight = ScreenUtil.getScreenHeightInPx(context);
	}

	@Override
	public int getCount() {
		// Adds two rows, the first floor and the trailing placeholder. For example, 3 floors give
		// 5 rows: floors at positions 1 to 3 and the placeholder at 4.
		return this.thread.floors != null ? this.thread.floors.size() + 2 : 2;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// When floors is empty, row 1 equals size + 1, so the empty prompt shown there reports
		// type 1.
		if (position == 0)
			return 0;
		else if (position == this.thread.floors.size() + 1)
			return 1;
		else
			return 2;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The empty-prompt test must come before the placeholder test, because with zero floors
		// both match position 1.
		if (position == 0) {
			return getFirstFloor();
		} else if ((this.thread.floors == null || this.thread.floors.size() == 0) && position == 1) {
			return getEmptyView();
		} else if (position == this.thread.floors.size() + 1) {
			return getPlaceholder();
		} else {
			// Row positions are offset by one because row 0 holds the first floor.
			// a local: the field is the floor open in floor mode
			ForumFloor forumFloor = this.thread.floors.get(position - 1);
			System.out.println(forumFloor);
			return getViewForFloor(forumFloor, convertView, parent);
		}
	}

	/**
	 * Caches a floor row's child views. floorId is the floor last bound to the row, and
	 * inActiveMode, when true, keeps the load-more button from being shown.
	 */
	public class FloorViewHolder {
		WebImageView avatar;
		TextView name;
		ImageView gender;
		ImageView floorHost;
		TextView floors;
		TextView date;
		ImageView replyButtonImage;
		TextView content;
		TextView firstReplyTextView;
		LinearLayout voicesLayout;
		LinearLayout imagesLayout;
		LinearLayout repliesLayout;
		TextView loadMoreRepliesButton;
		int floorId;
		boolean inActiveMode;
	}

	/**
	 * Inflates with no parent, looks up each child once and stores the holder as the row's tag;
	 * getViewForFloor depends on that tag.
	 */
	public View inflateView() {
		View row;
		FloorViewHolder holder;

		row = inflator.inflate(R.layout.view_forum_thread_floor_item, null);
		holder = new FloorViewHolder();
		holder.avatar = (WebImageView) row.findViewById(R.id.head_portrait_reply);
		holder.name = (TextView) row.findViewById(R.id.name);
		holder.gender = (ImageView) row.findViewById(R.id.gender);
		holder.floorHost = (ImageView) row.findViewById(R.id.floorhost);
		holder.floors = (TextView) row.findViewById(R.id.floors);
		holder.date = (TextView) row.findViewById(R.id.date);
		holder.replyButtonImage = (ImageView) row.findViewById(R.id.reply_to);
		holder.content = (TextView) row.findViewById(R.id.content);
		holder.firstReplyTextView = (TextView) row.findViewById(R.id.floor_first_reply);
		holder.voicesLayout = (LinearLayout) row.findViewById(R.id.floor_voices);
		holder.imagesLayout = (LinearLayout) row.findViewById(R.id.floor_images);
		holder.loadMoreRepliesButton = (TextView) row.findViewById(R.id.load_more_reply);
		holder.repliesLayout = (LinearLayout) row.findViewById(R.id.floor_replies);
		holder.inActiveMode = false;
		row.setTag(holder);

		return row;
	}

	public View getViewForFloor(final ForumFloor forumFloor, View convertView, ViewGroup parent) {
		final View row;
		FloorViewHolder holder;

		if (convertView == null) {
			convertView = inflateView();
		}

		row = convertView;

		holder = (FloorViewHolder) row.getTag();
		// the recycled row already shows this floor
		if (holder.floorId == forumFloor.id)
			return row;

		// Recorded so a later bind of the same floor to this row returns early.
		holder.floorId = forumFloor.id;

		// Floors flagged isLz get the anonymous avatar, a blank name and the floor-host badge.
		if (forumFloor.isLz) {
			holder.avatar.setImageResource(R.drawable.anony_avatar);
		} else {
			holder.avatar.setImageUrl(forumFloor.avatar);
		}

		holder.avatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The profile screen opens only when isAnonymity is 0; any other value shows a
				// toast instead.
				if (forumFloor.isAnonymity == 0) {
					Intent intent = new Intent(context, ProfileUI.class);
					intent.putExtra("uid", forumFloor.userId);
					context.startActivity(intent);
				} else {
					Toast.makeText(context, R.string.forum_hide_name, Toast.LENGTH_SHORT).show();
				}
			}
		});

		if (forumFloor.isLz)
			holder.name.setText("");
		else
			holder.name.setText(forumFloor.name);
		holder.floors.setText("第" + forumFloor.floorNum + "楼");
		holder.date.setText(TimeUtil.formatForumTime(forumFloor.time));
		// A gender of 1 gets the boy icon; every other value gets the girl icon.
		if (forumFloor.gender == 1)
			holder.gender.setImageResource(R.drawable.icon_pop_qz_boy);
		else
			holder.gender.setImageResource(R.drawable.icon_pop_qz_girl);
		if (forumFloor.isLz) {
			holder.floorHost.setVisibility(View.VISIBLE);
		} else {
			holder.floorHost.setVisibility(View.GONE);
		}
		// A fresh reply adapter is tied to this row on each bind, and the click listeners below
		// pass it to floor mode.
		final ForumReplyAdapter forumReplyAdapter = new ForumReplyAdapter(this.context, row);
		forumReplyAdapter.setFloor(forumFloor);
		// Only the first reply is previewed. The load-more button appears only for more than one
		// reply, so a replyCount of 1 shows the preview with the button hidden.
		if (forumFloor.replyCount > 0) {
			holder.firstReplyTextView.setVisibility(View.VISIBLE);
			holder.repliesLayout.setVisibility(View.VISIBLE);
			ForumReply forumReply = forumFloor.replies.get(0);
			ForumReplyAdapter.renderReplyText(holder.firstReplyTextView, forumReply, 0, 0);
			if (forumFloor.replies != null && forumFloor.replyCount > 1) {
				if (!holder.inActiveMode) {
					holder.loadMoreRepliesButton.setVisibility(View.VISIBLE);
				}
				holder.loadMoreRepliesButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						goIntoFloorMode(row, forumFloor, forumReplyAdapter, null);
					}
				});
			} else {
				// The listener is cleared because a recycled row may still hold one from an
				// earlier floor.
				holder.loadMoreRepliesButton.setVisibility(View.GONE);
				holder.loadMoreRepliesButton.setOnClickListener(null);
			}
		} else {
			holder.repliesLayout.setVisibility(View.GONE);
			holder.firstReplyTextView.setVisibility(View.GONE);
			holder.loadMoreRepliesButton.setVisibility(View.GONE);
			holder.loadMoreRepliesButton.setOnClickListener(null);
		}
		if (forumFloor.voices != null && forumFloor.voices.size() > 0) {
			renderVoices(holder.voicesLayout, forumFloor.voices);
			holder.voicesLayout.setVisibility(View.VISIBLE);
		} else {
			// Clearing the layout stops a recycled row from showing an earlier floor's voices.
			holder.voicesLayout.removeAllViews();
			holder.voicesLayout.setVisibility(View.GONE);
		}
		if (forumFloor.images != null && forumFloor.images.size() > 0) {
			renderImages(row, holder, forumFloor.images);
			holder.imagesLayout.setVisibility(View.VISIBLE);
		} else {
			holder.imagesLayout.setVisibility(View.GONE);
			holder.imagesLayout.removeAllViews();
		}
		holder.content.setText(forumFloor.content);

		// A plain row tap enters floor mode with the reply bar hidden, since the reply text is
		// null.
		row.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goIntoFloorMode(row, forumFloor, forumReplyAdapter, null);
			}
		});
		// The reply icon opens floor mode with a "回复" prompt only when it is not already open,
		// then always starts a reply to this floor. The row's context must be a ForumThreadUI.
		holder.replyButtonImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ForumThreadUI forumThreadUI = (ForumThreadUI) v.getContext();
				if (!inFloorMode) {
					goIntoFloorMode(row, forumFloor, forumReplyAdapter, "回复" + forumFloor.name);
				}
				forumThreadUI.replyThread(forumFloor.id, 0, forumFloor.name);
			}
		});
		return row;
	}

	private View getEmptyView() {
		if (this.emptyView == null) {
			this.emptyView = new LinearLayout(this.context);
			// Its list layout params ask for zero height; the prompt inside uses 80 px and 60 px
			// margins.
			this.emptyView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, 0));

			TextView prompt = new TextView(this.context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.topMargin = 80;
			params.bottomMargin = 60;
			prompt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			prompt.setText(R.string.floor_list_empty);
			prompt.setTextColor(Color.GRAY);
			prompt.setTextSize(16.0f);
			this.emptyView.addView(prompt, params);
		}
		return this.emptyView;
	}

	private View getPlaceholder() {
		if (this.placeholder == null) {
			this.placeholder = new LinearLayout(this.context);
			this.placeholder.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, 0));
		}
		return this.placeholder;
	}

	private View getFirstFloor() {
		if (this.firstFloor == null) {
			this.firstFloor = new ForumFirstFloor(this.context, this.thread);
		}
		return this.firstFloor;
	}

	/**
	 * 渲染图片
	 * 
	 * @param row
	 * @param holder
	 * @param images
	 */
	public void renderImages(View row, FloorViewHolder holder, List<ForumImage> images) {
		// Clears the layout, then adds one view per image. Loaded images become sized
		// WebImageView2 views, and the rest become placeholders that fetch on their own only when
		// the network is Wi-Fi.
		LinearLayout imageLayout = (LinearLayout) row.findViewById(R.id.floor_images);
		imageLayout.removeAllViews();
		if (images.size() > 0) {
			imageLayout.setVisibility(View.VISIBLE);
		}
		boolean loadImage = CommonUtil.networkIsWifi(row.getContext());
		int screenWidth = ScreenUtil.getScreenWidthInPx(this.context);
		for (ForumImage image : images) {
			if (image.loaded == true) {
				WebImageView2 forumImage = new WebImageView2(this.context);
				forumImage.setUsingMemoryCache(true);
				forumImage.setScaleType(ScaleType.FIT_XY);
				int width = image.width;
				// Loaded images are capped at the layout's current width and keep their aspect
				// ratio. For example, 1200x800 in a 600 px layout becomes 600x400. Before layout
				// the screen width is used. image.width must be non-zero.
				width = Math.min(imageLayout.getWidth() > 0 ? imageLayout.getWidth() : screenWidth, width);
				int height = image.height * width / image.width;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
				params.bottomMargin = 16;
				imageLayout.addView(forumImage, params);
				// The URL is built for the computed display width.
				forumImage.setImageUrl(ImageUtil.dimension(image.url, width));
			} else {
				ForumImagePlaceholder placeHolder = new ForumImagePlaceholder(context);
				placeHolder.setForumImage(image);
				// Placeholders are half the screen width by a third of it; on a 1080 px screen
				// that is 540x360.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 2, screenWidth / 3);
				params.topMargin = 10;
				params.bottomMargin = 10;
				imageLayout.addView(placeHolder, params);
				if (loadImage) {
					placeHolder.loadImage();
				}
			}
		}
	}

	/**
	 * 渲染语音消息
	 * 
	 * @param layout
	 * @param voices
	 */
	public void renderVoices(LinearLayout layout, List<ForumVoice> voices) {
		// Clears the layout before adding one player per voice, so a rebind does not duplicate
		// players.
		if (voices.size() > 0) {
			layout.setVisibility(View.VISIBLE);
		}
		layout.removeAllViews();
		for (ForumVoice voice : voices) {
			ForumVoicePlayer player = new ForumVoicePlayer(layout.getContext());
			player.setVoice(voice);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.topMargin = 10;
			params.bottomMargin = 10;
			layout.addView(player, params);
		}
	}

	/**
	 * 进入楼层模式
	 */
	public void goIntoFloorMode(final View row, final ForumFloor forumFloor, final ForumReplyAdapter forumReplyAdapter, String replyText) {
		if (!inFloorMode) {
			// Setting the flag first makes repeated taps during the animation do nothing.
			inFloorMode = true;
			final int fromHeight = row.getHeight();
			final int[] topRightCoord = new int[2];
			row.getLocationOnScreen(topRightCoord);
			// The overlay is added to the row's grandparent at index 1 with RelativeLayout params,
			// so that parent must be a ViewGroup accepting them.
			final View root = (View) row.getParent().getParent();
			int[] topRightRoot = new int[2];
			root.getLocationOnScreen(topRightRoot);
			// The overlay starts over the row and grows to reach the screen bottom. For example,
			// with a screen of 1920, a root top of 200 and a row top of 900, the margin is 700 and
			// toHeight is 1720.
			final int toHeight = this.screenHeight - topRightRoot[1];

			fullFloorView = new ForumFullFloorView(this.context, ForumFloorAdapter.this, forumFloor, row, toHeight);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, fromHeight);
			params.topMargin = topRightCoord[1] - topRightRoot[1];
			((ViewGroup) root).addView(fullFloorView, 1, params);
			final int margin = params.topMargin;
			fullFloorView.setFromHeight(fromHeight);
			fullFloorView.setFromMargin(margin);

			fullFloorView.setDrawingCacheEnabled(true);
			fullFloorView.buildDrawingCache();
			// Posted so the animation starts on a later message-loop pass, after the overlay has
			// been added.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Animation btmTopAnim = new Animation() {
						@Override
						protected void applyTransformation(float interpolatedTime, Transformation t) {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fullFloorView.getLayoutParams();
							// The margin moves from its start value to 0 while the height grows.
							// With a margin of 700 and heights from 400 to 1720, halfway gives a
							// margin of 350 and a height of 1060.
							params.topMargin = (int) (margin - margin * interpolatedTime);
							params.height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
							fullFloorView.setLayoutParams(params);
							fullFloorView.requestLayout();
						}
					};
					btmTopAnim.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Replies are fetched only once the expansion has finished.
							fullFloorView.loadMoreReplies();
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
					btmTopAnim.setDuration(300);
					btmTopAnim.setFillAfter(true);
					fullFloorView.startAnimation(btmTopAnim);
				}
			});

			fullFloorView.setRetractOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					quitFloorMode();
				}
			});
			// Recorded so getId and getForumFloor report the open floor.
			setId(String.valueOf(forumFloor.id));
			setForumFloor(forumFloor);
			ForumThreadUI forumThreadUI = (ForumThreadUI) row.getContext();
			forumThreadUI.setTitle(forumFloor.floorNum + "楼");
			// A null reply text hides the reply bar; otherwise the bar shows that prompt.
			if (replyText == null) {
				forumThreadUI.hideReplyBar();
			} else {
				forumThreadUI.showReplyBar(replyText);
			}
		}
	}

	private void setForumFloor(ForumFloor fFloor) {
		this.forumFloor = fFloor;
	}

	public ForumFloor getForumFloor() {
		return forumFloor;
	}

	private void setId(String id) {
		this.floorId = id;
	}

	public String getId() {
		return floorId;
	}

	/**
	 * 退出楼层模式
	 */
	public void quitFloorMode() {
		// Restores the title, shows the default comment bar, resets the reply target to 0, hides
		// the keyboard, then shrinks the overlay back to the row's starting height and margin.
		if (this.inFloorMode) {
			this.inFloorMode = false;
			ForumThreadUI forumThreadUI = (ForumThreadUI) this.fullFloorView.getContext();
			forumThreadUI.setTitle(forumThreadUI.getOldTitle());
			forumThreadUI.showReplyBar(R.string.comment);
			forumThreadUI.setToId(0);
			forumThreadUI.hideKeyboard();
			final int toHeight = this.fullFloorView.getFromHeight();
			final int fromHeight = this.fullFloorView.getHeight();
			final int toMargin = this.fullFloorView.getFromMargin();
			// Captured so the callbacks act on this overlay even if a newer one later replaces
			// fullFloorView.
			final ForumFullFloorView closingView = this.fullFloorView;

			Animation btmTopAnim = new Animation() {

				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) closingView.getLayoutParams();
					// The reverse of the opening animation: the margin grows from 0 back to
					// toMargin while the height returns to the row's height.
					params.topMargin = (int) (toMargin * interpolatedTime);
					params.height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
					closingView.setLayoutParams(params);
					closingView.requestLayout();
				}

			};
			btmTopAnim.setFillAfter(true);
			btmTopAnim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					closingView.clearAnimation();
					// Removal from the parent is posted rather than done inside the animation
					// callback; the view is hidden meanwhile.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							((ViewGroup) closingView.getParent()).removeView(closingView);
							if (fullFloorView == closingView)
								fullFloorView = null;
						}
					});
					closingView.setVisibility(View.GONE);
					if (fullFloorView == closingView)
						inFloorMode = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			btmTopAnim.setDuration(300);
			this.fullFloorView.startAnimation(btmTopAnim);
		}
	}

	public void setThread(ForumThread thread) {
		this.thread = thread;
	}

	public boolean getInFloorMode() {
		return this.inFloorMode;
	}
	
	/**
	 * The response's "model" is parsed as a reply when toId is positive and floor mode is open, or
	 * as a new floor when toId is 0. Any other case changes nothing.
	 */
	public void onReplySuccess(ApiResponse resp, int toId) {
		String model = resp.getResultString("model");

		if (toId > 0 && inFloorMode) {
			ForumReply reply = Model.gson().fromJson(model, ForumReply.class);
			fullFloorView.addReply(reply);
		}

		if (toId == 0) {
			ForumFloor floor = Model.gson().fromJson(model, ForumFloor.class);
			this.thread.floors.add(floor);
			this.thread.floorCount++;
			// Refreshing lets getCount include the appended floor's row.
			notifyDataSetChanged();
		}
	}
}
