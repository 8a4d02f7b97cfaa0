/*
 * Defines the string constants that the sender and receiver of one broadcast share: the Intent
 * action, its extra keys and one value.
 */
package jp.co.velralio.advop.systemmessage.util;

/**
 * ブロードキャストでやりとりする項目を定義します.
 */
public interface Broadcasts {
	/**
	 * Fields in an interface are implicitly public static final, so each of these is a
	 * compile-time constant.
	 */
	interface DID_CHANGE_RESOURCE_DETAIL { 
		/**
		 * 発行されるIntent.
		 */
		String ACTION = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE_DETAIL"; 
		
		
		/**
		 * ブロードキャストで送信されるリソースのキー名
		 */
		String KEY_RESOURCE_NAME = "RESOURCE_NAME";

		/**
		 * 言語コード
		 */
		String VAL_RESOURCE_NAME_LANG_CODE = "langcode";

		/**
		 * ブロードキャストで送信されるリソースのオブジェクト
		 */
		String KEY_RESOURCE_OBJECT = "RESOURCE_OBJECT";
	}
}
