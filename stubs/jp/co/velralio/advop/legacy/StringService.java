package jp.co.velralio.advop.legacy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.advop.systemmessage.util.CharCodeType;

/**
 * Stand-in for the string service, another program that answers the ordered broadcast GET_STRING
 * (extra string_id) with the string's bytes (result extra "result") and their char code
 * ("code_id", as in CharCodeType). It answers from a table that its caller fills; an id that is
 * not in the table gets no result.
 */
public class StringService extends BroadcastReceiver {
	public static final String GET_STRING = "jp.co.velralio.advop.legacy.GET_STRING";

	private final Map<Integer, Bundle> mAnswers = new HashMap<Integer, Bundle>();

	/** Sets the text of stringId, sent in the charset of charCode. */
	public void put(int stringId, String text, int charCode) throws UnsupportedEncodingException {
		Bundle answer = new Bundle();
		answer.putByteArray("result", text.getBytes(CharCodeType.convCharCodeToEnum(charCode).getCharsetName()));
		answer.putInt("code_id", charCode);
		mAnswers.put(stringId, answer);
	}

	public IntentFilter getFilter() {
		return new IntentFilter(GET_STRING);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle answer = mAnswers.get(intent.getIntExtra("string_id", -1));
		if (answer != null) {
			getResultExtras(true).putAll(answer);
		}
	}
}
