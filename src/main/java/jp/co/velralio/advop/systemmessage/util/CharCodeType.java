/*
 * Maps numeric character-code identifiers 1 to 13 to Java charset names and decodes message byte
 * arrays into Strings. convertByteToString resolves the code through convCharCodeToEnum, decodes
 * the whole buffer through StringGWtoUTF8 and then applies fixed text substitutions. When the raw
 * bytes contain 0x19 or any byte from 0x1c to 0x1f, the message is rebuilt. Runs of ordinary bytes
 * are decoded segment by segment, and each such control byte plus the byte after it becomes fixed
 * text, bytes derived from that following byte, or nothing. Finally, full-width spaces before a
 * trailing full-width colon are removed.
 */
package jp.co.velralio.advop.systemmessage.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * CharCodeTypeを定義する。 文字コードの定義とCharSet名の指定を行う。
 */

public enum CharCodeType {

	/**
	 * The number given to each constant is the code that convCharCodeToEnum accepts. For example,
	 * 1 resolves to Shift_JIS, and 13 resolves to KS_C_5601_1992, whose charset name is EUC-KR.
	 */
	Shift_JIS(1) {
		@Override
		public String getCharsetName() {
			return "Shift_JIS";
		}
	},
	WinLatin1(2) {
		@Override
		public String getCharsetName() {
			return "windows-1252";
		}
	},
	WinLatin2(3) {
		@Override
		public String getCharsetName() {
			return "windows-1250";
		}
	},
	WinGreek(4) {
		@Override
		public String getCharsetName() {
			return "windows-1253";
		}
	},
	WinCyrillic(5) {
		@Override
		public String getCharsetName() {
			return "windows-1251";
		}
	},
	WinTurkish(6) {
		@Override
		public String getCharsetName() {
			return "windows-1254";
		}
	},
	WinBaltic(7) {
		@Override
		public String getCharsetName() {
			return "windows-1257";
		}
	},
	GB2312(8) {
		@Override
		public String getCharsetName() {
			return "GB2312";
		}
	},
	Big5(9) {
		@Override
		public String getCharsetName() {
			return "Big5";
		}
	},
	WinHebrew(10) {
		@Override
		public String getCharsetName() {
			return "windows-1255";
		}
	},
	WinArabic(11) {
		@Override
		public String getCharsetName() {
			return "windows-1256";
		}
	},
	DosThai(12) {
		@Override
		public String getCharsetName() {
			return "windows-874";
		}
	},
	KS_C_5601_1992(13) {
		@Override
		public String getCharsetName() {
			return "EUC-KR";
		}
	};

	/** FaxFee for message converter for Japanese */
	private static final String FAX_FEE_SJIS = "\uff98\uff6e\uff73\uff77\uff9d \\";

	/** FaxFee for message converter for Japanese */
	private static final String FAX_FEE_UTF8 = "\uff98\uff6e\uff73\uff77\uff9d \u00a5";

	/** FaxOutfont for message converter for Japanese */
	private static final String FAX_OUTFONT = "［確認］キーを押して詳細を確認してくださ\u001f";

	/** FaxOutfont for message converter for Japanese */
	private static final String FAX_OUTFONT_CHANGE = "[確認] キーを押して詳細を確認してください";

	/** ログタグ */
	private static final String TAG = Tag.PREFIX;


	/**
	 * Runs once per constant and stores that constant's numeric code in char_code.
	 */
	CharCodeType(int char_code) {
		this.char_code = char_code;
	}

	/**
	 * Each constant overrides this to return a fixed name, and none of the shown overrides throws.
	 * Callers must still handle the declared exception.
	 */
	public abstract String getCharsetName()
			throws UnsupportedEncodingException;

	private int getCharCodeType() {
		return this.char_code;
	}

	/**
	 * Does a linear search over values() and stops at the first constant whose code matches. An
	 * unknown code, such as 0 or 14, is logged and raises UnsupportedEncodingException, so the
	 * result is never null.
	 */
	public static CharCodeType convCharCodeToEnum(int charCode)
			throws UnsupportedEncodingException {
		CharCodeType retType = null;

		for (CharCodeType ct : CharCodeType.values()) {
			if (ct.getCharCodeType() == charCode) {
				retType = ct;
				break;
			}
		}

		if (retType == null) {
			Log.e("BannerService:CharCodeType:convCharCodeToEnum",
					"Unsupported charCode[" + charCode + "]");
			throw new UnsupportedEncodingException();
		}

		return retType;

	}

	private int char_code;

	/**
	 * charCode selects the charset. isIDSpecified affects only the first whole-buffer decode,
	 * because segment decodes inside the rebuild always pass true. An unknown charCode throws
	 * before any decoding.
	 */
	public static String convertByteToString(byte[] messageCode, int charCode, boolean isIDSpecified)
			throws UnsupportedEncodingException {
		CharCodeType charCodeType = convCharCodeToEnum(charCode);
		String charsetName = charCodeType.getCharsetName();
		// The whole buffer is decoded once first, and the tests below run on this text. A message
		// that starts with FAX_OUTFONT is replaced entirely, and all control-byte handling is
		// skipped.
		String message = StringGWtoUTF8(messageCode, charsetName, isIDSpecified);

		///add for FaxFee
		// [Japanese]
		if (message.startsWith(FAX_OUTFONT)) {
			///add for使用不可フォント対応
			message = FAX_OUTFONT_CHANGE;
		}
		else{
			// contains tests the literal text, but replaceAll takes a regex, so the pattern writes
			// the trailing backslash as an escaped pair. FAX_FEE_UTF8 holds no $ or backslash, so
			// it is inserted as it stands.
			if (message.contains(FAX_FEE_SJIS)) {
				///add for FaxFee
				///Changed "\" to "¥"
				String newMessage = message.replaceAll("\uff98\uff6e\uff73\uff77\uff9d \\\\", FAX_FEE_UTF8);
				Log.i(TAG, "message include FAX_FEE_SJIS message:" + message + " -> " + newMessage);
				message = newMessage;
			}

			boolean isExCharIncluded = false;

			// Scans the raw bytes, not the decoded text. A single matching byte is enough to force
			// the rebuild below.
			for (byte code : messageCode) {
				if (code == 0x1c || //Gaiji
						code == 0x1d ||
						code == 0x1e ||
						code == 0x1f ||
						code == 0x19
				) {
					isExCharIncluded = true;
				}
			}

			if (isExCharIncluded) {
				// The rebuild starts again from the raw bytes, so the FAX_FEE replacement is made
				// again on its result below.
				message = "";
				// Counts ordinary bytes that are pending and not yet decoded. They are always the
				// contiguous bytes just before index i.
				int normalBufSize = 0;

				// Trace for bytes 41 42 1c 05 43: i=0 and i=1 grow the run to 2. At i=2, 0x1c
				// flushes bytes 0 and 1 and appends a sequence whose third byte is 0x80+0x05=0x85,
				// then i becomes 4. At i=4 the run grows to 1 and ++i reaches the length, so byte
				// 4 is flushed. The loop index advances inside each branch rather than in the for
				// header.
				for (int i = 0; i < messageCode.length; ) {
					boolean isPeriod = false;
				
					if (messageCode[i] == 0x1c) {
						Log.v(TAG, "hit:0x1c normalBufSize:" + normalBufSize);
						if (normalBufSize > 0) {
							byte[] normalBuf = new byte[normalBufSize];
							for (int j = 0; j < normalBufSize; j++) {
								// Because pending bytes directly precede i, messageCode[i -
								// normalBufSize] through messageCode[i - 1] is exactly the run to
								// decode.
								normalBuf[j] = messageCode[i - normalBufSize + j];
							}
							message += StringGWtoUTF8(normalBuf, charsetName, true);
							normalBufSize = 0;
						}
						// A control byte that is the last byte has no operand. Only that byte is
						// skipped, and nothing is appended for it.
						if ((i + 1) < messageCode.length) {
							byte[] gaijiBuf = {(byte) 0xe1, (byte) 0xb0, (byte) 0x80};
							// Compound += narrows back to byte, so the sum wraps modulo 256. For
							// example, operand 0x05 makes the third byte 0x85.
							gaijiBuf[2] += messageCode[i + 1];
							// new String(byte[]) decodes with the platform default charset, not
							// with charsetName.
							message += new String(gaijiBuf);
							// Consumes the control byte and its operand together.
							i += 2;
						} else {
							i++;
						}
					} else if (messageCode[i] == 0x1d) {
						Log.v(TAG, "hit:0x1d normalBufSize:" + normalBufSize);
						if (normalBufSize > 0) {
							byte[] normalBuf = new byte[normalBufSize];
							for (int j = 0; j < normalBufSize; j++) {
								normalBuf[j] = messageCode[i - normalBufSize + j];
							}
							message += StringGWtoUTF8(normalBuf, charsetName, true);
							normalBufSize = 0;
						}
						if ((i + 1) < messageCode.length) {
							byte[] gaijiBuf = {(byte) 0xe1, (byte) 0xb4, (byte) 0x80};
							gaijiBuf[2] += messageCode[i + 1];
							message += new String(gaijiBuf);
							i += 2;
						} else {
							i++;
						}
					} else if (messageCode[i] == 0x1e) {
						Log.v(TAG, "hit:0x1e normalBufSize:" + normalBufSize);
						if (normalBufSize > 0) {
							byte[] normalBuf = new byte[normalBufSize];
							for (int j = 0; j < normalBufSize; j++) {
								normalBuf[j] = messageCode[i - normalBufSize + j];
							}
							message += StringGWtoUTF8(normalBuf, charsetName, true);
							normalBufSize = 0;
						}
						if ((i + 1) < messageCode.length) {
							// The operand range picks one of four six-byte templates covering 0x17
							// to 0x2f. An operand outside them appends nothing but is still
							// consumed by i += 2.
							if (0x17 <= messageCode[i + 1]
									&& messageCode[i + 1] <= 0x20) {
								Log.d(TAG, "case: 0x17 - 0x20");
								byte[] gaijiBuf = {(byte) 0xef, (byte) 0xbd, (byte) 0xb6, (byte) 0xef, (byte) 0xbe, (byte) 0x9e};
								// Adds the offset within the range. For example, operand 0x19 adds
								// 2, so the third byte becomes 0xb6+2=0xb8.
								gaijiBuf[2] += messageCode[i + 1] - 0x17;
								message += new String(gaijiBuf);
								Log.d(TAG, "message = " + message);

							} else if (0x21 <= messageCode[i + 1]
									&& messageCode[i + 1] <= 0x25) {
								Log.d(TAG, "case: 0x21 - 0x25");
								byte[] gaijiBuf = {(byte) 0xef, (byte) 0xbe, (byte) 0x80, (byte) 0xef, (byte) 0xbe, (byte) 0x9e};
								gaijiBuf[2] += messageCode[i + 1] - 0x21;
								message += new String(gaijiBuf);
								Log.d(TAG, "message = " + message);

							} else if (0x26 <= messageCode[i + 1]
									&& messageCode[i + 1] <= 0x2a) {
								Log.d(TAG, "case: 0x26 - 0x2a");
								byte[] gaijiBuf = {(byte) 0xef, (byte) 0xbe, (byte) 0x8a, (byte) 0xef, (byte) 0xbe, (byte) 0x9e};
								gaijiBuf[2] += messageCode[i + 1] - 0x26;
								message += new String(gaijiBuf);
								Log.d(TAG, "message = " + message);

							} else if (0x2b <= messageCode[i + 1]
									&& messageCode[i + 1] <= 0x2f) {
								Log.d(TAG, "case: 0x2b - 0x2f");
								byte[] gaijiBuf = {(byte) 0xef, (byte) 0xbe, (byte) 0x8a, (byte) 0xef, (byte) 0xbe, (byte) 0x9f};
								gaijiBuf[2] += messageCode[i + 1] - 0x2b;
								message += new String(gaijiBuf);
								Log.d(TAG, "message = " + message);
							}

							i += 2;
						} else {
							i++;
						}
					} else if (messageCode[i] == 0x1f) {
						Log.v(TAG, "hit:0x1f normalBufSize:" + normalBufSize);
						if (normalBufSize > 0) {
							byte[] normalBuf = new byte[normalBufSize];
							for (int j = 0; j < normalBufSize; j++) {
								normalBuf[j] = messageCode[i - normalBufSize + j];
							}
							message += StringGWtoUTF8(normalBuf, charsetName, true);
							normalBufSize = 0;
						}
						if ((i + 1) < messageCode.length) {
							// Each recognised operand appends fixed digits, a derived three-byte
							// sequence, or both. An unrecognised operand appends nothing, but both
							// bytes are still consumed at the end of this branch.
							if (messageCode[i + 1] == 0x27) {
								Log.d(TAG, "case: 0x27");
								message += "8";
								byte[] gaijiBuf = {(byte) 0xe1, (byte) 0xb4, (byte) 0x80};
								gaijiBuf[2] += 0x19;
								message += new String(gaijiBuf);
								Log.d(TAG, "message = " + message);

							} else if (messageCode[i + 1] == 0x26) {
								Log.d(TAG, "case: 0x26");
								message += "8";
								byte[] gaijiBuf = {(byte) 0xe1, (byte) 0xb4, (byte) 0x80};
								gaijiBuf[2] += 0x1a;
								message += new String(gaijiBuf);
								Log.d(TAG, "message = " + message);

							} else if (messageCode[i + 1] == 0x55) {
								Log.d(TAG, "case: 0x55");
								message += "7";
								byte[] gaijiBuf = {(byte) 0xe1, (byte) 0xb4, (byte) 0x80};
								gaijiBuf[2] += 0x1a;
								message += new String(gaijiBuf);
								Log.d(TAG, "message = " + message);

							} else if (messageCode[i + 1] == 0x29) {
								Log.d(TAG, "case: 0x29");
								message += "10";
								byte[] gaijiBuf = {(byte) 0xe1, (byte) 0xb4, (byte) 0x80};
								gaijiBuf[2] += 0x19;
								message += new String(gaijiBuf);
								Log.d(TAG, "message = " + message);

							} else if (messageCode[i + 1] == 0x25) {
								Log.d(TAG, "case: 0x25");
								message += "5";
								byte[] gaijiBuf = {(byte) 0xe1, (byte) 0xb4, (byte) 0x80};
								gaijiBuf[2] += 0x19;
								message += new String(gaijiBuf);
								Log.d(TAG, "message = " + message);

							} else if (messageCode[i + 1] == 0x7f) {
								Log.d(TAG, "case: 0x7f");
								message += "3";
								byte[] gaijiBuf = {(byte) 0xe1, (byte) 0xb4, (byte) 0x80};
								gaijiBuf[2] += 0x1b;
								message += new String(gaijiBuf);
								Log.d(TAG, "message = " + message);

							} else if (messageCode[i + 1] == (byte) 0x80) {
								Log.d(TAG, "case: 0x80");
								message += "7";
								byte[] gaijiBuf = {(byte) 0xe1, (byte) 0xb4, (byte) 0x80};
								gaijiBuf[2] += 0x19;
								message += new String(gaijiBuf);
								Log.d(TAG, "message = " + message);

							} else if (messageCode[i + 1] == 0x7e) {
								Log.d(TAG, "case: 0x7e");
								message += "4";
								byte[] gaijiBuf = {(byte) 0xe1, (byte) 0xb4, (byte) 0x80};
								gaijiBuf[2] += 0x1c;
								message += new String(gaijiBuf);
								Log.d(TAG, "message = " + message);

							} else if (messageCode[i + 1] == 0x7d) {
								Log.d(TAG, "case: 0x7d");
								message += "9";
								byte[] gaijiBuf = {(byte) 0xe1, (byte) 0xb4, (byte) 0x80};
								gaijiBuf[2] += 0x19;
								message += new String(gaijiBuf);
								Log.d(TAG, "message = " + message);

							} else if (messageCode[i + 1] == 0x23) {
								Log.d(TAG, "case: 0x23. Removed Paper Icon");
								byte[] gaijiBuf = {(byte) 0xe1, (byte) 0xb4, (byte) 0x80};

								gaijiBuf[2] += 0x17;
								message += new String(gaijiBuf);
								Log.d(TAG, "message = " + message);

							} else if (messageCode[i + 1] == 0x24) {
								Log.d(TAG, "case: 0x23. Removed Paper Icon");
								byte[] gaijiBuf = {(byte) 0xe1, (byte) 0xb4, (byte) 0x80};

								gaijiBuf[2] += 0x18;
								message += new String(gaijiBuf);
								Log.d(TAG, "message = " + message);

							} else if (messageCode[i + 1] == 0x35) {
								Log.d(TAG, "case: 0x35");
								byte[] gaijiBuf = {(byte) 0xe1, (byte) 0xb4, (byte) 0x80};
								gaijiBuf[2] += 0x1d;
								message += new String(gaijiBuf);
								Log.d(TAG, "message = " + message);

							} else if (messageCode[i + 1] == 0x54) {
								Log.d(TAG, "case: 0x54");
								byte[] gaijiBuf = {(byte) 0xe1, (byte) 0xb4, (byte) 0x80};
								gaijiBuf[2] += 0x9;
								message += new String(gaijiBuf);
								Log.d(TAG, "message = " + message);

							} else if (messageCode[i + 1] == 0x28) {
								// From here on, operands append only fixed digit text with no
								// derived bytes.
								Log.d(TAG, "case: 0x28");
								message += "10";
								Log.d(TAG, "message = " + message);

							} else if (messageCode[i + 1] == 0x2a) {
								Log.d(TAG, "case: 0x2a");
								message += "11";
								Log.d(TAG, "message = " + message);

							} else if (messageCode[i + 1] == 0x7b) {
								Log.d(TAG, "case: 0x7b");
								message += "12";
								Log.d(TAG, "message = " + message);

							} else if (messageCode[i + 1] == 0x2b) {
								Log.d(TAG, "case: 0x2b");
								message += "13";
								Log.d(TAG, "message = " + message);

							} else if (messageCode[i + 1] == 0x2c) {
								Log.d(TAG, "case: 0x2c");
								message += "14";
								Log.d(TAG, "message = " + message);

							} else if (messageCode[i + 1] == 0x2d) {
								Log.d(TAG, "case: 0x2d");
								message += "15";
								Log.d(TAG, "message = " + message);

							} else if (messageCode[i + 1] == 0x2e) {
								Log.d(TAG, "case: 0x2e");
								message += "17";
								Log.d(TAG, "message = " + message);

							} else if (messageCode[i + 1] == 0x7c) {
								Log.d(TAG, "case: 0x7c");
								message += "18";
								Log.d(TAG, "message = " + message);
							}

							i += 2;
						} else {
							i++;
						}
					} else if (messageCode[i] == 0x19) {
						Log.v(TAG, "hit:0x19 normalBufSize:" + normalBufSize);
						if (normalBufSize > 0) {
							byte[] normalBuf = new byte[normalBufSize];
							for (int j = 0; j < normalBufSize; j++) {
								normalBuf[j] = messageCode[i - normalBufSize + j];
							}
							message += StringGWtoUTF8(normalBuf, charsetName, true);
							normalBufSize = 0;
						}
						if ((i + 1) < messageCode.length) {
							// 0x8f is compared through a byte cast for the same signedness reason.
							// It is the only operand here that produces output; others are dropped
							// with the control byte.
							if (messageCode[i + 1] == (byte) 0x8f) {
								Log.d(TAG, "case: 0x8f");
								message += "13";
								message += new String(new byte[]{(byte) 0xe2, (byte) 0x85, (byte) 0x96});
								Log.d(TAG, "message = " + message);
							}
							i += 2;
						} else {
							i++;
						}
					} else {
						// An ordinary byte only extends the pending run. isPeriod marks that this
						// byte was the last one in the array.
						normalBufSize++;
						if (++i == messageCode.length) {
							isPeriod = true;
						}
					}
					// Runs ended by a control byte are flushed in that byte's branch, so this
					// flush handles only a run that reaches the end of the array.
					if (isPeriod) {
						byte[] normalBuf = new byte[normalBufSize];
						for (int j = 0; j < normalBufSize; j++) {
							normalBuf[j] = messageCode[i - normalBufSize + j];
						}
						message += StringGWtoUTF8(normalBuf, charsetName, true);
						normalBufSize = 0;
					}
				}
				message = message.replaceAll("\uff98\uff6e\uff73\uff77\uff9d \\\\", FAX_FEE_UTF8);
			}
		}

		// The suffix is a full-width space followed by a full-width colon.
		String suffix = "　：";
		if (message.endsWith(suffix)) {
			Log.d(TAG, "endsWith. message = " + message);

			int indexNotSpace = 0;
			// Starts at the character before the colon. For "ABC" followed by two full-width
			// spaces and the colon, index 4 and then 3 are spaces, and index 2 stops the scan, so
			// the result is "ABC" plus the colon. If every earlier character is a full-width
			// space, indexNotSpace stays 0 and the first character is kept.
			for (int i = message.length() - 2; i >= 0; i--) {
				Log.d(TAG, "" + message.charAt(i));

				if (message.charAt(i) != '　') {
					indexNotSpace = i;
					break;
				} else {
					Log.d(TAG, "same as space");
				}
			}
			message = message.substring(0, indexNotSpace + 1) +'：';
		}

		return message;
	}

	/**
	 * 文字コード変換
	 * 
	 * @param msg
	 *            変換対象データ
	 * @param charsetName
	 *            変換前の文字コード
	 * @param isIDSpecified
	 *            ID指定の有無
	 * @return utf8
	 */
	private static String StringGWtoUTF8(byte[] msg, String charsetName,
			boolean isIDSpecified) {
		// This empty value is what the method returns when decoding throws, since the exception is
		// only printed.
		String strUTF8 = "";

		// Java's own decoder handles every charset except GB2312, and GB2312 too when
		// isIDSpecified is true. Only GB2312 with isIDSpecified false goes to
		// ConvertGB18030localtoUTF8.Convert.
		if (isIDSpecified || !"GB2312".equals(charsetName)) {
			try {
				strUTF8 = new String(msg, charsetName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			strUTF8 = ConvertGB18030localtoUTF8.Convert(msg);
		}
		return strUTF8;
	}

}
