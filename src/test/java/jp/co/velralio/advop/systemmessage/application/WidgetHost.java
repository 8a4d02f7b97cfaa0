/*
 * Runs the widget app inside Robolectric as a device's launcher and service manager would. place()
 * registers the string service and creates the widget, runStartedServices() feeds queued service
 * intents to one service instance, and the shadow AppWidgetManager posts each provider-wide update
 * to the main looper and counts it in updates. Tests build one host, call place() first and stop()
 * last, and in between send broadcasts, poll with waitFor and read the widget through view() and
 * shownText(). run() chains these into an interactive check that prints what the widget and the
 * tapped list show.
 */
package jp.co.velralio.advop.systemmessage.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import jp.co.velralio.advop.legacy.StringService;
import jp.co.velralio.advop.systemmessage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The host's part, which Android's launcher and service manager play on a device: it places the
 * widget, runs the service intents the widget starts, shows the widget's views and opens the
 * activity that a tap starts. Its run() is the start:
 * mvn -q test -Dtest=WidgetHost [-Dpackage_name=... -Dmessage1=... (up to message5)]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.ShadowHostAppWidgetManager.class)
public class WidgetHost {
	/**
	 * Robolectric's AppWidgetManager lacks updateAppWidget(ComponentName, RemoteViews). The
	 * launcher applies the views to each widget of that provider on its main thread.
	 */
	@Implements(AppWidgetManager.class)
	public static class ShadowHostAppWidgetManager extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Posted rather than applied at once, so an update reaches the widget only when the
			// main looper idles, which send() and waitFor() do.
			new Handler(Looper.getMainLooper()).post(() -> {
				updateAppWidget(getAppWidgetIds(provider), views);
				updates++;
			});
		}
	}

	/**
	 * Static so the shadow instance can raise it; it is never reset, so readers compare it with a
	 * value taken earlier, not with zero.
	 */
	static int updates = 0;

	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<WidgetSystemService> service;
	int widgetId;
	/**
	 * Raised once for each delivered intent, giving each start command a new, increasing id.
	 */
	private int startId = 0;
	/** The string service, answering GET_STRING. */
	final StringService strings = new StringService();

	@Test
	public void run() {
		place();
		// Duplicates collapse here; with no package_name property the set stays empty and the loop
		// below ends after the first update.
		Set<String> messages = new HashSet<String>();
		String pkg = System.getProperty("package_name");
		if (pkg != null) {
			Intent intent = new Intent("jp.co.velralio.advop.systemmessage.DEBUG_UPDATE_APP_MESSAGE");
			intent.putExtra("package_name", pkg);
			for (int i = 1; i <= 5; i++) {
				String message = System.getProperty("message" + i);
				if (message != null) {
					intent.putExtra("message" + i, message);
					messages.add(message);
				}
			}
			send(intent);
		}
		Set<String> shown = new HashSet<String>();
		// Each pass waits for at least one more update, up to 10 s, and ends once every sent text
		// has been the shown text in some pass; with message1=A and message3=C it runs until both
		// A and C have appeared.
		do {
			int seen = updates;
			waitFor(() -> updates > seen);
			String text = shownText();
			System.out.println("widget: " + (text == null ? "(no message)" : text.replace("\n", "\\n"))
					+ " | no-message text " + visible(R.id.no_message_text)
					+ " | badge " + visible(R.id.image_message_num));
			if (text != null) {
				shown.add(text);
			}
		} while (!shown.containsAll(messages));

		// With nothing sent there is no list to open.
		if (messages.isEmpty()) {
			stop();
			return;
		}
		ActivityController<WidgetSystemActivity> list = tap();
		// The list may finish in onCreate, as WidgetSystemActivityTest shows; then there are no
		// rows to read.
		if (!list.get().isFinishing()) {
			for (String row : rows(list)) {
				System.out.println("list: " + row);
			}
			close(list);
		}
		System.out.println("list finished: " + list.get().isFinishing());
		stop();
	}

	/** The list's rows: each group's two lines, and "----" for each separator that shows. */
	public static List<String> rows(ActivityController<WidgetSystemActivity> list) {
		LinearLayout lines = list.get().findViewById(R.id.message_text_view);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lines.getChildCount(); i++) {
			View child = lines.getChildAt(i);
			// A group holds two TextViews; any other child is a separator, listed only while
			// visible, as in "[Tray 1 / Paper out, Toner low / , ----, ...]".
			if (child instanceof LinearLayout) {
				LinearLayout group = (LinearLayout) child;
				rows.add(((TextView) group.getChildAt(0)).getText() + " / " + ((TextView) group.getChildAt(1)).getText());
			} else if (child.getVisibility() == View.VISIBLE) {
				rows.add("----");
			}
		}
		return rows;
	}

	private String visible(int id) {
		return view(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}

	/** Places one widget as the launcher does, and runs the service that it starts. */
	public void place() {
		// Registered before the widget is created, so any GET_STRING sent while placing finds the
		// table's answers.
		app.registerReceiver(strings, strings.getFilter());
		widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetSystemMessage.class, R.layout.main);
		// Robolectric only records startService calls, so the service exists only after they are
		// run here.
		runStartedServices();
	}

	/** Runs each intent started for the service through one WidgetSystemService, as Android does. */
	public void runStartedServices() {
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			// The first intent creates the service and later ones reuse it, since Android keeps
			// one instance.
			if (service == null) {
				service = Robolectric.buildService(WidgetSystemService.class, next).create();
			}
			service.withIntent(next).startCommand(0, ++startId);
		}
	}

	/** Taps the widget and opens the activity that its click intent starts. */
	public ActivityController<WidgetSystemActivity> tap() {
		// The click fires the widget's pending intent, and Robolectric records the activity it
		// starts instead of starting it.
		view(R.id.image).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(WidgetSystemActivity.class, intent).setup();
	}

	/** Presses the list's close button once it can be pressed, and lets it close. */
	public void close(ActivityController<WidgetSystemActivity> list) {
		// The close button only becomes clickable after a delay, and the finish after a click is
		// delayed as well; each idleFor covers one of these, as
		// tapOpensMessageListAndCloseButtonFinishesIt checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.get().findViewById(R.id.bt_sys_error_close).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		if (list.get().isFinishing()) {
			// Runs the finished activity through its remaining lifecycle.
			list.pause().stop().destroy();
		}
	}

	public View view(int id) {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(id);
	}

	/**
	 * The message text the widget shows, as a person reads it (the widget's no-break spaces as
	 * spaces), null while it shows none.
	 */
	public String shownText() {
		TextView text = (TextView) view(R.id.system_message_text);
		// Returns null whenever the text view is not VISIBLE; the no-message state leaves it
		// INVISIBLE.
		return text.getVisibility() != View.VISIBLE ? null
				: text.getText().toString().replace("\ufeff", "").replace('\u00a0', ' ');
	}

	/** Lets the main looper and the service's threads run until done holds, 10 s at most. */
	public void waitFor(BooleanSupplier done) {
		// 1000 passes with a 10 ms sleep each give about 10 s; the sleep lets the service's real
		// threads progress, and the idle runs what they posted. The condition is checked after the
		// first idle, so waitFor(() -> true) is one flush.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	public void send(Intent intent) {
		app.sendBroadcast(intent);
		// Idling makes registered receivers run before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sends as the monitor service and the login do, holding the system message permission.
	 * Robolectric hands a broadcast to a receiver registered with a permission only when it is
	 * sent with that same permission.
	 */
	public void sendFromSystem(Intent intent) {
		app.sendBroadcast(intent, ReceivedMessage.PERMISSION_SYSTEM_MESSAGE);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clears the messages and string texts that this run left, removes the widget and stops the
	 * service.
	 */
	public void stop() {
		// Without a service the cleanup is skipped, as destroyedServiceStopsRotation does by
		// nulling it.
		if (service == null) {
			return;
		}
		// The login reset only arrives with the permission, as
		// debugSystemMessagesShowThenLoginResetClearsThem shows.
		sendFromSystem(new Intent(ReceivedMessage.AUTH_LOGIN_INITIALIZE));
		// ReceivedMessage is a singleton shared by every test, so each package it still holds gets
		// an update carrying no messages.
		for (String pkg : ReceivedMessage.getInstance().getPanelMessages().keySet()) {
			send(new Intent(ReceivedMessage.UPDATE_APP_MESSAGE).putExtra(ReceivedMessage.PACKAGE_NAME, pkg));
		}
		// StringIdConverterTest shows that this broadcast empties the converter's cached strings,
		// so texts put in one test do not carry over.
		send(new Intent("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE_DETAIL"));
		new WidgetSystemMessage().onDisabled(app);
		service.destroy();
	}
}
