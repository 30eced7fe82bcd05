/*
 * List adapter for the forum "all" screen. Row 0 is a single ForumAllFirstView header built from
 * the banner and topic lists; each later row shows one thread. The setList overloads append to
 * those lists and pass the arrays to the header's own adapters, addThreads appends threads and
 * refreshes the list, and reset swaps in an empty thread list without refreshing. Thread rows
 * reuse a ViewHolder kept in the view tag and rebind only when the row's thread id changes.
 */
package com.bravovex.ui.forum;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.common.util.ScreenUtil;
import com.bravovex.common.util.TimeUtil;
import com.bravovex.model.Forum;
import com.bravovex.model.ForumBanner;
import com.bravovex.model.ForumThread;
import com.bravovex.model.ForumVoice;
import com.bravovex.ui.base.image.CircularImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class ForumAllAdapter extends BaseAdapter {

	/**
	 * Row 0 uses TYPE_FIRST and every other row TYPE_LIST, so recycled views never mix between the
	 * header and thread rows.
	 */
	private static final int TYPE_FIRST = 0;
	private static final int TYPE_LIST = 1;

	private LayoutInflater inflator;
	private GridView gridView;

	private List<ForumThread> threadList;
	/**
	 * Holds the same bannerList and topicList objects the setList methods append to.
	 */
	private ForumAllFirstView firstView;
	private View secondView;
	private List<Forum> topicList;
	private List<ForumBanner> bannerList;
	private Context context;
	private DisplayImageOptions displayImageOptions;

	
	/**
	 * @param context 上下文
	 */
	public ForumAllAdapter(Context context) {
		this.inflator = LayoutInflater.from(context);
		this.context = context;
		this.topicList = new ArrayList<Forum>();
		this.threadList = new ArrayList<ForumThread>();
		this.bannerList = new ArrayList<ForumBanner>();
		// The header exists from the start: a first page can arrive before the list lays out row 0.
		this.firstView = new ForumAllFirstView(context, bannerList, topicList);
	}

	/**初始化banner数据*/
	public void setList(ForumBanner[] allBanners) {
		for(ForumBanner l : allBanners){
			bannerList.add(l);
		}
		// Calls append, so calling setList twice with the same array keeps duplicates in
		// bannerList.
		firstView.bannerAdapter.setList(allBanners);
	}
	
	/**初始化topic数据*/
	public void setList(Forum[] allTopics){
		for(Forum l : allTopics){
			topicList.add(l);
		}
		firstView.adapter.setList(allTopics);
	}

	/**
	 * No refresh here; the next addThreads calls notifyDataSetChanged.
	 */
	public void reset() {
		this.threadList = new ArrayList<ForumThread>();
	}

	@Override
	public int getCount() {
		// Counts the header plus one row per thread: 5 threads give 6 rows.
		return threadList != null ? threadList.size() + 1 : 1;
	}

	public void addThreads(ForumThread[] threads) {
		for (ForumThread feed : threads) {
			threadList.add(feed);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no item object; getView reads threadList directly.
		return null;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? TYPE_FIRST : TYPE_LIST;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		if (position == 0) {
			view = getFirstView();
		} else {
			// Thread rows are offset by the header: position 3 shows threadList index 2.
			final ForumThread thread = threadList.get(position - 1);
			view = getViewOfList(thread, convertView, position);
		}
		return view;
	}

	class ViewHolder {
		int threadId;
		CircularImage avatar;
		public View buttonsLayout;
		TextView name;
		TextView newUpdate;
		public TextView genderAndAddressOrDate;
		TextView content;
		LinearLayout imagesLayout;
		LinearLayout voicesLayout;
		ImageView imageView;

		LinearLayout opnionBar;
		LinearLayout root;
		
	}

	public View inflateView() {
		// Inflated without a parent, and the ViewHolder is stored in the view tag for later reuse.
		final View v = inflator.inflate(R.layout.view_forum_all_list_item, null);
		final ViewHolder holder = new ViewHolder();
		holder.name = (TextView) v.findViewById(R.id.name);
		holder.avatar = (CircularImage) v.findViewById(R.id.head_portrait_reply);
		holder.newUpdate = (TextView) v.findViewById(R.id.new_update);
		holder.content = (TextView) v.findViewById(R.id.content);
		holder.voicesLayout = (LinearLayout) v.findViewById(R.id.thread_voices);
		holder.opnionBar = (LinearLayout) v.findViewById(R.id.opnion_bar);
		holder.root = (LinearLayout) v.findViewById(R.id.root);
		holder.genderAndAddressOrDate = (TextView) v.findViewById(R.id.gender_and_address_or_date);
		holder.imageView = (ImageView)v.findViewById(R.id.thread_image);
		v.setTag(holder);
		return v;
	}

	private View getViewOfList(final ForumThread thread, View convertView, int position) {
		
		View v;
		final ViewHolder holder;
		if(convertView == null){
			v = inflateView();
		}else{
			v = convertView;
		}
		holder = (ViewHolder) v.getTag();
		// A recycled row still showing the same thread keeps its bindings. Since holder.threadId
		// starts at 0, a fresh row binds any thread whose id is not 0.
		if(holder.threadId!=thread.id){
			holder.threadId = thread.id;
			
			// Only the first thread row, at position 1, shows the new-update marker.
			if(position==1){
				holder.newUpdate.setVisibility(View.VISIBLE);
			}else if(position>1){
				holder.newUpdate.setVisibility(View.GONE);
			}
			
			// The date is followed by the school if there is one, else by the region, else shown
			// alone.
			if(thread.school!=null&&thread.school.length()>0){
				holder.genderAndAddressOrDate.setText(TimeUtil
						.getStandardDate(thread.updateTime) + "-" + thread.school);
			}else if(thread.region!=null&&thread.region.length()>0){
					holder.genderAndAddressOrDate.setText(TimeUtil
							.getStandardDate(thread.updateTime) + "-" + thread.region);
			} else {
					holder.genderAndAddressOrDate.setText(TimeUtil
							.getStandardDate(thread.updateTime));
			}
			
			holder.content.setText(thread.content);

			// Anonymous threads always get the built-in anonymous avatar, even when an avatar URL
			// exists.
			if (thread.isAnonymity == 1) {
				holder.avatar.setImageResource(R.drawable.anony_avatar);
			} else if(thread.avatar!=null) {
				holder.avatar.setImageUrl(thread.avatar);
			} else {
				holder.avatar.setImageUrl(null);
			}

			if (thread.name != null) {
				holder.name.setText(thread.name);
			}

			// Because the layout is emptied first, renderVoices builds a new player here.
			holder.voicesLayout.removeAllViews();
			if (thread.voices!=null&&thread.voices.size() > 0) {
				renderVoices(holder.voicesLayout, thread.voices);
				holder.voicesLayout.setVisibility(View.VISIBLE);
			} else {
				holder.voicesLayout.removeAllViews();
				holder.voicesLayout.setVisibility(View.GONE);
			}

			if(thread.images!=null&&thread.images.size()>0){
				// The thumbnail is a square one seventh of the screen width: a 1080 px screen
				// gives 154 px. Only the first image is shown.
				final int imageWidth = ScreenUtil.getScreenWidthInPx(context) / 7;
				RelativeLayout.LayoutParams para;
				para = new RelativeLayout.LayoutParams(imageWidth, imageWidth);
				holder.imageView.setLayoutParams(para);
				ImageUtil.loader(context).displayImage(
						ImageUtil.dimension(thread.images.get(0).url, 750),
						holder.imageView, getImageDisplayOptionsForLargeImage());
				holder.imageView.setVisibility(View.VISIBLE);
			}else {
				holder.imageView.setVisibility(View.GONE);
			}
			
			// Tapping the row opens ForumThreadUI with the thread id under "id".
			holder.root.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent_forumthreadui = new Intent(context, ForumThreadUI.class);
					intent_forumthreadui.putExtra("id", thread.id);					
					context.startActivity(intent_forumthreadui);
				}
				
			});
			
		}
		return v;
	}

	public void renderVoices(LinearLayout voicesLayout, List<ForumVoice> voices) {
		
		ForumVoicePlayer player;
		// Reuses a player already at index 0, which must be a ForumVoicePlayer, or adds a new one
		// with a 10 px bottom margin. Only the first voice is shown.
		if (voicesLayout.getChildCount() > 0) {
			player = (ForumVoicePlayer) voicesLayout.getChildAt(0);
		} else {
			player = new ForumVoicePlayer(voicesLayout.getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = 0;
			params.bottomMargin = 10;
			voicesLayout.addView(player, params);
		}
		player.setVoice(voices.get(0));
		// keep the player at index 0, drop any extra children
		for (int i = voicesLayout.getChildCount() - 1; i > 0; --i) {
			voicesLayout.removeViewAt(i);
		}
	}

	public DisplayImageOptions getImageDisplayOptionsForLargeImage() {
		// Built once and reused for every thumbnail.
		if (displayImageOptions == null) {
			displayImageOptions = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(true).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(false)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.build();
		}
		return displayImageOptions;
	}

	private View getFirstView() {
		// Rebuilds the header from the current lists when none exists.
		if (firstView == null) {
			firstView = new ForumAllFirstView(context,bannerList,topicList);
		}
		return firstView;
	}
	
}
