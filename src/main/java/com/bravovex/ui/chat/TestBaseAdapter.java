/*
 * Serves ContactAdapter's contacts to a sticky-headers list and to fast scrolling. Header views
 * and header ids both come from getAlpha of a contact's namePY, so consecutive contacts with the
 * same letter sit under one header. The section methods read sectionLetters and sectionIndices
 * from ContactAdapter.
 */
package com.bravovex.ui.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.model.Contact;
import com.bravovex.ui.MainTabUI;

import java.util.List;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Contacts under sticky headers, one header per initial letter of namePY. The rows are
 * ContactAdapter's without the inline letter.
 */
public class TestBaseAdapter extends ContactAdapter implements StickyListHeadersAdapter,
		SectionIndexer {

	public TestBaseAdapter(Context context, List<Contact> contacts,
			ExpandableStickyListHeadersListView listView, MainTabUI mainTabUI) {
		super(context, contacts);
		// The letter is shown by the sticky header, so the row's own letter is turned off.
		inlineAlpha = false;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_group_item, parent, false);
		}
		TextView alpha = (TextView) convertView.findViewById(R.id.alpha);
		alpha.setText(getAlpha(list.get(position).namePY));
		return convertView;
	}

	/**
	 * The header id is the letter's character code, so contacts with the same letter share one.
	 */
	@Override
	public long getHeaderId(int position) {
		// A contact whose letter is "B" gets id 66, the same id as every other "B" contact.
		return getAlpha(list.get(position).namePY).charAt(0);
	}

	@Override
	public Object[] getSections() {
		return sectionLetters;
	}

	@Override
	public int getPositionForSection(int section) {
		// Without sections every lookup goes to the top.
		if (sectionIndices.length == 0) {
			return 0;
		}
		// Out-of-range sections are clamped: with 5 sections, section 9 goes to the start of
		// section 4 and -1 to section 0.
		if (section >= sectionIndices.length) {
			section = sectionIndices.length - 1;
		} else if (section < 0) {
			section = 0;
		}
		return sectionIndices[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		// Treating sectionIndices as ascending start positions, the answer is the section before
		// the first start beyond position. With starts {0, 3, 7}, position 5 stops at i = 2 and
		// gives 1, while position 8 passes every start and gives 2.
		for (int i = 0; i < sectionIndices.length; i++) {
			if (position < sectionIndices[i]) {
				return i > 0 ? i - 1 : 0;
			}
		}
		return sectionIndices.length > 0 ? sectionIndices.length - 1 : 0;
	}
}
