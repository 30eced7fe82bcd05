/*
 * Lists the user's earlier like or ignore decisions, with one row per History entry showing the
 * pair's age, school, avatar and a decision icon. The row's toggle button asks for confirmation
 * and then calls unType, which sends the opposite decision to the server through Api and drops the
 * row at once. Turning a like into a pass also calls deleteContact, which removes the contact both
 * remotely and locally and clears its chat conversation. pairHistoryUI is set only on the first
 * toggle click, so unType and deleteContact depend on that click having happened. Tapping a row
 * opens the pair's profile.
 */
package com.bravovex.ui.pair;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.model.Contact;
import com.bravovex.model.History;
import com.bravovex.model.Pair;
import com.bravovex.model.Talk;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.storage.ContactStorage;
import com.bravovex.ui.MainTabUI;
import com.bravovex.ui.ProfileUI;
import com.bravovex.ui.base.image.WebImageView;
import com.bravovex.ui.base.widget.CustomDialog;
import com.bravovex.ui.chat.ChatUI;
import com.bravovex.ui.chat.ExpandableListTestActivity;
import com.bravovex.ui.setting.CustomProgressDialog;
import com.easemob.chat.EMChatManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class PairHistoryAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Source of every row; getCount, getItem and getView read only this list.
	 */
	private List<History> historyList;
	private List<Pair> pairList;
	private PairHistoryUI pairHistoryUI;
	private static final String LIKE ="like";
	private static final String IGNORE ="ignore";

	public PairHistoryAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		historyList = new ArrayList<History>();
		pairList = new ArrayList<Pair>();
	}

	public void addPair(Pair[] pairs) {
		for (Pair pair : pairs)
			pairList.add(pair);
		
		notifyDataSetChanged();
	}
	
	public void addHistory(History[] historys){
		for (History history : historys)
			historyList.add(history);
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return historyList.size();
	}

	@Override
	public Object getItem(int position) {
		return historyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	class pairHolder {
		RelativeLayout pairHistoryItem;	
		ImageView liketype;
		ImageView nopetype;
		TextView pairAge;
		TextView pairUniversity;
		WebImageView avatar;
		ImageView unType;
		
	}
	
	/**
	 * The row is removed right after the request is sent, whatever the outcome. The callbacks
	 * still update type on the History object they hold.
	 */
	private void unType(int position){
		final History history =historyList.get(position);
		Api api = Api.get();
		// A like becomes a pass; any other type, including ignore, is sent as a like.
		if(LIKE.equals(history.type)){
			api.passFromHisotry(history.model.id, new ApiHandler() {
				
				@Override
				public void onSuccess(ApiResponse resp) {
					// A successful un-like also deletes the contact and its local chat data.
					history.type =IGNORE;
					// also remove the contact
					deleteContact(history.model.contactId, null);
					pairHistoryUI.progressDialog.dismiss();
				}
				
				@Override
				public void onNetworkFailre() {
					Toast.makeText(pairHistoryUI, R.string.network_error, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
						Throwable error) {
					Toast.makeText(pairHistoryUI, R.string.server_error, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onError(ApiResponse resp) {
					Toast.makeText(pairHistoryUI, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onComplete() {
					// The progress dialog shown by the confirm button is dismissed again one
					// second later, whatever the result.
					if (pairHistoryUI.progressDialog != null)
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								pairHistoryUI.progressDialog.dismiss();
							}
						}, 1000);
				}
			});
		}else{
			api.likeFromHisotry(history.model.id, new ApiHandler() {
				
				@Override
				public void onSuccess(ApiResponse resp) {
					history.type = LIKE;
					pairHistoryUI.progressDialog.dismiss();
				}
				
				@Override
				public void onNetworkFailre() {
					Toast.makeText(pairHistoryUI, R.string.network_error, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
						Throwable error) {
					Toast.makeText(pairHistoryUI, R.string.server_error, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onError(ApiResponse resp) {
					Toast.makeText(pairHistoryUI, resp.getErrorMessage(), Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onComplete() {
					if (pairHistoryUI.progressDialog != null)
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								pairHistoryUI.progressDialog.dismiss();
							}
						}, 1000);
				}
			});
		}
		historyList.remove(position);
		notifyDataSetChanged();
	}
	
	/**
	 * The contact is fetched before the request so its chat name is still available after local
	 * storage drops it.
	 */
	private void deleteContact(int id, String tag) {
		// do network request
		final CustomProgressDialog progressDialog = new CustomProgressDialog(
				pairHistoryUI);
		String message = pairHistoryUI.getString(R.string.progress_loading);
		progressDialog.setMessage(message);
		// If showing the dialog throws, the exception is only printed and the delete still goes
		// ahead.
		try {
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		final Contact c = Contact.fetch(id);
		Api api = Api.get();
		api.deleteContact(id, new ApiHandler() {

			@Override
			public void onSuccess(ApiResponse resp) {
				// do local cache
				Contact.storage();
				ContactStorage.delete(id);

				Talk.storage().delete(id);

				progressDialog.dismiss();
				// Flags the chat list to reload, then removes the conversation from the chat SDK
				// and reloads all conversations.
				ExpandableListTestActivity.refresh = true;
				EMChatManager.getInstance().deleteConversation(c.emName, false,
						true);
				EMChatManager.getInstance().clearConversation(c.emName);
				EMChatManager.getInstance().loadAllConversations();

				// The unread badge and chat list are updated through runOnUiThread so those view
				// changes run on the UI thread.
				pairHistoryUI.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshChatUnreadText();
						ChatUI.newInstance().refresh();

					}
				});
			}

			@Override
			public void onNetworkFailre() {
			}

			@Override
			public void onFailure(int statcode, Header[] headers, byte[] arr,
					Throwable err) {
			}

			@Override
			public void onError(ApiResponse resp) {
			}

			@Override
			public void onComplete() {

				progressDialog.dismiss();

			}

		});
	}

	public int getUnreadMsgCountTotal() {
		int unreadMsgCountTotal = 0;
		unreadMsgCountTotal = EMChatManager.getInstance().getUnreadMsgsCount();
		return unreadMsgCountTotal;
	}

	/**
	 * The chat tab badge shows the SDK's total unread count when it is above zero and is hidden
	 * otherwise.
	 */
	public void refreshChatUnreadText() {
		int unreadMessageCount = 0;
		
		if ((unreadMessageCount = getUnreadMsgCountTotal()) > 0) {
			MainTabUI.showUnread(R.id.main_tab_chat_unread_tv,
					unreadMessageCount);
		} else
			MainTabUI.hideUnread(R.id.main_tab_chat_unread_tv);
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final History history = historyList.get(position);
		final Pair pair =history.model;
		final pairHolder holder;
		// New rows cache their child views in a pairHolder tag, and recycled rows reuse it to skip
		// repeated findViewById calls.
		if (convertView == null) {

			convertView = mInflater.inflate(
					R.layout.pair_history_list_item, parent, false);
			holder = new pairHolder();
			holder.pairHistoryItem = (RelativeLayout) convertView.findViewById(R.id.pair_history_item);
			holder.liketype = (ImageView) convertView.findViewById(R.id.like_type);
			holder.nopetype = (ImageView) convertView.findViewById(R.id.nope_type);
			holder.pairAge = (TextView) convertView.findViewById(R.id.pair_age);
			holder.pairUniversity = (TextView) convertView
					.findViewById(R.id.pair_university);
			holder.avatar = (WebImageView) convertView
					.findViewById(R.id.avatar_pair);
			holder.unType = (ImageView) convertView.findViewById(R.id.un_type);
			convertView.setTag(holder);	
		} else {
			holder = (pairHolder) convertView.getTag();
		}
		
		holder.pairAge.setText(pair.age+"岁");
		// Requires each pair to have at least one picture; the first picture's URL is used as the
		// avatar.
		holder.avatar.setImageUrl(ImageUtil.dimension(pair.pictures.get(0).url,60));
		String school = pair.getSchool();
		if(school !=null)
			holder.pairUniversity.setText(school);
		else
			holder.pairUniversity.setText("");
		
		// The toggle shows the opposite action: a liked row gets the passed image, and an ignored
		// row gets the liked image.
		if(LIKE.equals(history.type)){
			holder.liketype.setVisibility(View.VISIBLE);
			holder.nopetype.setVisibility(View.GONE);
			holder.unType.setImageResource(R.drawable.btn_passed);
		}else if(IGNORE.equals(history.type)){
			holder.nopetype.setVisibility(View.VISIBLE);
			holder.liketype.setVisibility(View.GONE);
			holder.unType.setImageResource(R.drawable.btn_liked);
		}
		
		holder.unType.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The activity captured here is the one that unType and deleteContact later use
				// for toasts and dialogs.
				pairHistoryUI = (PairHistoryUI) v.getContext();
				CustomDialog.Builder builder = new CustomDialog.Builder(
						v.getContext());
				builder.setTitle(R.string.tip);
				if(history.type.equals(LIKE))
					builder.setMessage(R.string.like_to_un);
				else
					builder.setMessage(R.string.pass_to_like);
				builder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								pairHistoryUI.progressDialog.show();
								unType(position);
								dialog.dismiss();
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});
		
		holder.pairHistoryItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(v.getContext(), ProfileUI.class);
				intent.putExtra("type", "pmUser");
				// The cast means Pair must implement Parcelable for the profile screen to receive
				// it.
				intent.putExtra("contact", (Parcelable) pair);
				intent.putExtra("showId", pair.showId);
				v.getContext().startActivity(intent);
				
			}
		});

		return convertView;
	}

}
