/*
 * Binds a list of forums into rows showing the name, description, statistics, an optional image
 * and status badges. Tapping a row starts ForumTopicUI with the forum as a parcelable extra under
 * "forum". The list is replaced by setForumList or reset and extended by addForumList; only
 * addForumList calls notifyDataSetChanged, so after the other two the caller must notify. Image
 * loading uses a shared loader with one lazily built set of display options.
 */
package com.bravovex.ui.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.common.util.ScreenUtil;
import com.bravovex.model.Forum;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class ForumListAdapter extends BaseAdapter{
    /**
     * Bit flags tested against forum.status; several can be set at once, e.g. 5 is NEW plus
     * RED_DOT.
     */
    public static final int STATUS_NEW = 1;
    public static final int STATUS_HOT = 2;
    public static final int STATUS_RED_DOT = 4;

	private Context context;
	private LayoutInflater inflator;
    private List<Forum> forumList;
	private DisplayImageOptions displayImageOptions;
	
	public ForumListAdapter(Context context){
		this.inflator = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list reads as empty, so the list view can be attached before any data arrives.
		return forumList !=null ? forumList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return forumList !=null? forumList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Forum forum = forumList.get(position);

		// Recycled rows keep their old contents, so every field below is set or cleared on every
		// bind.
		if (convertView == null) {
			convertView = inflator.inflate(R.layout.forum_block_item, null);
		}
		
		RelativeLayout root = (RelativeLayout)convertView.findViewById(R.id.root);
		TextView tv = (TextView)convertView.findViewById(R.id.text_forum_name);
        TextView content = (TextView)convertView.findViewById(R.id.content);
        TextView count = (TextView)convertView.findViewById(R.id.count);
        ImageView image = (ImageView)convertView.findViewById(R.id.forum_image);
        ImageView ivNew = (ImageView)convertView.findViewById(R.id.image_new);
        ImageView ivHot = (ImageView)convertView.findViewById(R.id.image_hot);
        ImageView ivRed = (ImageView)convertView.findViewById(R.id.image_red_dot);

		tv.setText(forum.name);

        if(forum.image!=null){
            // A row with an image is full screen width and a quarter of it tall, with a square
            // image: a 1080 px screen gives 270 px.
            int height = ScreenUtil.getScreenWidthInPx(context)/4;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenUtil.getScreenWidthInPx(context),height);
            params.setMargins(20,20,20,20);
            root.setLayoutParams(params);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(height,height);
            image.setLayoutParams(layoutParams);


            ImageUtil.loader(context).displayImage(ImageUtil.dimension(forum.image, 750),image,getImageDisplayOptionsForLargeImage());
        }else{
            // A pending load is cancelled so a recycled row does not later show another forum's
            // image.
            ImageUtil.loader(context).cancelDisplayTask(image);
            image.setImageDrawable(null);
        }

        if(forum.description!=null){
            content.setText(forum.description);
        }else{
            content.setText(null);
        }

        if(!forum.statisticalInfo.isEmpty()){
            count.setText(forum.statisticalInfo);
        }else{
            count.setText(null);
        }

        // Each badge is shown only when its bit is set: status 3 shows NEW and HOT and hides the
        // red dot.
        if((forum.status&STATUS_NEW)>0){
            ivNew.setVisibility(View.VISIBLE);
        }else{
            ivNew.setVisibility(View.GONE);
        }

        if((forum.status&STATUS_HOT)>0){
            ivHot.setVisibility(View.VISIBLE);
        }else{
            ivHot.setVisibility(View.GONE);
        }

        if((forum.status&STATUS_RED_DOT)>0){
            ivRed.setVisibility(View.VISIBLE);
        }else{
            ivRed.setVisibility(View.GONE);
        }
        
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The forum captured here is final per bind, so a recycled row's listener is
				// replaced on each bind.
				Intent intent = new Intent(ForumListAdapter.this.context,ForumTopicUI.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("forum", forum );
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
		
		return convertView;
	}
	
	/**
	 * Built once and reused for every row. resetViewBeforeLoading blanks a recycled ImageView
	 * while loading, and IN_SAMPLE_POWER_OF_2 decodes at a power-of-two downsample to save memory.
	 */
	public DisplayImageOptions getImageDisplayOptionsForLargeImage() {
	    if (displayImageOptions == null) {
	        displayImageOptions = new DisplayImageOptions.Builder()
	                .resetViewBeforeLoading(true)
	                .cacheInMemory(true)
	                .cacheOnDisk(true)
	                .considerExifParams(false)
	                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
	                .build();

	    }

	    return this.displayImageOptions;
	}

     public void setForumList(List<Forum> forumList){
        this.forumList = forumList;
    }

    public void  addForumList(List<Forum> forumList){
        // Needs a list already set through setForumList or reset, since it appends to that list in
        // place.
        for(Forum  forum: forumList){
          this.forumList.add(forum);
        }
        notifyDataSetChanged();
    }

    public void reset() {
        // A new mutable list, so addForumList can append to it; no redraw is requested here.
        forumList = new ArrayList<Forum>();
    }

}
