/*
 * Shows a list of RennUser entries as rows with a name, a school line and an avatar loaded from a
 * URL.
 */
package com.bravovex.ui.forum.confession;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.model.RennUser;
import com.bravovex.ui.base.image.WebImageView;

import java.util.ArrayList;
import java.util.List;

public class SearchRenrenFriendsAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<RennUser> rennUsers;

	public SearchRenrenFriendsAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		rennUsers = new ArrayList<RennUser>();
	}
	public int getCount() {
		return rennUsers.size();
	}

	public Object getItem(int position) {
		return rennUsers.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * 更新
	 * @param rennUsers
	 */
	public void add(RennUser[]  rennUsers) {
		for (RennUser r:rennUsers) {
			this.rennUsers.add(r);
		}

		notifyDataSetChanged();
	}
	
	/**
	 * Empties the list in place but does not notify the ListView.
	 */
	public void reset(){
		if(rennUsers != null){
			rennUsers.clear();
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		UserHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.renn_user_list_item,parent, false);
			holder = new UserHolder();
			holder.rennName = (TextView) convertView.findViewById(R.id.renn_name);
			holder.rennEducation = (TextView) convertView.findViewById(R.id.renn_education);
			holder.avatar = (WebImageView)convertView.findViewById(R.id.avatar);

			convertView.setTag(holder);

		} else {
			holder = (UserHolder) convertView.getTag();
		}

		final RennUser user = (RennUser) getItem(position);
		holder.rennName.setText(user.getName());
		// Only the first avatar entry is used. When there is no URL the image is cleared, so a
		// recycled row does not show the previous user's avatar.
		if(user != null && user.avatar[0] != null && user.avatar[0].url != null){
			holder.avatar.setImageUrl(user.avatar[0].url);	
		} else {
			holder.avatar.setImageDrawable(null);
		}
		
		String education = user.getSchool();

		// A null school sets empty text, so a recycled row does not keep the last user's school.
		if (education != null) {
			holder.rennEducation.setText(education);
		}else {
			holder.rennEducation.setText("");
		}

		return convertView;
	}

	static class UserHolder {
		TextView rennName;
		TextView rennEducation;
		WebImageView avatar;
	}
}
