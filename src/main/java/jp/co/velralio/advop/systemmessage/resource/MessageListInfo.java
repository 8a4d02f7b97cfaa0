/*
 * Serializable holder that carries one int count and three lists: a list of Integer counts and two
 * lists of String arrays, one for system messages and one for app messages. The constructor sets
 * every field, and each field can later be replaced through its setter. Each getter returns the
 * stored reference.
 */
package jp.co.velralio.advop.systemmessage.resource;

import java.io.Serializable;
import java.util.List;

/**
 * システムメッセージ(Android側)とAPPメッセージの一覧を保持
 * システムメッセージ(Java側)のメッセージ数を保持
 *
 */

public class MessageListInfo implements Serializable {

	/**
	 * コンストラクタ
	 * 
	 */
	public MessageListInfo(int system_message_num,
						   List<Integer> system_message_count,
						   List<String[]> system_message_list,
						   List<String[]> app_message_list ) {
		// The lists are stored by reference, not copied, so later changes the caller makes to them
		// show through the getters. Null is accepted for any of them.
		mSystemMessageNum = system_message_num;
		mSystemMessageCountList = system_message_count;
		mSystemMessageList = system_message_list;
		mAppMessageList = app_message_list;
	}

	
	/* *********************************************************
	 * システムメッセージ(Java側)の数を保持
	 * *********************************************************/
	private int mSystemMessageNum = 0;
	public void setSystemMessageNum(int message_num) {
		mSystemMessageNum = message_num;
	}
	public int getSystemMessageNum() {
		return mSystemMessageNum;
	}
	
	/* *********************************************************
	 * システムメッセージ(Android側)のメッセージ数を保持
	 * *********************************************************/
	private List<Integer> mSystemMessageCountList = null;
	public void setSystemMessageCount(List<Integer> message_count)
	{
		mSystemMessageCountList = message_count;
	}
	public List<Integer> getSystemMessageCountList()
	{
		return mSystemMessageCountList;
	}

	/* *********************************************************
	 * システムメッセージ(Android側)のメッセージリストを保持
	 * *********************************************************/
	private List<String[]> mSystemMessageList = null;
	public void setSystemMessageStringList(List<String[]> message_list) {
		mSystemMessageList = message_list;
	}
	public List<String[]> getSystemMessageStringList() {
		return mSystemMessageList;
	}
	
	/* *********************************************************
	 * アプリケーションメッセージのメッセージリストを保持
	 * *********************************************************/
	private List<String[]> mAppMessageList = null;
	public void setAppMessageStringList(List<String[]> message_list) {
		mAppMessageList = message_list;
	}
	public List<String[]> getAppMessageStringList() {
		return mAppMessageList;
	}
	
	/**
	 * A fixed serialVersionUID keeps previously serialized instances readable. Changing it makes
	 * Java deserialization reject them with InvalidClassException.
	 */
	private static final long serialVersionUID = -4285304420083474294L;
}

/* End of file */
