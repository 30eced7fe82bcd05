/*
 * Binds each EMConversation to a chat_dialog_item row and reuses rows through a ViewHolder kept as
 * the view's tag. Each bind looks the contact up by the conversation's user name, falling back to
 * that name and the default avatar when no contact is found. The last message supplies the preview
 * text and time, and the unread count shows or hides a badge. Click and long-click listeners are
 * set on every bind, so each captures the row's current position and conversation.
 */
package com.bravovex.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.common.util.TimeUtil;
import com.bravovex.model.Contact;
import com.bravovex.model.Message;
import com.bravovex.ui.MainTabUI;
import com.bravovex.ui.base.image.SmartImageView;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.util.List;

/**
 * Rows of the chat tab's conversation list: the contact's avatar and name, the last message with
 * its time, and the unread count. A click opens the talk, a long click offers the delete actions.
 */
public class TalkListAdapter extends ArrayAdapter<EMConversation> {
	private LayoutInflater inflater;

	public TalkListAdapter(Context context, int resource, List<EMConversation> objects) {
		super(context, resource, objects);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a new row is inflated and has its views looked up; a recycled row brings its holder
		// in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chat_dialog_item, parent, false);
			holder = new ViewHolder();
			holder.unread = (TextView) convertView.findViewById(R.id.unread_num);
			holder.name = (TextView) convertView.findViewById(R.id.dialog_list_item_name);
			holder.message = (TextView) convertView.findViewById(R.id.dialog_list_item_msg);
			holder.time = (TextView) convertView.findViewById(R.id.dialog_list_item_time);
			holder.avatar = (SmartImageView) convertView.findViewById(R.id.avatar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final EMConversation conversation = getItem(position);
		// May be null when no contact matches the user name; the name and avatar below fall back
		// accordingly.
		Contact contact = Contact.fetchByEmName(conversation.getUserName());
		holder.name.setText(contact != null ? contact.name : conversation.getUserName());
		if (contact != null && contact.avatar != null) {
			// The avatar is requested through ImageUtil.dimension at 200, with default_avatar as
			// the fallback drawable.
			holder.avatar.setImageUrl(ImageUtil.dimension(contact.avatar, 200), R.drawable.default_avatar);
		} else {
			holder.avatar.setImageResource(R.drawable.default_avatar);
		}

		EMMessage last = conversation.getLastMessage();
		if (last != null) {
			// getIntAttribute yields 0 when the message carries no format attribute.
			if (last.getIntAttribute("format", 0) == Message.MessageFormat.STICKER.ordinal()) {
				// As Talk.saveLastInfo words a sticker.
				holder.message.setText(last.direct == EMMessage.Direct.SEND ? "[表情]" : "发来一个表情");
			} else if (last.getBody() instanceof TextMessageBody) {
				holder.message.setText(((TextMessageBody) last.getBody()).getMessage());
			} else {
				// A body that is neither a sticker nor text shows no preview, which also clears
				// text left by a recycled row.
				holder.message.setText("");
			}
			// The SDK keeps milliseconds; TimeUtil takes seconds.
			holder.time.setText(TimeUtil.formatChatTime((int) (last.getMsgTime() / 1000)));
		} else {
			// An empty conversation blanks both fields so a reused row does not keep another
			// conversation's text.
			holder.message.setText("");
			holder.time.setText("");
		}

		int unread = conversation.getUnreadMsgCount();
		// A count of zero hides the badge, so a recycled row drops the previous conversation's
		// count.
		if (unread > 0) {
			holder.unread.setText(String.valueOf(unread));
			holder.unread.setVisibility(View.VISIBLE);
		} else {
			holder.unread.setVisibility(View.GONE);
		}

		// The listeners are replaced on every bind, so a recycled row never opens the conversation
		// it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), TalkUI.class);
				intent.putExtra("emName", conversation.getUserName());
				getContext().startActivity(intent);
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The chat list on screen offers the actions and refreshes itself after them.
				ChatUI chatUI = (ChatUI) ((MainTabUI) getContext()).getSupportFragmentManager()
						.findFragmentById(R.id.chat_fragment);
				chatUI.showActions(getContext(), position, conversation);
				// Returning true consumes the long press, so no click follows it.
				return true;
			}
		});
		return convertView;
	}

	private static class ViewHolder {
		TextView unread;
		TextView name;
		TextView message;
		TextView time;
		SmartImageView avatar;
	}
}
