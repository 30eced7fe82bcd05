/*
 * Shows each view of a fixed list as one ViewPager page by putting it inside a new horizontally
 * centred LinearLayout, and uses that wrapper as the page's key object. The page count is the list
 * size. Pages are added to the pager when created and removed and emptied when destroyed.
 */
package com.bravovex.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

public class MainPageAdapter extends PagerAdapter {
	
	private Context context;
    private List<View> mains;
	
	public MainPageAdapter(Context context, List<View> mains){
		this.context=context;
		this.mains=mains;
	}
	
	@Override
	public int getCount() {
		return mains.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key returned by instantiateItem is the wrapper view itself, so a plain identity
		// check matches a page to its key.
		return view == object;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
		// Frees the page's view from its wrapper, so instantiateItem can add it again.
		((ViewGroup) object).removeAllViews();
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// PagerAdapter's default forwards to the View overload above, which does the removal.
		super.destroyItem(container, position, object);
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public Object instantiateItem(View container, int position) {

	    LayoutInflater.from(context);
	    LinearLayout layout = new LinearLayout(context);
	    layout.setGravity(Gravity.CENTER_HORIZONTAL);
	    
	    // A view can have only one parent, so re-adding a list view relies on destroyItem having
	    // emptied its earlier wrapper.
	    layout.addView(mains.get(position));
	    
	    ViewPager.LayoutParams params=new ViewPager.LayoutParams();

	    ((ViewPager) container).addView(layout,params);


	    // The returned wrapper is the key later handed back to isViewFromObject and destroyItem.
	    return layout;

	}
}
