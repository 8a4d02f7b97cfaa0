/*
 * Runs a foreground service that feeds a home-screen widget with a rotating list of received
 * system and panel messages. Message-change callbacks and widget update intents post work to a
 * background HandlerThread. That thread rebuilds the rotation list in updateData, broadcasts
 * FINISH_ACTIVITY and, if the rebuild succeeded, restarts a Timer that redraws the widget every
 * INTERVAL_MESSAGE_CHANGE milliseconds. Each redraw advances a shared index, renders that entry
 * plus title and count bitmaps into RemoteViews, and pushes them through AppWidgetManager.
 * mIsShown, set by lifecycle intents that arrive through onStartCommand, gates both posting
 * rebuilds and timer redraws.
 */
package jp.co.velralio.advop.systemmessage.application;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.velralio.advop.systemmessage.R;
import jp.co.velralio.advop.systemmessage.util.DebugReceiver;
import jp.co.velralio.advop.systemmessage.util.StringIdConverter;
import jp.co.velralio.advop.systemmessage.util.Tag;

public class WidgetSystemService extends Service {
	protected static final String LANG_ID = "lang_id";
	protected static final String GET_STRING_REQUEST_ID = "get_string_request_id";

	protected static final String GET_STRING_REQUEST_MD = "get_string_request_md";
	protected static final String GET_STRING_REQUEST_MD_BANNER = "jp.co.velralio.advop.banner.Banner";

	private static final int ERROR_VALUE = -1000;

	protected static final String RESULT = "result";

	protected static final String STRING_ID = "string_id";
	
	protected static final String CODE_ID = "code_id";
	protected static final String STRING_RESULT = "result";
	/**
	 * Used as the what code for the sub-thread handler, but handleMessage never reads msg.what, so
	 * any message triggers the same full rebuild.
	 */
	private static final int MSG_REQUEST_UPDATE_FORCE = 2;

	public static final String GET_STRING = "jp.co.velralio.advop.legacy.GET_STRING";

	private static final int TITLE_WIDTH = 290;
	private static final int TITLE_HEIGHT = 20;

	/**
	 * Period of the rotation Timer in milliseconds; the first tick runs with zero delay, right
	 * after a successful rebuild.
	 */
	private static final int INTERVAL_MESSAGE_CHANGE = 4000;

	private static final float MESSAGE_FONT_SIZE = 18;
	/**
	 * Compared with the measured width of a wrapped line at MESSAGE_FONT_SIZE to decide whether
	 * dispMessageText appends an explicit newline.
	 */
	private static final float MESSAGE_WIDTH = 324;

	private static final int MAX_MESSAGE_LINE = 3;
	private static final int MAX_SYS_MSG_NUM = 100;
	private static final int MAX_APP_MSG_NUM = 4;

	private static final int REQUEST_MESSAGE_ID_INIT = 1;
	private static final int REQUEST_MESSAGE_ID_MAX = 100;

	private static final int MAX_MSG_LIST = 2;
	private static final int MAX_LINE_LIST = 2;
	private static final int MAX_ID_LIST = 3;

	private static final String FAX_FEE_SJIS = "\uff98\uff6e\uff73\uff77\uff9d \\";
	private static final String FAX_FEE_UTF8 = "\uff98\uff6e\uff73\uff77\uff9d \u00a5";

	public static final String INTENT_KEY_LIFECYCLE = "INTENT_KEY_LIFECYCLE";
	public static final String INTENT_ACTION_LIFECYCLE = "INTENT_ACTION_LIFECYCLE";
	
	/**
	 * When widget enabled, the parameter of "INTENT_KEY_LIFECYCLE" is this value.
	 */
	public static final int ON_ENABLED = 0;
	/**
	 * When widget updated, the parameter of "INTENT_KEY_LIFECYCLE" is this value.
	 */
	public static final int ON_UPDATE = 1;
	/**
	 * When widget disabled, the parameter of "INTENT_KEY_LIFECYCLE" is this value.
	 */
	public static final int ON_DISABLED = 2;

	public static final String ACTION_CLICK = "jp.co.velralio.advop.systemmessage.ACTION_CLICK";
	public static final String INTENT_KEY_MESSAGE_LIST = "INTENT_KEY_MESSAGE_LIST";
	public static final String FINISH_ACTIVITY = "jp.co.velralio.advop.systemmessage.FINISH_ACTIVITY";

	private static final String TAG = Tag.PREFIX + WidgetSystemService.class.getSimpleName();
	
	private AppWidgetManager mAppWidgetManager;
	private ComponentName mThisWidget;

	/**
	 * Alpha values passed to setAlpha on the widget images, in the 0 to 255 range; the dimmer
	 * value is used while the rotation list is empty.
	 */
	private int TRANSPARENCY_NO_MESSAGE = 178;
	private int TRANSPARENCY_EXIST_MESSAGE = 255;

	/**
	 * Volatile because it is written by lifecycle handling in onStartCommand and read from the
	 * Timer thread and from tryUpdateWidget.
	 */
	private volatile boolean mIsShown = false;

	/**
	 * Badge count is computed from ReceivedMessage counts, not from mRotationStrings.size(), so it
	 * can differ from the number of entries rotated.
	 */
	int mBannerItemNum = 0;
	/**
	 * Filled by updateData and read by updateWidgetView; both methods are synchronized on this
	 * service, so a redraw never sees the list between clear and addAll.
	 */
	CopyOnWriteArrayList<RotationString> mRotationStrings = new CopyOnWriteArrayList<RotationString>();
	Timer mTimer = null;
	PendingIntent mPendingIntent = null;

	DebugReceiver mDebugReceiver = null;
	HandlerThread mHandlerThread;
	private Handler mSubThreadHandler;

	/**
	 * Index of the entry last displayed; -1 makes the next redraw show entry 0, because
	 * updateWidgetView increments before reading.
	 */
	int mShownStringIndex = -1;
	private Object mLockShowStringIndex = new Object();

	/**
	 * Reused for every width measurement; getTextWidth only changes its text size.
	 */
	final Paint mPaint = new Paint();

	/**
	 * One rotation entry: either freeStr for a panel message or lineStr holding one string per
	 * system-message line; dispMessageText prefers freeStr when it is non-empty.
	 */
	private static class RotationString {
		public ArrayList<String> lineStr = new ArrayList<String>();
		public String freeStr = null;
	}

	@Override
	public IBinder onBind(Intent paramIntent) {
		// Binding is not supported; all communication goes through start intents.
		return null;
	}
	
	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");

		super.onCreate();

		startForeground(1, new Notification());

		//initialize member variable
		mThisWidget = new ComponentName(getApplicationContext(), WidgetSystemMessage.class);
		mAppWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		// Seeds visibility from whether any widget instance of this provider exists, so a service
		// recreated while widgets are placed starts updating without an enable event.
		mIsShown = this.isWidgetShown();


		mDebugReceiver = new DebugReceiver(getBaseContext());
		registerReceiver(mDebugReceiver, mDebugReceiver.getFilter());

		// A single looper thread serializes rebuilds, so two updateData calls from posted messages
		// never overlap, and keeps string conversion off the main thread.
		mHandlerThread = new HandlerThread("sub");
		mHandlerThread.start();
		mSubThreadHandler = new Handler(mHandlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				boolean updated = updateData();

				Intent intent = new Intent();
				intent.setAction(FINISH_ACTIVITY);
				sendBroadcast(intent);

				// check first
				if (updated) {
					//for first time
					synchronized (mLockShowStringIndex) {
						// Resetting under the index lock makes the first tick of the new timer
						// start from entry 0 of the rebuilt list.
						mShownStringIndex = -1;
					}

					// Cancel any previous timer before creating a new one; otherwise each rebuild
					// would add another ticking timer and speed up rotation.
					if (mTimer != null) {
						mTimer.cancel();
						mTimer = null;
					}
					mTimer = new Timer();
					mTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							// Checked on every tick so ticks do nothing while the widget is
							// reported as not shown.
							if (mIsShown) {
								updateWidgetView();
							}
						}
					}, 0, INTERVAL_MESSAGE_CHANGE);
				}
			}
		};

		WidgetSystemMessage.getInstance().setService(this);

		// Registers for change notifications from ReceivedMessage; each one requests a rebuild
		// through tryUpdateWidget.
		ReceivedMessage.getInstance().addListener(mReceivedMessageListener,getApplicationContext());
	}

	private ReceivedMessage.IReceivedMessageListener mReceivedMessageListener = new ReceivedMessage.IReceivedMessageListener(){
		@Override
		public void onUpdateMessage() {
			tryUpdateWidget(MSG_REQUEST_UPDATE_FORCE);
		}
	};

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();

		if (mHandlerThread != null) {
			// Clear the field before quitting; quitting the looper discards messages still queued,
			// so pending rebuilds are dropped.
			HandlerThread moribund = mHandlerThread;
			mHandlerThread = null;
			moribund.quit();
		}

		mSubThreadHandler = null;

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		// Pairs with the registration in onCreate.
		unregisterReceiver(mDebugReceiver);

		WidgetSystemMessage.getInstance().unsetService();

		ReceivedMessage.getInstance().removeListener(mReceivedMessageListener,getApplicationContext());
	}

	/**
	 * [Important] All intent will be dispatched via this function!
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, with a null
		// intent, which the null check below tolerates.
		final int result = START_STICKY;

		if (intent != null) {
			String action = intent.getAction();
			int flag = intent.getFlags();
			String type = intent.getType();
			Set<String> category = intent.getCategories();
			Log.i(TAG,
					"onStartCommand:" + action + "flags:" + flags
							+ ", startId:" + startId + ", flag:" + flag
							+ ", type:" + type + ", Category:" + category);

			//update Service Instance
			WidgetSystemMessage.getInstance().setService(this);

			// Compares flags for equality with START_FLAG_REDELIVERY, so only a pure redelivery is
			// skipped; lifecycle and app-message intents are still processed, and the skip returns
			// START_REDELIVER_INTENT rather than START_STICKY.
			if (START_FLAG_REDELIVERY == flags
					&& !INTENT_ACTION_LIFECYCLE.equals(action)
					&& !ReceivedMessage.UPDATE_APP_MESSAGE.equals(action)) {
				Log.i(TAG, "onStartCommand:restart command ignore.");
				return START_REDELIVER_INTENT;
			}

			if (INTENT_ACTION_LIFECYCLE.equals(action)) {
				// A missing extra yields -1, which falls to the default branch and is ignored.
				int evt = intent.getIntExtra(INTENT_KEY_LIFECYCLE, -1);
				switch (evt) {
				case ON_ENABLED:
					onWidgetEnabled();
					break;
				case ON_UPDATE:
					onWidgetUpdate();
					break;
				case ON_DISABLED:
					onWidgetDisabled();
					break;
				default:
					break;

				}
			}

		}
		return result;
	}

	/**
	 * Invoked when widget was enabled
	 */
	public void onWidgetEnabled() {
		Log.i(TAG, "onWidgetEnabled");
		mIsShown = true;

	}

	/**
	 * Invoked when widget was updated
	 */
	public void onWidgetUpdate() {
		Log.i(TAG, "onWidgetUpdate");
		tryUpdateWidget(MSG_REQUEST_UPDATE_FORCE);

	}

	/**
	 * Invoked when widget was disabled
	 */
	public void onWidgetDisabled() {
		Log.i(TAG, "onWidgetDisabled");
		mIsShown = false;

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

	}

	/**
	 * Check widget is on top screen
	 * @return true:widget is on top, false:not
	 */
	public boolean isWidgetShown() {
		// True when at least one widget instance of WidgetSystemMessage exists on any host.
		return mAppWidgetManager.getAppWidgetIds(mThisWidget).length > 0;
	}

	/**
	 * Requests are silently dropped while mIsShown is false; nothing queues them for later.
	 */
	private void tryUpdateWidget(int what) {
		if (mIsShown) {
			mSubThreadHandler.sendEmptyMessage(what);
		}
	}

	/**
	 * Builds one line string per ReceivedMessage.Line by interleaving converted id i with free
	 * text i. For example, ids [a, b] and texts [x] give conv(a)+x+conv(b). The loop runs once per
	 * id, so texts past the id count are not appended: ids [a] and texts [x, y] give conv(a)+x.
	 */
	private synchronized boolean updateData() {
		ArrayList<RotationString> rotationStrings = new ArrayList<RotationString>();

		CopyOnWriteArrayList<ReceivedMessage.SystemMessageItem> sysMessages = ReceivedMessage.getInstance().getSystemMessages();
		for(ReceivedMessage.SystemMessageItem item:sysMessages) {
			RotationString rotationString = new RotationString();

			for(ReceivedMessage.Line line:item.mLines){
				StringBuilder b = new StringBuilder();

				int sizeMsgId = line.mMessageIds.size();
				int sizeMsg = line.mMessages.size();

				for(int i = 0;i < sizeMsgId;i++){
					if (sizeMsgId > i) {
						String strParts = StringIdConverter.getInstance().convertId2String(getApplicationContext(), line.mMessageIds.get(i));
						if(null == strParts){
							// A null conversion abandons the whole rebuild: mRotationStrings keeps
							// its old contents and handleMessage does not restart the timer until
							// a later trigger succeeds.
							return false;//pending message if string is null
						}
						if(!TextUtils.isEmpty(strParts)) b.append(strParts);
					}
					if (sizeMsg > i) {
						String strParts = line.mMessages.get(i);
						if(!TextUtils.isEmpty(strParts)) b.append(strParts);
					}
				}
				rotationString.lineStr.add(b.toString());
			}
			rotationStrings.add(rotationString);
		}

		LinkedHashMap<String, ArrayList<String>> panelMessages = ReceivedMessage.getInstance().getPanelMessages();
		// Each string of each panel entry becomes its own RotationString with freeStr set, in the
		// map's iteration order and after all system messages.
		for (Map.Entry<String, ArrayList<String>> entry : panelMessages.entrySet()) {
			ArrayList<String> list = entry.getValue();

			for(String strLine:list){
				RotationString rotationString = new RotationString();
				rotationString.freeStr = strLine;
				rotationStrings.add(rotationString);
			}
		}
		
		//update messages
		mRotationStrings.clear();
		mRotationStrings.addAll(rotationStrings);

		// analyze number of messages
		mBannerItemNum = ReceivedMessage.getInstance().getPageCount().size()
				+ ReceivedMessage.getInstance().getPanelMessageNum();

		// A second pass over the same data that only logs; it calls the converter again but does
		// not affect the result.
		for (int itemIdx = 0; itemIdx < sysMessages.size();itemIdx++) {
			ReceivedMessage.SystemMessageItem item = sysMessages.get(itemIdx);
			for (int lineIdx = 0; lineIdx < item.mLines.size(); lineIdx++) {
				ReceivedMessage.Line line = item.mLines.get(lineIdx);

				int sizeMsgId = line.mMessageIds.size();
				int sizeMsg = line.mMessages.size();
				for (int i = 0; i < sizeMsgId; i++) {
					if (sizeMsgId > i) {
						String strParts = StringIdConverter.getInstance()
								.convertId2String(getApplicationContext(),
										line.mMessageIds.get(i));
						Log.i(TAG, "SystemMessage(" + itemIdx + ") line:" + lineIdx + " StrId("+ line.mMessageIds.get(i) + "):" +strParts);
					}
					if (sizeMsg > i) {
						String strParts = line.mMessages.get(i);
						Log.i(TAG, "SystemMessage("+ itemIdx + ") line:"+ lineIdx + " FreeStr:" + strParts);
					}
				}
			}
		}
		
		for (Map.Entry<String, ArrayList<String>> entry : panelMessages.entrySet()) {
			ArrayList<String> list = entry.getValue();

			for(String strLine:list){
				Log.i(TAG, "PanelMessage(" + entry.getKey() + ") str:" +strLine);
			}
		}
		
		return true;
	}

	private void dispMessageText(RemoteViews remoteViews,
			RotationString message) {
		remoteViews.setViewVisibility(R.id.no_message_text, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.no_message_text_shadow,
				View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.no_message_text_shadow2,
				View.INVISIBLE);

		remoteViews.setViewVisibility(R.id.system_message_text, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.system_message_text_shadow,
				View.VISIBLE);
		remoteViews.setViewVisibility(R.id.system_message_text_shadow2,
				View.VISIBLE);

		if (!TextUtils.isEmpty(message.freeStr)) {
			String line = createWrapFixedString(message.freeStr);
			remoteViews.setTextViewText(R.id.system_message_text, line);
			remoteViews.setTextViewText(R.id.system_message_text_shadow, line);
			remoteViews.setTextViewText(R.id.system_message_text_shadow2, line);
		} else {
			StringBuilder b = new StringBuilder();

			for (int i = 0; i < message.lineStr.size(); i++) {
				String line = message.lineStr.get(i);
				line = createWrapFixedString(line);
				b.append(line);
				// add newline
				if (getTextWidth(MESSAGE_FONT_SIZE, line) < MESSAGE_WIDTH
						&& i < message.lineStr.size() - 1) {
					b.append('\n');
				}
			}
			remoteViews.setTextViewText(R.id.system_message_text, b.toString());
			remoteViews.setTextViewText(R.id.system_message_text_shadow,
					b.toString());
			remoteViews.setTextViewText(R.id.system_message_text_shadow2,
					b.toString());
		}
	}

	private float getTextWidth(float textSize, String text) {
		mPaint.setTextSize(textSize);
		return mPaint.measureText(text);
	}

	/**
	 * Swaps space for char 160, hyphen for char 8209 and slash for char 8260, then appends char
	 * 0xFEFF after every character, so the output is twice the input length. For example, "a b"
	 * becomes a, FEFF, 160, FEFF, b, FEFF. Empty input gives an empty string.
	 */
	public static String createWrapFixedString(String originStr) {
		final char zeroWidthBreakingSpace = (char)65279; // 0xFEFF
		char[] charAry = originStr.toCharArray();
		StringBuilder sb = new StringBuilder();

		for (char c : charAry) {
			if (c == ' ') {
				sb.append((char) 160);// '&nbsp;'
			} else if (c == '-') {
				sb.append((char) 8209);// '&#8209;'
			} else if (c == '/') {
				sb.append((char) 8260);// '&frasl;'
			} else {
				sb.append(c);
			}
			sb.append(zeroWidthBreakingSpace);
		}
		return sb.toString();
	}

	private void dispNoMessageText(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.system_message_text, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.system_message_text_shadow,
				View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.system_message_text_shadow2,
				View.INVISIBLE);

		remoteViews.setViewVisibility(R.id.no_message_text, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.no_message_text_shadow,
				View.VISIBLE);
		remoteViews.setViewVisibility(R.id.no_message_text_shadow2,
				View.VISIBLE);
	}

	/**
	 * Synchronized with updateData, so a Timer tick never renders while the list is being rebuilt,
	 * and calls to the shared mPaint are serialized.
	 */
	private synchronized void updateWidgetView() {
		Log.i(TAG, "updateWidgetView " + "num:" + mBannerItemNum + " msg:"
				+ mRotationStrings + "mShownStringIndex," + mShownStringIndex);

		// build updated view
		RemoteViews remoteViews = new RemoteViews(getPackageName(),
				R.layout.main);

		// show Title (common)
		remoteViews.setViewVisibility(R.id.image, View.VISIBLE);
		remoteViews.setImageViewBitmap(
				R.id.image_titel_line,
				getShadow1TextImage(getString(R.string.widget_title),
						TITLE_HEIGHT, TITLE_WIDTH, TITLE_HEIGHT,
						Align.LEFT));

		// The index advances before display and wraps to 0. For a list of size 3 it goes -1, 0, 1,
		// 2, then back to 0. An index left past the end after the list shrinks also resets to 0.
		if (0 < mRotationStrings.size()) {
			synchronized (mLockShowStringIndex) {
				mShownStringIndex++;
				if (mShownStringIndex >= mRotationStrings.size()) {
					mShownStringIndex = 0;
				}
				dispMessageText(remoteViews,
						mRotationStrings.get(mShownStringIndex));
			}

			// show current message number
			remoteViews.setViewVisibility(R.id.image_message_num_back,
					View.VISIBLE);
			remoteViews.setViewVisibility(R.id.image_message_num, View.VISIBLE);

			// Badge text is drawn at size 24 into a 31x24 area, centered horizontally.
			remoteViews.setImageViewBitmap(
					R.id.image_message_num,
					getShadow1TextImage(String.valueOf(mBannerItemNum), 24, 31, 24, Align.CENTER));
			remoteViews.setImageViewResource(R.id.image,
					R.drawable.selector_background);

			Intent clickintent = new Intent(getApplicationContext(),
					WidgetSystemActivity.class);
			clickintent.setAction(ACTION_CLICK);
			clickintent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every tick
			// instead of creating a new one.
			mPendingIntent = PendingIntent.getActivity(WidgetSystemService.this,
					0, clickintent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.image, mPendingIntent);

			setWidgetAlpha(remoteViews, TRANSPARENCY_EXIST_MESSAGE);

		} else {
			// show message according to status
			remoteViews.setImageViewResource(R.id.image,
					R.drawable.sys_back_widget1x2);
			dispNoMessageText(remoteViews);

			remoteViews.setViewVisibility(R.id.image_message_num, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.image_message_num_back,
					View.INVISIBLE);

			// Cancels the last click intent when no messages remain, so a stale launch of
			// WidgetSystemActivity no longer fires.
			if (mPendingIntent != null) mPendingIntent.cancel();

			setWidgetAlpha(remoteViews, TRANSPARENCY_NO_MESSAGE);
		}

		// Applies the views to every instance of this provider at once.
		mAppWidgetManager.updateAppWidget(mThisWidget, remoteViews);
	}

	private void setWidgetAlpha(RemoteViews remote_views, int transparency) {
		remote_views.setInt(R.id.image, "setAlpha", transparency);
		remote_views.setInt(R.id.image_titel_line, "setAlpha", transparency);
		remote_views.setInt(R.id.image_message_icon, "setAlpha", transparency);
	}

	/**
	 * The bitmap is enlarged by the stroke width in each dimension, for example 294x24 for the
	 * 290x20 title. The baseline is set at height minus descent, so descenders end at the nominal
	 * height. The centered x uses integer division: (31+4)/2 gives 17.
	 */
	private Bitmap getShadow1TextImage(String text, int size, int width,
			int height, Align align) {
		int strokewidth = 4;
		Bitmap myBitmap = Bitmap.createBitmap(width + strokewidth, height
				+ strokewidth, Bitmap.Config.ARGB_8888);
		Canvas myCanvas = new Canvas(myBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(size);
		Paint.FontMetrics fm = paint.getFontMetrics();

		float draw_origin_x;
		if (align == Align.CENTER) {
			draw_origin_x = (width + strokewidth) / 2;
		} else {
			draw_origin_x = 2; // adjust
		}
		float draw_origin_y = height - fm.descent;

		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setTextAlign(align);

		// draw the outline first, then the fill on top of it
		paint.setColor(0xCC000000);
		paint.setStrokeWidth(strokewidth);
		paint.setStyle(Paint.Style.STROKE);
		myCanvas.drawText(text, draw_origin_x, draw_origin_y, paint);
		paint.setStrokeWidth(0);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		myCanvas.drawText(text, draw_origin_x, draw_origin_y, paint);

		return myBitmap;
	}

}
