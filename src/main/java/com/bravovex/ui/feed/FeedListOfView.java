/*
 * A list-row view that inflates the trend_floor_item layout into itself and shows one FeedFloor:
 * avatar, time, text, floor number and reply count. Callers store the floor with setFeedFloor and
 * then call loadFloor, which reads that stored floor, so the two calls must come in that order.
 * Tapping the avatar opens ProfileUI with the floor's user id.
 */
package com.bravovex.ui.feed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.common.util.StringUtil;
import com.bravovex.common.util.TimeUtil;
import com.bravovex.model.FeedFloor;
import com.bravovex.ui.ProfileUI;
import com.bravovex.ui.base.image.CircularImage;

public class FeedListOfView extends LinearLayout {

    private TextView content, floorTv, time,replyCount;
    private FeedListAdapter feedListAdapter;
    public LinearLayout contentLayout;

    public FeedFloor floor;
    private int floorId;
    public boolean isloadMore;

    private CircularImage avatar;

    /**
     * Inflates with attachToRoot set to true, so the layout's views become children of this
     * LinearLayout and the findViewById lookups below search this view's own tree.
     */
    public FeedListOfView(FeedListAdapter adapter, Context context) {
        super(context);
        this.feedListAdapter = adapter;
        LayoutInflater.from(context).inflate(
                R.layout.trend_floor_item, this, true);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        content = (TextView) findViewById(R.id.description_tv);
        floorTv = (TextView) findViewById(R.id.floor);
        time = (TextView) findViewById(R.id.date);
        replyCount = (TextView) findViewById(R.id.reply_count);
        avatar = (CircularImage) findViewById(R.id.head_portrait_reply);
    }

    /**
     * Keeps the floor for loadFloor. floorId starts at 0, so it always ends up equal to the id of
     * the last floor passed in.
     */
    public void setFeedFloor(FeedFloor floor) {
        this.floor = floor;
        if (floorId != floor.id) {
            floorId = floor.id;

        }
    }

    /**
     * Reads the stored floor, so setFeedFloor must run first. Time, content and floor number are
     * written only when present, and the avatar only when its URL is non-empty, so a reused view
     * keeps its old values for those. The reply count is rewritten every time: 3 becomes "3回复" and
     * 0 clears it.
     */
    public void loadFloor() {
        if (StringUtil.isNotEmpty(floor.avatar)) {
            avatar.setImageUrl(floor.avatar+"!160");
            avatar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(),
                            ProfileUI.class);
                    intent.putExtra("uid", floor.userId);
                    getContext().startActivity(intent);
                }
            });
        }

        if (floor.time != 0) {
            time.setText(TimeUtil.formatForumTime(floor.time));
        }
        if(floor.content != null){
        	content.setText(floor.content);
        }
        if (floor.floorNum != 0) {
            // A floorNum of 5 shows as "[5楼]".
            floorTv.setText("[" + floor.floorNum + "楼]");
        }

        if (floor.replyCount > 0) {
            replyCount.setText(floor.replyCount+"回复");
        } else {
            replyCount.setText("");
        }
    }
}
