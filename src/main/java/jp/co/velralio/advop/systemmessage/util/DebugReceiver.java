/*
 * Turns a debug broadcast into the app's UPDATE_APP_MESSAGE broadcast, so message updates can be
 * injected without the usual sender. The owner registers this receiver with the filter from
 * getFilter. onReceive hands matching intents to onUpdateAppMessage, which copies the package name
 * and up to five string extras into a new broadcast. That broadcast is sent through the context
 * given at construction.
 */
package jp.co.velralio.advop.systemmessage.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;

import jp.co.velralio.advop.systemmessage.application.ReceivedMessage;

public class DebugReceiver extends BroadcastReceiver {
	private static final String TAG = Tag.PREFIX
			+ DebugReceiver.class.getSimpleName();

	private static final String DEBUG_UPDATE_APP_MESSAGE = "jp.co.velralio.advop.systemmessage.DEBUG_UPDATE_APP_MESSAGE";

	public static final String KEY_MESSAGE1 = "message1";
	public static final String KEY_MESSAGE2 = "message2";
	public static final String KEY_MESSAGE3 = "message3";
	public static final String KEY_MESSAGE4 = "message4";
	public static final String KEY_MESSAGE5 = "message5";

	Context context = null;

	/**
	 * This context, not the one passed to onReceive, is used to send the forwarded broadcast.
	 */
	public DebugReceiver(Context context) {
		this.context = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "onReceive:" + action);
		if (DEBUG_UPDATE_APP_MESSAGE.equals(action)) {
			onUpdateAppMessage(intent);
		}
	}

	public IntentFilter getFilter() {
		Log.d(TAG, "getFilter");
		IntentFilter filter = new IntentFilter();
		filter.addAction(DEBUG_UPDATE_APP_MESSAGE);
		return filter;
	}

	private void onUpdateAppMessage(Intent intent) {
		String package_name = intent.getStringExtra(ReceivedMessage.PACKAGE_NAME);

		ArrayList<String> tmpMessageList = new ArrayList<String>();
		ArrayList<String> messageList = new ArrayList<String>();
		String log = "";

		tmpMessageList.add(intent.getStringExtra(DebugReceiver.KEY_MESSAGE1));
		tmpMessageList.add(intent.getStringExtra(DebugReceiver.KEY_MESSAGE2));
		tmpMessageList.add(intent.getStringExtra(DebugReceiver.KEY_MESSAGE3));
		tmpMessageList.add(intent.getStringExtra(DebugReceiver.KEY_MESSAGE4));
		tmpMessageList.add(intent.getStringExtra(DebugReceiver.KEY_MESSAGE5));

		// Missing extras are dropped, so an intent with only message1 and message3 yields a
		// two-element list in that order, while the log still shows all five slots, with null for
		// the gaps.
		for (int i = 0; i < tmpMessageList.size(); i++) {
			String str = tmpMessageList.get(i);
			if (str != null) {
				messageList.add(str);
			}
			log += "[" + i + "]" + str + ", ";
		}

		Intent sendIntent = new Intent(ReceivedMessage.UPDATE_APP_MESSAGE);
		// The package name is forwarded unchanged, even when the extra is absent.
		sendIntent.putExtra(ReceivedMessage.PACKAGE_NAME, package_name);
		sendIntent.putStringArrayListExtra(ReceivedMessage.MESSAGE, messageList);
		context.sendBroadcast(sendIntent);

		Log.d(TAG, "onUpdateAppMessage. package:" + package_name + ", message:"
				+ log);
	}

}
