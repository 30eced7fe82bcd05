/*
 * Backs a list of User rows, binding each row's avatar, name, school, an age and gender line, and
 * a follow toggle button. FollowsUI appends pages through additem, supplies the shared progress
 * dialog, and receives results from the profile screen that rows open. A button click stores the
 * row index in acposition, shows the dialog and sends addFollow or delFollow. The reply later
 * reads acposition to update that user and finds the button again by its Integer position tag.
 * Each callback therefore applies its result to the row index held in acposition when the reply
 * arrives.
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

public class FollowsAdapter extends BaseAdapter {

    /**
     * Caches a row's child views so that getView looks them up only once per inflated row;
     * imageUrl remembers which avatar URL was last sent to the image loader for this row view.
     */
    static class ItemViewHolder {
    	ImageView avatar;
        TextView name;
        TextView school;
        TextView info;
        LinearLayout simple_info;
        String imageUrl;
    }
	
	/**
	 * Row index of the most recent follow-button click; the addFollow and delFollow callbacks use
	 * it to pick both the user and the button to update.
	 */
	private int acposition;
	private PullToRefreshLoadMoreListView listView;
	private ArrayList<User> users;
	private Context context;
	private DisplayImageOptions displayImageOptions;
	/**
	 * Holder of the row most recently bound by getView, reassigned on every call.
	 */
	ItemViewHolder holder;
	private Dialog progressDialog;
	/**
	 * Owning screen, used for its shared progressDialog, as the context for toasts, and to start
	 * the profile screen for a result.
	 */
	private FollowsUI FollowsUI;

	public FollowsAdapter(PullToRefreshLoadMoreListView listView,Context context,FollowsUI FollowsUI) {
		super();
		this.context = context;
		this.users = new ArrayList<User>();
		this.listView = listView;
		this.FollowsUI=FollowsUI;

	}

	@Override
	public int getCount() {

		return users.size();
	}

	/**
	 * Appends the users in order and notifies after every single add, so a page of n users
	 * triggers n notifications; an empty array changes nothing and sends no notification.
	 */
	public void additem(User[] user) {
        for (User tmp : user) {
        	users.add(tmp);
            this.notifyDataSetChanged();
    	}
	}
	
	/**
	 * Replaces the list with a new empty one without notifying, so callers that need an immediate
	 * redraw call notifyDataSetChanged themselves.
	 */
	public void reset() {
		users = new ArrayList<User>();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	public User getimgItem(int position) {
		return users.get(position);
	}
	public ArrayList<User> getalluser() {
		return users;
	}
	
	/**
	 * The id is the position itself, not the user's id.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}


	
    /**
     * Converts dp to pixels, rounding to the nearest pixel: 65 dp at density 1.5 gives 97.5 + 0.5
     * = 98.0, which becomes 98, and at density 2.0 it gives 130.5, truncated to 130.
     */
    public int Dp2Px(Context context, float dp) {
    	final float scale = context.getResources().getDisplayMetrics().density;
    	return (int) (dp * scale + 0.5f);
    }
    
    /**
     * Builds the options once and reuses them: the view is cleared before loading, images are
     * cached in memory and on disk, downsampled by powers of two, and shown with a 1500 ms
     * fade-in.
     */
    public DisplayImageOptions getImageDisplayOptionsForLargeImage() {
		if (displayImageOptions == null) {
			displayImageOptions = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(true).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(false)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.displayer(new FadeInBitmapDisplayer(1500)).build();

		}

		return displayImageOptions;
	}
    

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its holder as a tag, so only a new row is inflated and
		// has its children looked up.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.follows_listview_item,
					null);
			holder = new ItemViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.simple_info = (LinearLayout)convertView.findViewById((R.id.simple_info));
			holder.name = (TextView)convertView.findViewById(R.id.name);
			holder.info = (TextView)convertView.findViewById(R.id.info);
			holder.school = (TextView)convertView.findViewById(R.id.school);
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}

		String url = users.get(position).avatar;
		holder.avatar.setTag(url);
		// Reloads only when this row view last showed a different URL, so rebinding the same user
		// does not restart the fade-in; the request asks for an image sized to 65 dp in pixels.
		if (holder.imageUrl == null || !holder.imageUrl.equals(url)) {
			ImageUtil.loader(context).displayImage(ImageUtil.dimension(url,Dp2Px(context,65)), holder.avatar,getImageDisplayOptionsForLargeImage());
			holder.imageUrl = url;
		}
		// Listeners are reattached on every bind because a recycled view may now show a different
		// position, which the closure captures as the final parameter.
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toseeProfile(users.get(position).id,position);
				
			}
			
		});
		
		// Code 1 gets the male sign and 2 the female sign; any other code leaves it blank, so age
		// 20 with gender 0 shows "20岁, " followed by a tab.
		String gender = "";
		if(users.get(position).gender == 1){
			gender="♂";
		}else if(users.get(position).gender == 2){
			gender="♀";
		}
		
		
		holder.name.setText(users.get(position).name);
        holder.school.setText(users.get(position).school);
		holder.info.setText(users.get(position).age+"岁, \t"+gender);

		// 个人资料
		holder.simple_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toseeProfile(users.get(position).id,position);

			}

		});
		
		// The button is looked up on each bind rather than kept in the holder. Its Integer
		// position tag lets refreshItem and the network callbacks find it with findViewWithTag,
		// which matches tags by equals.
		final Button btn = (Button)convertView.findViewById(R.id.follows_state);

		btn.setTag(position);
		
		// 初始化关注按钮
		if(users.get(position).isFollow == 1){
			// A followed row shows the unfollow label in grey on the followed background.
			btn.setTag(position);
			btn.setText("取消关注");
			btn.setBackgroundResource(R.drawable.follow_shape);
			btn.setTextColor(Color.parseColor("#909090"));
			// On a followed row, a friend (isFriend == 1) gets a confirm dialog, and confirming
			// deletes and clears their chat conversation and sends the unfollow request. A
			// non-friend is unfollowed without a dialog.
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final boolean deleteMessage = true;
					User user = User.current();
					// Nothing is sent when there is no current user.
					if (user != null) {
						if (btn.getText() == "取消关注") {
							if (users.get(position).isFriend == 1) {
								// The clicked row is read back from the button tag and kept in
								// acposition until the delFollow reply.
								acposition = (Integer) btn.getTag();
								// Confirm clears the chat, shows the progress dialog and sends
								// delFollow. Cancel only closes the dialog.
								CustomDialog.Builder builder = new CustomDialog.Builder(
										context);
	
								builder.setMessage("取消关注会在联系人中删除！");
								builder.setTitle("是否取消关注？");
								builder.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													final DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
												// 取消关注
												EMChatManager.getInstance().deleteConversation(
														users.get(position).emName, false,
														deleteMessage);
												EMChatManager.getInstance().clearConversation(
														users.get(position).emName);// 清空与此人的所有聊天记录
												// Reloads all conversations from the chat SDK once
												// this contact's conversation has been deleted and
												// cleared.
												EMChatManager.getInstance()
														.loadAllConversations();
												// Shown before the request; the delFollow callbacks
												// dismiss it.
												FollowsUI.progressDialog.show();
												delFollow(users
														.get(position).showId);
											}
										});
								builder.setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
											}
										});
								builder.create().show();
							} else {
								acposition = (Integer) btn.getTag();
								FollowsUI.progressDialog.show();
								delFollow(users.get(position).showId);
							}
	
						} else {
							// Any other label sends a follow request for this row.
							acposition = (Integer) btn.getTag();
							FollowsUI.progressDialog.show();
							addFollow(users.get(position).showId);
						}
					}
										
				}

			});

		}else{
			// An unfollowed row shows the follow label in white. Its click handler is the same as
			// the followed row's, so after a follow reply relabels the button in place, the same
			// button can unfollow without a rebind.
			btn.setTag(position);
			btn.setText("关注");
			btn.setBackgroundResource(R.drawable.nofollow_shape);
			btn.setTextColor(Color.parseColor("#FFFFFF"));
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final boolean deleteMessage = true;
					User user = User.current();
					if (user != null) {
						if (btn.getText() == "取消关注") {
							if (users.get(position).isFriend == 1) {
								acposition = (Integer) btn.getTag();
								CustomDialog.Builder builder = new CustomDialog.Builder(
										context);
	
								builder.setMessage("取消关注会在联系人中删除！");
								builder.setTitle("是否取消关注？");
								builder.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													final DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
												// 取消关注
												EMChatManager.getInstance().deleteConversation(
														users.get(position).emName, false,
														deleteMessage);
												EMChatManager.getInstance().clearConversation(
														users.get(position).emName);// 清空与此人的所有聊天记录
												EMChatManager.getInstance()
														.loadAllConversations();
												FollowsUI.progressDialog.show();
												delFollow(users
														.get(position).showId);
											}
										});
								builder.setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
											}
										});
								builder.create().show();
							} else {
								acposition = (Integer) btn.getTag();
								FollowsUI.progressDialog.show();
								delFollow(users.get(position).showId);
							}
	
						} else {
							acposition = (Integer) btn.getTag();
							FollowsUI.progressDialog.show();
							addFollow(users.get(position).showId);
						}
					}
					
				}

			});
		}
		
		
	
		return convertView;
		
	}
	/**
	 * Applies a follow state returned from the profile screen: it stores isfollow on the user at
	 * acposition and restyles the button tagged with that position. The parameter shadows the
	 * field and leaves it unchanged, and findViewWithTag searches only the views currently
	 * attached to the list.
	 */
	public void refreshItem(int acposition,int isfollow) {
		Button btn = (Button) listView.findViewWithTag(acposition);
		
		users.get(acposition).isFollow = isfollow;
	
		if(isfollow == 1){		
			btn.setText("取消关注");
			btn.setBackgroundResource(R.drawable.follow_shape);
			btn.setTextColor(Color.parseColor("#909090"));
			
		}else{
			btn.setText("关注");
			btn.setBackgroundResource(R.drawable.nofollow_shape);
			btn.setTextColor(Color.parseColor("#FFFFFF"));
		}
	}

	

	/**
	 * Opens the profile screen for uid with request code 1 and passes the row position as a String
	 * extra; FollowsUI.onActivityResult reads back acposition and isfollow for that code.
	 */
	public void toseeProfile(int uid,int acposition) {
		Intent intent = new Intent(context, ProfileUI.class);
		intent.putExtra("uid", uid);
		intent.putExtra("acposition",String.valueOf(acposition));
		FollowsUI.startActivityForResult(intent, 1);
		
	}

	// 添加关注
	public void addFollow(final String showId) {
		// The result is applied to the row in acposition, not to a row looked up by showId.
		Api api = Api.get();
		// On success, row acposition is marked followed, its isFriend is set when that user
		// already follows back (isFan == 1), and the current user's followCount goes up by one.
		// Error, failure and network failure only log; onComplete closes the progress dialog.
		api.addFollowUser(showId, new ApiHandler() {
			public void onSuccess(ApiResponse resp) {
				User user = User.current();
				if (user != null) {
					Button btn = (Button) listView.findViewWithTag(acposition);
					btn.setText("取消关注");
					btn.setBackgroundResource(R.drawable.follow_shape);
					btn.setTextColor(Color.parseColor("#909090"));
					if (users.get(acposition).isFan == 1) {
						users.get(acposition).isFriend = 1;// 好友
					}
					users.get(acposition).isFollow = 1;// 已关注

					user.followCount += 1;
					// Rebinds the visible rows so that the changed isFollow selects the matching
					// button style on the next getView.
					FollowsAdapter.this.notifyDataSetChanged();
					FollowsUI.progressDialog.dismiss();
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

			// Dismissing here also closes the dialog on the error and failure paths, which only
			// log.
			public void onComplete() {
				FollowsUI.progressDialog.dismiss();
				Log.d("User", "onComplete");
			}
		});

	}

	// 取消关注
	public void delFollow(final String showId) {
		// On success, a friend row is first removed from local User storage by id and loses its
		// friend status; then the row is marked unfollowed, its button is restyled and the current
		// user's followCount drops by one.
		Api api = Api.get();
		api.delFollowUser(showId, new ApiHandler() {
			public void onSuccess(ApiResponse resp) {
				User user = User.current();
				if (user != null) {
					if (users.get(acposition).isFriend == 1) {
						User friendsId = users.get(acposition);

						User.storage().delete(users.get(acposition).id);

						users.get(acposition).isFriend = 0;
					}
					users.get(acposition).isFollow = 0;
					Button btn = (Button) listView.findViewWithTag(acposition);
					btn.setText("关注");
					btn.setBackgroundResource(R.drawable.nofollow_shape);
					btn.setTextColor(Color.parseColor("#FFFFFF"));
					user.followCount -= 1;
					FollowsAdapter.this.notifyDataSetChanged();

					FollowsUI.progressDialog.dismiss();
					Toast.makeText(context, "已取消关注", Toast.LENGTH_SHORT).show();
					// Raises the static refresh flag of ExpandableListTestActivity after the
					// unfollow.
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

			// Unlike addFollow, a network failure here shows a toast and closes the dialog itself.
			public void onNetworkFailre() {
				Toast.makeText(FollowsUI, R.string.the_current_network,
						Toast.LENGTH_SHORT).show();
				FollowsUI.progressDialog.dismiss();

			}

			public void onComplete() {
				// Checks isShowing first because onSuccess or onNetworkFailre may already have
				// dismissed the dialog.
				if (FollowsUI.progressDialog.isShowing()) {
					FollowsUI.progressDialog.dismiss();

				}
			}
		});

	}

}
