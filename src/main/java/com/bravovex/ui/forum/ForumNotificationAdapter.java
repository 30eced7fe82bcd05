/*
 * Shows forum notifications in a list, filling recycled rows with the sender, time, text, attached
 * voices and images, and the post being answered. getView chooses between two row modes: system
 * messages, which open a thread or a web page when tapped, and user replies, which open an options
 * dialog. The reply actions and the options dialog cast the context to ForumNotificationUI, so the
 * adapter must be built with that activity. The image and voice helpers rebuild the attachment
 * strips inside the row's LinearLayouts, reusing existing image children where they can.
 */
package com.bravovex.ui.forum;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.common.util.ScreenUtil;
import com.bravovex.common.util.TimeUtil;
import com.bravovex.model.ForumImage;
import com.bravovex.model.ForumNotification;
import com.bravovex.model.ForumVoice;
import com.bravovex.ui.ProfileUI;
import com.bravovex.ui.base.image.WebImageView;
import com.bravovex.ui.base.image.WebImageView2;

import java.util.ArrayList;
import java.util.List;

/**
 * Its backing list only grows through add and only shrinks through reset; positions index straight
 * into that list.
 */
public class ForumNotificationAdapter extends BaseAdapter  {
	public static final String TAG = "ForumNotificationAdapter";
	private LayoutInflater inflator;
	/**
	 * Holds entries in arrival order, so position n is the n-th notification added since the last
	 * reset.
	 */
	private List<ForumNotification> notifications;
	private Context context;
	public ForumNotificationAdapter(Context context) {
		inflator = LayoutInflater.from(context);
		this.context = context;
		this.notifications = new ArrayList<ForumNotification>();
	}
	
	/**
	 * Appends the whole array in order and then refreshes the list once, not once per item.
	 */
	public void add(ForumNotification[] notifications) {
		for(ForumNotification notification : notifications) {
			this.notifications.add(notification);
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * Does not call notifyDataSetChanged, so a visible list keeps its old rows until a later add
	 * or another notify.
	 */
	public void reset() {
		this.notifications.clear();
	}


	@Override
	public int getCount() {
		return this.notifications.size();
	}

	@Override
	public Object getItem(int position) {
		return this.notifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so ids are only stable while the list is not cleared or
		// reordered.
		return position;
	}
	/**
	 * Every listener and every visibility is set again on each call, because a recycled row still
	 * carries the previous notification's state.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		NotificationHolder holder;
		final ForumNotification notification = this.notifications.get(position);
		// The holder is stored as the row's tag, so later reuses skip the findViewById lookups.
		if(convertView == null)
		{
			convertView = inflator.inflate(R.layout.notification_item, null);
			holder = new NotificationHolder();
			holder.avatar = (WebImageView) convertView.findViewById(R.id.head_portrait_reply);
			holder.name = (TextView)convertView.findViewById(R.id.name);
			holder.gender = (ImageView) convertView.findViewById(R.id.gender);
			holder.date = (TextView)convertView.findViewById(R.id.date);
			holder.replyButtonImage = (ImageView)convertView.findViewById(R.id.reply_to);
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.content = (TextView)convertView.findViewById(R.id.content);
			holder.replyVoicesLayout = (LinearLayout) convertView.findViewById(R.id.reply_voices);
			holder.replyImagesLayout = (LinearLayout) convertView.findViewById(R.id.reply_images);
			holder.infomationLayout = (LinearLayout) convertView.findViewById(R.id.infomation_tv);
			holder.fromAllLayout = (LinearLayout) convertView.findViewById(R.id.from_all);
			holder.fromContent = (TextView) convertView.findViewById(R.id.from_content);
			holder.threadVoicesLayout = (LinearLayout) convertView.findViewById(R.id.thread_voices);
			holder.threadImagesLayout = (LinearLayout) convertView.findViewById(R.id.thread_images);
			holder.opnion = (LinearLayout) convertView.findViewById(R.id.opnion);
			convertView.setTag(holder);
		} else {
			holder = (NotificationHolder) convertView.getTag();
		}
		
		
		
		// Clears the previous voice players before any new ones are added. The image strip is only
		// hidden here, so its old WebImageView2 children can be reused by renderThreadImages.
		holder.threadVoicesLayout.removeAllViews();
		
		holder.threadImagesLayout.setVisibility(View.GONE);
		if(notification.toThread != null) {
			if(notification.toThread.voices != null && notification.toThread.voices.size() > 0) {
				renderThreadVoices(holder.threadVoicesLayout, notification.toThread.voices);
				holder.threadVoicesLayout.setVisibility(View.VISIBLE);
			} else {
				holder.threadVoicesLayout.removeAllViews();
				holder.threadVoicesLayout.setVisibility(View.GONE);
			}
			if(notification.toThread.images != null && notification.toThread.images.size() > 0) {
				renderThreadImages(holder.threadImagesLayout, notification.toThread.images);
				holder.threadImagesLayout.setVisibility(View.VISIBLE);
			} else {
				holder.threadImagesLayout.setVisibility(View.GONE);
				holder.threadImagesLayout.removeAllViews();
			}
		}
		
		// Runs after the toThread block, so when both are present the floor's voices and images
		// replace the thread's in the same layouts.
		if(notification.toFloor != null) {
			if(notification.toFloor.voices != null && notification.toFloor.voices.size() > 0) {
				renderThreadVoices(holder.threadVoicesLayout, notification.toFloor.voices);
				holder.threadVoicesLayout.setVisibility(View.VISIBLE);
			} else {
				holder.threadVoicesLayout.removeAllViews();
				holder.threadVoicesLayout.setVisibility(View.GONE);
			}
			if(notification.toFloor.images != null && notification.toFloor.images.size() > 0) {
				renderThreadImages(holder.threadImagesLayout, notification.toFloor.images);
				holder.threadImagesLayout.setVisibility(View.VISIBLE);
			} else {
				holder.threadImagesLayout.setVisibility(View.GONE);
				holder.threadImagesLayout.removeAllViews();
			}
		}
		
		// Any notification aimed at a reply shows no quoted images, even if toThread or toFloor
		// filled the strip above.
		if(notification.toReply != null) {
			holder.threadImagesLayout.setVisibility(View.GONE);
			holder.threadImagesLayout.removeAllViews();
		}
		// Attachments of the incoming comment (floor) go in the separate reply layouts, reset here
		// for the same recycling reason as the quoted ones.
		holder.replyVoicesLayout.removeAllViews();
		holder.replyImagesLayout.setVisibility(View.GONE);
		

		if(notification.floor != null) {
			if(notification.floor.voices != null && notification.floor.voices.size() > 0) {
				renderReplyVoices(holder.replyVoicesLayout, notification.floor.voices);
				holder.replyVoicesLayout.setVisibility(View.VISIBLE);
			} else {
				holder.replyVoicesLayout.removeAllViews();
				holder.replyVoicesLayout.setVisibility(View.GONE);
			}
			if(notification.floor.images != null && notification.floor.images.size() > 0) {
				renderReplyImages(holder.replyImagesLayout, notification.floor.images);
				holder.replyImagesLayout.setVisibility(View.VISIBLE);
			} else {
				holder.replyImagesLayout.setVisibility(View.GONE);
				holder.replyImagesLayout.removeAllViews();
			}
		}
		// These defaults stay in place for whatever the chosen branch does not set. For example, a
		// system message keeps userId 0 and isAnonymity 0.
		String content = "";
		String avatar = "";
		int time = 0;
		String name = "";
		int gender = 0;
		int userId = 0;
		int isAnonymity = 0;
		String fromContent = "";
		String fromType = "";
		// In a system message, gender, the quoted source and the reply button are hidden, and the
		// sender name is a fixed literal.
		if(notification.system != null) {
			content = notification.system.content;
			avatar = notification.system.fromUserAvatar;
			time = notification.system.time;
			name = "主页菌";
			final String systemUrl = notification.system.url;
			holder.gender.setVisibility(View.GONE);
			holder.fromAllLayout.setVisibility(View.GONE);
			holder.replyButtonImage.setVisibility(View.GONE);
			// A non-zero threadId takes priority over a URL. Tapping the row then opens that
			// thread.
			if(notification.system.threadId != 0 ) {
				holder.content.setText(content + "\n");
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ForumNotificationUI.openThread(context, notification.system.threadId, notification);
					}
				});
			} else if(systemUrl != null){
				// If systemUrl is HTML with a link, the href of its first link is appended to the
				// text. Otherwise the string is appended unchanged, while the tap handler always
				// passes the raw systemUrl to WebUI.
				String url = getURLFromHTML(holder.content, systemUrl);
				holder.content.setText(content + url + "\n");
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent=new Intent(context, WebUI.class);
						intent.putExtra("url", systemUrl);
						context.startActivity(intent);
					}
				});
			} else {
				// Reached only when threadId is 0 and no URL is given. The text is shown with a
				// trailing newline, like the other system branches.
				holder.content.setText(content + "\n");
				convertView.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
						if(notification.system.threadId>0){
							ForumNotificationUI.openThread(context, notification.system.threadId, notification);
						}
					}
				});	
				holder.content.setLinksClickable(true);
				holder.content.setLinkTextColor(Color.BLUE);
				}
		}else{
			// For user notifications, tapping the row opens the reply/view options dialog for this
			// position.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showItemOptions(position);
				}
			});
			holder.gender.setVisibility(View.VISIBLE);
			holder.fromAllLayout.setVisibility(View.VISIBLE);
			holder.replyButtonImage.setVisibility(View.VISIBLE);
			// The floor block comes after this one, so when both are present the displayed sender
			// and text come from floor.
			if(notification.reply != null) {
				content = notification.reply.content;
				avatar = notification.reply.avatar;
				time = notification.reply.time;
				name = notification.reply.name;
				gender = notification.reply.gender;
				userId = notification.reply.userId;
				isAnonymity = notification.reply.isAnonymity;

			}
			if(notification.floor != null) {
				content = notification.floor.content;
				avatar = notification.floor.avatar;
				time = notification.floor.time;
				name = notification.floor.name;
				gender = notification.floor.gender;
				userId = notification.floor.userId;
				isAnonymity = notification.floor.isAnonymity;
			}
			// The source label follows the last non-null target in the order thread, floor, reply.
			// With toFloor and toReply both set, for example, the reply text and its label are
			// shown.
			if(notification.toThread != null) {
				fromContent = notification.toThread.content;
				fromType = "话题";
			}
			
			if(notification.toFloor != null) {
				fromContent = notification.toFloor.content;
				fromType = "评论";
			}
			if(notification.toReply != null) {
				fromContent = notification.toReply.content;
				fromType = "回复";
			}
			
			// Only gender 1 gets the boy icon. Any other value, including the default 0, shows the
			// girl icon.
			if(gender == 1) {
				holder.gender.setImageResource(R.drawable.icon_pop_qz_boy);
			} else {
				holder.gender.setImageResource(R.drawable.icon_pop_qz_girl);
			}
			// Builds the quoted line as a fixed prefix plus the type label and a colon, followed
			// by the quoted content.
			String fromName = "回复我的" + fromType + ":";
			holder.fromContent.setText(fromName + fromContent);
			holder.content.setText(content);
			}
		// Copied into final locals because the anonymous listeners below can only capture
		// effectively final values.
		holder.avatar.setImageUrl(avatar);
		final int finalUserId = userId;
		final int finalIsAnonymity = isAnonymity;
		// The avatar decides by the anonymity flag, while the information area below decides by
		// whether userId is positive. The two checks can therefore differ for the same row.
		holder.avatar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(finalIsAnonymity == 0) {
					Intent intent = new Intent(context, ProfileUI.class);
					intent.putExtra("uid", finalUserId);
					context.startActivity(intent);
				} else {
					Toast.makeText(context, R.string.forum_hide_name, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		holder.infomationLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(finalUserId > 0){
					Intent intent = new Intent(context, ProfileUI.class);
					intent.putExtra("uid", finalUserId);
					context.startActivity(intent);
				}else{
					Toast.makeText(context, R.string.forum_hide_name, Toast.LENGTH_SHORT).show();
				}
			}
		});


		holder.name.setText(name);
		holder.date.setText(TimeUtil.formatForumTime(time));
		String nameTo = "";
		int toId = 0;
		int threadId = 0;
		// For the reply target, reply overrides floor, which is the opposite of the precedence
		// used for the displayed content above.
		if(notification.floor != null) {
			nameTo = notification.floor.name;
			toId = notification.floor.id;
			threadId = notification.floor.threadId;
		}
		if(notification.reply != null) {
			nameTo = notification.reply.name;
			toId = notification.reply.id;
			threadId = notification.reply.threadId;
		}
		
		final String toName = nameTo;
		final int threadid = threadId;
		final int toid = toId;
		// Opens the keyboard through the hosting ForumNotificationUI. Any other context type
		// throws ClassCastException on tap.
		holder.replyButtonImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				((ForumNotificationUI) context).showKeyboard(threadid, toid, toName);				
			}
		});
		return convertView;
	}
	
	/**
	 * Per-row cache of child views, attached as the row tag so recycled rows skip repeated
	 * lookups.
	 */
	class NotificationHolder {
		WebImageView avatar;
		TextView name;
		TextView date;
		ImageView gender;
		ImageView replyButtonImage;
		int threadId;
		LinearLayout replyVoicesLayout;
		LinearLayout replyImagesLayout;
		LinearLayout threadVoicesLayout;
		LinearLayout threadImagesLayout;
		TextView title;
		TextView content;
		LinearLayout infomationLayout;
		LinearLayout fromAllLayout;
		TextView fromContent;
		LinearLayout opnion;

	}
	
	//提取信息中的url链接
	   protected String getURLFromHTML(TextView text, String html) {  
	        // Only the first link span is used. The loop breaks at once, and with no links the
	        // input string is returned unchanged.
	        Spanned spanned = Html.fromHtml(html);  
	        SpannableStringBuilder strBuilder = new SpannableStringBuilder(spanned);  
	        URLSpan[] urls = strBuilder.getSpans(0, spanned.length(), URLSpan.class);  
	        for (int i = 0; i < urls.length; i++) {  
	            URLSpan span = urls[i];  
	            html = span.getURL();
	            break;
	        }  
	        return html;  
	    }  
	   
		/**
		 * Shows up to numColumns + 1 images in a horizontal strip. Existing children are reused by
		 * index and surplus ones are removed, so the layout must hold only WebImageView2 children.
		 */
		public void renderReplyImages(LinearLayout imageViews, List<ForumImage> images) {
			// Subtracts 46 from the screen width in dp, then divides by the dp equivalent of a 300
			// px image. For example, 360 dp at density 2 gives 314 / 150 = 2 columns.
			int viewWidth = ScreenUtil.getScreenWidthInDp(context) - 46;
			int imageWidth = 300;
			int imageWidthInDp = ScreenUtil.convertPixtoDip(context, imageWidth);
			int numColumns = viewWidth / imageWidthInDp;
			int x = 0;
			for(ForumImage image : images) {
				WebImageView2 imageView = null;
				// Reuses the child at index x when it exists, and otherwise adds a new square view
				// with a 10 right margin.
				if(imageViews.getChildCount() > x) {
					imageView = (WebImageView2) imageViews.getChildAt(x);
				} else 
				{
					imageView = new WebImageView2(context);
			        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidthInDp, imageWidthInDp);
					layoutParams.rightMargin = 10;
					imageViews.addView(imageView, layoutParams);
				}

				imageView.setBackgroundColor(Color.rgb(240, 240, 240));
				imageView.setUsingMemoryCache(true);
				imageView.setScaleType(ScaleType.CENTER_CROP);
				// Passes the URL and the 300 width through ImageUtil.dimension, so the loaded
				// image matches the width used for the column count.
				imageView.setImageUrl(ImageUtil.dimension(image.url, imageWidth));
				
				x++;
				// The check runs after incrementing, so with numColumns 2 the loop stops after the
				// third image.
				if(x > numColumns) {
					break;
				}
			}
			// Drops children left from a longer earlier list, so a recycled row never shows stale
			// images past index x.
			while(imageViews.getChildCount() > x) {
				imageViews.removeViewAt(x);
			}
		}

		/**
		 * Rebuilds the strip from scratch with one ForumVoicePlayer per voice, each with 10 above
		 * and below. An empty list just leaves the layout empty without changing its visibility.
		 */
		public void renderReplyVoices(LinearLayout voicesView, List<ForumVoice> voices) {
			if(voices.size() > 0) {
				voicesView.setVisibility(View.VISIBLE);
			}
			voicesView.removeAllViews();
			for(ForumVoice voice : voices) {
				ForumVoicePlayer player  = new ForumVoicePlayer(voicesView.getContext());
				player.setVoice(voice);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				layoutParams.topMargin = 10;
				layoutParams.bottomMargin = 10;
	            voicesView.addView(player, layoutParams);
			}
		}
		
		/**
		 * Same reuse-and-trim steps as renderReplyImages, applied to the quoted post's image
		 * strip.
		 */
		public void renderThreadImages(LinearLayout imageViews, List<ForumImage> images) {
			int viewWidth = ScreenUtil.getScreenWidthInDp(context) - 46;
			int imageWidth = 300;
			int imageWidthInDp = ScreenUtil.convertPixtoDip(context, imageWidth);
			int numColumns = viewWidth / imageWidthInDp;
			int x = 0;
			for(ForumImage image : images) {
				WebImageView2 imageView = null;
				if(imageViews.getChildCount() > x) {
					imageView = (WebImageView2) imageViews.getChildAt(x);
				} else 
				{
					imageView = new WebImageView2(context);
			        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidthInDp, imageWidthInDp);
					layoutParams.rightMargin = 10;
					imageViews.addView(imageView, layoutParams);
				}

				imageView.setBackgroundColor(Color.rgb(240, 240, 240));
				imageView.setUsingMemoryCache(true);
				imageView.setScaleType(ScaleType.CENTER_CROP);
				imageView.setImageUrl(ImageUtil.dimension(image.url, imageWidth));
				
				x++;
				if(x > numColumns) {
					break;
				}
			}
			while(imageViews.getChildCount() > x) {
				imageViews.removeViewAt(x);
			}
		}
		
		/**
		 * Builds a two-action dialog for a user notification: reply, which opens the keyboard, and
		 * check, which opens the related thread.
		 */
		private void showItemOptions(int position) {
	        final AlertDialog dlg = new AlertDialog.Builder(context).create();
	        // show() runs before setContentView. AlertDialog installs its own layout when it is
	        // first shown, which would replace content set earlier.
	        dlg.show();
	        Window window = dlg.getWindow();
	        
	        window.setContentView(R.layout.option_notification_item);
	        
	        TextView reply = (TextView) window.findViewById(R.id.reply);
	        
			final ForumNotification notification = this.notifications.get(position);
		
			String nameTo = "";
			int toId = 0;
			int threadId = 0;
			
			// Same target choice as getView: reply overrides floor for the name, id and thread
			// passed to showKeyboard.
			if(notification.floor != null) {
				nameTo = notification.floor.name;
				toId = notification.floor.id;
				threadId = notification.floor.threadId;
			}
			if(notification.reply != null) {
				nameTo = notification.reply.name;
				toId = notification.reply.id;
				threadId = notification.reply.threadId;
			}
			
			final String name = nameTo;
			final int threadid = threadId;
			final int toid = toId;
			reply.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();
					((ForumNotificationUI) context).showKeyboard(threadid, toid, name);				
				}
			});
	        
	        // The thread to open comes from the last non-null of toThread (its id), toFloor or
	        // toReply (their threadId). If none is set, 0 is passed to openThread.
	        TextView check = (TextView) window.findViewById(R.id.check);
	        final ForumNotification notificationCopy = notification;
	        check.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();
					if(notificationCopy != null) {
						int threadId = 0;
						if(notificationCopy.toThread != null) {
							threadId = notificationCopy.toThread.id;
						}
						if(notificationCopy.toFloor != null) {
							threadId = notificationCopy.toFloor.threadId;
						}
						if(notificationCopy.toReply != null) {
							threadId = notificationCopy.toReply.threadId;
						}
		        		ForumNotificationUI.openThread(context, threadId, notificationCopy);
					}	
				}
			});

		}
		
		/**
		 * Identical to renderReplyVoices, but kept for the quoted-post layout. getView may call it
		 * twice per row, and each call clears the players from the earlier one.
		 */
		public void renderThreadVoices(LinearLayout voicesView, List<ForumVoice> voices) {
			if(voices.size() > 0) {
				voicesView.setVisibility(View.VISIBLE);
			}
			voicesView.removeAllViews();
			for(ForumVoice voice : voices) {
				ForumVoicePlayer player  = new ForumVoicePlayer(voicesView.getContext());
				player.setVoice(voice);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				layoutParams.topMargin = 10;
				layoutParams.bottomMargin = 10;
	            voicesView.addView(player, layoutParams);
			} 

		}
}
