/*
 * Resolves numeric string IDs to text by asking other receivers through an ordered broadcast, and
 * caches the answers per ID. convertId2String returns cached text or null, and on a miss it sends
 * GET_STRING. The final receiver decodes the returned bytes with CharCodeType and pushes the text
 * to registered listeners. A locale receiver is registered when the first ID enters an empty map.
 * A resource-change broadcast clears the map, unregisters that receiver and tells listeners to
 * drop their strings.
 */
package jp.co.velralio.advop.systemmessage.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ID→String変換クラス
 */
public class StringIdConverter {
	private static final String TAG = Tag.PREFIX
			+ StringIdConverter.class.getSimpleName();
	private static StringIdConverter mInstance = null;
	private static final String GET_STRING = "jp.co.velralio.advop.legacy.GET_STRING";
	private static final String PRM_MESSAGE_ID = "string_id";
	private static final String PRM_STRING_RESULT = "result";
	private static final String PRM_CODE_ID = "code_id";
	/**
	 * Copy-on-write lets the broadcast callbacks iterate while listeners are added or removed.
	 */
	private CopyOnWriteArrayList<IStringIdConvertListener> mListenerList = new CopyOnWriteArrayList<IStringIdConvertListener>();
	/**
	 * Holds an entry for every ID asked for since the last clear. Its fields are written by the
	 * broadcast callback and read by later convertId2String calls.
	 */
	ConcurrentHashMap<Long, IdConvertResult> mIdConvertingMap = new ConcurrentHashMap<Long, IdConvertResult>();

	public interface IStringIdConvertListener {
		public abstract void notifyUpdateString(long stringId, String string);

		public abstract void notifyAllStringsCleared();
	}

	private StringIdConverter() {
	}

	public static synchronized StringIdConverter getInstance() {
		if (mInstance == null) {
			mInstance = new StringIdConverter();
		}
		return mInstance;
	}

	public void addListener(IStringIdConvertListener listener) {
		if (!mListenerList.contains(listener)) {
			mListenerList.add(listener);
		}
	}

	public void removeListener(IStringIdConvertListener listener) {
		mListenerList.remove(listener);
	}

	public synchronized void onReceiveLocaleChanged(Context context,
			Intent intent) {
		mIdConvertingMap.clear();

		unregistReceiver(context);

		for (IStringIdConvertListener listener : mListenerList) {
			listener.notifyAllStringsCleared();
		}
	}

	public synchronized String convertId2String(Context context, long stringId) {
		String result = null;

		// An empty map means the locale receiver is not registered, either on first use or right
		// after a clear.
		if(mIdConvertingMap.size() == 0){
			registReceiver(context);
		}

		mIdConvertingMap.putIfAbsent(stringId, new IdConvertResult());
		final IdConvertResult cnvResult = mIdConvertingMap.get(stringId);

		if (cnvResult != null) {
			// A request goes out only when there is no text and none is in flight. Otherwise the
			// cached text is returned, or null while a request is pending. So the first call for
			// ID 5 returns null, and a call after the reply returns the text.
			if ((cnvResult.convertResult == null) && (!cnvResult.isConverting)) {
				cnvResult.isConverting = true;
				cnvResult.stringId = stringId;
				Intent intent = new Intent();
				intent.setAction(GET_STRING);
				// The long ID is sent as an int, so only its low 32 bits travel.
				intent.putExtra(PRM_MESSAGE_ID, (int) cnvResult.stringId);

				context.sendOrderedBroadcast(intent, null,
						new BroadcastReceiver() {

							@Override
							public void onReceive(Context context, Intent intent) {
								Log.i(TAG, "onReceive:" + intent.getAction());

								// This flag is cleared before the reply is checked, so an empty or
								// undecodable reply leaves no text, and the next call for this ID
								// sends again.
								cnvResult.isConverting = false;

								Bundle result = getResultExtras(false);

								if (result != null) {
									cnvResult.stringByteArray = result
											.getByteArray(PRM_STRING_RESULT);
									cnvResult.codeId = result
											.getInt(PRM_CODE_ID);

									if (cnvResult.stringByteArray != null) {
										try {
											cnvResult.convertResult = CharCodeType
													.convertByteToString(cnvResult.stringByteArray, cnvResult.codeId, true);

											Log.i(TAG,
													"convertId2String result:"
															+ cnvResult.convertResult
															+ " id:"
															+ cnvResult.stringId
															+ " code:"
															+ CharCodeType
																	.convCharCodeToEnum(cnvResult.codeId));
										} catch (UnsupportedEncodingException e) {
											Log.i(TAG,
													"convertId2String UnsupportedEncodingException id:"
															+ cnvResult.stringId
															+ " codeId:"
															+ cnvResult.codeId);
										}

										// Listeners are told even when decoding failed, and in
										// that case the string they receive is null.
										for (IStringIdConvertListener listener : mListenerList) {
											listener.notifyUpdateString(
													cnvResult.stringId,
													cnvResult.convertResult);
										}
									}
								}
							}
						}, null, 0, null, new Bundle());
			} else {
				result = cnvResult.convertResult;
			}
		} else {
			Log.w(TAG, "convertId2String failed. cnvResult:null");
		}

		return result;
	}

	private void registReceiver(Context context){
		IntentFilter filter = new IntentFilter();
		filter.addAction(Broadcasts.DID_CHANGE_RESOURCE_DETAIL.ACTION);
		context.registerReceiver(mReceiver, filter);
	}

	private void unregistReceiver(Context context){
		context.unregisterReceiver(mReceiver);
	}

    BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Log.i(TAG, "onReceive:" + action);

			if(action.equals(Broadcasts.DID_CHANGE_RESOURCE_DETAIL.ACTION)){
				onReceiveLocaleChanged(context,intent);
			}

		}
    };

	private static class IdConvertResult {
		public volatile boolean isConverting = false;
		public long stringId;
		public byte[] stringByteArray = null;
		public int codeId = 0;
		public volatile String convertResult = null;
	}
}
