/*
 * Adapts a list of Contact objects to an alphabetical contact list with letter headers, avatars
 * and a tap that opens ContactUI. Rows come through the CursorAdapter newView and bindView path,
 * but the data shown is taken from the list at the cursor's current position, and getCount and
 * getItem also read the list. The constructor records where each initial letter first appears in
 * alphaIndexer and sections, and bindView recomputes the same letters to decide whether a row
 * shows its header. setContact and addContact change the list in place and notify.
 */
package com.bravovex.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.model.Contact;
import com.bravovex.ui.base.image.SmartImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class ContactCursorAdapter extends CursorAdapter {
    private List<Contact> list;
    private final static String ID = "id";

    private final static String NAME = "name";
    private final static String NUMBER = "namePY";
    private final static String SORT_KEY = "avatar";
    private Context context;
    private LayoutInflater inflater;

    public TextView alpha;
    private Cursor c;
    public String[] sections;
    public HashMap<String, Integer> alphaIndexer;

    private DisplayImageOptions displayImageOptions;

    public Contact contact = null;

    public ContactCursorAdapter(Context context, Cursor c, List<Contact> list) {
        super(context, c);
        this.c = c;
        this.list = list;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        alphaIndexer = new HashMap<String, Integer>();
        // Sized to the list; entries stay null except at the first index of each letter.
        // alphaIndexer and sections are filled only here, not when the list later changes.
        sections = new String[list.size()];
        // Record the first position of each initial letter
        for (int i = 0; i < list.size(); i++) {
            String currentStr = getAlpha(list.get(i).namePY);
            String previewStr = (i - 1) >= 0 ? getAlpha(list.get(i - 1).namePY)
                    : " ";
            // Example: namePY values "an", "bo", "bai" give A at 0 and B at 1, so alphaIndexer is
            // {A:0, B:1} and sections is [A, B, null].
            if (!previewStr.equals(currentStr)) {
                String name = getAlpha(list.get(i).namePY);
                alphaIndexer.put(name, i);
                sections[i] = name;
            }
        }
    }

    public void addContact(List<Contact> contacts) {
        list.addAll(contacts);
        notifyDataSetChanged();
    }

    public void setContact(List<Contact> contacts) {

        // Copies into a separate list first, so passing the adapter's own list still works;
        // clearing list directly would otherwise empty the source before it was copied.
        List<Contact> myList = new CopyOnWriteArrayList<Contact>();
        myList.addAll(contacts);
        list.clear();
        for (Contact c : myList) {
            list.add(c);
        }
        notifyDataSetChanged();

    }

    public void reset() {
        // Replaces the list with a new empty one without notifying, and drops the reference to the
        // list given to the constructor.
        list = new ArrayList<Contact>();
    }

    /**
     * Counts from the list, not the cursor. CursorAdapter.getView moves the cursor to the
     * requested position before bindView, so the cursor needs at least as many rows as the list.
     */
    public int getCount() {

        return list.size();

    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }

    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Inflated with no parent; the ViewHolder stored as the tag is what bindView reads back.
        View convertView = inflater.inflate(R.layout.contact_listview_item,
                null);

        ViewHolder holder = new ViewHolder();
        holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
        holder.name = (TextView) convertView.findViewById(R.id.name);
        holder.avatar = (SmartImageView) convertView.findViewById(R.id.avatar);
        holder.root = (LinearLayout) convertView.findViewById(R.id.root);
        convertView.setTag(holder);

        return convertView;
    }

    /**
     * bindView takes its row from this counter, which it sets from the cursor's position at the
     * start of each bind. The counter is shared by all instances.
     */
    private static int position = 0;

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();
        // The cursor has been moved to the row being bound, so its position is used as the list
        // index.
        position = cursor.getPosition();
        final Contact contact = list.get(position);
        holder.name.setText(contact.name);
        currentStr = getAlpha(list.get(position).namePY);
        String previewStr = (position - 1) >= 0 ? getAlpha(list
                .get(position - 1).namePY) : " ";
        // Show the letter header only for the first contact of each letter
        if (!previewStr.equals(currentStr)) {
            holder.alpha.setVisibility(View.VISIBLE);
            holder.alpha.setText(currentStr);
        } else {
            holder.alpha.setVisibility(View.GONE);
        }
        // Keeps the header view of the most recently bound row.
        alpha = holder.alpha;
        // A new listener is made on every bind and captures this row's contact. On tap the contact
        // is fetched again by emName from storage and passed as a Parcelable; nothing happens if
        // none is found.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contact == null) {
                    return;
                }
                Contact con = Contact.storage().fetchByEmName(contact.emName);
                if (con == null) {
                    return;
                }
                Intent intent = new Intent(context, ContactUI.class);
                intent.putExtra("contact", (Parcelable) con);
                context.startActivity(intent);
            }
        });


        // Reload the avatar only when the image url changed
        if (holder.imageUrl == null || !holder.imageUrl.equals(contact.avatar)) {
            ImageUtil.loader(context).displayImage(ImageUtil.dimension(contact.avatar, 200),
                    holder.avatar, getImageDisplayOptionsForLargeImage());
            holder.imageUrl = contact.avatar;
        }

        position++;
    }

    /**
     * Built once and reused: disk cache on, memory cache off, power-of-two subsampling and a 200
     * ms fade-in.
     */
    public DisplayImageOptions getImageDisplayOptionsForLargeImage() {
        if (displayImageOptions == null) {
            displayImageOptions = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(false)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .considerExifParams(false)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .displayer(new FadeInBitmapDisplayer(200)).build();
        }
        return displayImageOptions;
    }

    /**
     * Returns the uppercase first non-space character when it is an ASCII letter, otherwise "#".
     * Examples: "  zhang" gives "Z", "1abc" gives "#", and null or blank gives "#". Letters
     * outside A to Z, such as accented ones, also give "#".
     */
    private String getAlpha(String str) {
        String sortStr;
        if (str == null) {
            sortStr = "#";
        } else if (str.trim().length() == 0) {
            sortStr = "#";
        } else {
            char c = str.trim().substring(0, 1).charAt(0);
            Pattern pattern = Pattern.compile("^[A-Za-z]+");
            if (pattern.matcher(c + "").matches()) {
                sortStr = (c + "").toUpperCase();
            } else {
                sortStr = "#";
            }
        }
        return sortStr;
    }

    /**
     * Public and overwritten on each bind with the letter of the row just bound.
     */
    public String currentStr;

    /**
     * Holds a row's views plus the avatar url last loaded into it, so bindView can skip reloading
     * the same image.
     */
    private class ViewHolder {
        LinearLayout root;
        TextView alpha;
        TextView name;
        SmartImageView avatar;
        String imageUrl;

    }

}
