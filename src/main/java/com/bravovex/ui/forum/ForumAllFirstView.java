/*
 * Builds a forum landing header: a swipeable banner pager with a circle indicator, a topics area
 * and a pager area each a quarter of the screen high, a wide grid of forum topics, and a show-all
 * link that opens ForumListUI. The constructor inflates the layout, attaches BannerAdapter to the
 * pager and indicator, sizes the sections, then calls setGridView. Both inner adapters read the
 * very lists passed to the constructor, and their setList methods clear and refill those same list
 * objects, so the caller's lists change too. Taps on banners or grid cells start other screens
 * from the stored context.
 */
package com.bravovex.ui.forum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.common.util.ScreenUtil;
import com.bravovex.model.Forum;
import com.bravovex.model.ForumBanner;
import com.bravovex.ui.base.image.SmartImageView;
import com.bravovex.ui.base.image.WebImageView;
import com.bravovex.ui.forum.confession.ConfessionListUI;
import com.ywqc.libview.CirclePageIndicator;

import java.util.List;

public class ForumAllFirstView extends RelativeLayout{

	/**
	 * Same object the caller passed in; BannerAdapter reads it and setList rewrites it in place.
	 */
	private List<ForumBanner> bannerList;
	private List<Forum> topicList;
	public BannerAdapter bannerAdapter;
	public GridViewAdapter adapter ;
	/**
	 * Screen width in pixels and a quarter of the screen height, fixed at construction and applied
	 * to both the topics and pager sections.
	 */
	private final int width;
	private final int height;
	private final GridView gridView;
	private Context context;
	/**
	 * The context must be an Activity because setGridView casts it, and both lists must be
	 * non-null because the adapters call size and clear on them.
	 */
	public ForumAllFirstView(final Context context,List<ForumBanner> data, List<Forum> topicList) {
		super(context);
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.view_forum_first,this, true);
		this.bannerList = data;
		this.topicList = topicList;
		this.context = context;
		ViewPager viewPager = (ViewPager)findViewById(R.id.profile_image_pager);
		CirclePageIndicator indicator=(CirclePageIndicator)findViewById(R.id.indicator);
		bannerAdapter = new BannerAdapter();
		viewPager.setAdapter(bannerAdapter);
		indicator.setViewPager(viewPager);
		RelativeLayout topics = (RelativeLayout)findViewById(R.id.topics);
		width = ScreenUtil.getScreenWidthInPx(context);  
		// Integer division: a 1920 px tall screen gives 480 px for each section.
		height = ScreenUtil.getScreenHeightInPx(context)/4;  
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width,height);
		topics.setLayoutParams(layoutParams);
		
		RelativeLayout layoutFirst = (RelativeLayout)findViewById(R.id.layout_pager);
		layoutParams = new LinearLayout.LayoutParams(width, height);
		layoutFirst.setLayoutParams(layoutParams);
		
		
		  TextView showAll = (TextView)this.findViewById(R.id.show_all);
		  gridView = (GridView) findViewById(R.id.grid_view);
		  
		  // Must run after gridView is found and context is stored, since setGridView uses both.
		  setGridView();
		  showAll.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent( context , ForumListUI.class);
				context.startActivity(intent);
			}			  
		  });		
	} 
	/**
	 * Fixes the grid at 950 dp converted to pixels, with 10 unstretched columns 25 px apart; at
	 * density 2.0 the grid is 1900 px wide, wider than most screens.
	 */
	@SuppressWarnings("deprecation")
	private void setGridView() {		
        int length = 95; 
          
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm); 
        float density = dm.density;  
          
        int gridviewWidth = (int) (950 * density);   
        int itemWidth = (int) (length * density);   
          
        // Width is the computed pixel width; height fills the parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth,  LinearLayout.LayoutParams.FILL_PARENT);   
        gridView.setLayoutParams(params);   
        gridView.setHorizontalSpacing(25);
        gridView.setStretchMode(GridView.NO_STRETCH);
        int columns = 10;
        gridView.setNumColumns(columns); 
        // The adapter keeps topicList itself, so GridViewAdapter.setList, which refills topicList,
        // changes what getCount returns.
        adapter = new GridViewAdapter(topicList);   
        gridView.setAdapter(adapter); 

    }  
	/**
	 * Each page is keyed by the layout view that instantiateItem returns, which isViewFromObject
	 * matches by identity.
	 */
	public class BannerAdapter extends PagerAdapter{

		/**
		 * Clears before copying, so a null array throws only after the old banners are gone.
		 */
		public void setList(ForumBanner[] data){
			bannerList.clear();
			for (ForumBanner item : data) {
				bannerList.add(item);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return bannerList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
		}
		
		/**
		 * The default PagerAdapter implementation forwards to the View overload above, which
		 * removes the page from the pager.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}
		@SuppressLint("ResourceAsColor")
		@Override
		public Object instantiateItem(View collection, int positionInPager) {
			ViewPager pager = (ViewPager) collection;
			View view = LayoutInflater.from(context)
					.inflate(R.layout.view_banner_page, null);
			LinearLayout layout = (LinearLayout)view.findViewById(R.id.layout);
			
			// With no banners or a null entry the layout is returned without being added to the
			// pager, so that page stays empty.
			if(bannerList == null || bannerList.size() <= 0){
				return layout;
			}
			
			final ForumBanner banner = bannerList.get(positionInPager);
			if(banner==null){
				return layout;
			}
			WebImageView imageView = (WebImageView) view.findViewById(R.id.image);
			imageView.setImageUrl(banner.imageUrl + "!750");
			ViewPager.LayoutParams params = new ViewPager.LayoutParams();
			pager.addView(layout,params);
	
			layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Dispatches on the action string; params must hold the matching topic, thread
					// or url, and any other action does nothing.
					if(banner.action != null){
						if("openTopic".equals(banner.action)){
							Intent intent = new Intent(context,ForumTopicUI.class);
							Bundle bundle = new Bundle();
							bundle.putParcelable("forum", banner.params.topic);
							intent.putExtras(bundle);
							context.startActivity(intent);
						}else if("openThread".equals(banner.action)){
							Intent intent = new Intent(context, ForumThreadUI.class);
							Bundle bundle = new Bundle();
							bundle.putInt("id", banner.params.thread.id);
							intent.putExtras(bundle);
							context.startActivity(intent);

						}else if("openLink".equals(banner.action)){
							Intent intent = new Intent(context,WebUI.class);
							intent.putExtra("url", banner.params.url);
							context.startActivity(intent);
						}else if("openConfession".equals(banner.action)){
							Intent intent = new Intent(context, ConfessionListUI.class);
							context.startActivity(intent);
						}					
					}
				}
			});
	 
			return layout;
		}
	}	
	/**
	 * Serves topic cells from the list given at construction, which setGridView makes the same
	 * object as topicList.
	 */
	public class GridViewAdapter extends BaseAdapter {
		
		/**
		 * Refills topicList in place; because list is that same object, the grid sees the new
		 * items after notifyDataSetChanged.
		 */
		public void setList(Forum[] data){
			topicList.clear();
			for (Forum item : data) {
				topicList.add(item);
			}
			notifyDataSetChanged();
		}
		
		List<Forum> list;
		
		public GridViewAdapter(List<Forum> _list){
			list = _list;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh cell rather than reusing convertView.
			View view = LayoutInflater.from(context).inflate(R.layout.forum_second_list_item, null); 
	        TextView name = (TextView) view.findViewById(R.id.name);
	        SmartImageView image = (SmartImageView) view.findViewById(R.id.image);
	        LinearLayout itemlayout = (LinearLayout)view.findViewById(R.id.itemlayout);
	        final Forum forum = list.get(position);
	        // A null entry yields a blank cell with no click handler.
	        if(forum != null){
	        	image.setImageUrl(forum.image);
		        name.setText(forum.name);		
		        itemlayout.setOnClickListener(new OnClickListener(){
		
					@Override
					public void onClick(View v) {
						Intent intent = new Intent( context , ForumTopicUI.class);
							Bundle bundle = new Bundle();
							bundle.putParcelable("forum", forum);
							intent.putExtras(bundle);
							context.startActivity(intent);
					}			  
				});
	        }  
	        return view; 
		}
}
	
}
