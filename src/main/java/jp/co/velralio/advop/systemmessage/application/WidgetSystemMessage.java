/*
 * Relays app widget lifecycle callbacks to WidgetSystemService. Every method reads and writes the
 * fields of the static sInstance rather than its own. Any provider instance the system creates can
 * therefore find a service that registered itself through setService. When a service is
 * registered, its matching handler is called directly. Otherwise the service is started with
 * INTENT_ACTION_LIFECYCLE and an extra naming the callback.
 */
package jp.co.velralio.advop.systemmessage.application;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import jp.co.velralio.advop.systemmessage.util.Tag;

public class WidgetSystemMessage extends AppWidgetProvider {
    private static final String TAG = Tag.PREFIX + WidgetSystemMessage.class.getSimpleName();

	/**
	 * Shared holder for the registered service; the provider objects the system creates never
	 * store it themselves.
	 */
	private static final WidgetSystemMessage sInstance = new WidgetSystemMessage();
	private WidgetSystemService mService;

	public static WidgetSystemMessage getInstance() {
		return sInstance;
	}

	/**
	 * This writes to the shared instance even when called on another object, so registration
	 * reaches every provider.
	 */
	public void setService(WidgetSystemService s) {
		sInstance.mService = s;	
	}

    public void unsetService() {
		sInstance.mService = null;	
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
        if (sInstance.mService != null) {
            sInstance.mService.onWidgetEnabled();
        } else {
            // With no registered service, the callback travels as an extra on a start request, and
            // the service must dispatch on it.
            Intent service_intent = new Intent(context, WidgetSystemService.class);
            service_intent.setAction(WidgetSystemService.INTENT_ACTION_LIFECYCLE);
            service_intent.putExtra(WidgetSystemService.INTENT_KEY_LIFECYCLE, WidgetSystemService.ON_ENABLED);
            context.startService(service_intent);
        }
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
        if (sInstance.mService != null) {
            sInstance.mService.onWidgetUpdate();
        } else {
            Intent service_intent = new Intent(context, WidgetSystemService.class);
            service_intent.setAction(WidgetSystemService.INTENT_ACTION_LIFECYCLE);
            service_intent.putExtra(WidgetSystemService.INTENT_KEY_LIFECYCLE, WidgetSystemService.ON_UPDATE);
            context.startService(service_intent);
        }
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		if (sInstance.mService != null) {
			sInstance.mService.onWidgetDisabled();
		} else {
			Intent service_intent = new Intent(context, WidgetSystemService.class);
			service_intent.setAction(WidgetSystemService.INTENT_ACTION_LIFECYCLE);
			service_intent.putExtra(WidgetSystemService.INTENT_KEY_LIFECYCLE, WidgetSystemService.ON_DISABLED);
			context.startService(service_intent);
		}
	}

	@Override
	public void onReceive(Context context, Intent rcv_intent) {
		// The base class dispatches the broadcast to onEnabled, onUpdate or onDisabled above.
		super.onReceive(context, rcv_intent);
	}

	private void startWidgetService(Context context, Intent intent) {
		// 受け取ったIntentの送り先をWidgetSystemServiceにしてServiceを起動する
		Intent create_intent = new Intent(intent);
		create_intent.setClass(context, WidgetSystemService.class);
		context.startService(create_intent);
	}
}
