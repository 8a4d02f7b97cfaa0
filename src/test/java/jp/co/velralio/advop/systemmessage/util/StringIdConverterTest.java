/*
 * Checks StringIdConverter's cache. The first lookup of an id returns null and asks the string
 * service; the answer, which arrives when the main looper idles, fills the cache and is reported
 * to listeners. The resource-detail broadcast empties the cache and tells listeners, so the next
 * lookup asks again and gets the new text.
 */
package jp.co.velralio.advop.systemmessage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.legacy.StringService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringIdConverterTest {
	@Test
	public void resolvesIdThroughStringServiceAndClearsOnLanguageChange() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StringService strings = new StringService();
		app.registerReceiver(strings, strings.getFilter());
		strings.put(401, "用紙", 1);
		final List<String> heard = new ArrayList<String>();
		StringIdConverter.IStringIdConvertListener listener = new StringIdConverter.IStringIdConvertListener() {
			@Override
			public void notifyUpdateString(long stringId, String string) {
				heard.add(stringId + ":" + string);
			}

			@Override
			public void notifyAllStringsCleared() {
				heard.add("cleared");
			}
		};
		StringIdConverter converter = StringIdConverter.getInstance();
		converter.addListener(listener);

		// Nothing is cached yet: null now, and the request's answer arrives on the idle.
		assertNull(converter.convertId2String(app, 401));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("用紙", converter.convertId2String(app, 401));

		strings.put(401, "Paper", 2);
		app.sendBroadcast(new Intent("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE_DETAIL"));
		shadowOf(Looper.getMainLooper()).idle();
		// The cache was emptied, so the new text needs another request and another idle.
		assertNull(converter.convertId2String(app, 401));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Paper", converter.convertId2String(app, 401));
		// Listeners hear each resolved text and the clearing, in the order they happened.
		assertEquals("[401:用紙, cleared, 401:Paper]", heard.toString());

		converter.removeListener(listener);
		// The removed listener misses this clearing, which leaves the shared converter's cache
		// empty.
		app.sendBroadcast(new Intent("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE_DETAIL"));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
