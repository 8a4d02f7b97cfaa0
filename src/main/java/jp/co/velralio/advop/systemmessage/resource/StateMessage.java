package jp.co.velralio.advop.systemmessage.resource;

/**
 * StateMessage
 */
public class StateMessage {

	private int message_id = -1;
	private String package_name = null;
	private String[] message = null;

	/**
	 * コンストラクタ システムメッセージ：default_id, messages を設定するための 通常利用
	 * 
	 * @param message_id default_id
	 * @param message messages
	 */
	public StateMessage(int message_id, String[] message) {
		// A system message has no package, so package_name stays null. Callers can tell the two
		// kinds apart by that or by message_id.
		this.message_id = message_id;
		this.message = message;
		this.package_name = null;
	}

	/**
	 * コンストラクタ アプリケーション：package_name, messages を設定するための 通常利用
	 * 
	 * @param package_name package_name
	 * @param message messages
	 */
	public StateMessage(String package_name, String[] message) {
		// -1 marks an application message, which has no system message id.
		this.message_id = -1;
		this.package_name = package_name;
		this.message = message;
	}

	/**
	 * システムメッセージ： default_id を取得するための
	 * 
	 * @return default_id
	 */
	public int getMessageId() {
		return message_id;
	}

	/**
	 * システムメッセージ： messages を取得するための システムメッセージと独自アプリでもここは共有
	 * 
	 * @return message messages
	 */
	public String[] getMessages() {
		// Returns the stored array itself, so edits by the caller change this object.
		return message;
	}

	/**
	 * アプリケーション：package_name を取得するための
	 * 
	 * @return package_name
	 */
	public String getPackageName() {
		return package_name;
	}
}
/* End of file */
