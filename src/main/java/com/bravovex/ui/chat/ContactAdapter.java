package com.bravovex.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.model.Contact;
import com.bravovex.ui.base.image.SmartImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The list twin of ContactCursorAdapter: rows of contact_listview_item with the initial letter
 * shown above the first contact of each letter; a row click opens ContactUI. The adapter keeps
 * its own copy of the list, so addContact never changes the caller's list.
 */
public class ContactAdapter extends BaseAdapter {
	protected Context context;
	protected LayoutInflater inflater;
	protected List<Contact> list;
	/** Whether rows show the letter header themselves (TestBaseAdapter uses sticky headers). */
	protected boolean inlineAlpha = true;
	/** Letter to the list position of its first contact. */
	public HashMap<String, Integer> alphaIndexer;
	/** One slot per contact; only the first position of each letter holds that letter. */
	public String[] sections;
	protected int[] sectionIndices = new int[0];
	protected String[] sectionLetters = new String[0];

	public ContactAdapter(Context context, List<Contact> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = new ArrayList<Contact>(list);
		getSectionIndices();
	}

	public void reset() {
		list = new ArrayList<Contact>();
		getSectionIndices();
		notifyDataSetChanged();
	}

	public void addContact(List<Contact> contacts) {
		list.addAll(contacts);
		getSectionIndices();
		notifyDataSetChanged();
	}

	/**
	 * Recomputes alphaIndexer and sections from the current list and returns the first position
	 * of each letter.
	 */
	public int[] getSectionIndices() {
		alphaIndexer = new HashMap<String, Integer>();
		sections = new String[list.size()];
		List<Integer> firstPositions = new ArrayList<Integer>();
		String previous = null;
		for (int i = 0; i < list.size(); i++) {
			String current = getAlpha(list.get(i).namePY);
			if (!current.equals(previous)) {
				if (!alphaIndexer.containsKey(current)) {
					alphaIndexer.put(current, i);
				}
				sections[i] = current;
				firstPositions.add(i);
				previous = current;
			}
		}
		sectionIndices = new int[firstPositions.size()];
		sectionLetters = new String[firstPositions.size()];
		for (int i = 0; i < sectionIndices.length; i++) {
			sectionIndices[i] = firstPositions.get(i);
			sectionLetters[i] = sections[sectionIndices[i]];
		}
		return sectionIndices;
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contact_listview_item, parent, false);
			holder = new ViewHolder();
			holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.avatar = (SmartImageView) convertView.findViewById(R.id.avatar);
			holder.root = (LinearLayout) convertView.findViewById(R.id.root);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Contact contact = list.get(position);
		holder.name.setText(contact.name);
		String currentStr = getAlpha(contact.namePY);
		String previewStr = position > 0 ? getAlpha(list.get(position - 1).namePY) : " ";
		if (inlineAlpha && !previewStr.equals(currentStr)) {
			holder.alpha.setVisibility(View.VISIBLE);
			holder.alpha.setText(currentStr);
		} else {
			holder.alpha.setVisibility(View.GONE);
		}
		if (contact.avatar != null) {
			holder.avatar.setImageUrl(ImageUtil.dimension(contact.avatar, 200), R.drawable.default_avatar);
		} else {
			holder.avatar.setImageResource(R.drawable.default_avatar);
		}
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The list rows hold only a few columns; ContactUI needs the full stored record.
				Contact con = Contact.fetch(contact.id);
				if (con == null) {
					return;
				}
				Intent intent = new Intent(context, ContactUI.class);
				intent.putExtra("contact", (Parcelable) con);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * The upper-cased first character of the trimmed pinyin when it is an ASCII letter, otherwise
	 * "#", as ContactCursorAdapter computes it.
	 */
	protected static String getAlpha(String str) {
		if (str == null || str.trim().length() == 0) {
			return "#";
		}
		char c = str.trim().charAt(0);
		if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
			return String.valueOf(c).toUpperCase();
		}
		return "#";
	}

	private static class ViewHolder {
		LinearLayout root;
		TextView alpha;
		TextView name;
		SmartImageView avatar;
	}
}
