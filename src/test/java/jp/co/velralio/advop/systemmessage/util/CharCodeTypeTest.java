package jp.co.velralio.advop.systemmessage.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CharCodeTypeTest {
	@Test
	public void decodesShiftJis() throws Exception {
		String text = "用紙がありません";
		assertEquals(text, CharCodeType.convertByteToString(text.getBytes("Shift_JIS"), 1, true));
	}
}
