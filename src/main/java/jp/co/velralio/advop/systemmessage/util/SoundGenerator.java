/*
 * Plays fixed tone types through one ToneGenerator on the system stream at volume 100. The
 * generator is created when the class loads and is shared by every call. Each public method passes
 * its constant to soundTone, which starts the tone and logs whether startTone succeeded.
 */
package jp.co.velralio.advop.systemmessage.util;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

public class SoundGenerator {
	private static final String TAG = Tag.PREFIX
			+ SoundGenerator.class.getSimpleName();

	/**
	 * These values are handed unchanged to startTone as tone types.
	 */
	public static final int INPUT_CONFIRM = 107;
	public static final int INVALIDITY = 108;
	public static final int ORIGINATION = 109;
	public static final int NORMAL_FINISH = 110;
	public static final int PREPARE_FINISH = 111;
	public static final int SICKLY_WARNING1 = 112;
	public static final int SICKLY_WARNING2 = 113;
	public static final int SICKLY_WARNING3 = 114;
	public static final int HARD_WARNING = 115;

	static ToneGenerator toneGenerator = new ToneGenerator(
			AudioManager.STREAM_SYSTEM, 100);

	/**
	 * Sound：入力実行
	 */
	public static void soundInput() {
		soundTone(INPUT_CONFIRM);
	}

	/**
	 * Sound：不当
	 */
	public static void soundInvalidity() {
		soundTone(INVALIDITY);

	}

	/**
	 * Sound：発呼
	 */
	public static void soundOrigination() {
		soundTone(ORIGINATION);

	}

	/**
	 * Sound：通常終了
	 */
	public static void soundNormalFinish() {
		soundTone(NORMAL_FINISH);

	}

	/**
	 * Sound：準備完了
	 */
	public static void soundPrepareFinish() {
		soundTone(PREPARE_FINISH);
	}

	/**
	 * Sound：警告（弱）
	 */
	public static void soundSicklyWarning1() {
		soundTone(SICKLY_WARNING1);
	}

	/**
	 * Sound：警告（弱）
	 */
	public static void soundSicklyWarning2() {
		soundTone(SICKLY_WARNING2);
	}

	/**
	 * Sound：警告（弱）
	 */
	public static void soundSicklyWarning3() {
		soundTone(SICKLY_WARNING3);
	}

	/**
	 * Sound：警告（強）
	 */
	public static void soundHardWarning3() {
		// Plays the HARD_WARNING tone type, the only warning constant without numbered variants.
		soundTone(HARD_WARNING);
	}

	private static void soundTone(int sound) {
		// A failed start is only logged, and callers get no result.
		boolean result = toneGenerator.startTone(sound);
		Log.v(TAG, "Tone Type " + sound + "  = " + result);
	}

}
