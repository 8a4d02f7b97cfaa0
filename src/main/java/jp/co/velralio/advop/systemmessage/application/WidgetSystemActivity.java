/*
 * Shows a popup list of system and app messages as they stood in the ReceivedMessage singleton
 * when the activity started. onCreate registers a finish receiver and returns at once if the
 * launch intent has no action. Otherwise createSnapShotMessage turns the messages into string
 * arrays, and the activity either finishes when both lists are empty or builds the rows and
 * animates them in (openMessageList, buildMessageList, buildMessage, setScrollViewParam). The
 * close button and the FINISH_ACTIVITY broadcast both go through closeMessageList, which runs an
 * exit animation before finishing. onPause finishes directly, and onDestroy unregisters the
 * receiver.
 */
package jp.co.velralio.advop.systemmessage.application;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.velralio.advop.systemmessage.R;
import jp.co.velralio.advop.systemmessage.util.SoundGenerator;
import jp.co.velralio.advop.systemmessage.util.StringIdConverter;
import jp.co.velralio.advop.systemmessage.util.Tag;

public class WidgetSystemActivity extends Activity {

	private static final String TAG = Tag.PREFIX + WidgetSystemActivity.class.getSimpleName();
	/**
	 * Number of system message items in the snapshot; buildMessage checks it before drawing system
	 * rows.
	 */
	private int mSystemMessageNum = 0;
	/**
	 * Item counts per group from getPageCount; buildMessage reads them as running totals to decide
	 * which system rows keep their separator.
	 */
	private List<Integer> mSystemMessageCountList = null;
	/**
	 * One array per system message item, each element a non-empty joined line; only the first two
	 * elements are displayed.
	 */
	private List<String[]> mSystemMessageStringList = null;
	/**
	 * App panel lines, each split into at least two elements, with an empty second element added
	 * for single-line text.
	 */
	private List<String[]> mAppMessageStringList = null;
	/**
	 * Inflated list view; null before the list opens and again once the close animation ends,
	 * which closeMessageList relies on.
	 */
	private RelativeLayout mMessageListLayout;
	/**
	 * Non-null only while a close animation runs, so repeated close requests are ignored.
	 */
	private Animation closeAnime = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate");

		// Registration happens before any early finish, so the unregister in onDestroy always has
		// a matching registration.
		registReceiver();

		Intent intent = getIntent();

		String action = intent.getAction();
		// A launch without an action closes with no sound and no UI.
		if (action == null) {
			finish();
		} else {
			SoundGenerator.soundInput();

			createSnapShotMessage();

			// システムメッセージもアプリメッセージも表示しない場合
			if ((mSystemMessageStringList == null || mSystemMessageStringList.size() <= 0)  &&
				(mAppMessageStringList == null || mAppMessageStringList.size() <= 0)) {
				finish();
			} else {
				// メッセージ一覧の表示モード
				openMessageList();	
			}
		}
	}

	/** 起動時点のメッセージスナップショットを生成する */
	private void createSnapShotMessage() {
		// The strings are built once here, so the list shows the messages as they were at launch,
		// not later changes.
		CopyOnWriteArrayList<ReceivedMessage.SystemMessageItem> sysMessages = ReceivedMessage.getInstance().getSystemMessages();
		LinkedHashMap<String, ArrayList<String>> panelMessages = ReceivedMessage.getInstance().getPanelMessages();
		mSystemMessageCountList = ReceivedMessage.getInstance().getPageCount();

		mSystemMessageNum = sysMessages.size();

		mSystemMessageStringList = new ArrayList<String[]>();
		mAppMessageStringList = new ArrayList<String[]>();

		for (ReceivedMessage.SystemMessageItem item : sysMessages) {
			ArrayList<String> list = new ArrayList<String>();
			for (ReceivedMessage.Line line : item.mLines) {
				StringBuilder lineStrBuilder = new StringBuilder();
				// Each line interleaves converted ID text with argument text: IDs [A,B] and
				// arguments [x] give text(A)+x+text(B). The loop runs only as many times as there
				// are IDs, so arguments past the ID count are dropped.
				int sizeMsgId = line.mMessageIds.size();
				int sizeMsg = line.mMessages.size();
				for (int i = 0; i < sizeMsgId; i++) {

					if (sizeMsgId > i) {
						// 文字IDから文字列への変換
						String strParts = StringIdConverter.getInstance().convertId2String(getApplicationContext(), line.mMessageIds.get(i).intValue());
						// A null conversion abandons the snapshot and finishes the activity, while
						// an empty conversion is just skipped.
						if (strParts == null) {
							// 変換できないIDが届いた場合は処理を終了する
							finish();
							return;
						} else if (!TextUtils.isEmpty(strParts)) {
							lineStrBuilder.append(strParts);
						}
					}

					// 引数文字列の格納
					if (sizeMsg > i) {
						String strParts = line.mMessages.get(i);
						if (!TextUtils.isEmpty(strParts)) {
							lineStrBuilder.append(strParts);
						}
					}
				}

				String lineStr = lineStrBuilder.toString();
				// 文字列が空の場合は、リストに追加しない
				if (!TextUtils.isEmpty(lineStr)) {
					list.add(lineStr);
				}
			}
			// An item whose lines are all empty still adds an empty array, so it still takes up a
			// row and counts toward the separator groups.
			String[] array = list.toArray(new String[0]);
			mSystemMessageStringList.add(array);
		}

		// Panel strings are split on newlines: "a" becomes [a, ""], "a\nb\nc" keeps all three
		// parts but only two are shown, and text whose first part is empty, such as "\nb", is
		// dropped.
		for (Map.Entry<String, ArrayList<String>> entry : panelMessages.entrySet()) {
			ArrayList<String> panelMessageList = entry.getValue();
			for (String strLine : panelMessageList) {
				String[] strLineSplit = strLine.split("\n");
				if (strLineSplit.length == 1) {
					if (!TextUtils.isEmpty(strLineSplit[0])) {
						String[] strLineSplitDummy = new String[2];
						strLineSplitDummy[0] = strLineSplit[0];
						strLineSplitDummy[1] = "";
						mAppMessageStringList.add(strLineSplitDummy);
					}
				} else if (strLineSplit.length > 1) {
					if (!TextUtils.isEmpty(strLineSplit[0])) {
						mAppMessageStringList.add(strLineSplit);
					}
				}
			}
		}
	}

	/** 終了指示を受信するレシーバの登録 */
	private void registReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WidgetSystemService.FINISH_ACTIVITY);
		registerReceiver(mFinishReceiver, filter);
	}

	/** 終了指示を受信するBroadcastReceiverクラス */
	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 終了指示を受信した場合
			if (intent.getAction().equals(WidgetSystemService.FINISH_ACTIVITY)) {
				// メッセージ一覧を閉じる
				closeMessageList();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		Log.i(TAG, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.i(TAG, "onPause");

		// Any pause finishes the activity without the close animation, so the list never comes
		// back after losing the foreground.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.i(TAG, "onDestroy");

		unregisterReceiver(mFinishReceiver);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events are consumed. Menu is swallowed silently, and Back plays the
		// invalid sound instead of closing, so only the button, the broadcast or a pause ends the
		// list.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_MENU:
				return true;
			case KeyEvent.KEYCODE_BACK:
				SoundGenerator.soundInvalidity();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}


	/**
	 * メッセージ一覧画面を表示する
	 */
	private void openMessageList() {
		mMessageListLayout = buildMessageList();

		final ImageButton button_list_close = mMessageListLayout.findViewById(R.id.bt_sys_error_close);
		// The button stays unclickable until the open animation ends, so a close cannot start
		// partway through opening.
		button_list_close.setClickable(false);
		
		final Animation.AnimationListener listener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation){
			}
			@Override
			public void onAnimationRepeat(Animation animation){
			}
			@Override
			public void onAnimationEnd(Animation animation){
				button_list_close.setClickable(true);
			}
		};
		
		final Animation openAnime = AnimationUtils.loadAnimation(this, R.anim.view_visible_anim);
		openAnime.setAnimationListener(listener);
		mMessageListLayout.startAnimation(openAnime);

		setContentView(mMessageListLayout);
	}

	private void changeParam() {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mMessageListLayout.getLayoutParams();
		if (0 <= lp.topMargin) {
			lp.bottomMargin = lp.bottomMargin - 11;
			mMessageListLayout.setLayoutParams(lp);
		}
	}

	/**
	 * RelativeLayoutを生成する
	 * @return 生成したRelativeLayout
	 */
	@SuppressWarnings("deprecation")
	private RelativeLayout buildMessageList() {
		// The layout is inflated without a parent, so its root layout params are not applied at
		// inflation.
		RelativeLayout list = (RelativeLayout)LayoutInflater.from(getApplicationContext()).inflate(R.layout.state_message_list, null);

		// 閉じるボタンのハンドラ
		final ImageButton button_list_close = list.findViewById(R.id.bt_sys_error_close);
		button_list_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundGenerator.soundInput();
				closeMessageList();
			}
		});
		// メッセージ文字列の設定
		buildMessage(list);

		return list;
	}

	/**
	 * Messageパネルにメッセージ文字列を設定する
	 * @param list メッセージ一覧のレイアウト
	 */
	private void buildMessage(RelativeLayout list) {
		Log.i(TAG, "buildMessage");

		if (mSystemMessageNum >= 1 ||
			(mAppMessageStringList != null && mAppMessageStringList.size() >= 1)) {

			LinearLayout message_list_view = list.findViewById(R.id.message_text_view);
			message_list_view.removeAllViews();

			if (mSystemMessageNum > 0 && mSystemMessageStringList != null && mSystemMessageStringList.size() > 0 && mSystemMessageCountList != null) {

				// sys_msgのカウンタ
				int loop_num = 0;
				// Used only for logging; when a row's array is empty it still holds the previous
				// row's text.
				String dispMessage = null;

				Iterator<Integer> message_count_iterator = mSystemMessageCountList.iterator();
				// Each count is the number of items in one group, and the separator line is shown
				// only after a group's last item. For counts [2,1], lines show after items 2 and 3
				// and are hidden after item 1. Once the counts run out, later items get no line.
				int drawLineNum = message_count_iterator.hasNext() ? message_count_iterator.next().intValue() : 0;
				
				for (String[] system_messages: mSystemMessageStringList) {
					
					// Each row is a vertical group of two single-line, end-ellipsized TextViews
					// followed by a separator image. setScrollViewParam expects exactly this child
					// order.
					TextView message1 = new TextView(list.getContext());
					message1.setMaxLines(1);
					message1.setEllipsize(TextUtils.TruncateAt.END);
					if (system_messages.length >= 1) {
						message1.setText(system_messages[0]);
						dispMessage = system_messages[0];
					}
					message1.setHorizontallyScrolling(true);

					TextView message2 = new TextView(list.getContext());
					message2.setMaxLines(1);
					message2.setEllipsize(TextUtils.TruncateAt.END);
					if (system_messages.length >= 2) {
						message2.setText(system_messages[1]);
						dispMessage += ", line2:" + system_messages[1];
					}
					message2.setHorizontallyScrolling(true);
					
					LinearLayout group = new LinearLayout(list.getContext());
					group.setOrientation(LinearLayout.VERTICAL);
					group.addView(message1);
					group.addView(message2);
					
					final ImageView line = new ImageView(list.getContext());
					line.setImageResource(R.drawable.sys_back_syserrorline);

					message_list_view.addView(group);
					message_list_view.addView(line);
					
					// This must run after both addView calls, because the margin params it casts
					// come from the parents.
					setScrollViewParam(group, line);

					loop_num++;

					// Because drawLineNum is a running total, a group count of 0 adds nothing and
					// the next item's line is hidden.
					if (drawLineNum == loop_num) {
						if (message_count_iterator.hasNext()) {
							drawLineNum += message_count_iterator.next().intValue();
						}
					} else {
						// 表示しない場合はラインを消す
						line.setVisibility(View.GONE);
					}

					Log.i(TAG, "sys_message[" + loop_num + "]:" + dispMessage);
				}
			}

			// App rows use the same layout as system rows, but every one of their separators stays
			// visible.
			if (mAppMessageStringList != null && mAppMessageStringList.size() > 0) {
				Log.d(TAG, "List Open");
				for (String[] app_messages: mAppMessageStringList) {
					TextView message1 = new TextView(list.getContext());
					message1.setMaxLines(1);
					message1.setEllipsize(TextUtils.TruncateAt.END);
					if (app_messages.length >= 1) {
						message1.setText(app_messages[0]);
						Log.i(TAG, "app_message[0]: "+ app_messages[0]);
					}
					message1.setHorizontallyScrolling(true);

					TextView message2 = new TextView(list.getContext());
					message2.setMaxLines(1);
					message2.setEllipsize(TextUtils.TruncateAt.END);
					if (app_messages.length >= 2) {
						message2.setText(app_messages[1]);
						Log.i(TAG, "app_message[1]: "+ app_messages[1]);
					}
					message2.setHorizontallyScrolling(true);
					
					LinearLayout group = new LinearLayout(list.getContext());
					group.setOrientation(LinearLayout.VERTICAL);
					
					group.addView(message1);
					group.addView(message2);
					
					final ImageView line = new ImageView(list.getContext());
					line.setImageResource(R.drawable.sys_back_syserrorline);

					message_list_view.addView(group);
					message_list_view.addView(line);
					
					setScrollViewParam(group, line);
				}
			}
		}
	}
	private void setScrollViewParam(LinearLayout msg_group, ImageView line) {
		
		TypedArray scroll_param   = getResources().obtainTypedArray(R.array.message_scroll);
		TypedArray mask_area      = getResources().obtainTypedArray(R.array.mask_area); 
		TypedArray top_msg_line1  = scroll_param.getResources().obtainTypedArray(R.array.top_msg_line1);
		TypedArray top_msg_line2  = scroll_param.getResources().obtainTypedArray(R.array.top_msg_line2);
		TypedArray second_msg_line1 = scroll_param.getResources().obtainTypedArray(R.array.second_msg_line1);
		TypedArray font = scroll_param.getResources().obtainTypedArray(R.array.font);
		TypedArray top_line = scroll_param.getResources().obtainTypedArray(R.array.top_line);
		TypedArray second_line = scroll_param.getResources().obtainTypedArray(R.array.second_line);

		TextView msg1 = (TextView)msg_group.getChildAt(0);
		TextView msg2 = (TextView)msg_group.getChildAt(1);
		
		//ライン１の文字の高さと幅
		msg1.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.getInt(0,0));
		msg1.setHeight( top_msg_line1.getInt(3,0) );
		msg1.setWidth( top_msg_line1.getInt(2,0) );
		msg1.setTextColor(font.getColor(1,0));
		setShadow(msg1);

		//ライン２の文字の高さと幅
		msg2.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.getInt(0,0));
		msg2.setHeight( top_msg_line2.getInt(3,0) );
		msg2.setWidth( top_msg_line2.getInt(2,0) );
		msg2.setTextColor(font.getColor(1,0));
		setShadow(msg2);

		//ラインの高さと幅
		line.setMaxHeight( top_line.getInt(3,0) );
		line.setMaxWidth( top_line.getInt(2,0) );
		
		//ライン１とライン２の一番上とのマージン 
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) msg_group.getLayoutParams(); //Margins default(LayoutParams)
		lp.topMargin    = top_msg_line1.getInt(1,0) - mask_area.getInt(1,0); //上下左右マージンの設定
		lp.bottomMargin = top_line.getInt(1,0) - top_msg_line2.getInt(1,0)- top_msg_line2.getInt(3,0);
		lp.leftMargin   = top_msg_line1.getInt(0,0)- mask_area.getInt(0,0);
		msg_group.setLayoutParams(lp);
		
		ViewGroup.MarginLayoutParams msg_lp = (ViewGroup.MarginLayoutParams) msg1.getLayoutParams(); //Margins default(LayoutParams)
		msg_lp.bottomMargin = top_msg_line2.getInt(1,0) - top_msg_line1.getInt(1,0)- top_msg_line1.getInt(3,0);
		msg1.setLayoutParams(msg_lp);
		// 線と矩形のマージン
		ViewGroup.MarginLayoutParams line_lp = (ViewGroup.MarginLayoutParams) line.getLayoutParams(); //Margins default(LayoutParams)
		line_lp.topMargin = 0;
		// When buildMessage hides a separator with GONE, these margins drop out of the layout too,
		// so rows following it sit closer.
		line_lp.bottomMargin = second_msg_line1.getInt(1,0) - top_line.getInt(1,0) - top_line.getInt(3,0)  - lp.topMargin;
		line_lp.leftMargin = top_line.getInt(0,0)- mask_area.getInt(0,0);
		line.setLayoutParams(line_lp);

		// The arrays are obtained again for every row and released here.
		scroll_param.recycle();
		mask_area.recycle();
		top_msg_line1.recycle();
		top_msg_line2.recycle();
		second_msg_line1.recycle();
		font.recycle();
		top_line.recycle();
		second_line.recycle();
	}

	private void setShadow(TextView v) {
		float radius = 1;
		int color = Color.argb(0x40, 0x0, 0x0, 0x0);
		// Draws a 1-pixel blur shadow 2 pixels below the text, in black at alpha 0x40.
		v.setShadowLayer(radius, 0, 2, color);
	}

	/**
	 * メッセージ一覧を閉じる
	 */
	private void closeMessageList() {
		Log.i(TAG, "close MessageList");

		// メッセージ一覧を表示していない時
		if (mMessageListLayout == null) {
			finish();
		} else if (closeAnime != null) {
			Log.d(TAG, "closeMessageList ignore. already closing.");
		} else {
			final ImageButton button_list_close = mMessageListLayout.findViewById(R.id.bt_sys_error_close);
			button_list_close.setClickable(false);

			final Animation.AnimationListener listener = new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					button_list_close.setClickable(true);
					// Clearing these fields sends any later close request straight to the finish
					// branch.
					mMessageListLayout = null;
					closeAnime = null;
					// finish後にdestroyが呼ばれる
					finish();
				}
			};

			// closeAnime is set before the animation starts, so the guard above applies for the
			// whole animation.
			closeAnime = AnimationUtils.loadAnimation(this, R.anim.view_invisible_anim);
			closeAnime.setAnimationListener(listener);
			mMessageListLayout.startAnimation(closeAnime);
		}
	}
}
