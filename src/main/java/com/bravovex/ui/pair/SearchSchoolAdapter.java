/*
 * Backs a search result list of universities, keeping them in load order and drawing each name
 * into a recycled row. add appends results while skipping any id in the exclusion list, and getIds
 * reports the ids held so far.
 */
package com.bravovex.ui.pair;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.model.University;

import java.util.ArrayList;
import java.util.List;

public class SearchSchoolAdapter extends BaseAdapter {

	protected List<University> universities;
	private LayoutInflater mInflater;
	/**
	 * This may be null, in which case add keeps every university.
	 */
	private List<Integer> excludeIds;

	public SearchSchoolAdapter(Context c, List<Integer> excludeIds) {
		mInflater = LayoutInflater.from(c);
		universities = new ArrayList<University>();
		this.excludeIds = excludeIds;
	}

	@Override
	public int getCount() {
		return universities.size();
	}

	@Override
	public Object getItem(int position) {
		return universities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void add(University[] universities) {
		for (University r : universities) {
			if (excludeIds == null || !excludeIds.contains(r.id))
				this.universities.add(r);
		}
		notifyDataSetChanged();
	}

	/**
	 * Clears the list without notifying it, so the view updates only on the next add, which calls
	 * notifyDataSetChanged.
	 */
	public void reset() {
		if (universities != null)
			universities.clear();
	}

	/**
	 * 返回已加载内容的id
	 */
	public ArrayList<Integer> getIds() {
		ArrayList<Integer> result = new ArrayList<Integer>();
		for (University u : universities) {
			result.add(u.id);
		}
		return result;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserHolder holder;

		// Each row is inflated once and then reused, and the holder stored as its tag saves the
		// lookup of the name view.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_school_item, parent, false);

			holder = new UserHolder();
			holder.universityName = (TextView) convertView
					.findViewById(R.id.school);
			convertView.setTag(holder);
		} else {
			holder = (UserHolder) convertView.getTag();
		}
		University university = (University) getItem(position);
		holder.universityName.setText(university.getName());
		return convertView;
	}

	static class UserHolder {
		TextView universityName;
	}
}
