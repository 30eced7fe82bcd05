/*
 * Runs a started service that fetches the full contact list from the server and moves each
 * contact's locally stored chat messages into the Easemob chat SDK. Control runs onStart,
 * getMessages, getContactList, then the async success callback, importMessages and addMessageToEm
 * for each contact that has a local talk. Once imports finish, the SDK reloads all conversations,
 * and its success callback posts what=0 to the handler, which refreshes ChatUI. The contacts list
 * is shared state: getMessages must create it before the request, because the callback appends to
 * it.
 */
package com.bravovex.ui.chat;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.bravovex.model.Contact;
import com.bravovex.model.Message;
import com.bravovex.model.Model;
import com.bravovex.model.Talk;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.storage.MessageStorage;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class MessageHistoryService extends Service{
	/**
	 * Tag used for the lifecycle log lines below.
	 */
	String TAG = "ServiceActivity";
	/**
	 * Filled by the contact-list callback; getMessages replaces it with a new list before each
	 * request, so contacts from an earlier start are dropped.
	 */
	private List<Contact> contacts;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "ServiceonCreate");
	}

	/**
	 * The request is asynchronous, so the contacts are stored and imported in onSuccess, after
	 * this method has already returned.
	 */
	private void getContactList() {
		Api api = Api.get();
		api.getAllContactList(new ApiHandler() {
			@Override
			public void onSuccess(ApiResponse resp) {
				String dialogsJSON = resp.getResultString("contacts");
				// The "contacts" result is parsed as a JSON array; Gson returns null for a null
				// string, and the check below covers that case and an empty array.
				Contact[] cons = Model.gson().fromJson(dialogsJSON, Contact[].class);
				// Only a non-empty result leads to an import, so an empty contact list leaves the
				// SDK untouched and triggers no refresh.
				if(cons!=null&&cons.length>0){
					for(int i = 0;i<cons.length;i++){
						Contact contact = cons[i];
						// Null entries are skipped; each remaining contact is saved locally
						// through insert and also kept for the import.
						if(contact != null) {
							contact.insert();
							contacts.add(contact);
						}
					}
					// The import runs once, after the whole array has been processed.
					importMessages(contacts);
				}
			};

			@Override
			public void onError(ApiResponse resp) {
				// Error, HTTP failure and network failure are only logged, so nothing is imported
				// on those paths.
				Log.d("", resp.toString());
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.d("", error.toString());
			}
			
			@Override
			public void onNetworkFailre() {
				Log.d("", "networkfailre");
			}
			
			@Override
			public void onComplete() {
			}
		});
	
	}
	private void showRequest() {
	}
	
    private void importMessages(List<Contact> contacts) {
    	List<Message> msgs = new ArrayList<Message>();
    	List<EMMessage> list = new ArrayList<EMMessage>();
        // The talk list is fetched from storage before the per-contact lookups by contact id.
        Talk.storage().fetchTalkList();
        
        for(Contact c : contacts){
        	Talk talk = Talk.fetchByToId(c.id);
        	if(c.id==1523203||
        			c.id==486993||
        			c.id==9816656){
        	}
        	if(c.id==1){
        	}
            // Contacts without a local talk contribute no messages.
            if(talk != null) {
            	List<Message> megs = MessageStorage.query(talk.id);
            	addMessageToEm(megs,c);
            }
        	
        }
        // The SDK reloads its conversations only after every import call above, so the refresh
        // posted on success sees the imported messages.
        EMChatManager.getInstance().loadAllConversations(new EMCallBack() {
			@Override
			public void onSuccess() {
				// Posting through the handler moves the ChatUI refresh off the SDK callback and
				// onto the handler's thread.
				android.os.Message msg = handler.obtainMessage(0);
				handler.sendMessage(msg);
			}
			@Override
			public void onProgress(int progress, String status) {
			}
			@Override
			public void onError(int code, String message) {
			}
		});
        // The stop request is made as soon as the load has been started and does not wait for its
        // callback.
        this.stopSelf();
	}

	
	private void getMessages(){
		contacts = new ArrayList<>();
		getContactList();
	}
    /**
     * Writes test messages 1 to 98 into the given talk, reusing a single Message object and saving
     * it once per id: even ids are SELF and odd ids are OTHER, with content such as "1~~" or
     * "2~~".
     */
    private void createNewMessage(Talk talk) {
        Message m = new Message();
        for(int i = 1; i< 99;i++) {
            m.content = i + "~~";
            m.id = i;
            
            if(i%2==0) {
                m.type = Message.MessageType.SELF.ordinal();
            }else {
                m.type = Message.MessageType.OTHER.ordinal();
            }
            m.dialogId = talk.id;// 会话 ID
            m.time = Long.valueOf(System.currentTimeMillis()).intValue();// 消息的产生时间，或者收到的时间
            m.format = Message.MessageFormat.TEXT.ordinal();
            
            Message.storage().save(m);
        }
    }
	
    /**
     * Only OTHER messages and SELF messages that were sent are imported. Each imported message is
     * deleted from local storage, so it moves into the SDK exactly once, while other types and
     * SENDING or SEND_FAILED ones stay local, where TalkUI offers their resend. Conversations
     * are marked read only when there was something to import.
     */
    private void addMessageToEm(List<Message> messages,Contact contact) {
    	if(messages.size()>0){
        	List<EMMessage> list = new ArrayList<EMMessage>();
    		for(Message m: messages)
    		{
    			if(m.type == Message.MessageType.OTHER.ordinal()) {
    				EMMessage em = createReceivedTextMsg(m, contact.emName);
    				EMChatManager.getInstance().importMessage(em, true);
   				 	list.add(em);
   				 	Message.storage().deleteById(m.id);
    			}else if(m.type == Message.MessageType.SELF.ordinal() && !m.isSending()
    					&& m.status != Message.MessageStatus.SEND_FAILED.ordinal()){
    				EMMessage em = createSentTextMsg(m, contact.emName);
    				EMChatManager.getInstance().importMessage(em, true);
    				list.add(em);
   				 	Message.storage().deleteById(m.id);
    			}
    		}
    		EMChatManager.getInstance().markAllConversationsAsRead();
    	}
    }
	/**
	 * Builds an incoming text message from the contact's emName to the current user's emName. The
	 * stored time is in seconds and is widened to long before the multiplication: 1,500,000,000 s
	 * becomes 1,500,000,000,000 ms, which would overflow an int.
	 */
	private EMMessage createReceivedTextMsg(Message message, String from) {
		final User user = User.current();
		EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		TextMessageBody body = new TextMessageBody(message.content);
		msg.addBody(body);
		msg.setFrom(from);
		msg.setTo(user.emName);
		long time = (long)message.time;
		msg.setMsgTime(time*1000);
		return msg;
	}
	/**
	 * Mirror of createReceivedTextMsg for outgoing messages, sent from the current user to the
	 * contact, with the same seconds-to-milliseconds conversion.
	 */
	private EMMessage createSentTextMsg(Message message, String to) {
		User user = User.current();
		EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
		TextMessageBody body = new TextMessageBody(message.content);
		msg.addBody(body);
		msg.setFrom(user.emName);
		msg.setTo(to);
		long time = (long)message.time;
		msg.setMsgTime(time*1000);
		return msg;
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.v(TAG, "ServiceonStart");
		// Each start repeats the whole fetch and import.
		getMessages();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "ServiconDestroy");
	}
	
    /**
     * The handler is created when the service object is constructed. Only what=0 does anything: it
     * refreshes the ChatUI instance, and other codes are ignored.
     */
    Handler handler =  new Handler(){

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case 0:
					ChatUI.newInstance().refresh();
					break;
				default:
			}
		}
    	
    };

}
