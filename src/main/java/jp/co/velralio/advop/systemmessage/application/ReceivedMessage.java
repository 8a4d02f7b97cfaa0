/*
 * Keeps one shared store of system-message pages and per-app panel messages, fills it from
 * broadcasts, and lets UI listeners read it. A broadcast receiver handles four actions. A resource
 * change rebuilds the page counts and pages from a BannerInfo. A debug action builds up to two
 * pages from intent extras. A login action clears the pages, and an app-message action sets or
 * removes one package's messages. Every change ends in notifyUpdateMessage, after which listeners
 * read copies through the getters. The receiver and the StringIdConverter subscription exist only
 * while at least one listener is registered, so addListener and removeListener should be given the
 * same Context.
 */
package jp.co.velralio.advop.systemmessage.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.velralio.advop.cats.resources.BannerInfo;
import jp.co.velralio.advop.systemmessage.util.CharCodeType;
import jp.co.velralio.advop.systemmessage.util.StringIdConverter;
import jp.co.velralio.advop.systemmessage.util.Tag;

public class ReceivedMessage {
	    private static final String TAG = Tag.PREFIX + ReceivedMessage.class.getSimpleName();

	    // Broadcast Action
		public static final String DID_CHANGE_RESOURCE_BANNER_INFO = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.BannerInfo";
		public static final String INTENT_EXTRA_KEY_RESOURCE_NAME = "RESOURCE_NAME";
		public static final String INTENT_EXTRA_KEY_RESOURCE_OBJECT = "RESOURCE_OBJECT";

		public static final String UPDATE_APP_MESSAGE = "jp.co.velralio.advop.banner.UPDATE_APP_MESSAGE";
		public static final String AUTH_LOGIN_INITIALIZE = "jp.co.velralio.advop.auth.AUTH_LOGIN_INITIALIZE";
		// for debug
	    public static final String DEBUG_DID_CHANGE_RESOURCE_BANNER_INFO = "jp.co.velralio.advop.banner.DEBUG_DID_CHANGE_RESOURCE_BANNER_INFO";
		// The signature permission that the senders of the system message actions hold
		public static final String PERMISSION_SYSTEM_MESSAGE = "jp.co.velralio.advop.systemmessage.permission.SYSTEM_MESSAGE";

        public static final String PACKAGE_NAME = "package_name";
        public static final String MESSAGE = "message";


		/**
		 * Eager singleton: every caller of getInstance shares the same listeners and message
		 * state.
		 */
		private static final ReceivedMessage sInstance = new ReceivedMessage();
		/**
		 * A CopyOnWriteArrayList lets notifyUpdateMessage iterate while a listener adds or removes
		 * itself inside its callback, without a ConcurrentModificationException.
		 */
		private CopyOnWriteArrayList<IReceivedMessageListener> mListeners = new CopyOnWriteArrayList<IReceivedMessageListener>();

		public static ReceivedMessage getInstance() {
			return sInstance;
		}

		public interface IReceivedMessageListener{
			public void onUpdateMessage();
		}

		/**
		 * One displayed line: the string ids and the decoded message strings taken from one
		 * BannerInfoLine, kept as two separate lists.
		 */
		public class Line{
			CopyOnWriteArrayList<Integer> mMessageIds = new CopyOnWriteArrayList<>();
			CopyOnWriteArrayList<String> mMessages = new CopyOnWriteArrayList<>();
		}

		/**
		 * One page of system messages, with its lines in source order.
		 */
		public class SystemMessageItem{
			CopyOnWriteArrayList<Line> mLines = new CopyOnWriteArrayList<>();
		}

		/**
		 * Item count for each page, in order, rebuilt on each resource change.
		 */
		private CopyOnWriteArrayList<Integer> mPageCount = new CopyOnWriteArrayList<>();
		private CopyOnWriteArrayList<SystemMessageItem> mSystemMessages = new CopyOnWriteArrayList<>();
		/**
		 * Maps a package name to that app's current messages, keeping the order in which packages
		 * were first put; updates and copies synchronize on the map itself.
		 */
		private LinkedHashMap<String,ArrayList<String>> mPanelMessages = new LinkedHashMap<> ();
		/**
		 * Total number of messages across all packages, recomputed after each app-message update.
		 */
		private int mPanelMessagesNum = 0;
		/**
		 * Returns a new list, so callers cannot change mPageCount through it.
		 */
		public CopyOnWriteArrayList<Integer> getPageCount(){
			CopyOnWriteArrayList<Integer> returnPageCount = new CopyOnWriteArrayList<>();
			returnPageCount.addAll(mPageCount);
			return returnPageCount;
		}

		/**
		 * Copies only the page list: the SystemMessageItem and Line objects inside are the same
		 * ones the store holds.
		 */
		public CopyOnWriteArrayList<SystemMessageItem> getSystemMessages(){
			CopyOnWriteArrayList<SystemMessageItem> returnSystemMessages = new CopyOnWriteArrayList<>();
			returnSystemMessages.addAll(mSystemMessages);
			return returnSystemMessages;
		}

		/**
		 * Copies the map and each value list while holding the lock, so later updates do not
		 * change the returned snapshot.
		 */
		public LinkedHashMap<String,ArrayList<String>> getPanelMessages() {
			LinkedHashMap<String, ArrayList<String>> ret = new LinkedHashMap<>();
			synchronized (mPanelMessages) {
				for (Map.Entry<String, ArrayList<String>> entry : mPanelMessages
						.entrySet()) {
					ArrayList<String> list = new ArrayList<>();
					list.addAll(entry.getValue());
					ret.put(entry.getKey(), list);
				}
				return ret;
			}
		}

		    /**
		     * No Handler is passed at registration, so onReceive runs on the main thread. Actions
		     * other than the four checked here are ignored.
		     */
		    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		            String action = intent.getAction();
		            Log.i(TAG,"onReceive:"+action);
		            if (DID_CHANGE_RESOURCE_BANNER_INFO.equals(action)) {
		                onDidChangeResource(context,intent);
		            }else if(UPDATE_APP_MESSAGE.equals(action)){
			            onUpdateAppMessage(context,intent);
		            }else if(AUTH_LOGIN_INITIALIZE.equals(action)){
						onLoginInitialized(context,intent);
					}else if(DEBUG_DID_CHANGE_RESOURCE_BANNER_INFO.equals(action)){
						onDidChangeResourceDebug(context,intent);
					}
		        }
		    };

		/**
		 * Replaces all system-message state with the BannerInfo carried in the intent. If the
		 * extra is missing, it returns before clearing, so the old pages stay.
		 */
		public 		void onDidChangeResource(Context context, Intent intent) {
			BannerInfo info = (BannerInfo)intent.getSerializableExtra(INTENT_EXTRA_KEY_RESOURCE_OBJECT);

			Log.i(TAG,"onDidChangeResource:" + info);
			if (info == null) {
				return;
			}

			// Reads the count list in order and stops at the first null or non-positive entry:
			// counts 3, 2, 0, 4 give [3, 2].
			mPageCount.clear();
			// Treat Item_Count_List
			if ((info.getItem_count_list() != null) && (info.getItem_count_list().getArray() != null)) {
				List<BannerInfo.BannerInfoItemCount> count_list = info.getItem_count_list().getArray();
				for (BannerInfo.BannerInfoItemCount ite : count_list) {
					if ((ite == null) || (ite.getItemCount() <= 0)) {
						break;
					}else{
						mPageCount.add(Integer.valueOf(ite.getItemCount()));
					}
				}
			}
			Log.i(TAG, "onDidChangeResource mPageCount:" + mPageCount);

			// Pages are built only when getItemNum is non-zero. Otherwise they stay cleared, and
			// listeners are still notified.
			mSystemMessages.clear();
			// Treat Item_List
			if ((info.getItemNum() != 0)
					&& (info.getItem_list() != null)
					&& (info.getItem_list().getArray() != null)) {
				List<BannerInfo.BannerInfoItem> item_list = info.getItem_list()
						.getArray();
				for (BannerInfo.BannerInfoItem banner_info_item_ite : item_list) {
					// ①StringItemを作成します・・・画面1つ作成
					SystemMessageItem item = new SystemMessageItem();
					// Every BannerInfoItem adds one page, even one with no line list, so page
					// positions match item_list positions.
					if ((banner_info_item_ite.getLine_list() != null)
							&& (banner_info_item_ite.getLine_list().getArray() != null)) {
						List<BannerInfo.BannerInfoLine> line_list = banner_info_item_ite
								.getLine_list().getArray();
						// ②itemのSting_line_listからstext_list行を取り出す・・・

						for (BannerInfo.BannerInfoLine banner_info_line : line_list) {
							// A line is added to its page only when it has both an id list and a
							// message list; otherwise it is dropped.
							Line line = new Line();
							if ((banner_info_line.getId_list() != null)
									&& (banner_info_line.getId_list().getArray() != null)) {
								List<BannerInfo.BannerInfoId> id_list = banner_info_line
										.getId_list().getArray();
								// IDがある場合追加

								for (BannerInfo.BannerInfoId id : id_list) {
									int strId = id.getId();
									line.mMessageIds.add(strId);
								}
								if ((banner_info_line.getMsg_list() != null)
										&& (banner_info_line.getMsg_list()
												.getArray() != null)) {
									List<BannerInfo.BannerInfoMsg> msg_list = banner_info_line.getMsg_list().getArray();
									// 各メッセージのバイト列を文字列に変換します。
									for (BannerInfo.BannerInfoMsg msg : msg_list) {
										// A message that is null, has no byte list, or has an
										// unsupported charcode becomes an empty string, so
										// mMessages keeps one entry for each msg_list entry.
										String str = "";
										if (msg != null) {
											try{
												int codeId = msg.getCharcode();
												if (msg.getMsg() != null) {
													List<BannerInfo.BannerInfoMsgByte> msgByteList = msg.getMsg().getArray();
													if(msgByteList != null){
														// The array is sized to the byte list, and each
														// wrapper fills one byte in order, so index stays
														// within bounds.
														byte[] mesBytes = new byte[msgByteList.size()];

														int index = 0;
														for(BannerInfo.BannerInfoMsgByte byte_ite : msgByteList){
															mesBytes[index++] = byte_ite.getByte();
														}
														// Decodes the collected bytes with the charcode
														// carried by this message.
														str = CharCodeType.convertByteToString(mesBytes,codeId,false);
													}
												}
											}catch(UnsupportedEncodingException unsupported){
                                                //NoOp
											}
										}
										line.mMessages.add(str);
									}
									item.mLines.add(line);
								}
							}
						}
					}
					mSystemMessages.add(item);
				}
			}

			// Listeners are called on the receiving thread after both the count list and the pages
			// have been rebuilt.
			notifyUpdateMessage();
        }

	    /**
	     * Sets or removes one package's messages. A null package name changes nothing, but the
	     * total is still recounted and listeners are still notified.
	     */
	    private void onUpdateAppMessage(Context context, Intent intent) {
			String pkg = intent.getStringExtra(PACKAGE_NAME);
			ArrayList<String> msgList = intent.getStringArrayListExtra(MESSAGE);
		    synchronized (mPanelMessages) {
		    	if (pkg != null) {
					// A null or empty list removes the package, so an app clears its own messages
					// by sending an empty list.
					if (msgList != null && msgList.size() > 0) {
						mPanelMessages.put(pkg, msgList);
					} else {
						mPanelMessages.remove(pkg);
					}
				}
	    	}
		    // Recounted from scratch each time: packages holding 2 and 3 messages give 5.
		    mPanelMessagesNum = 0;
		    for (ArrayList<String> oneAppMsgs : mPanelMessages.values()) {
				mPanelMessagesNum += oneAppMsgs.size();
			}
		    Log.i(TAG,"onUpdateAppMessage pkg:"+pkg+", msgList:"+msgList+", mPanelMessagesNum =" + mPanelMessagesNum);

		    notifyUpdateMessage();
        }

		public int getPanelMessageNum() {
			return mPanelMessagesNum;
		}

		/**
		 * Calls each listener in turn on the caller's thread; an exception from one listener stops
		 * the calls to the rest.
		 */
		private void notifyUpdateMessage(){

			for (IReceivedMessageListener l : mListeners) {
				l.onUpdateMessage();
			}
		}


    	/**
    	 * A listener that is already registered is ignored. The first listener added starts the
    	 * converter subscription and registers the receiver on the given Context.
    	 */
    	public void addListener(IReceivedMessageListener l, Context context) {
			if (!mListeners.contains(l)) {
				mListeners.add(l);
				if (mListeners.size() == 1) {
					StringIdConverter.getInstance().addListener(mStringIdConvertListener);
					registReceiver(context);
				}
			}
		}

		/**
		 * When the last listener is removed, the receiver is unregistered from this Context and
		 * the converter subscription is dropped.
		 */
		public void removeListener(IReceivedMessageListener l, Context context) {
			mListeners.remove(l);
			if (mListeners.size() == 0) {
				unregistReceiver(context);
				StringIdConverter.getInstance().removeListener(mStringIdConvertListener);
			}
		}

		/**
		 * Any converted string, or a clear of all strings, is passed on to listeners as a general
		 * update; the id and the result are not used.
		 */
		private StringIdConverter.IStringIdConvertListener mStringIdConvertListener = new StringIdConverter.IStringIdConvertListener() {
			@Override
			public void notifyUpdateString(long updatedStringId, String convertResult) {
				notifyUpdateMessage();
			}

			@Override
			public void notifyAllStringsCleared() {
				notifyUpdateMessage();
			}
		};

		/**
		 * mReceiver is registered under two filters with one Context, and a single
		 * unregisterReceiver call removes both.
		 */
		public void registReceiver(Context context) {
			IntentFilter filter = new IntentFilter();

			filter.addAction(DID_CHANGE_RESOURCE_BANNER_INFO);
			filter.addAction(AUTH_LOGIN_INITIALIZE);
			filter.addAction(DEBUG_DID_CHANGE_RESOURCE_BANNER_INFO);
			// Only senders holding the permission may set or clear the system messages.
			context.registerReceiver(mReceiver, filter, PERMISSION_SYSTEM_MESSAGE, null);
			// Any app may send its own app messages.
			context.registerReceiver(mReceiver, new IntentFilter(UPDATE_APP_MESSAGE));

		}

		public void unregistReceiver(Context context) {
			context.unregisterReceiver(mReceiver);
		}

	/******* for debug *******/
	private void onDidChangeResourceDebug(Context context, Intent intent){
		// Builds at most two pages, each holding one line. A page is built only when its id array
		// extra is present, and both of its strings are added even when null.
		Log.d(TAG,"onDidChangeResourceDebug");
		mPageCount.clear();
		mSystemMessages.clear();

		int strIdList1[] = intent.getIntArrayExtra("strIdList1");
		String str1ofMsg1 = intent.getStringExtra("str1ofMsg1");
		String str2ofMsg1 = intent.getStringExtra("str2ofMsg1");

		int strIdList2[] = intent.getIntArrayExtra("strIdList2");
		String str1ofMsg2 = intent.getStringExtra("str1ofMsg2");
		String str2ofMsg2 = intent.getStringExtra("str2ofMsg2");

		if(strIdList1 != null) {
			SystemMessageItem item = new SystemMessageItem();
			Line line = new Line();
			for(int id:strIdList1){
				line.mMessageIds.add(Integer.valueOf(id));
			}
			line.mMessages.add(str1ofMsg1);
			line.mMessages.add(str2ofMsg1);

			item.mLines.add(line);
			mSystemMessages.add(item);
		}

		if(strIdList2 != null) {
			SystemMessageItem item = new SystemMessageItem();
			Line line = new Line();
			for(int id:strIdList2){
				line.mMessageIds.add(Integer.valueOf(id));
			}
			line.mMessages.add(str1ofMsg2);
			line.mMessages.add(str2ofMsg2);

			item.mLines.add(line);
			mSystemMessages.add(item);
		}
		notifyUpdateMessage();
	}

	/**
	 * Clears the pages and page counts but keeps the panel messages, then notifies listeners.
	 */
	private void onLoginInitialized(Context context, Intent intent){
		mPageCount.clear();
		mSystemMessages.clear();
		notifyUpdateMessage();
	}
}
