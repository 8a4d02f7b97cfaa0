/*
 * Checks CharCodeType.convertByteToString on Shift_JIS and char code 8 messages: the control bytes
 * and special sequences it rewrites, the spaces it drops, the odd trailing byte it skips, and the
 * exception for an unknown char code. bytes() joins Shift_JIS text and single raw bytes into one
 * message.
 */
package jp.co.velralio.advop.systemmessage.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CharCodeTypeTest {
	private static final int SHIFT_JIS = 1;
	private static final int GB2312 = 8;

	private static byte[] bytes(Object... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			// An Integer is written as its low byte and a String as its Shift_JIS bytes.
			out.write(part instanceof String ? ((String) part).getBytes("Shift_JIS") : new byte[] { ((Integer) part).byteValue() });
		}
		return out.toByteArray();
	}

	@Test
	public void decodesShiftJis() throws Exception {
		String text = "用紙がありません";
		assertEquals(text, CharCodeType.convertByteToString(text.getBytes("Shift_JIS"), SHIFT_JIS, true));
	}

	@Test
	public void rewritesGaijiControlBytesAndSkipsOneInLastPlace() throws Exception {
		byte[] message = bytes("A", 0x1c, 0x05, 0x1d, 0x05, 0x1e, 0x19, 0x1f, 0x27, 0x19, 0x8f, "B", 0x1c);
		assertEquals("A\u1c05\u1d05\uff78\uff9e8\u1d1913\u2156B", CharCodeType.convertByteToString(message, SHIFT_JIS, true));
	}

	@Test
	public void rewritesFaxFeeAndOutFont() throws Exception {
		assertEquals("\uff98\uff6e\uff73\uff77\uff9d \u00a5100",
				CharCodeType.convertByteToString(bytes("\uff98\uff6e\uff73\uff77\uff9d \\100"), SHIFT_JIS, true));
		assertEquals("[確認] キーを押して詳細を確認してください",
				CharCodeType.convertByteToString(bytes("［確認］キーを押して詳細を確認してくださ", 0x1f, 0x26), SHIFT_JIS, true));
	}

	@Test
	public void dropsFullWidthSpacesBeforeFinalColon() throws Exception {
		assertEquals("AB：", CharCodeType.convertByteToString(bytes("AB　　　："), SHIFT_JIS, true));
	}

	@Test(expected = UnsupportedEncodingException.class)
	public void unknownCharCodeThrows() throws Exception {
		// 99 is not a char code it knows, so it throws instead of guessing.
		CharCodeType.convertByteToString(bytes("A"), 99, true);
	}

	/** Char code 8 messages: ASCII, CJK shifted down by 0x7000, and codes kept as they are. */
	@Test
	public void decodesGB18030Local() throws Exception {
		byte[] message = bytes("A", 0xbe, 0x2d, 0x8b, 0xd5, 0xff, 0x01);
		assertEquals("A\u4e2d\u8bd5\uff01", CharCodeType.convertByteToString(message, GB2312, false));
	}

	@Test
	public void decodesGB18030LocalTableCodeAndDropsOddTrailingByte() throws Exception {
		// 0xA1 0xA2 form one two-byte code, and the lone 0xB0 that follows has no partner and
		// gives nothing.
		assertEquals("\u3001", CharCodeType.convertByteToString(bytes(0xa1, 0xa2, 0xb0), GB2312, false));
	}
}
