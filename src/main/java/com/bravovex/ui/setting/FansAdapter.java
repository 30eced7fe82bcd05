/*
 * Backs the fans list with one row per user: avatar, name, school, age with a gender sign, and a
 * follow button whose look follows isFollow. getView fills rows from the users list and tags each
 * button with its row position, so later code finds it with listView.findViewWithTag. A button
 * click stores that position in the shared acposition field, shows the owning FansUI's
 * progressDialog and calls addFollow or delFollow; their success callbacks read acposition to
 * update that row and the current user's followCount. acposition must therefore still name the
 * clicked row when the answer arrives. toseeProfile opens a profile screen whose result FansUI
 * applies through refreshItem.
 */
package com.bravovex.ui.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.storage.ContactStorage;
import com.bravovex.ui.ProfileUI;
import com.bravovex.ui.base.widget.CustomDialog;
import com.bravovex.ui.base.widget.PullToRefreshLoadMoreListView;
import com.bravovex.ui.chat.ExpandableListTestActivity;
import com.easemob.chat.EMChatManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

import org.apache.http.Header;

public class FansAdapter extends BaseAdapter {

    private PullToRefreshLoadMoreListView listView;
    /**
     * One holder field shared by every getView call; each call reassigns it to the holder of the
     * row being bound.
     */
    ItemViewHolder holder;
    /**
     * reset replaces this list with a new one rather than clearing it, so a list returned earlier
     * by getalluser keeps the old rows.
     */
    private ArrayList<User> users;
    private Context context;
    private DisplayImageOptions displayImageOptions;
    private FansUI fansUI;
    /**
     * Row index of the latest follow button click; the addFollow and delFollow callbacks read it
     * to pick the user and the button to update.
     */
    private int acposition;
    private Dialog progressDialog;

    public FansAdapter(PullToRefreshLoadMoreListView listView, Context context, FansUI fansUI) {
        this.context = context;
        users = new ArrayList<User>();
        this.listView = listView;
        this.fansUI = fansUI;
    }

    public int getCount() {
        return users.size();
    }

    /**
     * Each element is appended and notifyDataSetChanged is called once per element; an empty array
     * changes nothing and notifies nothing, and a null array throws NullPointerException in the
     * for-each.
     */
    public void additem(User[] ueses) {
        for (User tmp : ueses) {
            users.add(tmp);
            notifyDataSetChanged();
        }
    }


    /**
     * Does not notify the list; FansUI follows it with additem or notifyDataSetChanged in the same
     * callback.
     */
    public void reset() {
        users = new ArrayList<User>();
    }

    public Object getItem(int position) {
        return users.get(position);
    }

    public User getimgItem(int position) {
        return users.get(position);

    }

    public ArrayList<User> getalluser() {
        return users;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * findViewWithTag matches by equals, so the Integer position reaches only a follow button
     * (avatars carry String tags), and only while that row is attached to the list. An isfollow of
     * 1 gives the followed look; any other value gives the unfollowed look.
     */
    public void refreshItem(int acposition, int isfollow) {
        Button btn = (Button) listView.findViewWithTag(acposition);
        users.get(acposition).isFollow = isfollow;
        if (isfollow == 1) {
            btn.setText("取消关注");
            btn.setBackgroundResource(R.drawable.follow_shape);
            btn.setTextColor(Color.parseColor("#909090"));
        } else {
            btn.setText("关注");
            btn.setBackgroundResource(R.drawable.nofollow_shape);
            btn.setTextColor(Color.parseColor("#FFFFFF"));
        }
    }

    /**
     * Rounds to the nearest pixel: 65 dp at density 1.5 gives 97.5 + 0.5 = 98.0, so 98; at density
     * 2 it gives 130.5, cast down to 130.
     */
    public int Dp2Px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Built once and then shared by every row: memory and disk caching, power-of-two downsampling,
     * a 1500 ms fade-in, and the view cleared before each load.
     */
    public DisplayImageOptions getImageDisplayOptionsForLargeImage() {
        if (displayImageOptions == null) {
            displayImageOptions = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true).considerExifParams(false)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .displayer(new FadeInBitmapDisplayer(1500)).build();
        }
        return displayImageOptions;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row inflates the layout and keeps its views in a holder stored as the view's tag;
        // a recycled row reads the holder back instead of calling findViewById again.
        if (convertView == null) {
            // This a new view we inflate the new layout
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.follows_listview_item,
                    null);
            holder = new ItemViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.simple_info = (LinearLayout) convertView.findViewById(R.id.simple_info);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.info = (TextView) convertView.findViewById(R.id.info);
            holder.school = (TextView) convertView.findViewById(R.id.school);

            convertView.setTag(holder);

        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        /*------------------------------Loading headimg-----------------------------*/
        final String url = users.get(position).avatar;
        holder.avatar.setTag(url);
        // A fresh holder has a null imageUrl, so it always loads; a recycled row already showing
        // this url skips the reload. The request passes the url and the pixel size of 65 dp to
        // ImageUtil.dimension.
        if (holder.imageUrl == null || !holder.imageUrl.equals(url)) {
            ImageUtil
                    .loader(context)
                    .displayImage(
                            ImageUtil.dimension(url, Dp2Px(context, 65)),
                            holder.avatar, getImageDisplayOptionsForLargeImage());
            holder.imageUrl = url;
        }
        // Set again on every bind because the listener captures position, so a recycled view opens
        // the profile of the row it now shows.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toseeProfile(users.get(position).id, position);
            }

        });
        String gender = "";
        // Gender 1 gives ♂, 2 gives ♀, and any other value leaves the sign empty.
        if (users.get(position).gender == 1) {
            gender = "♂";
        } else if (users.get(position).gender == 2) {
            gender = "♀";
        }
        holder.name.setText(users.get(position).name);
        holder.school.setText(users.get(position).school);
        // For age 20 and gender 2 the text is "20岁, \t♀".
        holder.info
                .setText((users.get(position).age + "岁" + ", \t" ) + gender);
        holder.simple_info.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toseeProfile(users.get(position).id, position);
            }

        });

        // Not kept in the holder, so it is looked up on every bind; its tag is what addFollow,
        // delFollow and refreshItem use to find it again.
        final Button btn = (Button) convertView.findViewById(R.id.follows_state);

        btn.setTag(position);
        // The two branches set only the starting look; both install the same click logic, which
        // chooses unfollow or follow by the button's current text. That text is changed in place
        // by addFollow, delFollow and refreshItem, so one listener serves both directions after a
        // toggle.
        if (users.get(position).isFollow == 1) {
            btn.setTag(position);
            btn.setText("取消关注");
            btn.setBackgroundResource(R.drawable.follow_shape);
            btn.setTextColor(Color.parseColor("#909090"));
            btn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    User user = User.current();
                    // With no current user the click does nothing.
                    if (user != null) {
                        if (btn.getText() == "取消关注") {
                            /*------delfollow----------*/
                            if (users.get(position).isFriend == 1) {
                                // For a mutual follow, the chat conversation with this user is
                                // removed once the confirmation dialog is confirmed.
                                acposition = (Integer) btn.getTag();
                                // Passed as the last argument of deleteConversation.
                                final boolean deleteMessage = true;
                                CustomDialog.Builder builder = new CustomDialog.Builder(context);
                                builder.setMessage("取消关注会在联系人中删除！");
                                builder.setTitle("是否取消关注？");
                                builder.setPositiveButton(R.string.confirm,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Order on confirm: close the dialog, delete and
                                                // clear the chat conversation, reload all
                                                // conversations, and only then show progress and
                                                // send the unfollow request.
                                                dialog.dismiss();
                                                EMChatManager.getInstance()
                                                        .deleteConversation(
                                                                users.get(position).emName,
                                                                false, deleteMessage);
                                                EMChatManager.getInstance().clearConversation(
                                                        users.get(position).emName);
                                                // 重新获取所有会话,如果不做这一步,EMChatManager.getInstance()
                                                // .getAllConversations()将依然返回值为被删除会话的数据
                                                EMChatManager.getInstance().loadAllConversations();
                                                fansUI.progressDialog.show();
                                                delFollow(users.get(position).showId);

                                            }
                                        });
                                builder.setNegativeButton(R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Cancel only closes the dialog; acposition has
                                                // already been set to this row, and no request is
                                                // sent.
                                                dialog.dismiss();
                                            }
                                        });
                                builder.create().show();
                            } else {
                                // A user who is not a mutual friend is unfollowed at once, with no
                                // confirmation and no change to chat conversations.
                                acposition = (Integer) btn.getTag();
                                fansUI.progressDialog.show();
                                delFollow(users.get(position).showId);
                            }
                        } else {
                            /*-------addfollow----------*/
                            acposition = (Integer) btn.getTag();
                            fansUI.progressDialog.show();
                            addFollow(users.get(position).showId);
                        }
                    }
                }
            });
        } else {
            btn.setTag(position);
            btn.setText("关注");
            btn.setBackgroundResource(R.drawable.nofollow_shape);
            btn.setTextColor(Color.parseColor("#FFFFFF"));
            // Same click logic as the branch above, so a row that starts unfollowed can also
            // unfollow after a successful follow has changed its label.
            btn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    User user = User.current();
                    if (user != null) {
                        if (btn.getText() == "取消关注") {
                            /*------delfollow----------*/
                            if (users.get(position).isFriend == 1) {
                                acposition = (Integer) btn.getTag();
                                final boolean deleteMessage = true;
                                CustomDialog.Builder builder = new CustomDialog.Builder(context);
                                builder.setMessage("取消关注会在联系人中删除！");
                                builder.setTitle("是否取消关注？");
                                builder.setPositiveButton(R.string.confirm,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                                EMChatManager.getInstance()
                                                        .deleteConversation(
                                                                users.get(position).emName,
                                                                false, deleteMessage);
                                                EMChatManager.getInstance().clearConversation(
                                                        users.get(position).emName);
                                                // 重新获取所有会话,如果不做这一步,EMChatManager.getInstance()
                                                // .getAllConversations()将依然返回值为被删除会话的数据
                                                EMChatManager.getInstance().loadAllConversations();
                                                fansUI.progressDialog.show();
                                                delFollow(users.get(position).showId);

                                            }
                                        });
                                builder.setNegativeButton(R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.create().show();
                            } else {
                                acposition = (Integer) btn.getTag();
                                fansUI.progressDialog.show();
                                delFollow(users.get(position).showId);
                            }
                        } else {
                            /*-------addfollow----------*/
                            acposition = (Integer) btn.getTag();
                            fansUI.progressDialog.show();
                            addFollow(users.get(position).showId);
                        }
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Holds the views of one row so a recycled row skips findViewById; the follow button is not
     * kept here.
     */
    static class ItemViewHolder {
        ImageView avatar;
        LinearLayout simple_info;
        TextView name, school, info;
        /**
         * The url of the avatar, used to skip reloading an image that is already shown.
         */
        String imageUrl;
    }

    /**
     * The position is sent as a String extra and the user id as an int. Request code 1 is the one
     * FansUI.onActivityResult checks before calling refreshItem.
     */
    public void toseeProfile(int userid, int acposition) {
        Intent intent = new Intent(context, ProfileUI.class);
        intent.putExtra("uid", userid);
        intent.putExtra("acposition", String.valueOf(acposition));
        fansUI.startActivityForResult(intent, 1);
    }

    //  加关注
    public void addFollow(String otheruid) {

        // Follows the user and, on success, updates the row at acposition in place and the current
        // user's followCount. The error, failure and network callbacks only log; onComplete closes
        // the progress dialog whatever the outcome.
        Api api = Api.get();
        api.addFollowUser(otheruid, new ApiHandler() {
            public void onSuccess(ApiResponse resp) {
                User user = User.current();
                if (user != null) {
                    Button btn = (Button) listView.findViewWithTag(acposition);
                    btn.setText("取消关注");
                    btn.setBackgroundResource(R.drawable.follow_shape);
                    btn.setTextColor(Color.parseColor("#909090"));

                    // A fan whom the current user now follows becomes a mutual friend, so isFriend
                    // is set only when isFan is 1.
                    if (users.get(acposition).isFan == 1) {
                        users.get(acposition).isFriend = 1;
                    }

                    users.get(acposition).isFollow = 1;
                    // Changes only the count on the in-memory current User.
                    user.followCount++;
                    // Rebinding draws the row from the updated isFollow, matching the look already
                    // set on the button above.
                    notifyDataSetChanged();
                    // Closed here as well as in onComplete, so the dialog is gone before the toast
                    // appears.
                    fansUI.progressDialog.dismiss();
                    Toast.makeText(context, "已关注", Toast.LENGTH_SHORT).show();
                }
            }

            public void onError(ApiResponse resp) {
                Log.d("User", "onError");
            }

            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                Log.d("User", "onFailure");
            }

            public void onNetworkFailre() {
                Log.d("User", "onNetworkFailre");
            }

            public void onComplete() {
                fansUI.progressDialog.dismiss();
                Log.d("User", "onComplete");
            }
        });
    }

    //取消关注
    public void delFollow(String otheruid) {

        Api api = Api.get();
        // On success clears the row's follow state and lowers followCount; for a mutual friend it
        // also drops the contact. Errors and failures only log, a network failure shows a toast,
        // and onComplete closes the progress dialog if it is still showing.
        api.delFollowUser(otheruid, new ApiHandler() {
            public void onSuccess(ApiResponse resp) {

                User user = User.current();
                if (user != null) {
                    // Only a mutual friend is removed from ContactStorage, by user id, and loses
                    // isFriend; a one-way unfollow touches only isFollow.
                    if (users.get(acposition).isFriend == 1) {
                        User users_tmp = users.get(acposition);
                        User.storage();
                        ContactStorage.delete(users.get(acposition).id);
                        users.get(acposition).isFriend = 0;
                    }
                    users.get(acposition).isFollow = 0;
                    Button btn = (Button) listView.findViewWithTag(acposition);
                    btn.setText("关注");
                    btn.setBackgroundResource(R.drawable.nofollow_shape);
                    btn.setTextColor(Color.parseColor("#FFFFFF"));

                    // Lowers the count on the in-memory current User only.
                    user.followCount--;
                    notifyDataSetChanged();
                    fansUI.progressDialog.dismiss();
                    Toast.makeText(context, "已取消关注", Toast.LENGTH_SHORT).show();
                    // Raises the static refresh flag on ExpandableListTestActivity after each
                    // successful unfollow.
                    ExpandableListTestActivity.refresh = true;
                }
            }

            public void onError(ApiResponse resp) {
                Log.d("User", "onError");
            }

            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                Log.d("User", "onFailure");
            }

            // Unlike addFollow, a network failure here is shown to the user as a toast.
            public void onNetworkFailre() {
                Toast.makeText(fansUI, R.string.the_current_network,
                        Toast.LENGTH_SHORT).show();
            }

            public void onComplete() {
                // onSuccess may already have closed the dialog, so it is dismissed only if still
                // showing.
                if (fansUI.progressDialog.isShowing()) {
                    fansUI.progressDialog.dismiss();
                }
                Log.d("User", "onComplete");
            }
        });
    }
}
