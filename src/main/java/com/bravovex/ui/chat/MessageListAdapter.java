/*
 * Binds a list of chat Messages to list rows for a single talk. Each row picks the send, receive
 * or system layout by message type, shows the avatar with a click-through to the profile, and
 * shows a time header for the first message or after a gap of at least five minutes. The row then
 * renders either text or a sticker, and a long press opens a dialog to resend, copy or delete. The
 * message list is shared by reference, so setMessageList must be called before the list queries
 * getCount, getItem and getView. MessageSender holds this adapter to refresh it and to append
 * system messages when a send fails.
 */
package com.bravovex.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.common.util.TimeUtil;
import com.bravovex.model.Message;
import com.bravovex.model.Talk;
import com.bravovex.model.User;
import com.bravovex.ui.ProfileUI;
import com.bravovex.ui.base.image.SmartImageView;
import com.ywqc.show.core.StickerInfo;
import com.ywqc.show.sdk.StickerImageView;
import com.ywqc.show.sdk.StickerTextView;

import java.util.List;
import java.util.regex.Pattern;

public class MessageListAdapter extends BaseAdapter {

    private static final String TAG = "MessageListAdapter";
    private Context context;
    /**
     * Matches bracketed runs of non-whitespace lazily, so "[a][b]" gives the two tokens "a" and
     * "b" rather than one match.
     */
    public static final Pattern SMILEY_PATTERN = Pattern.compile("\\[(\\S+?)\\]");
    /**
     * Held by reference from setMessageList, so changes made here and by the caller affect the
     * same list.
     */
    private List<Message> messageList;
    private LayoutInflater mInflater;
    private Talk talk;
    /**
     * Screen density used to turn dp into pixels, for example 100 dp at density 2.0 gives 200 px.
     */
    private float _density;

    /**
     * Cached views of a recycled row. avatarUrl and time remember the last values bound to the
     * row, so an unchanged avatar or time header is not set again. stickerImage is created on
     * demand and added to or removed from the content layout on each bind.
     */
    static class ViewHolder {
        ImageView imageView;
        StickerTextView contentText;
        LinearLayout datetimeLayout;
        SmartImageView avatar;
        TextView timeText;
        String avatarUrl;
        int time;
        ProgressBar progressBar;
        ImageView sendFailureImage;
        StickerImageView stickerImage;
    }

    public MessageListAdapter(Context context, Talk talk) {
        this.talk = talk;
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        _density = this.context.getResources().getDisplayMetrics().density;
    }
    
    /**
     * Drops up to 20 of the oldest messages from the front, but only while more than 20 remain: 25
     * messages leave 20, 50 leave 30, and 20 or fewer are untouched. It does not notify the list.
     */
    public void removeHeadMessage(){
    	int nRemoveNum = 20;
    	for(int i=0;messageList.size()>nRemoveNum&&i<nRemoveNum;++i)
    	{
    		messageList.remove(0);
    	}
    }

    public void setMessageList(List<Message> messageList) {
        this.messageList = messageList;
        this.notifyDataSetChanged();
    }

    /**
     * Appends without notifyDataSetChanged, so the caller must refresh the list, unlike the
     * indexed overload below.
     */
    public void addMessage(Message m) {
        messageList.add(m);
    }

    public void addMessage(int position, Message m) {
        messageList.add(position, m);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public Object getItem(int position) {
        Log.d(TAG, "getItem: " + position);
        return messageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        Log.d(TAG, "getItemId: " + position);
        Message m = (Message) getItem(position);
        // Uses the message id as the row id, or the position when the entry is null.
        return m != null ? m.id : position;
    }

    @Override
    public int getItemViewType(int position) {
        Message message = messageList.get(position);
        Log.d(TAG, "type: " + message.type);
        // The type ordinal is returned directly as the view type, so MessageType must keep its
        // ordinals within 0 to 3, the range set by getViewTypeCount.
        return message.type;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The previous message is needed only for the time-gap check below.
        Message lastMessage = null;
        if(position>=1)
        {
            lastMessage = messageList.get(position - 1);
        }
        final Message message = messageList.get(position);
        boolean self = message.isSelf();

        ViewHolder holder;
        // The ListView recycles rows per view type, so a recycled convertView already has the
        // layout that matches this message's type.
        if (convertView == null) {
            holder = new ViewHolder();

            if (message.type == Message.MessageType.SELF.ordinal()) {
                convertView = mInflater.inflate(R.layout.chat_msg_item_send, null);
            } else if (message.type == Message.MessageType.OTHER.ordinal()) {
                convertView = mInflater.inflate(R.layout.chat_msg_item_receive, null);
            } else if(message.type == Message.MessageType.SYSTEM.ordinal()) {
                convertView = mInflater.inflate(R.layout.chat_msg_item_system, null);
            }
            // A view that a layout lacks is returned as null; later steps check for null before
            // using these fields.
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.send_progress);
            holder.sendFailureImage = (ImageView) convertView.findViewById(R.id.send_failure_image);
            holder.avatar = (SmartImageView) convertView.findViewById(R.id.avatar);
            holder.timeText = (TextView) convertView.findViewById(R.id.datetime);
            holder.datetimeLayout = (LinearLayout) convertView.findViewById(R.id.datetime_layout);
            holder.contentText = (StickerTextView) convertView.findViewById(R.id.textView2);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only the user's own messages show a send status.
        if(self){
            renderMessageStatus(message, holder);
        }

        String url = null;
        if (holder.avatar != null) {
            // Clears the listener left by an earlier binding, so a recycled row doesn't keep the
            // previous row's profile action; system messages then have none.
            holder.avatar.setOnClickListener(null);
        }

        if (message.type == Message.MessageType.SELF.ordinal()) {
            final User user = User.current();
            url = user.getAvatar();
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ProfileUI.class);
                    intent.putExtra("contact", (Parcelable) user);
                    getContext().startActivity(intent);
                }
            });
        } else if (message.type == Message.MessageType.OTHER.ordinal()) {
            url = talk.getAvatarUrl();
            final int talkId = talk.id;
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ProfileUI.class);
                    intent.putExtra("contact", (Parcelable) talk.getContact());
                    // Passes both the talk's contact and the talk id to the profile screen.
                    intent.putExtra("contactId", talkId);
                    getContext().startActivity(intent);
                }
            });
        }

        if (url != null && holder.avatar != null) {
            // The avatar is reloaded only when the URL differs from the one stored in the holder;
            // a 200-size variant is requested, and default_avatar shows until it loads.
            if (!url.equals(holder.avatarUrl)) {
                url = ImageUtil.dimension(url, 200);
                holder.avatar.setImageUrl(url, R.drawable.default_avatar);
                holder.avatarUrl = url;
            }
        }


        // The header is shown for the first row, for any message already flagged showTime, or when
        // this message is at least 300 seconds after the previous one. For example, times 1000 and
        // 1250 differ by 250, so the header is hidden, while 1000 and 1300 differ by 300, so it is
        // shown. Setting the flag makes the header stay on later binds.
        if (holder.timeText != null) {
            if (!message.showTime) {
                if (lastMessage != null) {
                    int minutes = 5;
                    if (message.time - lastMessage.time < minutes * 60) {
                        holder.datetimeLayout.setVisibility(View.GONE);
                    } else {
                        holder.datetimeLayout.setVisibility(View.VISIBLE);
                        message.showTime = true;
                        // The time is reformatted only when the row last showed a different time.
                        if (holder.time != message.time) {
                            String str = TimeUtil.formatChatTime(message.time);
                            holder.timeText.setText(str);
                            holder.time = message.time;
                        }
                    }

                }
                else {
                    holder.datetimeLayout.setVisibility(View.VISIBLE);
                    message.showTime = true;
                    if (holder.time != message.time) {
                        String str = TimeUtil.formatChatTime(message.time);
                        holder.timeText.setText(str);
                        holder.time = message.time;
                    }
                }
            } else {
                holder.datetimeLayout.setVisibility(View.VISIBLE);
                if (holder.time != message.time) {
                    String str = TimeUtil.formatChatTime(message.time);
                    holder.timeText.setText(str);
                    holder.time = message.time;
                }
            }
        }


        // Resets the content area before binding: the text is hidden, long-click handlers are
        // dropped and any sticker view is removed, so a recycled row doesn't show the previous
        // message's content.
        ViewGroup contentLayout = (ViewGroup) convertView.findViewById(R.id.content_layout);
        if (holder.contentText != null) {
            holder.contentText.setVisibility(View.GONE);
            holder.contentText.setLongClickable(false);
            holder.contentText.setOnLongClickListener(null);
        }
        if (holder.stickerImage != null) {
            holder.stickerImage.setOnLongClickListener(null);
            contentLayout.removeView(holder.stickerImage);
        }

        if(message.format == Message.MessageFormat.STICKER.ordinal()) {
            // A sticker is a 100 dp square. Own messages insert it at child index 2 with a right
            // margin, and others at index 1 with a left margin, so these indexes depend on the
            // child order of the two layouts.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (100 * _density), (int) (100 * _density));
            if(holder.stickerImage == null) {
                holder.stickerImage = new StickerImageView(getContext(), null);
            }
            if (message.isSelf()) {
                lp.rightMargin = (int)(16 * _density);
                contentLayout.addView(holder.stickerImage, 2, lp);
            }else if(message.isOther()) {
                lp.leftMargin = (int)(16 * _density);
                contentLayout.addView(holder.stickerImage, 1, lp);
            }
            // The message content is the sticker id, and the context is cast to Activity, so the
            // adapter must be built with an Activity context here.
            StickerInfo stickerInfo = StickerInfo.stickerWithID((Activity)getContext(), message.getContent());
            holder.stickerImage.setSticker(stickerInfo);

            holder.stickerImage.setLongClickable(true);
            holder.stickerImage.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(50);

                    showActions(message);
                    // Returning false leaves the long click unconsumed, so other long-click
                    // handling can still run after the dialog opens.
                    return false;
                }
            });

        } else {
            if (holder.contentText != null) {
                holder.contentText.setVisibility(View.VISIBLE);
                holder.contentText.setText(message.getContent(), TextView.BufferType.SPANNABLE);
                // The holder forgets the sticker view, so a later sticker binding on this row
                // creates a new one.
                holder.stickerImage = null;

                holder.contentText.setLongClickable(true);
                final Message finalMessage = message;
                holder.contentText.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(50);

                        showActions(finalMessage);
                        return false;
                    }
                });
            }
        }

        return convertView;
    }


    /**
     * Shows the dialog first, then replaces its window content with the option layout and wires
     * the resend, copy and delete rows. The resend row is visible only for messages whose status
     * is SEND_FAILED.
     */
    protected void showActions(final Message m) {
        final android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(context).create();
        dlg.show();
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dlg.dismiss();
            }
        });
        Window window = dlg.getWindow();
        window.setContentView(R.layout.option_chat_message);

        int itemsResId;
        LinearLayout resendView = (LinearLayout)window.findViewById(R.id.resend);
        if (m.status == Message.MessageStatus.SEND_FAILED.ordinal()) {
            itemsResId = R.array.failed_message_actions;
            resendView.setVisibility(View.VISIBLE);
        } else {
            itemsResId = R.array.message_actions;
            resendView.setVisibility(View.GONE);
        }

        TextView resend = (TextView) window.findViewById(R.id.failed_message_actions);
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                resendMessage(m);
            }
        });

        TextView copy = (TextView) window.findViewById(R.id.copy);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                copyText(m);
            }
        });

        TextView delete = (TextView) window.findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                deleteMessage(m);
            }
        });
    }

    /**
     * The status becomes SENDING before the request, so the row updates at once; the new sender
     * gets this adapter so that its callbacks can refresh the list.
     */
    protected void resendMessage(Message message) {
        MessageSender sender = new MessageSender(context, this);
        message.updateStatus(Message.MessageStatus.SENDING);
        sender.send(message.dialogId, message);
        this.notifyDataSetChanged();
    }

    @SuppressLint("NewApi")
    protected void copyText(Message m) {
        String content = m.content;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(content);

            } else {
                android.content.ClipboardManager cmb = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(context.getResources().getString(R.string.message), content);
                cmb.setPrimaryClip(clip);
            }
        } catch (Exception e) {
        }

        Toast.makeText(context, R.string.copy_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes the message from the list and from storage, then cancels its request if one is still
     * in flight, and refreshes the list.
     */
    protected void deleteMessage(Message m) {
        messageList.remove(m);
        m.delete();

        MessageSender.cancel(m);
        this.notifyDataSetChanged();
    }

    /**
     * Needs both status views. The failure image appears only for SEND_FAILED, and the progress
     * bar is hidden in every branch.
     */
    private void renderMessageStatus(Message message, ViewHolder holder) {
        if (holder.progressBar != null && holder.sendFailureImage != null) {
            if (message.status == Message.MessageStatus.SENDING.ordinal()) {
                holder.progressBar.setVisibility(View.GONE);
                holder.sendFailureImage.setVisibility(View.GONE);
            } else if (message.status == Message.MessageStatus.SEND_FAILED.ordinal()) {
                holder.progressBar.setVisibility(View.GONE);
                holder.sendFailureImage.setVisibility(View.VISIBLE);
            } else {
                holder.progressBar.setVisibility(View.GONE);
                holder.sendFailureImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * MessageSender uses this context to start the login screen.
     */
    public Context getContext() {
        return context;
    }
}
