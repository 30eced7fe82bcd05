/*
 * Renders the first post of a thread inside a ForumThreadUI screen: author avatar, name, date,
 * gender icon with school or region, title, text, images, voice clips, like and reply counts, and
 * a bar with like and reply actions. The constructor binds the views, sets listeners, stores the
 * context and then calls renderThread, which fills in the content. A like tap sends the host
 * activity's thread id to the API; LikeApiHandler shows errors as toasts, and on success
 * onLikeSuccess posts back to the UI thread to play an animation and raise the count once. A reply
 * tap hands control to the activity to open the keyboard.
 */
package com.bravovex.ui.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.common.util.ScreenUtil;
import com.bravovex.common.util.TimeUtil;
import com.bravovex.model.ForumImage;
import com.bravovex.model.ForumThread;
import com.bravovex.model.ForumVoice;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.ProfileUI;
import com.bravovex.ui.base.image.CircularImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

import org.apache.http.Header;

public class  ForumFirstFloor extends LinearLayout{
	/**
	 * Host activity; the constructor casts the passed context to it, so this view works only
	 * inside a ForumThreadUI.
	 */
	private ForumThreadUI forumThreadUI;
	public  TextView retract;
	private Context context;
	private TextView content;
	private TextView title;
	private CircularImage avatar;
	private TextView date;
	private TextView name;
	private TextView likeCount;
	private TextView replyCount;
	private LinearLayout opinionBar;
	/**
	 * Mutated by onLikeSuccess, which updates likeCount and liked on this object.
	 */
	private  ForumThread thread;
	private ImageView likeImage;
	public TextView addressOrDate;
	public ForumFirstFloor(Context context, ForumThread thread) {
		super(context);
		this.thread = thread;
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.view_forum_thread_first_floor, this, true);
		forumThreadUI = (ForumThreadUI) context;

		// 标题、内容
		title = (TextView) findViewById(R.id.title);
		content = (TextView) findViewById(R.id.content);
		

		// 楼主信息区
		avatar = (CircularImage) findViewById(R.id.head_portrait_reply);
		
		// 操作栏
		opinionBar = (LinearLayout)findViewById(R.id.opinion_bar);
		opinionBar.setVisibility(View.VISIBLE);
		// 楼主信息区
		addressOrDate = (TextView)findViewById(R.id.address_or_date);
		

		// 时间和赞数统计
		likeCount = (TextView) findViewById(R.id.praise_count);
		replyCount = (TextView) findViewById(R.id.reply_count);
		likeImage = (ImageView)findViewById(R.id.like_image);
		date = (TextView) findViewById(R.id.date);
		name = (TextView) findViewById(R.id.name);
		// Only isAnonymity 1 shows the anonymous avatar, while the click handler below opens the
		// profile only when it is 0.
		if (thread.isAnonymity == 1) {
			avatar.setImageResource(R.drawable.anony_avatar);
		} else {
			avatar.setImageUrl(thread.avatar);
		}

		avatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (thread.isAnonymity == 0) {
					Intent intent = new Intent(context, ProfileUI.class);
					intent.putExtra("uid", thread.userId);
					intent.putExtra("url", thread.userId);
					context.startActivity(intent);
				} else {
					Toast.makeText(context,R.string.forum_hide_name,Toast.LENGTH_SHORT).show();
				}
			}
		});

		name.setText(thread.name);
		date.setText(TimeUtil.getStandardDate(thread.time));
		if(thread.gender == 1){
			addressOrDate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_pop_qz_boy, 0, 0, 0);
		}else{
			addressOrDate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_pop_qz_girl, 0, 0, 0);
		}
		// School takes priority over region; the three leading spaces keep the text apart from the
		// gender icon, and with neither value the layout's text is kept.
		if(thread.school != null && thread.school.length() >0){
			addressOrDate.setText("   "+thread.school);
		}else if(thread.region != null && thread.region.length() >0){
			addressOrDate.setText("   "+thread.region);
		}

		// Hides the whole title-and-content block only when both fields are empty.
		if ((thread.content == null || thread.content.length() == 0)
				&& (thread.title == null || thread.title.length() == 0)) {
			findViewById(R.id.title_and_content).setVisibility(View.GONE);
		}

		opinionBar.findViewById(R.id.like_thread).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onLikeClick(v);
			}
		});

		opinionBar.findViewById(R.id.reply_thread).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onReplyThreadClick(v);
			}
		});
		// Must be set before renderThread, because renderImages reads this field for the screen
		// width and to create ImageViews.
		this.context = context;

		renderThread(thread);

	}

	public void onLikeClick(View v) {
		Api api = Api.get();
		// The thread id comes from the host activity, not from the thread field.
		api.likeThread(forumThreadUI.getThreadId(), new LikeApiHandler());
		
	}
	private void startAnimation(){
		likeImage.setBackgroundResource(R.drawable.icon_hand_normal);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this.forumThreadUI, R.anim.like_animation);
		likeImage.startAnimation(hyperspaceJumpAnimation);
	}
	public void onReplyThreadClick(View v) {

		forumThreadUI.setToId(0);
		forumThreadUI.showKeyboard();
	}

	public void onLikeSuccess(ApiResponse resp) {
		// Posting through a view queues the update on the UI thread, which owns these views.
		likeCount.post(new Runnable() {
			@Override
			public void run() {
				// Rebinds likeImage to praise_img, so this and later animations target that view
				// instead of like_image.
				likeImage = (ImageView)findViewById(R.id.praise_img);
				startAnimation();
				// The liked flag makes the count rise only once: likeCount 4 with liked 0 shows 5
				// and sets liked to 1, and a later success only replays the animation.
				if(thread.liked == 0){
					thread.likeCount = thread.likeCount + 1;
					likeImage.setBackgroundResource(R.drawable.ic_heart_liked);
					likeCount.setText(String.valueOf(thread.likeCount));
					thread.liked = 1;
				}
			}
		});
	}

	private void renderThread(ForumThread thread) {

		// Hidden by default and shown only when a title exists.
		title.setVisibility(View.GONE);

		if (thread.title != null && thread.title.length() > 0) {
			title.setVisibility(View.VISIBLE);
			title.setText(thread.title);
		}

		if (thread.content != null && thread.content.length() > 0) {
			content.setVisibility(View.VISIBLE);
			content.setText(thread.content);
		}else{
			content.setVisibility(View.GONE);
		}

		if (thread.images != null && thread.images.size() > 0) {
			renderImages(thread.images);
		}

		if (thread.voices != null && thread.voices.size() > 0) {
			renderVoices(thread.voices);
		}
		// Zero counts leave whatever text the layout sets.
		if(thread.likeCount != 0){
			
			likeCount.setText(String.valueOf(thread.likeCount));
		}
		if(thread.replyCount != 0){
			replyCount.setText(String.valueOf(thread.replyCount));
		}
	}

	/**
	 * Both option getters fill this one field, so whichever is called first fixes the options
	 * returned by both.
	 */
	private DisplayImageOptions displayImageOptions;

	public DisplayImageOptions getImageDisplayOptionsForLargeImage() {
		if (displayImageOptions == null) {
			// No memory cache, disk cache on, power-of-two downsampling and a 1000 ms fade-in.
			displayImageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(false)
					.cacheOnDisk(true).considerExifParams(false).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.displayer(new FadeInBitmapDisplayer(1000)).build();
		}

		return displayImageOptions;
	}

	public void renderImages(List<ForumImage> images) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.thread_images);
		if (images.size() > 0) {
			layout.setVisibility(View.VISIBLE);
		}

		int screenWidth = ScreenUtil.getScreenWidthInPx(context);
		int imageWidth = screenWidth;
		for (ForumImage image : images) {
			// Images with a zero dimension are skipped, which also keeps the height calculation
			// below from dividing by zero.
			if (image.width == 0 || image.height == 0) {
				continue;
			}
			ImageView imageView = new ImageView(context);
			// Full screen width, height scaled by aspect ratio: a 600x400 image on a 1080 px
			// screen gets 400*1080/600 = 720 px.
			LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidth, image.height * screenWidth / image.width);
			// Light grey shows until the loader delivers the bitmap.
			imageView.setBackgroundColor(Color.rgb(240, 240, 240));
			imageView.setImageResource(android.R.color.transparent);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			layout.addView(imageView, layoutParams);
			ImageUtil.loader(context).displayImage(ImageUtil.dimension(image.url, 750), imageView, getImageDisplayOptionsForLargeImage());
		}
	}

	public DisplayImageOptions getImageDisplayOptions() {
		if (displayImageOptions == null) {
			displayImageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(false)
					.cacheOnDisk(true).considerExifParams(false).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.build();
		}

		return displayImageOptions;
	}

	public void renderVoices(List<ForumVoice> voices) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.thread_voices);
		if (voices.size() > 0) {
			layout.setVisibility(View.VISIBLE);
		}
		// Each voice gets its own player with 10 px margins above and below.
		for (ForumVoice voice : voices) {
			ForumVoicePlayer player = new ForumVoicePlayer(getContext());
			player.setVoice(voice);
			LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = 10;
			layoutParams.bottomMargin = 10;
			layout.addView(player, layoutParams);
		}
	}

	public class LikeApiHandler extends ApiHandler {

		@Override
		public void onSuccess(ApiResponse resp) {
			onLikeSuccess(resp);
		}

		@Override
		public void onError(ApiResponse resp) {
			// The toasts use the context stored by the constructor.
			Toast.makeText(context, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onNetworkFailre() {
			Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		}

		/**
		 * No cleanup is needed once the request ends.
		 */
		@Override
		public void onComplete() {

		}
	}

}
