package jp.co.velralio.advop.systemmessage.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import jp.co.velralio.advop.systemmessage.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The host's part, which Android's launcher and service manager play on a device: it places the
 * widget, runs the service intents the widget starts, and shows the widget's views.
 */
public class WidgetHost {
	/**
	 * Robolectric's AppWidgetManager lacks updateAppWidget(ComponentName, RemoteViews). The
	 * launcher applies the views to each widget of that provider on its main thread.
	 */
	@Implements(AppWidgetManager.class)
	public static class ShadowHostAppWidgetManager extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(getAppWidgetIds(provider), views));
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<WidgetSystemService> service;
	int widgetId;
	private int startId = 0;

	/** Places one widget as the launcher does, and runs the service that it starts. */
	public void place() {
		widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetSystemMessage.class, R.layout.main);
		runStartedServices();
	}

	/** Runs each intent started for the service through one WidgetSystemService, as Android does. */
	public void runStartedServices() {
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(WidgetSystemService.class, next).create();
			}
			service.withIntent(next).startCommand(0, ++startId);
		}
	}

	public View view(int id) {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(id);
	}

	/** The message text the widget shows, null while it shows none. */
	public String shownText() {
		TextView text = (TextView) view(R.id.system_message_text);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString().replace("\ufeff", "") : null;
	}

	/** Lets the main looper and the service's threads run until done holds, 10 s at most. */
	public void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clears the messages and string texts that this run left, removes the widget and stops the
	 * service.
	 */
	public void stop() {
		if (service == null) {
			return;
		}
		send(new Intent(ReceivedMessage.AUTH_LOGIN_INITIALIZE));
		for (String pkg : ReceivedMessage.getInstance().getPanelMessages().keySet()) {
			send(new Intent(ReceivedMessage.UPDATE_APP_MESSAGE).putExtra(ReceivedMessage.PACKAGE_NAME, pkg));
		}
		send(new Intent("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE_DETAIL"));
		new WidgetSystemMessage().onDisabled(app);
		service.destroy();
	}
}
