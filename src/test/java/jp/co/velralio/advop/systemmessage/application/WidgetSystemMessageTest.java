/*
 * Checks the widget provider: how a freshly placed widget looks, and that removing the widget or
 * destroying the service stops the message rotation from updating it.
 */
package jp.co.velralio.advop.systemmessage.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import jp.co.velralio.advop.systemmessage.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.ShadowHostAppWidgetManager.class)
public class WidgetSystemMessageTest {
	final WidgetHost host = new WidgetHost();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void placedWidgetShowsTitleAndNoMessage() {
		host.place();
		// The title image being set marks the first full update as applied.
		host.waitFor(() -> ((ImageView) host.view(R.id.image_titel_line)).getDrawable() != null);

		assertEquals(178, ((ImageView) host.view(R.id.image)).getImageAlpha());
		assertEquals(View.VISIBLE, host.view(R.id.no_message_text).getVisibility());
		assertEquals(View.INVISIBLE, host.view(R.id.system_message_text).getVisibility());
		assertEquals(View.INVISIBLE, host.view(R.id.image_message_num_back).getVisibility());
		assertEquals(View.INVISIBLE, host.view(R.id.image_message_num).getVisibility());
	}

	@Test
	public void removedWidgetStopsRotationWithoutStartingService() throws Exception {
		host.place();
		// Removing the last widget must start no service.
		new WidgetSystemMessage().onDisabled(host.app);
		assertNull(shadowOf(host.app).getNextStartedService());

		host.send(WidgetSystemServiceTest.appMessages("com.example.a", "Toner low"));
		// The sleep lets background threads run, and the single idle then delivers anything they
		// posted; still nothing is shown.
		Thread.sleep(200);
		host.waitFor(() -> true);
		assertNull(host.shownText());
	}

	@Test
	public void destroyedServiceStopsRotation() throws Exception {
		host.place();
		host.waitFor(() -> ((ImageView) host.view(R.id.image_titel_line)).getDrawable() != null);
		host.service.destroy();
		// Nulling the service makes tearDown's stop() skip its cleanup.
		host.service = null;
		Thread.sleep(100);
		host.waitFor(() -> true);
		int seen = WidgetHost.updates;
		// Over 4.5 s of real time no further update may be counted.
		Thread.sleep(4500);
		host.waitFor(() -> true);
		assertEquals(seen, WidgetHost.updates);
	}
}
