/*
 * Builds once, on first need, a lookup from each two-byte GB18030 code, packed into one char as
 * first byte times 256 plus second byte, to the one char the platform's GB18030 decoder gives for
 * it. Every caller gets the same map.
 */
package jp.co.velralio.advop.systemmessage.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * GB18030の2バイトコード→Unicode変換テーブル
 */
public class UnicodeGB18030LocalTable {
	private static Map<Character, Character> sGBtoUCMap = null;

	/**
	 * Maps each two-byte GB18030 code (first byte 0x81 to 0xFE) to the single character that the
	 * GB18030 charset decodes it to. The table is built on the first call.
	 */
	public static synchronized Map<Character, Character> getGBtoUCMap() {
		// The method is synchronized, so a concurrent first call cannot build the table twice.
		if (sGBtoUCMap == null) {
			Map<Character, Character> map = new HashMap<Character, Character>();
			CharsetDecoder decoder = Charset.forName("GB18030").newDecoder();
			for (int first = 0x81; first <= 0xFE; first++) {
				for (int second = 0x40; second <= 0xFE; second++) {
					try {
						// A new decoder reports malformed or unmappable input by throwing, so
						// invalid pairs such as a second byte of 0x7F fall to the catch.
						CharBuffer uc = decoder.decode(ByteBuffer.wrap(new byte[] { (byte) first, (byte) second }));
						if (uc.length() == 1) {
							// Example: bytes 0xA1 0xA2 give the key (char) 0xA1A2.
							map.put((char) ((first << 8) | second), uc.charAt(0));
						}
					} catch (CharacterCodingException e) {
						// not a two-byte code
					}
				}
			}
			// Published only when complete, so the field never holds a half-filled map.
			sGBtoUCMap = map;
		}
		return sGBtoUCMap;
	}
}
