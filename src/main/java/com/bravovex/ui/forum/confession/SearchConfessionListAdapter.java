/*
 * Binds forum thread search results to a ListView using two row layouts: a regular row with
 * author, title, text, voice players and up to three thumbnails, and a full-width row for a thread
 * with one large image. getItemViewType picks the layout for each thread and records that choice
 * on the thread itself, and getView reads the flag to decide which builder runs. Each row's
 * ViewHolder remembers the id of the thread it shows, so a recycled row already bound to that
 * thread is returned untouched. Like and reply taps change the shared ForumThread objects and the
 * row views directly: a like is sent through Api, and a reply opens ForumThreadUI.
 */
package com.bravovex.ui.forum.confession;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.common.util.ScreenUtil;
import com.bravovex.common.util.TimeUtil;
import com.bravovex.model.ForumImage;
import com.bravovex.model.ForumThread;
import com.bravovex.model.ForumVoice;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.base.image.CircularImage;
import com.bravovex.ui.forum.ForumThreadUI;
import com.bravovex.ui.forum.ForumVoicePlayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class SearchConfessionListAdapter extends BaseAdapter {

    public static final String TAG = "ForumThreadAdapter";
    private LayoutInflater inflator;
    /**
     * Read by getItemViewType: a thread only switches to the full-width image layout while this is
     * true.
     */
    private boolean inWifi;

    public boolean isInWifi() {
        return inWifi;
    }

    public void setInWifi(boolean inWifi) {
        this.inWifi = inWifi;
    }


    private ConfessionListUI threadListUI;
    private List<ForumThread> forumThreadList;
    private Context context;
    /**
     * Built lazily and shared by both option getters, so whichever getter runs first builds the
     * one instance both return.
     */
    private DisplayImageOptions displayImageOptions;

    public SearchConfessionListAdapter(Context context, ConfessionListUI threadListUI) {
        inflator = LayoutInflater.from(context);
        forumThreadList = new ArrayList<ForumThread>();
        this.context = context;
        this.threadListUI = threadListUI;
    }


    /**
     * Appends in array order without checking for duplicates, then notifies the list so new rows
     * appear.
     */
    public void addThreads(ForumThread[] threads) {
        for (ForumThread thread : threads) {
            this.forumThreadList.add(thread);
        }
        this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        // The null check covers a list cleared through setForumThreadList(null).
        return (forumThreadList != null) ? forumThreadList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (forumThreadList != null) ? forumThreadList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns 1 for the full-width layout and 0 for the regular row. The choice sticks: once
     * singleLargeImage is set, the thread stays type 1 even if inWifi later turns false.
     */
    public int getItemViewType(int position) {
        ForumThread thread = forumThreadList.get(position);
        if (thread.singleLargeImage) {
            return 1;

        }
        // Example: one image, title "" and inWifi true gives type 1. A null title does not
        // qualify, because the length check is only reached for a non-null title.
        if (thread.images != null && thread.images.size() == 1 && thread.title != null && thread.title.length() == 0 && inWifi) {
            thread.singleLargeImage = true;
            return 1;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, matching the 0 and 1 returned above, so ListView recycles each layout only
        // into rows of the same kind.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ForumThread thread = forumThreadList.get(position);
        // Depends on the flag set in getItemViewType, which ListView calls for a position before
        // it asks for the view.
        if (thread.singleLargeImage) {
            return getViewForLargeImage(position, convertView, parent);
        }
        View curView;
        final ViewHolder holder;
        if (convertView == null) {
            curView = inflator.inflate(R.layout.forum_thread_list_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) curView.findViewById(R.id.title);
            holder.content = (TextView) curView.findViewById(R.id.content);
            holder.voicesLayout = (LinearLayout) curView.findViewById(R.id.thread_voices);
            holder.imagesLayout = (LinearLayout) curView.findViewById(R.id.thread_images);
            holder.opnionBar = (LinearLayout) curView.findViewById(R.id.opnion_bar);
            holder.likeLayout = (LinearLayout) curView.findViewById(R.id.like_layout);
            holder.likeImage = (ImageView) curView.findViewById(R.id.like_image);
            holder.replyLayout = (LinearLayout) curView.findViewById(R.id.reply);
            holder.likeCount = (TextView) curView.findViewById(R.id.like_count);
            holder.replyCount = (TextView) curView.findViewById(R.id.reply_count);
            holder.genderAndAddressOrDate = (TextView) curView.findViewById(R.id.gender_and_address_or_date);
            holder.avatar = (CircularImage) curView.findViewById(R.id.head_portrait_reply);
            holder.date = (TextView) curView.findViewById(R.id.date);
            holder.name = (TextView) curView.findViewById(R.id.name);
            curView.setTag(holder);

        } else {
            curView = convertView;
            holder = (ViewHolder) curView.getTag();
        }

        // Skips rebinding when the recycled row already shows this thread. The listeners attached
        // on that earlier bind are kept.
        if (holder.threadId == thread.id) {
            return curView;
        } else {
            holder.threadId = thread.id;
        }


        // Only the value 1 hides the author's avatar. Any other value loads the avatar from the
        // thread's URL.
        if (thread.isAnonymity == 1) {
            holder.avatar.setImageResource(R.drawable.anony_avatar);
        } else {
            holder.avatar.setImageUrl(thread.avatar);
        }
        holder.name.setText(thread.name);
        // Both the name and the date are rewritten on every bind, so a recycled row never keeps
        // the previous thread's text.
        holder.date.setText(" " + TimeUtil.getStandardDate(thread.time));


        // When a title is shown, the body text takes a lighter colour so the title stands out.
        // Without a title the body uses the normal content colour.
        if (thread.title != null && thread.title.length() > 0) {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(thread.title);
            holder.content.setTextColor(context.getResources().getColor(R.color.black_very_light));
        } else {
            holder.title.setVisibility(View.GONE);
            holder.content.setTextColor(context.getResources().getColor(R.color.text_content));
        }
        if (thread.content != null && thread.content.length() > 0) {
            holder.content.setVisibility(View.VISIBLE);
            holder.content.setText(thread.content);
        } else {
            holder.content.setVisibility(View.GONE);
        }
        // The same TextView shows the region when there is one and otherwise falls back to the
        // thread's date.
        if (thread.region != null && thread.region.length() > 0) {
            holder.genderAndAddressOrDate.setText("   " + thread.region);
        } else {
            holder.genderAndAddressOrDate.setText("   " + TimeUtil.getStandardDate(thread.time));
        }


        // Only gender 1 gets the boy icon. Every other value, including 0, gets the girl icon.
        if (thread.gender == 1) {
            holder.genderAndAddressOrDate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_pop_qz_boy, 0, 0, 0);
        } else {
            holder.genderAndAddressOrDate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_pop_qz_girl, 0, 0, 0);
        }


        // A zero count shows the "like" label instead of "0". onDisLike follows the same rule when
        // the count drops back to zero.
        if (thread.likeCount > 0) {
            holder.likeCount.setText(String.valueOf(thread.likeCount));
        } else {
            holder.likeCount.setText(R.string.like);
        }

        if (thread.replyCount > 0) {
            holder.replyCount.setText(String.valueOf(thread.replyCount));
        } else {
            holder.replyCount.setText(R.string.comment);
        }
        if (thread.liked == 1) {
            holder.likeImage.setBackgroundResource(R.drawable.ic_heart_liked);
        } else {
            holder.likeImage.setBackgroundResource(R.drawable.icon_hand_normal);
        }

        // Voice players are cleared before every bind, so renderVoices always builds fresh players
        // for this row.
        holder.voicesLayout.removeAllViews();
        if (thread.voices != null && thread.voices.size() > 0) {
            renderVoices(holder.voicesLayout, thread.voices);
            holder.voicesLayout.setVisibility(View.VISIBLE);
        } else {
            holder.voicesLayout.removeAllViews();
            holder.voicesLayout.setVisibility(View.GONE);
        }

        if (thread.images != null && thread.images.size() > 0) {
            // Image children are not cleared first: renderImages reuses existing ImageViews by
            // index and removes any extras.
            renderImages(holder.imagesLayout, thread.images);
            holder.imagesLayout.setVisibility(View.VISIBLE);

        } else {
            holder.imagesLayout.setVisibility(View.GONE);
            holder.imagesLayout.removeAllViews();
        }
        final ViewHolder clickHolder = holder;
        // Listeners are attached again on each bind so they capture this row's current thread and
        // holder.
        holder.likeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (thread.liked == 0) {
                    onLike(clickHolder, thread);
                } else if (thread.liked == 1) {
                    // Passes the regular row's empty-like icon. The full-width row passes its own
                    // icon instead.
                    onDisLike(clickHolder, thread, R.drawable.icon_hand_normal);
                }

            }

        });
        holder.replyLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onReply(thread);

            }

        });

        return curView;
    }

    /**
     * Works like getView but fills only the fields present in the full-width layout. Name, avatar,
     * title, content and voices are not shown here.
     */
    private View getViewForLargeImage(int position, View convertView, ViewGroup parent) {
        View curView;
        final ViewHolder holder;
        ForumThread thread = forumThreadList.get(position);
        if (convertView == null) {
            curView = inflator.inflate(R.layout.view_forum_thread_item_full_image, null);
            holder = new ViewHolder();
            holder.singleImage = (LinearLayout) curView.findViewById(R.id.single_image);
            holder.likeLayout = (LinearLayout) curView.findViewById(R.id.like_layout);
            holder.likeImage = (ImageView) curView.findViewById(R.id.like_image);
            holder.replyLayout = (LinearLayout) curView.findViewById(R.id.reply);
            holder.likeCount = (TextView) curView.findViewById(R.id.like_count);
            holder.replyCount = (TextView) curView.findViewById(R.id.reply_count);
            holder.genderAndAddressOrDate = (TextView) curView.findViewById(R.id.gender_and_address_or_date);

            curView.setTag(holder);

        } else {
            curView = convertView;
            holder = (ViewHolder) curView.getTag();
        }

        // Same shortcut as getView: a recycled row already bound to this thread id is returned as
        // it is.
        if (holder.threadId == thread.id) {
            return curView;
        } else {
            holder.threadId = thread.id;
        }

        if (thread.region != null && thread.region.length() > 0) {
            holder.genderAndAddressOrDate.setText("   " + thread.region);
        } else {
            holder.genderAndAddressOrDate.setText("   " + TimeUtil.getStandardDate(thread.time));
        }


        if (thread.gender == 1) {
            holder.genderAndAddressOrDate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_pop_qz_boy, 0, 0, 0);
        } else {
            holder.genderAndAddressOrDate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_pop_qz_girl, 0, 0, 0);
        }


        if (thread.likeCount > 0) {
            holder.likeCount.setText(String.valueOf(thread.likeCount));
        } else {
            holder.likeCount.setText(R.string.like);
        }

        if (thread.replyCount > 0) {
            holder.replyCount.setText(String.valueOf(thread.replyCount));
        } else {
            holder.replyCount.setText(R.string.comment);
        }
        if (thread.liked == 1) {
            holder.likeImage.setBackgroundResource(R.drawable.ic_heart_liked);
        } else {
            // This layout uses a different empty-like icon from the regular row's
            // icon_hand_normal.
            holder.likeImage.setBackgroundResource(R.drawable.ic_heart_empty);
        }


        renderLargeSingleImage(holder.singleImage, thread.images, thread);
        final ViewHolder clickHolder = holder;
        holder.likeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (thread.liked == 0) {
                    onLike(clickHolder, thread);
                } else if (thread.liked == 1) {
                    onDisLike(clickHolder, thread, R.drawable.ic_heart_empty);
                }

            }

        });
        holder.replyLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onReply(thread);

            }

        });

        return curView;
    }

    /**
     * Lays out at most three thumbnails side by side in portrait 3:4 boxes, reusing existing
     * children by index.
     */
    public void renderImages(LinearLayout layout, List<ForumImage> images) {
        int left = ScreenUtil.getScreenWidthInDp(context);
        int maxImageCount = 3;
        // Example: a width of 360 gives (360 - 60 - 30) / 3 - 15 = 75 per image, with a height of
        // 75 * 4 / 3 = 100.
        int imageWidth = (left - 60 - 30) / maxImageCount - 15;

        int x = 0;
        int childCount = layout.getChildCount();
        Log.d(TAG, ",Images count: " + images.size() + ", layout child count:" + layout.getChildCount());
        for (ForumImage image : images) {
            // Images with a zero dimension are skipped and do not count toward the three-image
            // cap.
            if (image.width == 0 || image.height == 0) {
                continue;
            }
            ImageView imageView;
            if (childCount > x) {
                imageView = (ImageView) layout.getChildAt(x);
                imageView.setImageDrawable(null);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView = new ImageView(context);
                // A new view gets the computed size and a 15 right margin. Reused views keep the
                // layout params they already have.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidth, (imageWidth * 4 / 3));
                layoutParams.rightMargin = 15;
                layout.addView(imageView, layoutParams);
            }
            // Clears the reused view to transparent so the previous thread's bitmap is not shown
            // while the new one loads.
            imageView.setImageResource(android.R.color.transparent);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Requests the image at the thumbnail width, so the loader fetches a size close to the
            // box.
            ImageUtil.loader(context).displayImage(
                    ImageUtil.dimension(image.url, imageWidth),
                    imageView,
                    getImageDisplayOptions()
            );
            Log.d(TAG, "display  a large image with url" + image.url);
            x++;
            if (x >= maxImageCount) {
                break;
            }
        }
        // No increment is needed here: each removal shifts the next child into index x, so the
        // loop removes every child after the last used one.
        while (x < layout.getChildCount()) {
            layout.getChildAt(x).setVisibility(View.GONE);
            layout.removeViewAt(x);
        }


    }

    /**
     * Builds the same options as getImageDisplayOptions and stores them in the same field, so both
     * methods return one shared instance.
     */
    public DisplayImageOptions getImageDisplayOptionsForLargeImage() {
        if (displayImageOptions == null) {
            this.displayImageOptions = new DisplayImageOptions.Builder().
                    resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(false)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .displayer(new FadeInBitmapDisplayer(1000)).build();
        }
        return this.displayImageOptions;
    }

    public DisplayImageOptions getImageDisplayOptions() {
        if (displayImageOptions == null) {
            this.displayImageOptions = new DisplayImageOptions.Builder().
                    resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(false)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .displayer(new FadeInBitmapDisplayer(1000)).build();
        }
        return this.displayImageOptions;
    }

    /**
     * Stacks the thread's images at full screen width, each one as tall as its aspect ratio
     * requires.
     */
    public void renderLargeSingleImage(LinearLayout layout, List<ForumImage> images, ForumThread thread) {
        int left = ScreenUtil.getScreenWidthInPx(context);
        int maxImageCount = 3;
        int imageWidth = left;
        int fixedWidth = 750;
        int x = 0;
        for (ForumImage image : images) {
            if (image.width == 0 || image.height == 0) {
                continue;
            }
            // Example: on a 1080-pixel-wide screen, a 600x400 image gets 400 * 1080 / 600 = 720
            // pixels of height.
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(
                            imageWidth,
                            (image.height * imageWidth / image.width)
                    );
            ImageView imageView;
            if (layout.getChildCount() > x) {
                imageView = (ImageView) layout.getChildAt(x);
                imageView.setImageDrawable(null);
                imageView.setLayoutParams(layoutParams);
            } else {
                imageView = new ImageView(context);
                // Only new views get the light grey background, which shows as a placeholder until
                // the bitmap fades in.
                imageView.setBackgroundColor(Color.rgb(240, 240, 240));
                imageView.setImageResource(android.R.color.transparent);
                layout.addView(imageView, layoutParams);
            }

            // Always requests the image at width 750, whatever the screen width, and uses the
            // large-image display options.
            ImageUtil.loader(context).displayImage(
                    ImageUtil.dimension(image.url, fixedWidth),
                    imageView,
                    getImageDisplayOptionsForLargeImage()
            );
            Log.d(TAG, "display  a large image with thread id:" + thread.id);
            x++;
            if (x > maxImageCount) {
                break;
            }
        }
        while (x < layout.getChildCount()) {
            layout.removeViewAt(x);
            x++;
        }
    }


    /**
     * Reuses existing children as ForumVoicePlayer by index and adds new players as needed. Called
     * from getView after the layout is cleared, so it always adds fresh players there.
     */
    public void renderVoices(LinearLayout layout, List<ForumVoice>
            voices) {
        int x = 0;
        for (ForumVoice voice : voices) {
            ForumVoicePlayer player;
            if (layout.getChildCount() > x) {
                player = (ForumVoicePlayer) layout.getChildAt(x);
            } else {
                player = new ForumVoicePlayer(layout.getContext());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = 0;
                layoutParams.bottomMargin = 10;
                layout.addView(player, layoutParams);
            }
            player.setVoice(voice);
            x++;
        }
        while (x < layout.getChildCount()) {
            layout.removeViewAt(x);
            x++;
        }
    }

    /**
     * 喜欢
     *
     * @param holder
     * @param thread
     */
    private void onLike(ViewHolder holder, ForumThread thread) {
        // Changes the local state right after sending the request. LikeApiHandler does not undo it
        // on error; it only shows a toast.
        if (thread.liked == 0) {
            Animation jumpAnimation = AnimationUtils.loadAnimation(context, R.anim.like_animation);
            holder.likeImage.startAnimation(jumpAnimation);
            Api api = Api.get();
            api.likeThread(thread.id, new LikeApiHandler());
            thread.liked = 1;
            // Updates the shared ForumThread so a later rebind of any row for this thread shows
            // the liked state and the new count.
            thread.likeCount++;
            holder.likeImage.setBackgroundResource(R.drawable.ic_heart_liked);
            holder.likeCount.setText(String.valueOf(thread.likeCount));
        }
    }

    /**
     * 取消赞
     *
     * @param holder
     * @param thread
     */
    private void onDisLike(ViewHolder holder, ForumThread thread, int resid) {
        // resid lets each layout restore its own empty-like icon.
        if (thread.liked == 1) {
            Animation jumpAnimation = AnimationUtils.loadAnimation(context, R.anim.like_animation);
            holder.likeImage.startAnimation(jumpAnimation);
            thread.liked = 0;
            thread.likeCount--;
            holder.likeImage.setBackgroundResource(resid);
            // Going back to zero shows the "like" label, matching how getView renders a thread
            // with no likes.
            if (thread.likeCount == 0) {
                holder.likeCount.setText(R.string.like);
            } else {
                holder.likeCount.setText(String.valueOf(thread.likeCount));
            }
        }
    }

    /**
     * 回复
     *
     * @param thread
     */
    protected void onReply(ForumThread thread) {
        // Stops all voice playback before leaving for the thread screen.
        ForumVoicePlayer.stopAll();
        Bundle bundle = new Bundle();
        bundle.putInt("id", thread.id);
        // The extras carry the thread id and reply = 1, which is what ForumThreadUI receives.
        bundle.putInt("reply", 1);
        Intent intent = new Intent(context, ForumThreadUI.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Stores the caller's list reference and does not notify. The caller must call
     * notifyDataSetChanged, and later addThreads calls append to that same list.
     */
    public void setForumThreadList(List<ForumThread> list) {
        this.forumThreadList = list;
    }

    /**
     * Swaps in a new empty list without notifying the ListView.
     */
    public void reset() {
        forumThreadList = new ArrayList<ForumThread>();
    }


    /**
     * Shared by both layouts; the full-width layout fills only some of these fields.
     */
    class ViewHolder {
        /**
         * Id of the thread last bound to this row, compared in getView to skip rebinding.
         */
        int threadId;
        TextView name;
        TextView date;
        public TextView genderAndAddressOrDate;
        CircularImage avatar;
        TextView title;
        TextView content;
        LinearLayout voicesLayout;
        LinearLayout imagesLayout;
        LinearLayout opnionBar;
        LinearLayout likeLayout;
        LinearLayout replyLayout;
        ImageView likeImage;
        TextView likeCount;
        TextView replyCount;
        LinearLayout singleImage;
    }


    /**
     * Reports like-request problems to the user as toasts through the adapter's context. Success
     * is only logged.
     */
    public class LikeApiHandler extends ApiHandler {


        @Override
        public void onSuccess(ApiResponse resp) {
            Log.d(TAG, "like thread success");

        }

        @Override
        public void onError(ApiResponse resp) {
            Toast.makeText(context, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
        }


        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete() {
        }


        @Override
        public void onNetworkFailre() {
            Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }
    }

}
