/*
 * A chat message parsed from server JSON, stored through a shared MessageStorage, and kept in step
 * with the Talk of its dialog. Status, type and format are stored as enum ordinals, so reordering
 * enum constants changes the meaning of stored rows. Methods that change a message (updateStatus,
 * delete) first update storage. If the message is its Talk's lastSentId, they then push the new
 * status into that Talk.
 */
package com.bravovex.model;

import com.bravovex.storage.MessageStorage;
import com.google.gson.annotations.Expose;

import java.util.List;

public class Message extends Model {

  private static final long serialVersionUID = -4570299500823051371L;
  
  /**
   * Created on first use and reused by every instance and by the static query helpers.
   */
  @Expose(deserialize = false, serialize = false)
  private static MessageStorage _storage;
  public static MessageStorage storage() {
    if (null == _storage) {
      _storage = new MessageStorage();
    }
    return _storage;
  }

  public enum MessageStatus {
    INVALID,    //无效，尚未使用
    SENDING,      //正在发送
    SEND_SUCCESS, //发送成功
    SEND_FAILED,  //发送失败
    UNREAD,     //未读
    READ		    //已读
  }
  
  public enum MessageType {
    INVALID, //无效，未初始化
    SELF,  //自己发的
    OTHER,      //别人发的
    SYSTEM      //系统信息
  }
  
  public enum MessageFormat {
    INVALID, //无效，未初始化
    TEXT,   //文字
    IMAGE,    //图片
    STICKER,  //贴图
    VOICE,     //声音
    VIDEO	//视频
  }
  
  /**
   * Returns null when Gson yields null or the message fails isValid. For example,
   * {"svrId":12,"dialogId":3} parses with status 0 (INVALID), which is then set to UNREAD (4).
   */
  public static Message fromJSON(String jsonstr) {
    Message msg = gson().fromJson(jsonstr, Message.class);
    if (msg != null && msg.isValid()) {
      if (msg.status == 0) {// json中无status属性
        msg.status = (byte) MessageStatus.UNREAD.ordinal();
      }
    } else {
      msg = null;
    }
    return msg;
  }

  
  public int id;
  /**
   * Local id is used for storage updates and deletes; svrId is used for existence checks and
   * validity.
   */
  public int svrId; // 服务器上的ID
  public int dialogId;  // 对端id
  public int time;
  public int type; // 消息类型  {@link MessageType}
  public int format; // 消息格式 {@link MessageFormat}
  public int notificationId;
  public String content; // 消息内容
  /**
   * Holds a MessageStatus ordinal, e.g. 1 for SENDING and 4 for UNREAD.
   */
  public int status; // 消息的状态 {@link MessageStatus}
  @Expose(deserialize = false, serialize = false)
  public boolean showTime = false; // 消息是否显示时间,内部属性
  public String imgPath;//待发送的图片路径名称
  
  
  //更新消息的状态
  public void updateStatus(MessageStatus s) {
    // The field is set before the Talk is updated, so saveLastStatus sees the new status.
    status = s.ordinal();
    storage().updateStatus("id="+id, status);
    
        //更新当前Talk的消息状态
        Talk talk = Talk.get(this.dialogId);
        if(talk != null && talk.lastSentId == id)
          talk.saveLastStatus(this);
  }

  
  
  /**
   * Looks the message up by server id, not by the local id.
   */
  public boolean exist() {
    return storage().exist(svrId);
  }
  
  public boolean isValid() {
    return svrId > 0 && dialogId > 0;
  }
  
  /**
   * Builds a filter for one dialog: dialogId 5 with lastServerId 120 gives "dialogId=5 AND id <
   * 120". A lastServerId of 0 or less drops the id bound and gives "dialogId=5".
   */
  public static List<Message> fetchByDialog(int dialogId, int lastServerId, int pageSize) {
      String where = "dialogId=" + dialogId;
      if (lastServerId > 0) {
          where += " AND id < " + lastServerId;
      }

      return Message.storage().fetch(where, 0, pageSize);
  }


  @Override
  public boolean insert() {
    return storage().save(this);
  }
  
  public boolean isSelf() {
    return this.type == MessageType.SELF.ordinal();
  }
  
  public boolean isOther() {
    return this.type == MessageType.OTHER.ordinal();
}
  
    public String getContent() {
        return content;
    }


    /**
     * 将所有该用户未读消息更新为 已读
     */
  public static void clearUnread(int uid) {
    // Turns unread into read for one dialog: uid 7 updates rows matching "dialogId=7 AND status =
    // 4" to status 5.
    int unreadStatus = MessageStatus.UNREAD.ordinal();
    int readStatus =  MessageStatus.READ.ordinal();
    String where = "dialogId=" + uid + " AND status = " + unreadStatus;
    Message.storage().updateStatus(where, readStatus);
  }
  
  public static void saveStatus(List<Integer> svrIds, MessageStatus status) {
    Message.storage().saveStatus(svrIds, status.ordinal());
  }
  
  public boolean isSending()
  {
  	return this.status == MessageStatus.SENDING.ordinal();
  }
  
  /**
   * 删除
   */
  public void delete() {
      storage().deleteById(id);
      Talk talk = Talk.get(dialogId);
      if (talk != null && talk.lastSentId == id) {
    	  status = 0;
          talk.saveLastStatus(this);
      }
  }
  
  
  /**
   * 
   * 是否是贴图的表情
   * @return boolean
   */
  public boolean isTicker(){
	  return format == MessageFormat.STICKER.ordinal();
  }
}
