/*
 * Backs a list of FeedNotification rows: addNotifications appends items and triggers a redraw, and
 * getView binds each item into a recycled trend_notification_list_item row through a
 * NotificationViewHolder kept in the row's tag. Type 2 items show reply or floor text, and tapping
 * the content asks the hosting FeedNotificationUI to reply. Type 1 items show a random heart icon
 * with a like count and open FeedUI. Taps on the avatar and the name open ProfileUI with the
 * notifier's user id, and the picture thumbnail opens FeedUI. The context given to the constructor
 * inflates rows and also starts every screen these taps open.
 */
package com.bravovex.ui.feed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.common.util.ScreenUtil;
import com.bravovex.common.util.StringUtil;
import com.bravovex.common.util.TimeUtil;
import com.bravovex.model.FeedFloor;
import com.bravovex.model.FeedNotification;
import com.bravovex.model.FeedReply;
import com.bravovex.ui.ProfileUI;
import com.bravovex.ui.base.image.CircularImage;
import com.bravovex.ui.base.image.WebImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FeedNotificationAdapter extends BaseAdapter {
    private LayoutInflater inflator;
    /**
     * The adapter's backing data. getCount and getView read it directly, so any outside change
     * needs notifyDataSetChanged before the list shows it.
     */
    public List<FeedNotification> trendNotificationList;
    private Context context;

    private DisplayImageOptions displayImageOptions;

    /**
     * The 28 heart drawables that type 1 rows pick from at random.
     */
    private int[] pic = { R.drawable.colorheart_1, R.drawable.colorheart_2,
            R.drawable.colorheart_3, R.drawable.colorheart_4,
            R.drawable.colorheart_5, R.drawable.colorheart_6,
            R.drawable.colorheart_7, R.drawable.colorheart_8,
            R.drawable.colorheart_9, R.drawable.colorheart_10,
            R.drawable.colorheart_11, R.drawable.colorheart_12,
            R.drawable.colorheart_13, R.drawable.colorheart_14,
            R.drawable.colorheart_15, R.drawable.colorheart_16,
            R.drawable.colorheart_17, R.drawable.colorheart_18,
            R.drawable.colorheart_19, R.drawable.colorheart_20,
            R.drawable.colorheart_21, R.drawable.colorheart_22,
            R.drawable.colorheart_23, R.drawable.colorheart_24,
            R.drawable.colorheart_25, R.drawable.colorheart_26,
            R.drawable.colorheart_27, R.drawable.colorheart_28 };

    public FeedNotificationAdapter(Context context) {
        this.inflator = LayoutInflater.from(context);
        this.trendNotificationList = new ArrayList<FeedNotification>();
        this.context = context;
    }

    /**
     * Appends in array order and then notifies once for the whole batch. A null array throws
     * NullPointerException in the for-each, and null elements are stored as they are.
     */
    public void addNotifications(FeedNotification[] trendNotifications) {
        for (FeedNotification trendNotification : trendNotifications) {
            this.trendNotificationList.add(trendNotification);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Clears the data without notifyDataSetChanged, so the list keeps its old rows until the next
     * addNotifications or other notify call.
     */
    public void reset() {
        this.trendNotificationList.clear();
    }

    @Override
    public int getCount() {
        return trendNotificationList.size();
    }

    @Override
    public Object getItem(int position) {
        return trendNotificationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id refers to a different item once the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FeedNotification trendNotificaition = (FeedNotification) trendNotificationList
                .get(position);
        NotificationViewHolder holder;
        if (convertView == null) {
            convertView = inflator.inflate(
                    R.layout.trend_notification_list_item, null);

            holder = new NotificationViewHolder();
            holder.screenWidth = ScreenUtil.getScreenWidthInPx(context);
            holder.imageWidth = holder.screenWidth / 7;
            holder.imageView = new CircularImage(context);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.date = (TextView) convertView
                    .findViewById(R.id.date);
            holder.content = (TextView) convertView
                    .findViewById(R.id.description_tv);
            holder.like = (ImageView) convertView
                    .findViewById(R.id.like);
            holder.avatar = (CircularImage) convertView
                    .findViewById(R.id.head_portrait_reply);
            holder.itemLayout = (LinearLayout) convertView
                    .findViewById(R.id.root);

            holder.layout = (LinearLayout) convertView
                    .findViewById(R.id.layout);
            holder.likenum = (TextView) convertView
                    .findViewById(R.id.likecount);
            LinearLayout.LayoutParams layoutPara = (LinearLayout.LayoutParams) (holder.layout
                    .getLayoutParams());
            // Sizes the layout to one eighth of the screen width, with a height of 9/6 of that in
            // integer math. A 1080 px screen gives 135 px wide and 1215 / 6 = 202 px tall.
            holder.layout.measure(0, 0);
            int screenWidth = ScreenUtil.getScreenWidthInPx(context);
            int imageWidth = screenWidth / 8;
            layoutPara.width = imageWidth;
            layoutPara.height = imageWidth * 9 / 6;
            holder.layout.setLayoutParams(layoutPara);

            holder.image = (WebImageView) convertView
                    .findViewById(R.id.trend_images);

            holder.contentLayout = (LinearLayout) convertView
                    .findViewById(R.id.content);

            // Storing the holder lets recycled rows skip inflation and the lookups above.
            convertView.setTag(holder);
        } else {
            holder = (NotificationViewHolder) convertView.getTag();
        }

        final FeedFloor trendFloor = trendNotificaition.floor;
        final FeedReply trendReply = trendNotificaition.reply;

        // Type 2 hides the like views. Its text and reply target come from the reply when one
        // exists and from the floor otherwise. If both are null, the content text and click
        // handler stay as the recycled row had them.
        if (trendNotificaition.type == 2) {
            holder.like.setVisibility(View.GONE);
            holder.likenum.setVisibility(View.GONE);
            if (trendReply != null) {
                if (StringUtil.isNotEmpty(trendReply.content)) {
                    // Passing 0 removes the content view's background before the text is set.
                    holder.content
                            .setBackgroundResource(0);
                    holder.content.setText(trendReply.content);
                }

                // Copied into a final local so the listener can use it. The reply's id takes
                // priority over the floor's id as the reply target.
                final int toId = trendReply.id;
                holder.contentLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The cast needs the adapter's context to be a FeedNotificationUI. The
                        // click also reads picture.id, so the notification's picture must be
                        // non-null at that point.
                        FeedNotificationUI notices = (FeedNotificationUI) context;
                        notices.replyFeed(toId, trendNotificaition.picture.id,
                                trendNotificaition.name);
                    }
                });
            } else {
                if (trendFloor != null) {
                    if (StringUtil.isNotEmpty(trendFloor.content)) {
                        holder.content
                                .setBackgroundResource(0);
                        holder.content.setText(trendFloor.content);
                    }

                    final int toId = trendFloor.id;
                    holder.contentLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            FeedNotificationUI notices = (FeedNotificationUI) context;
                            notices.replyFeed(toId,
                                    trendNotificaition.picture.id,
                                    trendNotificaition.name);
                        }
                    });
                }
            }
        } else {
            // Types other than 1 and 2 change none of the content, like or like-count views, so
            // those keep the state of the item this row last showed.
            if (trendNotificaition.type == 1) {
                holder.content.setText(null);
                // A new Random is drawn on every bind, so the heart icon can change each time the
                // row scrolls back into view.
                holder.like
                        .setImageResource(pic[new Random().nextInt(pic.length)]);
                holder.like.setVisibility(View.VISIBLE);
                holder.likenum
                        .setText(String.valueOf(trendNotificaition.likeNum));
                holder.likenum.setVisibility(View.VISIBLE);
                // Marks the shared picture model as liked during binding, before any tap.
                trendNotificaition.picture.userLiked = 1;
                holder.contentLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, FeedUI.class);
                        // Sets floors to null on the shared picture object before putting it in
                        // the intent, so the extra carries no floors and the in-memory item loses
                        // them as well.
                        trendNotificaition.picture.floors = null;
                        intent.putExtra("trend", trendNotificaition.picture);
                        context.startActivity(intent);
                    }
                });
            }
        }

        // Each of the following fields is set only when present. Otherwise the row keeps whatever
        // value it already shows, except a missing avatar, which is cleared with its click handler.
        if (trendNotificaition.time != 0) {
            holder.date.setText(TimeUtil
                    .formatForumTime(trendNotificaition.time));
        }

        if (StringUtil.isNotEmpty(trendNotificaition.avatar)) {
            holder.avatar.setImageUrl(trendNotificaition.avatar+"!160");
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProfileUI.class);
                    intent.putExtra("uid", trendNotificaition.userId);
                    context.startActivity(intent);
                }
            });
        } else {
            // Clears the image and the handler so a recycled row does not show or open the
            // previous item's profile.
            holder.avatar.setImageUrl(null);
            holder.avatar.setOnClickListener(null);
        }

        // An empty name leaves both the previous text and the previous click handler on the row.
        if (StringUtil.isNotEmpty(trendNotificaition.name)) {
            holder.name.setText(trendNotificaition.name);
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProfileUI.class);
                    intent.putExtra("uid", trendNotificaition.userId);
                    context.startActivity(intent);
                }
            });
        }

            // Shows the thumbnail center-cropped from the picture URL with "!200" appended.
            // Tapping it opens FeedUI the same way a type 1 content tap does. A missing picture or
            // URL leaves the recycled row's image and handler in place.
            if (trendNotificaition.picture != null) {
                if (StringUtil.isNotEmpty(trendNotificaition.picture.url)) {
                    holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.image.setImageUrl(trendNotificaition.picture.url+"!200");
                    holder.image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, FeedUI.class);
                            trendNotificaition.picture.floors = null;
                            intent.putExtra("trend", trendNotificaition.picture);
                            context.startActivity(intent);
                        }
                    });
                }
            }
        return convertView;
    }

    /**
     * Both option getters share one cached field and build identical options. Whichever runs first
     * creates the instance, and both return it afterwards. The options reset the view before
     * loading, cache in memory and on disk, ignore EXIF data, downsample by powers of two and fade
     * in over 1500 ms.
     */
    public DisplayImageOptions getImageDisplayOptionsForLargeImage() {
        if (displayImageOptions == null) {
            displayImageOptions = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(false)
                    .imageScaleType(
                            ImageScaleType.IN_SAMPLE_POWER_OF_2).displayer(
                            new FadeInBitmapDisplayer(1500)).build();
        }
        return displayImageOptions;
    }

    public DisplayImageOptions getImageDisplayOptions() {
        if (displayImageOptions == null) {
            displayImageOptions = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(false)
                    .imageScaleType(
                            ImageScaleType.IN_SAMPLE_POWER_OF_2).displayer(
                            new FadeInBitmapDisplayer(1500)).build();
        }
        return displayImageOptions;
    }

    /**
     * Per-row cache of child views, kept in the row's tag so getView can rebind a recycled row
     * without new lookups.
     */
    class NotificationViewHolder {
        int trendId;
        CircularImage imageView;
        TextView name;
        TextView date;
        TextView content;
        ImageView like;
        WebImageView image;
        LinearLayout itemLayout;
        int imageWidth;
        int screenWidth;
        String imageUrl;
        CircularImage avatar;
        TextView likenum;
        public LinearLayout layout;
        LinearLayout contentLayout;
    }
}
