/*
 * Shows the chat tab: a list of conversations from the EMChatManager store, ordered by newest last
 * message, with a network status bar and an action dialog for deleting a conversation. On first
 * view creation a background thread loads and sorts the conversations and posts them to hand,
 * which fills conversationList and sets a TalkListAdapter; the thread then requests the dialog
 * list from the server and stores each Talk and its Contact. refresh() reloads the same sorted
 * list on the calling thread and runs from onResume, PairSuccess events, the delete actions and
 * one activity result. A connectivity receiver is registered in onCreateView and onResume,
 * unregistered in onPause, and toggles the status bar.
 */
package com.bravovex.ui.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.event.PairSuccess;
import com.bravovex.model.Contact;
import com.bravovex.model.Model;
import com.bravovex.model.Talk;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.CommonFragment;
import com.bravovex.ui.MainTabUI;
import com.bravovex.ui.setting.CustomProgressDialog;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.Header;

public class ChatUI extends CommonFragment {
    public static final int REQ_OPEN_TALK = 1;
    public static final String TAG = ChatUI.class.getSimpleName();
    public static final int TAB_INDEX = 1;

    public static boolean refresh = false;
    /**
     * Static gate shared by all instances: the loader thread clears it while it runs and sets it
     * again at the end, and onCreateView starts a loader only while it is true, so a view created
     * during a load skips its own.
     */
    public static boolean trun_flag = true;
    private BroadcastReceiver connectionReceiver;
    /**
     * Passed as the third argument of deleteConversation; the delete-conversation action sets it
     * false and the delete-message action sets it true before the call.
     */
    private boolean deleteMessage;
    private boolean handled;

    private Button contactBtn;
    private static LayoutInflater inflater;
    /**
     * Backing list given to every TalkListAdapter built here; it is cleared and refilled in place
     * rather than replaced, so an existing adapter sees new contents after notifyDataSetChanged.
     */
    public List<EMConversation> conversationList = new ArrayList<EMConversation>();
    public static EMMessage message;
    public LinearLayout errorItem;
    public TextView errorText;
    private View view;
    /**
     * Static, so hand and refresh() bind to the list from whichever instance created its view
     * last.
     */
    private static ListView talkListView;
    private TextView mEmpty;
    private CustomProgressDialog progressDialog;
    private Thread t;
    private Thread thread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static ChatUI newInstance() {
        ChatUI chatUI = new ChatUI();
        return chatUI;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is inflated once per fragment instance and kept. On later calls it is only
        // detached from its old parent so it can be returned again, and the listeners, loader
        // thread, footer and EventBus registration are not set up a second time.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.activity_chat, null);
            errorItem = (LinearLayout) view.findViewById(R.id.net_status_bar);
            errorText = (TextView) errorItem
                    .findViewById(R.id.net_status_bar_info_top);
            talkListView = (ListView) view.findViewById(R.id.dialog_listview);
            mEmpty = (TextView) view.findViewById(R.id.empty);

            contactBtn = (Button) view.findViewById(R.id.button_two);
            contactBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ExpandableListTestActivity.class);
                    getActivity().startActivity(intent);
                }
            });

            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            // Loads the local conversations and hands them to the UI thread before the network
            // request, so the list can appear without waiting on the server.
            t = new Thread(new Runnable() {
                @Override
                public void run() {
                    trun_flag = false;
                    List<EMConversation> loaded = loadConversationsWithRecentChat();
                    // The list view is not touched here. hand is bound to the looper of the thread
                    // that constructed this fragment, and the list is filled and the adapter set there.
                    Message msg = hand.obtainMessage(REQ_OPEN_TALK, loaded);
                    hand.sendMessage(msg);
                    fetchTalkListFromServer();
                    trun_flag = true;
                }
            });

            if (trun_flag)
                t.start();

            // The conversation message is read from the arguments only when state is being
            // restored.
            if (savedInstanceState != null && getArguments() != null) {
                message = getArguments().getParcelable("message");
            }

            talkListView.setEmptyView(mEmpty);
            talkListView.setCacheColorHint(0);
            talkListView.setVerticalScrollBarEnabled(false);
            // The footer is added here, before hand or refresh() sets any adapter, and is passed
            // as not selectable.
            talkListView.addFooterView(inflater.inflate(
                    R.layout.chat_dialog_item_last, null), null, false);
            // Registered only on this first-inflation path; both onDestroyView and onDestroy
            // unregister.
            EventBus.getDefault().register(this);
        }
        // Overwrites the static inflater on every call, including calls that reuse the kept view.
        this.inflater = inflater;
        // Does nothing if a receiver already exists or the fragment is not attached.
        enableNetworkCheck();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // isConflict is written by onSaveInstanceState below.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean("isConflict", false))
            return;

    }

    // Binds the loaded conversations to the list on the UI thread
    Handler hand = new Handler() {
        // Each message builds a new adapter over the shared conversationList.
        public void handleMessage(android.os.Message msg) {
            // A null msg.obj leaves the current list contents in place but still builds and sets a
            // fresh adapter.
            super.handleMessage(msg);
            switch (msg.what) {
                case REQ_OPEN_TALK:
                    if (conversationList != null) {
                        if (msg.obj != null) {
                            conversationList.clear();
                            conversationList.addAll((List<EMConversation>) msg.obj);
                        }
                        talkListAdapter = new TalkListAdapter(MainTabUI.instance(), 1, conversationList);
                        if (talkListView != null && talkListAdapter != null) {
                            talkListView.setAdapter(talkListAdapter);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Keeps only conversations with at least one message, pairs each with its last message time,
     * sorts newest first and returns the conversations alone in a new list. Empty conversations
     * never appear. If sorting throws, the failure is only printed and the pairs keep the map's
     * iteration order.
     */
    private List<EMConversation> loadConversationsWithRecentChat() {
        Hashtable<String, EMConversation> conversations = EMChatManager
                .getInstance().getAllConversations();

        List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();

        // Iterating a Hashtable's values view is not atomic; holding the table's monitor keeps its
        // own synchronized methods from changing it during the loop.
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                if (conversation.getAllMessages() != null
                        && conversation.getAllMessages().size() != 0) {

                    String.valueOf(conversation.getLastMessage().getMsgTime());
                    Log.d("", String.valueOf(conversation.getLastMessage().getMsgTime()));

                    sortList.add(new Pair<Long, EMConversation>(conversation
                            .getLastMessage().getMsgTime(), conversation));
                }
            }
        }
        try {

            sortConversationByLastChatTime(sortList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<EMConversation> list = new ArrayList<EMConversation>();
        for (Pair<Long, EMConversation> sortItem : sortList) {
            list.add(sortItem.second);
        }
        return list;
    }

    /**
     * Orders pairs by timestamp, descending: times 100, 300, 200 become 300, 200, 100.
     * Collections.sort is stable, so equal times keep their collected order.
     */
    private void sortConversationByLastChatTime(
            List<Pair<Long, EMConversation>> conversationList) {
        Collections.sort(conversationList,
                new Comparator<Pair<Long, EMConversation>>() {
                    @Override
                    public int compare(final Pair<Long, EMConversation> con1,
                            final Pair<Long, EMConversation> con2) {

                        // Compares the unboxed values; == on two Long objects would compare
                        // references.
                        if (con1.first.longValue() == con2.first.longValue()) {
                            return 0;
                        } else if (con2.first > con1.first) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }

                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        // The list is emptied and the adapter notified before the adapter is dropped, so the list
        // view is not left showing stale rows.
        conversationList.clear();
        if (talkListAdapter != null) {
            talkListAdapter.notifyDataSetChanged();
        }
        talkListAdapter = null;
        // Cleared so showStatusView looks the bar up again in the current view.
        netStatusLayout = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        enableNetworkCheck();
        refresh();
        MobclickAgent.onPageStart("Chat");
        updateUnreadLabel();
        EMChatManager.getInstance().activityResumed();
    }

    /**
     * Showing or hiding a fragment does not run its lifecycle callbacks, so they are called
     * directly to make the receiver and page tracking follow visibility.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            onPause();
        } else {
            onResume();
        }
    }

    /**
     * Parses the "dialogs" array from the response into Talk objects. For each talk with a
     * contact, it sets toId and emName from the contact, zeroes unreadCount and lastTime, inserts
     * the talk, then reads the contact again and inserts it. The list view is not touched. Error
     * and failure callbacks only log, and the network-failure and completion callbacks do nothing.
     */
    private void fetchTalkListFromServer() {
        Api api = Api.get();
        api.fetchDialogList(new ApiHandler() {
            @Override
            public void onNetworkFailre() {

            }

            @Override
            public void onSuccess(ApiResponse resp) {
                String dialogsJSON = resp.getResultString("dialogs");
                Talk[] dialogs = Model.gson().fromJson(dialogsJSON,
                        Talk[].class);
                if (dialogs != null && dialogs.length > 0) {
                    for (int i = 0; i < dialogs.length; i++) {
                        Talk dialog = dialogs[i];
                        Contact contact = dialog.getContact();
                        if (contact != null) {
                            dialog.toId = contact.getId();
                            dialog.unreadCount = 0;
                            dialog.lastTime = 0;
                            dialog.emName = contact.getEmName();
                            dialog.insert();
                            contact = dialog.getContact();
                            if (contact != null) {
                                contact.insert();
                            }
                        }
                    }
                }

            }

            @Override
            public void onError(ApiResponse resp) {
                Log.e(TAG, resp.getErrorMessage());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                // A null body is logged as an empty string.
                Log.e(TAG, responseBody == null ? "" : new String(responseBody));
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering needs getActivity(), so it is skipped once detached. The field is cleared
        // either way, so the next enableNetworkCheck builds and registers a new receiver.
        if (connectionReceiver != null && isAdded()) {
            getActivity().unregisterReceiver(connectionReceiver);
        }
        connectionReceiver = null;
        MobclickAgent.onPageEnd("Chat");
        t = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        conversationList.clear();
        if (talkListAdapter != null) {
            talkListAdapter.notifyDataSetChanged();
        }
        talkListAdapter = null;
        netStatusLayout = null;
    }

    /**
     * Creates and registers at most one receiver at a time; the null check stops double
     * registration, since both onCreateView and onResume call this. The connectivity broadcast is
     * sticky, so registering delivers the current state at once and the bar is set immediately.
     */
    private void enableNetworkCheck() {
        if (connectionReceiver == null && isAdded()) {
            connectionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The broadcast can arrive after the fragment is detached, when getActivity()
                    // would give no activity.
                    if (isAdded()) {
                        ConnectivityManager connectMgr = (ConnectivityManager) getActivity()
                                .getSystemService(
                                        Context.CONNECTIVITY_SERVICE);
                        NetworkInfo mobNetInfo = connectMgr
                                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        NetworkInfo wifiNetInfo = connectMgr
                                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        // Missing mobile network info counts as not connected, as on devices without
                        // a mobile radio. The bar hides when either network is connected.
                        if ((mobNetInfo != null && mobNetInfo.isConnected())
                                || (wifiNetInfo != null && wifiNetInfo.isConnected())) {
                            hideStatusView();
                            Log.i(TAG, "~~~~~~~~~~~~~~~~~~~connect");
                        } else {
                            showStatusView();
                            Log.i(TAG, "~~~~~~~~~~~~~~~~~~~unconnect");
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(connectionReceiver, intentFilter);
        }
    }

    /**
     * Acts only when the event carries a talk list and an adapter already exists. refresh() is
     * posted to the main looper because EventBus delivers onEvent on the posting thread.
     */
    public void onEvent(PairSuccess event) {
        if (event.talkList != null && talkListAdapter != null) {
            new Handler(getActivity().getMainLooper()).post(new Runnable() {
                public void run() {
                    refresh();
                }
            });
            if (talkListView != null)
                talkListView.setSelection(-1);
        }

    }

    /**
     * Reloads synchronously on the calling thread. An existing adapter is reused and set again;
     * one is built only when none exists. An IllegalStateException from setAdapter is only logged,
     * and notifyDataSetChanged still runs.
     */
    public void refresh() {
        conversationList.clear();
        conversationList.addAll(loadConversationsWithRecentChat());
        if (talkListAdapter == null && conversationList != null) {
            talkListAdapter = new TalkListAdapter(MainTabUI.instance(), 1, conversationList);
        }
        try {
            if (talkListView != null) {
                talkListView.setAdapter(talkListAdapter);
            }
        } catch (IllegalStateException e) {
            Log.d("", e.toString());
        }
        talkListAdapter.notifyDataSetChanged();
    }

    public void updateUnreadLabel() {

        getUnreadMsgCountTotal();
    }

    /**
     * Total unread count across conversations, as reported by EMChatManager.
     */
    public int getUnreadMsgCountTotal() {
        return EMChatManager.getInstance().getUnreadMsgsCount();
    }

    /**
     * show() runs before setContentView because the dialog's window content is created when it is
     * first shown. The title is the contact name found by the conversation's user name and stays
     * at the layout's default when there is no match. Both actions delete through EMChatManager,
     * reload the list and cast context to MainTabUI to update its unread text, so context must be
     * a MainTabUI.
     */
    public void showActions(Context context, int position, final EMConversation conversation) {
        if (conversation != null) {
            final android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(context).create();
            dlg.show();
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    dlg.dismiss();
                }
            });

            Window window = dlg.getWindow();

            window.setContentView(R.layout.option_talk_item);

            TextView talkTv = (TextView) window.findViewById(R.id.talk_id);
            Contact contact = Contact.fetchByEmName(conversation.getUserName());
            if (contact != null)
                talkTv.setText(contact.name);
            handled = false;

            deleteMessage = false;
            TextView delete_conversation = (TextView) window.findViewById(R.id.delete_conversation);
            delete_conversation.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(android.view.View v) {
                    dlg.dismiss();
                    deleteMessage = false;
                    handled = true;
                    EMChatManager.getInstance().deleteConversation(conversation.getUserName(), conversation.isGroup(), deleteMessage);
                    refresh();

                    ((MainTabUI) context).refreshChatUnreadText();
                }
            });

            TextView delete_message = (TextView) window.findViewById(R.id.delete_message);
            delete_message.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(android.view.View v) {
                    dlg.dismiss();
                    deleteMessage = true;
                    handled = true;
                    EMChatManager.getInstance().deleteConversation(conversation.getUserName(), conversation.isGroup(), deleteMessage);
                    // This action also clears the conversation after deleting it.
                    EMChatManager.getInstance().clearConversation(conversation.getUserName());
                    refresh();

                    ((MainTabUI) context).refreshChatUnreadText();
                }
            });
        }
    }

    /**
     * Opens TalkUI for the talk's contact by its emName; dialog._contact must be non-null.
     */
    public static void openDialog(Context context, Talk dialog) {
        Intent toChatIntent = new Intent(context, TalkUI.class);
        toChatIntent.putExtra("emName", dialog._contact.emName);
        context.startActivity(toChatIntent);
    }


    private View netStatusLayout;

    /**
     * Looks the bar up lazily in the current view, so getView() must be non-null when this runs. A
     * click on the bar opens the system settings screen.
     */
    private void showStatusView() {
        if (netStatusLayout == null) {
            netStatusLayout = (LinearLayout) getView().findViewById(R.id.net_status_bar);
            netStatusLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(
                            Settings.ACTION_SETTINGS), 0);
                }
            });
        }
        netStatusLayout.setVisibility(View.VISIBLE);
    }

    private void hideStatusView() {
        if (netStatusLayout != null)
            netStatusLayout.setVisibility(View.GONE);
    }

    private TalkListAdapter talkListAdapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes only on RESULT_OK for request code 2131; the settings screen opened from the
        // status bar uses code 0, so it does not trigger this.
        if (resultCode == Activity.RESULT_OK && requestCode == 2131) {
            refresh();
        }
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // isConflict takes precedence; account_removed is saved only when there is no conflict.
        // The host activity must be a MainTabUI.
        if (((MainTabUI) getActivity()).isConflict) {
            outState.putBoolean("isConflict", true);
        } else if (((MainTabUI) getActivity()).getCurrentAccountRemoved()) {
            outState.putBoolean("account_removed", true);
        }
    }
}
