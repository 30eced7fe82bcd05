/*
 * Shows the universities the user has chosen, with a delete icon on each row that removes it and
 * reveals the confirm button of the hosting PairSettingUI. The adapter keeps the list it is given
 * and edits it in place, so the caller's list sees every add and delete.
 */
package com.bravovex.ui.pair;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.model.University;

import java.util.List;

public class SelectSchoolAdapter extends BaseAdapter {

	/**
	 * This holds the last position passed to getItemId.
	 */
	public int count;
	private List<University> universities;
	private LayoutInflater mInflater;

	public SelectSchoolAdapter(Context context, List<University> universities) {
		mInflater = LayoutInflater.from(context);
		this.universities = universities;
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
		return (count = position);
	}

	/**
	 * A null university is still appended, but the list is not refreshed for it, and getView
	 * leaves that row's text unset.
	 */
	public void add(University university) {
		universities.add(university);
		if (university != null)
			notifyDataSetChanged();
	}

	public void addUniversities(List<University> universities) {
		this.universities.addAll(universities);
		notifyDataSetChanged();
	}

	/**
	 * Clears the list without notifying it.
	 */
	public void reset() {
		universities.clear();
	}

	public void delete(int position) {
		universities.remove(position);
		notifyDataSetChanged();
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.selected_school_item, null);
			holder = new ViewHolder();
			holder.schoolTv = (TextView) convertView.findViewById(R.id.school);
			holder.deleteSchool = (ImageView) convertView
					.findViewById(R.id.delete_school);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		University university = (University) getItem(position);
		if (university != null) {
			holder.schoolTv.setText(university.getName());
		}
		// position is fixed when the row is bound. After a delete, notifyDataSetChanged rebinds
		// the rows, so each listener gets its new position.
		holder.deleteSchool.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delete(position);
				getCount();
				// The rows are inflated with the adapter's context, and this cast requires that
				// context to be a PairSettingUI.
				PairSettingUI pairSettingUI = (PairSettingUI) v.getContext();
				pairSettingUI.confirmButton.setVisibility(View.VISIBLE);
			}
		});
		return convertView;
	}

	class ViewHolder {
		private ImageView deleteSchool;
		private TextView schoolTv;
	}

}
