/*
 * Checks that DebugReceiver turns the debug update broadcast into the app message broadcast,
 * keeping the package name and collecting only the message extras that were set.
 */
package jp.co.velralio.advop.systemmessage.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugReceiverTest {
	@Test
	public void turnsDebugMessagesIntoAppMessageBroadcast() {
		Application app = RuntimeEnvironment.getApplication();
		DebugReceiver receiver = new DebugReceiver(app);
		app.registerReceiver(receiver, receiver.getFilter());

		app.sendBroadcast(new Intent("jp.co.velralio.advop.systemmessage.DEBUG_UPDATE_APP_MESSAGE")
				.putExtra("package_name", "com.example.app")
				.putExtra(DebugReceiver.KEY_MESSAGE1, "one")
				.putExtra(DebugReceiver.KEY_MESSAGE3, "three"));
		// The idle delivers the broadcast, and the receiver's own broadcast is then the last one
		// recorded.
		shadowOf(Looper.getMainLooper()).idle();

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent update = sent.get(sent.size() - 1);
		assertEquals("jp.co.velralio.advop.banner.UPDATE_APP_MESSAGE", update.getAction());
		assertEquals("com.example.app", update.getStringExtra("package_name"));
		// message2 was never set, so only "one" and "three" are listed, in key order.
		assertEquals("[one, three]", update.getStringArrayListExtra("message").toString());
	}
}
