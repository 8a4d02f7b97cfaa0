/*
 * Decodes a byte string of one-byte ASCII codes and two-byte GB18030-local codes into a Java
 * String. Convert walks the input and packs each code into a two-byte pair. ConvertGBtoUC_2byte
 * maps that pair to a high-byte-first UTF-16 unit by range arithmetic, by passing it through, or
 * by a UnicodeGB18030LocalTable lookup, and falls back to a fixed replacement pair. The collected
 * units are then decoded with the "unicode" charset, and null is returned if that charset is
 * unsupported.
 */
package jp.co.velralio.advop.systemmessage.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Map;

public class ConvertGB18030localtoUTF8 {
	private static final String TAG = Tag.PREFIX + ConvertGB18030localtoUTF8.class.getSimpleName();
	static final byte[] TXTENC_UC_REPLACEMENT_SPECIAL = { (byte) 0xFF, (byte) 0xFD };

	public static String Convert(byte[] gb18) {
		// Each input byte yields at most two output bytes, so twice the input length always fits.
		byte[] tmp_uni_byte = new byte[gb18.length * 2];
		int uni_len = 0;

		for (int i = 0; i < gb18.length;) {
			byte[] orgbuf = new byte[2];
			byte[] uc;
			int inc;
			// The cast sign-extends the byte, so only 0x00-0x7F compare below 0x80 and take the
			// one-byte path.
			if (0x80 > (char) gb18[i]) {
				inc = 1;
				orgbuf[0] = 0;
				orgbuf[1] = gb18[i];
			} else {
				// A lead byte with no partner ends decoding, and the units already collected are
				// still returned.
				if (i + 1 == gb18.length) {
					Log.d(TAG, "toUTF8. Detect illegal byte length.");
					break;
				}
				inc = 2;
				orgbuf[0] = gb18[i];
				orgbuf[1] = gb18[i + 1];
			}

			uc = ConvertGBtoUC_2byte(orgbuf);
			tmp_uni_byte[uni_len] = uc[0];
			tmp_uni_byte[uni_len + 1] = uc[1];
			uni_len = uni_len + 2;
			i = i + inc;
		}

		byte[] uni_byte = Arrays.copyOf(tmp_uni_byte, uni_len);
		try {
			return new String(uni_byte, "unicode");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "toUC. UnsupportedEncodingException. "+new String(uni_byte));
			e.printStackTrace();
		}
		return null;
	}

	private static byte[] ConvertGBtoUC_2byte(byte[] b) {
		byte[] ret = TXTENC_UC_REPLACEMENT_SPECIAL;
		char ch = Bytes2Char(b);

		if (0x80 > ch) {
			if (isgraph(b[1]) || isspace(b[1])) {
				ret = b;
			}
		}
		else if ((((0xA400 <= ch) && (0xBDAF >= ch)) || ((0xBE00 <= ch) && (0xEFFF >= ch))) && (b[1] != 0)) {
			// This branch needs a nonzero low byte, and such codes shift down by 0x7000, so 0xB123
			// becomes 0x4123.
			ret = Char2Bytes((char) (ch - 0x7000));
		}
		else if ((((0x8000 <= ch) && (0x9FA5 >= ch)) || ((0xFF00 <= ch) && (0xFF5E >= ch))) && (b[1] != 0)) {
			ret = b;
		}
		else {
			Map<Character, Character> conv = UnicodeGB18030LocalTable.getGBtoUCMap();
			Character val = conv.get(ch);
			if (val != null) {
				ret = Char2Bytes(val);
			}
		}

		return ret;
	}

	private static byte[] Char2Bytes(char c) {
		return new byte[] { (byte) (c >> 8), (byte) (c & 0xFF) };
	}

	private static char Bytes2Char(byte[] b) {
		return (char) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
	}

	private static boolean isgraph(byte b){
		return (0x20 <= b && b <= 0x7e);
	}

	private static boolean isspace(byte b){
		switch (b) {
		case 0x09:
		case 0x0A:
		case 0x0B:
		case 0x0C:
		case 0x0D:
		case 0x20:
			return true;
		default:
			return false;
		}
	}

}
