/*
 * Checks the list activity that a tap on the widget opens: the rows it builds from system pages
 * and app messages, the tones played for the tap and for back, the delayed close button, the
 * finish broadcast, and the cases where it finishes at once. Each test places a fresh host and
 * stops it afterwards.
 */
package jp.co.velralio.advop.systemmessage.application;

import static jp.co.velralio.advop.systemmessage.application.WidgetSystemServiceTest.appMessages;
import static jp.co.velralio.advop.systemmessage.application.WidgetSystemServiceTest.bannerInfo;
import static jp.co.velralio.advop.systemmessage.application.WidgetSystemServiceTest.debugSystemMessage;
import static jp.co.velralio.advop.systemmessage.application.WidgetSystemServiceTest.item;
import static jp.co.velralio.advop.systemmessage.application.WidgetSystemServiceTest.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;

import jp.co.velralio.advop.systemmessage.R;
import jp.co.velralio.advop.systemmessage.util.SoundGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.ShadowHostAppWidgetManager.class)
public class WidgetSystemActivityTest {
	final WidgetHost host = new WidgetHost();

	@Before
	public void setUp() {
		host.place();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Takes the last of the tones Robolectric recorded; it throws if none was played.
	 */
	static int lastTone() {
		return ShadowToneGenerator.getPlayedTones().get(ShadowToneGenerator.getPlayedTones().size() - 1).type();
	}

	@Test
	public void tapOpensMessageListAndCloseButtonFinishesIt() throws Exception {
		host.strings.put(111, "Tray 1", 2);
		host.strings.put(112, "Paper out", 2);
		host.strings.put(113, "Toner low", 2);
		// Page counts {2, 1} over three items: the first item has two lines (111, then 112), and
		// the other two items have one each.
		host.sendFromSystem(bannerInfo(new int[] { 2, 1 },
				item(line(new int[] { 111 }), line(new int[] { 112 })), item(line(new int[] { 113 })), item(line(new int[] { 112 }))));
		host.send(appMessages("com.example.a", "Job done\nPrinter 2", "Scan saved"));
		// The widget shows the first item's two lines joined by a newline.
		host.waitFor(() -> "Tray 1\nPaper out".equals(host.shownText()));

		ActivityController<WidgetSystemActivity> list = host.tap();
		assertEquals(SoundGenerator.INPUT_CONFIRM, lastTone());
		// The first page's two items show without a separator between them, and a separator
		// follows each page and each app message. A message's newline splits it into its group's
		// two lines, and an item with one line leaves the second line empty.
		assertEquals("[Tray 1 / Paper out, Toner low / , ----, Paper out / , ----, Job done / Printer 2, ----, Scan saved / , ----]",
				WidgetHost.rows(list).toString());

		View close = list.get().findViewById(R.id.bt_sys_error_close);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(close.isClickable());
		close.performClick();
		// The click alone does not finish the list; the finish comes after one more second of
		// looper time.
		assertFalse(list.get().isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(list.get().isFinishing());
	}

	@Test
	public void debugSystemMessagesListWithoutSeparators() throws Exception {
		host.strings.put(601, "Paper ", 2);
		host.strings.put(602, " size ", 2);
		host.strings.put(603, "Toner ", 2);
		host.sendFromSystem(new Intent(ReceivedMessage.DEBUG_DID_CHANGE_RESOURCE_BANNER_INFO)
				.putExtra("strIdList1", new int[] { 601, 602 }).putExtra("str1ofMsg1", "A4").putExtra("str2ofMsg1", "ok")
				.putExtra("strIdList2", new int[] { 603 }).putExtra("str1ofMsg2", "low"));
		// Ids and messages interleave: "Paper " + "A4" + " size " + "ok" gives "Paper A4 size ok".
		host.waitFor(() -> "Paper A4 size ok".equals(host.shownText()));

		ActivityController<WidgetSystemActivity> list = host.tap();
		// Debug messages are listed without separator rows.
		assertEquals("[Paper A4 size ok / , Toner low / ]", WidgetHost.rows(list).toString());
		assertFalse(list.get().isFinishing());
	}

	@Test
	public void backIsRefusedAndFinishBroadcastClosesList() {
		host.send(appMessages("com.example.a", "Scan saved"));
		host.waitFor(() -> host.shownText() != null);
		ActivityController<WidgetSystemActivity> list = host.tap();

		// Back is consumed and plays the invalidity tone, and menu is consumed too; neither closes
		// the list.
		assertTrue(list.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(SoundGenerator.INVALIDITY, lastTone());
		assertTrue(list.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertFalse(list.get().isFinishing());

		// This broadcast arrives without the permission and still finishes the list within one
		// second.
		host.send(new Intent(WidgetSystemService.FINISH_ACTIVITY));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(list.get().isFinishing());
	}

	/**
	 * Builds and creates the activity without a tap, to see whether onCreate finishes it straight
	 * away.
	 */
	static boolean finishesAtOnce(Intent intent) {
		return Robolectric.buildActivity(WidgetSystemActivity.class, intent).create().get().isFinishing();
	}

	@Test
	public void finishesAtOnceWithoutActionMessagesOrKnownIds() {
		Intent click = new Intent(WidgetSystemService.ACTION_CLICK);
		assertTrue(finishesAtOnce(new Intent()));
		assertTrue(finishesAtOnce(click));

		// 121 is never put in the string table, so the string service leaves it unanswered.
		host.sendFromSystem(debugSystemMessage(121, null));
		host.send(appMessages("com.example.a", "Scan saved"));
		// Even with an app message held and a system message whose id is unanswered, the click
		// intent still gives a list that finishes at once.
		assertTrue(finishesAtOnce(click));
	}
}
