package com.bravovex.model;

/**
 * 描述: 给用户推送的消息
 */
public class PushMessage {
	/**
	 * Plain holder; nothing here checks these fields or gives them defaults.
	 */
	public int id;  // 消息ID
	public int type; // 消息类型
	public String title; // 标题
	public String description; // 简单描述
}
