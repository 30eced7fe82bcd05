/*
 * Binds a list of forum threads to recycled list rows, each showing author, date, topic-tagged
 * content, location, gender icon, voice clips, images, and either like/reply controls or up to
 * three action buttons. getView inflates a row once, keeps its views in a ViewHolder, and rebinds
 * only when the holder's threadId differs from the thread's id, so a thread's id must stay fixed
 * and non-zero once shown. Taps go to respondToButton, onLike (which sends Api.likeThread with a
 * LikeApiHandler and updates the row at once), onReply, or TheClickableSpan, which opens either
 * the topic or the thread. addThreads appends and notifies the list view, while setForumThreadList
 * and reset swap the backing list without notifying.
 */
package com.bravovex.ui.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.common.util.ScreenUtil;
import com.bravovex.common.util.StringUtil;
import com.bravovex.common.util.TimeUtil;
import com.bravovex.model.Forum;
import com.bravovex.model.ForumButton;
import com.bravovex.model.ForumImage;
import com.bravovex.model.ForumThread;
import com.bravovex.model.ForumVoice;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.base.image.CircularImage;
import com.bravovex.ui.forum.confession.ConfessionUI;
import com.bravovex.ui.forum.publish.PublishUI;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class ThreadListAdapter extends BaseAdapter {
	public static final String TAG = "ForumThreadAdapter";
	private LayoutInflater inflator;
	/**
	 * getList returns this same instance, so the caller's changes show up at the next getView;
	 * getCount returns 0 and getItem null when it is null.
	 */
	private ArrayList<ForumThread> theList;
	private Context context;
	/**
	 * Read only by getItemViewType, where it decides whether a thread with images and an empty
	 * title gets the large-image type.
	 */
	private boolean inWifi;

	public boolean isInWifi() {
		return inWifi;
	}

	public ArrayList<ForumThread> getList() {
		return theList;
	}

	public void setInWifi(boolean inWifi) {
		this.inWifi = inWifi;
	}

	public ThreadListAdapter(Context context) {
		inflator = LayoutInflater.from(context);
		theList = new ArrayList<ForumThread>();
		this.context = context;
	}

	/**
	 * Appends in array order with no duplicate check, then notifies so the list view asks for the
	 * new count; a null array throws from the loop.
	 */
	public void addThreads(ForumThread[] threads) {
		for (ForumThread thread : threads) {
			theList.add(thread);
		}
		notifyDataSetChanged();	
	}

	@Override
	public int getCount() {
		return theList != null ? theList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return theList != null ? theList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, not thread.id, so it says nothing about which thread sits there.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 when the thread is already flagged singleLargeImage, or when it has at least one
		// image, a non-null empty title and inWifi is true; in that case the flag is written to
		// the thread so it stays type 1 if inWifi later turns false. Example: two images, title
		// "", inWifi true gives 1; the same thread with a null title gives 0.
		ForumThread thread = theList.get(position);
		if(!thread.singleLargeImage){
			if(thread.images!=null&&thread.images.size()>=1&&thread.title!=null&&thread.title.length()==0&&inWifi){
				thread.singleLargeImage=true;
			} else {
				return 0;
			}
		}
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two values getItemViewType returns; the list view only hands back a
		// convertView inflated for the same type.
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ForumThread thread = theList.get(position);
		// threads without an id get a temporary one so recycled holders can tell them apart
		if (thread.id == 0) {
			// The value is the time in ms modulo 10,000,000 plus a random amount below 10,000,000,
			// so it stays under 20,000,000 and fits an int. It is stored on the thread, so later
			// calls compare equal to holder.threadId and skip rebinding.
			thread.id = (int) (System.currentTimeMillis() % 10000000L + Math.random() * 10000000);
		}

		final ViewHolder holder;

		if (convertView == null) {

			convertView = inflator.inflate(R.layout.forum_thread_list_item,
					null);

			holder = new ViewHolder();

			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.voicesLayout = (LinearLayout) convertView
					.findViewById(R.id.thread_voices);
			holder.imagesLayout = (LinearLayout) convertView
					.findViewById(R.id.thread_images);
			holder.opnionBar = (LinearLayout) convertView
					.findViewById(R.id.opnion_bar);
			holder.likeLayout = (LinearLayout) convertView
					.findViewById(R.id.like_layout);
			holder.likeImage = (ImageView) convertView
					.findViewById(R.id.like_image);
			holder.replyLayout = (LinearLayout) convertView
					.findViewById(R.id.reply);
			holder.likeCount = (TextView) convertView
					.findViewById(R.id.like_count);
			holder.replyCount = (TextView) convertView
					.findViewById(R.id.reply_count);
			holder.genderAndAddressOrDate = (TextView) convertView
					.findViewById(R.id.gender_and_address_or_date);
			holder.avatar = (CircularImage) convertView
					.findViewById(R.id.head_portrait_reply);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.buttonsLayout=convertView.findViewById(R.id.buttons);
			holder.btn1=(Button)convertView.findViewById(R.id.btn1);
			holder.btn2=(Button)convertView.findViewById(R.id.btn2);
			holder.btn3=(Button)convertView.findViewById(R.id.btn3);

			// Recycled rows read the holder back from the tag instead of repeating every
			// findViewById.
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A new holder starts with threadId 0, and ids are non-zero after the step above, so a
		// row's first bind always runs. Later calls for the same thread skip this block, so
		// changes made to that thread's fields elsewhere only appear once the row is bound to a
		// different thread id.
		if (holder.threadId != thread.id) {
			holder.threadId = thread.id;

			// Only isAnonymity 1 shows the fixed anonymous avatar; any other value loads
			// thread.avatar.
			if (thread.isAnonymity == 1) {
				holder.avatar.setImageResource(R.drawable.anony_avatar);
			} else {
				holder.avatar.setImageUrl(thread.avatar);
			}
			holder.name.setText(thread.name);

			holder.date.setText(" " + TimeUtil.getStandardDate(thread.updateTime));

			// The content color depends on whether a title sits above it, and is reset in both
			// branches because a recycled row keeps the color from its last thread.
			if (thread.title != null && thread.title.length() > 0) {
				holder.title.setVisibility(View.VISIBLE);
				holder.title.setText(thread.title);
				holder.content
						.setTextColor(context.getResources().getColor(
								R.color.black_very_light));

			} else {
				holder.title.setVisibility(View.GONE);
				holder.content.setTextColor(context.getResources().getColor(
						R.color.text_content));
			}
			setContentText(thread, holder.content);




			// School wins over region. The leading spaces separate the text from the gender
			// drawable set below, and the null text clears a place left by a recycled row.
			if (thread.school != null && thread.school.length() > 0) {
				holder.genderAndAddressOrDate.setText("   " + thread.school);
			} else if (thread.region != null && thread.region.length() > 0) {
				holder.genderAndAddressOrDate.setText("   " + thread.region);
			} else {
				holder.genderAndAddressOrDate.setText(null);
			}

			// Only gender 1 gets the boy icon; every other value, 0 included, gets the girl icon.
			if (thread.gender == 1) {
				holder.genderAndAddressOrDate.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.icon_pop_qz_boy, 0, 0, 0);
			} else {
				holder.genderAndAddressOrDate
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.icon_pop_qz_girl, 0, 0, 0);
			}

			// A zero count shows the "like" or "comment" label instead of "0".
			if (thread.likeCount > 0) {
				holder.likeCount.setText(String.valueOf(thread.likeCount));
			} else {
				holder.likeCount.setText(R.string.like);
			}

			if (thread.replyCount > 0) {
				holder.replyCount.setText(String.valueOf(thread.replyCount));
			} else {
				holder.replyCount.setText(R.string.comment);
			}

			if (thread.liked == 1) {
				holder.likeImage
						.setBackgroundResource(R.drawable.ic_heart_liked);
			} else {
				holder.likeImage.setBackgroundResource(R.drawable.icon_hand_normal);
			}

			// Clearing first means renderVoices builds fresh players for this thread rather than
			// reusing the last thread's.
			holder.voicesLayout.removeAllViews();
			if (thread.voices != null && thread.voices.size() > 0) {
				renderVoices(holder.voicesLayout, thread.voices);
				holder.voicesLayout.setVisibility(View.VISIBLE);
			} else {
				holder.voicesLayout.removeAllViews();
				holder.voicesLayout.setVisibility(View.GONE);
			}
			// Several images go through renderImages as a row of up to three; exactly one goes
			// through renderImage, sized from the content width and centred only when the thread
			// has buttons. Both paths empty the layout first, so from here those methods always
			// add new image views.
			if (thread.images != null && thread.images.size() > 0) {
				if(thread.images.size()>1){
					holder.imagesLayout.removeAllViews();
					holder.imagesLayout.setGravity(Gravity.NO_GRAVITY);
					renderImages(holder.imagesLayout, thread.images);
				} else {
					if(thread.buttons!=null&&thread.buttons.size()>0){
						holder.imagesLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					} else {
						holder.imagesLayout.setGravity(Gravity.NO_GRAVITY);
					}
					holder.imagesLayout.removeAllViews();
					renderImage(holder.content,holder.imagesLayout, thread.images);
				}
				holder.imagesLayout.setVisibility(View.VISIBLE);
			} else {
				holder.imagesLayout.setVisibility(View.GONE);
				holder.imagesLayout.removeAllViews();
			}
			
			// Buttons replace the like and reply controls. Their listeners are set only in the
			// else branch, so hidden layouts keep the listeners from an earlier thread.
			if(thread.buttons!=null&&thread.buttons.size()>0){
				holder.buttonsLayout.setVisibility(View.VISIBLE);
				renderButtons(holder,convertView,thread);
				holder.likeLayout.setVisibility(View.GONE);
				holder.replyLayout.setVisibility(View.GONE);
			} else {
				holder.buttonsLayout.setVisibility(View.GONE);
				holder.likeLayout.setVisibility(View.VISIBLE);
				holder.replyLayout.setVisibility(View.VISIBLE);
				holder.likeLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Already-liked threads ignore the tap; onLike checks the same flag again.
						if(thread.liked==0) {
							onLike(holder, thread);
						}
					}
				});

				holder.replyLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onReply(thread);
					}
				});				
			}

		}

		return convertView;

	}

	/**
	 * With a forum, the text becomes "#name#" followed straight by the content, and the span
	 * covers only the tag: forum "Music" with content "hi" gives "#Music#hi" with the span over 0
	 * to 7. The view's click listener comes from that same span object, which lets the span's
	 * justClicked flag suppress the whole-view click after a tag tap. With content but no forum,
	 * the text is plain and the span is used only for its listener. With neither, the view is
	 * hidden.
	 */
	private void setContentText(final ForumThread thread, TextView textView) {
		SpannableStringBuilder multiWord = new SpannableStringBuilder();
		if (thread.forum != null) {
			textView.setVisibility(View.VISIBLE);
			String topicText = "#" + thread.forum.name + "#";
			SpannableString stopic = new SpannableString(topicText);
			final Forum forum = thread.forum;
			multiWord.append(stopic);

			TheClickableSpan span = new TheClickableSpan(forum,thread);
			multiWord.setSpan(span, 0, topicText.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textView.setMovementMethod(LinkMovementMethod.getInstance());

			if (StringUtil.isNotEmpty(thread.content)) {
				SpannableString scontent = new SpannableString(thread.content);
				multiWord.append(scontent);
			}
			textView.setClickable(true);
			textView.setOnClickListener(span.listener);
			textView.setText(multiWord);
		} else if (StringUtil.isNotEmpty(thread.content)) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(thread.content);
			TheClickableSpan span = new TheClickableSpan(null,thread);
			textView.setClickable(true);
			textView.setOnClickListener(span.listener);
		} else {
			textView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * All three buttons are hidden first so a recycled row drops the previous thread's buttons;
	 * one button is shown per entry, and entries beyond the third are ignored.
	 */
	public void renderButtons(ViewHolder holder,View view,ForumThread thread){
		int count=thread.buttons.size();
		holder.btn1.setVisibility(View.GONE);
		holder.btn2.setVisibility(View.GONE);
		holder.btn3.setVisibility(View.GONE);
		if(count>0){
			ForumButton button=thread.buttons.get(0);
			setButton(button,holder.btn1,thread);
		}
		if(count>1){
			ForumButton button=thread.buttons.get(1);
			setButton(button,holder.btn2,thread);			
		}
		if(count>2){
			ForumButton button=thread.buttons.get(2);
			setButton(button,holder.btn3,thread);			
		}

	}
	
	/**
	 * A new listener holding this button replaces whatever the recycled Button had before.
	 */
	private void setButton(ForumButton button,Button btn,ForumThread thread){
		btn.setText(button.text);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new ButtonClickListener(button));

	}
	
	public class ButtonClickListener implements View.OnClickListener {
		private ForumButton button;
		
		public ButtonClickListener(ForumButton button){
			this.button=button;
		}
		
		@Override
		public void onClick(View v) {
			respondToButton(context,button);
		}		
	}
	
	/**
	 * Dispatches on button.action; any other action string starts nothing. requestParam.id is read
	 * before the action is checked, so a null requestParam throws even for an unmatched action.
	 * openThread passes the id as a String extra, openForum passes it with the forum parcelable,
	 * openLink passes the url, and openPublish picks ConfessionUI for forum id "2" (with no
	 * extras) and PublishUI with the forum otherwise.
	 */
	public static void respondToButton(Context context,ForumButton button){
		String id = button.requestParam.id;
		
		if ("openThread".equals(button.action)) {
			Intent intent = new Intent(context, ForumThreadUI.class);
			intent.putExtra("id", id);
			context.startActivity(intent);
		} else if ("openForum".equals(button.action)) {
			Intent intent = new Intent(context, ForumTopicUI.class);
			Bundle bundle = new Bundle();
			bundle.putString("id", id);
			bundle.putParcelable("forum", button.requestParam.forum);
			intent.putExtras(bundle);
			context.startActivity(intent);
		} else if("openLink".equals(button.action)){
			Intent intent = new Intent(context, WebUI.class);
			intent.putExtra("url", button.requestParam.url);
			context.startActivity(intent);			
		} else if ("openPublish".equals(button.action)) {
			Intent intent ;
			if("2".equals(button.requestParam.forum.id)){
				intent=new Intent(context, ConfessionUI.class);
			} else {
				intent = new Intent(context, PublishUI.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("forum", button.requestParam.forum);
				intent.putExtras(bundle);
			}
			context.startActivity(intent);
		}
	}


	public void renderImages(final LinearLayout imagesLayout,
			List<ForumImage> images) {
		// The cell width comes from the screen width in dp: for 360, (360 - 66 - 24) / 3 - 15 =
		// 75, so new cells are 75 by 100 with a 15 right margin. The same 75 is the size passed to
		// ImageUtil.dimension.
		int width = ScreenUtil.getScreenWidthInDp(context);
		int imageWidth = (width - 66 - 24) / 3 - 15;
		int i = 0;
		int max = 3;
		int count = imagesLayout.getChildCount();
		Log.d(TAG, ",Images count: " + images.size() + ", layout child count:"
				+ imagesLayout.getChildCount());

		for (ForumImage image : images) {
			// Images with a zero width or height are skipped and do not count toward the limit of
			// three.
			if(image.width==0||image.height==0){
				continue;
			}
			ImageView imageView;
			// An existing child at this index is reused with its old size; otherwise a new view is
			// added with the fixed cell size.
			if (count > i) {
				imageView = (ImageView) imagesLayout.getChildAt(i);
				imageView.setImageDrawable(null);
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView = new ImageView(context);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						imageWidth, imageWidth * 4 / 3);
				layoutParams.rightMargin = 15;
				imagesLayout.addView(imageView, layoutParams);
			}
			// Clears the old bitmap so a reused view does not show the previous image while the
			// new one loads.
			imageView.setImageResource(android.R.color.transparent);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageUtil
					.loader(context)
					.displayImage(
							ImageUtil.dimension(image.url, imageWidth),
							imageView, getImageDisplayOptions());
			Log.d(TAG, "display  a large image with url" + image.url);

			i++;
			if (i >= max) {
				break;
			}
		}

		// Each removal shifts the next child down to index i, so the loop ends once only the i
		// filled children remain.
		while (i < imagesLayout.getChildCount()) {
			imagesLayout.getChildAt(i).setVisibility(View.GONE);
			imagesLayout.removeViewAt(i);
		}
	}
	
	public void renderImage(TextView content,final LinearLayout imagesLayout,
			List<ForumImage> images) {
		
		int max=3;
		// The width is 0 until the content view has been laid out. A new row then takes the
		// screen width less the row's padding, which the content spans. For example, a 600 px
		// content view and an 800x600 image give 300x225.
		int width=content.getWidth();
		if (width == 0) {
			View row = (View) content.getParent();
			width = ScreenUtil.getScreenWidthInPx(context) - row.getPaddingLeft() - row.getPaddingRight();
		}
		int imageWidth=width/2;
		int i=0;
		
		int count = imagesLayout.getChildCount();

		for (ForumImage image : images) {
			if(image.width==0||image.height==0){
				continue;
			}
			ImageView imageView;
			if (count > i) {
				imageView = (ImageView) imagesLayout.getChildAt(i);
				imageView.setImageDrawable(null);
				imageView.setVisibility(View.VISIBLE);
			} else {
				// Only new views get the height scaled from the image's aspect ratio, using
				// integer division; a reused child keeps the size it was given for an earlier
				// image.
				int height=image.height*imageWidth/image.width;
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						imageWidth, height);
				imageView = new ImageView(context);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				layoutParams.rightMargin = 15;
				imagesLayout.addView(imageView, layoutParams);
			}
			imageView.setImageResource(android.R.color.transparent);
			ImageUtil
					.loader(context)
					.displayImage(ImageUtil.dimension(image.url, imageWidth),
							imageView, getImageDisplayOptions());
			

			i++;
			if (i >= max) {
				break;
			}
		}

		while (i < imagesLayout.getChildCount()) {
			imagesLayout.getChildAt(i).setVisibility(View.GONE);
			imagesLayout.removeViewAt(i);
		}		
	}

	/**
	 * Shares the displayImageOptions field with getImageDisplayOptions, so whichever runs first
	 * builds the one instance: reset before loading, memory and disk caching, power-of-two
	 * subsampling and a 1500 ms fade-in.
	 */
	public DisplayImageOptions getImageDisplayOptionsForLargeImage() {
		if (displayImageOptions == null) {
			displayImageOptions = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(true).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(false)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.displayer(new FadeInBitmapDisplayer(1500)).build();
		}
		return displayImageOptions;
	}
	
	/**
	 * Builds the same options as the large-image getter and caches them in the same field.
	 */
	public DisplayImageOptions getImageDisplayOptions() {
		if (displayImageOptions == null) {
			displayImageOptions = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(true).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(false)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.displayer(new FadeInBitmapDisplayer(1500)).build();
		}
		return displayImageOptions;
	}
	
	private DisplayImageOptions displayImageOptions;

	/**
	 * Shows only the first image with a non-zero size (count is 1) at the full screen width in px,
	 * with height from its aspect ratio: a 1080 px screen and an 800x600 image give 1080 by 810.
	 * The load asks ImageUtil.dimension for 750 whatever the screen. A reused child gets the new
	 * layout params, and every child after it is removed.
	 */
	public void renderLargeSingleImage(final LinearLayout imagesLayout,
			List<ForumImage> images, ForumThread thread) {
		int width = ScreenUtil.getScreenWidthInPx(context);
		int height ;
		int count=1;
		int i = 0;
		int imageWidth = width;

		for (ForumImage image : images) {
			if(image.width==0||image.height==0){
				continue;
			}
			height=width * image.height / image.width;
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					imageWidth, height);
			ImageView imageView;
			if (imagesLayout.getChildCount() > i) {	
				imageView = (ImageView) imagesLayout.getChildAt(i);
				imageView.setImageDrawable(null);
				imageView.setLayoutParams(layoutParams);
			} else {
				imageView = new ImageView(context);
				// The grey background fills the area until the bitmap arrives.
				imageView.setBackgroundColor(Color.rgb(225, 225, 225));
				imageView.setImageResource(android.R.color.transparent);	
				imagesLayout.addView(imageView, layoutParams);
			}
			ImageUtil
					.loader(context)
					.displayImage(
							ImageUtil.dimension(image.url, 750),
							imageView, getImageDisplayOptionsForLargeImage());
			Log.d(TAG,"display  a large image with thread id:"+thread.id);
			i++;
			if (i >= count) {
				break;
			}
		}

		while (i < imagesLayout.getChildCount()) {
			imagesLayout.removeViewAt(i);
		}
	}

	/**
	 * Unlike the image methods, every voice gets a player, with no limit. Existing children are
	 * reused by index and cast to ForumVoicePlayer, so the layout must hold only players; any
	 * extra children are removed.
	 */
	public void renderVoices(final LinearLayout voicesLayout,
			List<ForumVoice> voices) {
		int i = 0;
		ForumVoicePlayer player;
		for (ForumVoice voice : voices) {
			if (voicesLayout.getChildCount() > i) {
				player = (ForumVoicePlayer) voicesLayout.getChildAt(i);
			} else {
				player = new ForumVoicePlayer(voicesLayout.getContext());
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.topMargin = 0;
				layoutParams.bottomMargin = 10;
				voicesLayout.addView(player, layoutParams);
			}
			player.setVoice(voice);
			i++;
		}

		while (i < voicesLayout.getChildCount()) {
			voicesLayout.removeViewAt(i);
		}
	}

	/**
	 * The like is sent and the row updated at once, without waiting for the reply. LikeApiHandler
	 * only logs or shows a toast, so liked stays 1 and the count stays raised whatever the server
	 * answers. From 0 likes, the "like" label becomes "1".
	 */
	private void onLike(final ViewHolder holder, ForumThread thread) {
		if (thread.liked == 0) {
			Animation hyperspaceJumpAnimation = AnimationUtils
					.loadAnimation(context, R.anim.like_animation);
			holder.likeImage.startAnimation(hyperspaceJumpAnimation);
			Api api = Api.get();
			api.likeThread(thread.id, new LikeApiHandler());
			thread.liked = 1;
			thread.likeCount++;
			holder.likeImage
					.setBackgroundResource(R.drawable.ic_heart_liked);
			
			holder.likeCount.setText(String.valueOf(thread.likeCount));
		}

	}

	/**
	 * The reverse of onLike, with the caller picking the unliked image; when the count drops to 0,
	 * for example from 1, the "like" label comes back instead of "0".
	 */
	private void onDisLike(final ViewHolder holder, ForumThread thread,int resid) {
		if (thread.liked == 1) {
			Animation hyperspaceJumpAnimation = AnimationUtils
					.loadAnimation(context, R.anim.like_animation);
			holder.likeImage.startAnimation(hyperspaceJumpAnimation);
			thread.liked = 0;
			thread.likeCount--;
			holder.likeImage
					.setBackgroundResource(resid);

			if (thread.likeCount == 0) {
				holder.likeCount.setText(R.string.like);
			} else {
				holder.likeCount.setText(String.valueOf(thread.likeCount));
			}
		}
	}


	/**
	 * Stops every playing voice before leaving, then opens the thread with its int id and reply
	 * set to 1.
	 */
	protected void onReply(ForumThread thread) {
		ForumVoicePlayer.stopAll();
		Bundle bundle = new Bundle();
		bundle.putInt("id", thread.id);
		bundle.putInt("reply", 1);
		Intent intent = new Intent(context, ForumThreadUI.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * Stores the caller's list itself and does not notify, so the list view only shows it after
	 * the caller calls notifyDataSetChanged.
	 */
	public void setForumThreadList(ArrayList<ForumThread> entities) {
		theList = entities;
	}

	/**
	 * Like setForumThreadList, this does not notify the list view.
	 */
	public void reset() {
		theList = new ArrayList<ForumThread>();
	}

	/**
	 * threadId records which thread the row last showed; getView compares it against thread.id to
	 * decide whether to rebind.
	 */
	class ViewHolder {
		int threadId;
		TextView content;
		TextView title;
		LinearLayout voicesLayout;
		LinearLayout imagesLayout;
		CircularImage avatar;
		LinearLayout opnionBar;
		LinearLayout likeLayout;
		LinearLayout replyLayout;
		ImageView likeImage;
		TextView likeCount;
		TextView replyCount;
		public TextView genderAndAddressOrDate;
		TextView date;
		TextView name;
		Button btn1,btn2,btn3;
		public View buttonsLayout;
	}

	/**
	 * Callbacks use the adapter's context for their toasts.
	 */
	public class LikeApiHandler extends ApiHandler {

		@Override
		public void onSuccess(ApiResponse resp) {
			Log.d(TAG, "like thread success");

		}

		@Override
		public void onError(ApiResponse resp) {
			Toast.makeText(context, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			Toast.makeText(context, context.getString(R.string.server_error),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onNetworkFailre() {
			Toast.makeText(context, context.getString(R.string.network_error),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onComplete() {

		}

	}

	/**
	 * The same object serves as the span on the "#forum#" tag and supplies the click listener for
	 * the whole content view.
	 */
	private class TheClickableSpan extends ClickableSpan {
		private View.OnClickListener listener;
		
		// set when the topic span handled the click, so the text view's own click is skipped
		private boolean justClicked=false;
		
		private Forum forum;
		
		public TheClickableSpan(final Forum forum,final ForumThread thread){
			this.forum=forum;
			listener= new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(justClicked){
						justClicked=false;
					} else if(thread.buttons!=null&&thread.buttons.size()>0){
						respondToButton(context, thread.buttons.get(0));
					} else {
						Intent intent = new Intent(context,
								ForumThreadUI.class);
						Bundle bundle = new Bundle();
						bundle.putInt("id", thread.id);
						intent.putExtras(bundle);
						context.startActivity(intent);				
					}
				}
			};
		}

		/**
		 * Opens the topic page for the tagged forum. The span is only attached when a forum
		 * exists, so this never runs with a null forum.
		 */
		@Override
		public void onClick(View widget) {
				Intent intent = new Intent(context, ForumTopicUI.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("forum", forum);
				intent.putExtras(bundle);
				context.startActivity(intent);
				justClicked=true;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// The tag is drawn in a fixed blue without the usual link underline.
			int nameColor = Color.rgb(60, 120, 225);
			ds.setColor(nameColor);
			ds.setUnderlineText(false);
		}
	}
}
