/*
 * Lists the replies of one forum floor, rendering each as a single styled line "name回复toName:
 * content" through the static renderReplyText. The floor comes from setFloor and may be null,
 * which gives an empty list; addNewReply appends to it in place. The row chosen by
 * setActivePosition is shaded grey and gets a long-click that asks the hosting ForumThreadUI to
 * delete or report that reply.
 */
package com.bravovex.ui.forum;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.model.ForumFloor;
import com.bravovex.model.ForumReply;

import java.util.ArrayList;

public class ForumReplyAdapter extends BaseAdapter {
	protected static final String TAG = "ForumReplyAdapter";
	/**
	 * Shared with callers: addNewReply changes its replies list and replyCount directly.
	 */
	public ForumFloor forumFloor;
	private LayoutInflater inflator;
	private int leftMargin = 0;
	/**
	 * -1 means no row is active.
	 */
	private int activePosition = -1;
	private int rightMargin = 0;

	public ForumReplyAdapter(Context context, View floorConvertView) {
		super();
		inflator = LayoutInflater.from(context);
	}

	public void setFloor(ForumFloor forumFloor) {
		this.forumFloor = forumFloor;
	}

    public void setActivePosition(int position) {
        this.activePosition = position;
    }
	class ViewHolder {
        TextView name;
        LinearLayout replyLinearlayout;
        SpannableString sp;
        String dateTime;
        Drawable d;
        ImageSpan span;
        SpannableString ss;
        ForumReply forumReply;
    }

	@Override
	public int getCount() {
		// Zero when there is no floor or no replies.
		return forumFloor != null && forumFloor.replies != null && forumFloor.replies.size() > 0 ? forumFloor.replies.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return forumFloor != null && forumFloor.replies != null && forumFloor.replies.size() > 0 ? forumFloor.replies.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflator.inflate(R.layout.forum_reply_item, null);
        }
        // Reached only for positions below getCount, which is non-zero only when a floor with
        // replies is set.
        final ForumReply forumReply = forumFloor.replies.get(position);
        final TextView contentText = (TextView) convertView.findViewById(R.id.content);
        renderReplyText(contentText, forumReply, leftMargin, rightMargin);

        // Rows other than the active one lose any long-click listener left on a recycled view and
        // go transparent.
        if (activePosition != position) {
            contentText.setOnLongClickListener(null);
            convertView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            contentText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The view's context must be a ForumThreadUI, or this cast throws.
                    ForumThreadUI forumThreadUI = (ForumThreadUI) (v.getContext());
                    // Permission 1 offers deleting the reply; any other value offers reporting it
                    // as a threadReply.
                    if (forumReply.permission == 1) {
                        forumThreadUI.showDelete(2, forumReply.id, R.string.delete_floor);
                    } else {
                        String id = String.valueOf(forumReply.id);
                        forumThreadUI.showReport("threadReply", id, R.string.report_reply);
                    }
                    // Returning false leaves the long-click unconsumed.
                    return false;
                }
            });
            convertView.setBackgroundColor(Color.rgb(225, 225, 225));
        }
        return convertView;
    }

    /**
     * Margins are written into the TextView's existing params, which must be
     * LinearLayout.LayoutParams.
     */
    public static void renderReplyText(final TextView contentText, final ForumReply forumReply, int leftMargin, int rightMargin) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentText.getLayoutParams();
        params.leftMargin = leftMargin;
        params.rightMargin = rightMargin;

        SpannableStringBuilder multiWord = new SpannableStringBuilder();
        String name = "";
        String toName = "";

        // Writes "楼主" into the reply model itself, so the author and addressee fields stay
        // replaced after rendering.
        if (forumReply.isLz) {
            forumReply.name = "楼主";
        }
        name = forumReply.name;
        if (forumReply.isToLz) {
            forumReply.toName = "楼主";
        }
        toName = forumReply.toName;

        // The 回复 part is added only for a non-empty addressee that differs from the author.
        if (toName != null && !toName.equals(name) && toName.length() > 0) {
            name = name.concat("回复".concat(toName));
        }

        name = name.concat(": ");

        SpannableString sname = new SpannableString(name);

        int mainTextColor = Color.rgb(80, 100, 160);

        // Example: name "A" and toName "B" give "A回复B: "; 0..1 gets the main colour, 1..3 (the
        // two-character 回复) grey, and if the addressee is 楼主, 3..5 the darker blue.
        sname.setSpan(new ForegroundColorSpan(mainTextColor), 0, forumReply.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (toName != null && !toName.equals(forumReply.name)) {
            sname.setSpan(new ForegroundColorSpan(Color.rgb(0x99, 0x99, 0x99)), forumReply.name.length(), forumReply.name.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (forumReply.isLz || forumReply.isToLz) {
            int color = Color.rgb(0x33, 0x43, 0xa6);
            if (forumReply.isLz) {
                sname.setSpan(new ForegroundColorSpan(color), 0, forumReply.name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (forumReply.isToLz) {
                sname.setSpan(new ForegroundColorSpan(color), forumReply.name.length() + 2, forumReply.name.length() + 2 + forumReply.toName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        SpannableString scontent = new SpannableString(forumReply.content);

        multiWord.append(sname);
        multiWord.append(scontent);

        contentText.setText(multiWord);

    }

    /**
     * Does nothing without a floor; otherwise creates the list if needed, appends, bumps
     * replyCount and refreshes the rows.
     */
    public void addNewReply(ForumReply newReply) {
        if (forumFloor != null) {
            if (forumFloor.replies == null) {
                forumFloor.replies = new ArrayList<ForumReply>();
            }
            forumFloor.replies.add(newReply);
            forumFloor.replyCount++;
            notifyDataSetChanged();
        }
    }

    public void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public void setRightMargin(int rightMargin) {
        this.rightMargin = rightMargin;
    }
}
