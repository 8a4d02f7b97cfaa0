/*
 * Checks the widget service through broadcasts: app messages from several packages rotating in the
 * widget, system messages built from banner info and from the debug intent, page counts, the login
 * reset, and waiting on string ids that the string service leaves unanswered. The static builders
 * here make those intents and are shared with WidgetSystemActivityTest.
 */
package jp.co.velralio.advop.systemmessage.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import jp.co.velralio.advop.cats.resources.BannerInfo;
import jp.co.velralio.advop.legacy.StringService;
import jp.co.velralio.advop.systemmessage.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.ShadowHostAppWidgetManager.class)
public class WidgetSystemServiceTest {
	final WidgetHost host = new WidgetHost();

	@Before
	public void setUp() {
		host.place();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	static Intent appMessages(String pkg, String... messages) {
		// With no messages the extra is an empty list, which removes the package, as
		// appMessagesRotateAndEmptyListRemovesPackage shows.
		return new Intent(ReceivedMessage.UPDATE_APP_MESSAGE).putExtra(ReceivedMessage.PACKAGE_NAME, pkg)
				.putStringArrayListExtra(ReceivedMessage.MESSAGE, new ArrayList<String>(Arrays.asList(messages)));
	}

	static BannerInfo.BannerInfoLine line(int[] ids, BannerInfo.BannerInfoMsg... messages) {
		ArrayList<BannerInfo.BannerInfoId> idList = new ArrayList<BannerInfo.BannerInfoId>();
		for (int id : ids) {
			idList.add(new BannerInfo.BannerInfoId(id));
		}
		// Ids and messages keep the order given; the service interleaves them, starting with an
		// id.
		return new BannerInfo.BannerInfoLine(idList, Arrays.asList(messages));
	}

	static BannerInfo.BannerInfoItem item(BannerInfo.BannerInfoLine... lines) {
		return new BannerInfo.BannerInfoItem(Arrays.asList(lines));
	}

	static Intent bannerInfo(int[] pageCounts, BannerInfo.BannerInfoItem... items) {
		ArrayList<BannerInfo.BannerInfoItemCount> counts = new ArrayList<BannerInfo.BannerInfoItemCount>();
		for (int count : pageCounts) {
			counts.add(new BannerInfo.BannerInfoItemCount(count));
		}
		return new Intent(ReceivedMessage.DID_CHANGE_RESOURCE_BANNER_INFO)
				.putExtra(ReceivedMessage.INTENT_EXTRA_KEY_RESOURCE_OBJECT, new BannerInfo(counts, Arrays.asList(items)));
	}

	/**
	 * A null message leaves the line with only its id's text.
	 */
	static Intent debugSystemMessage(int id, String message) {
		return new Intent(ReceivedMessage.DEBUG_DID_CHANGE_RESOURCE_BANNER_INFO)
				.putExtra("strIdList1", new int[] { id }).putExtra("str1ofMsg1", message);
	}

	/** How often the string service has been asked for stringId. */
	long asked(int stringId) {
		// Counts over every broadcast recorded since the test began, so the count grows with each
		// request.
		return shadowOf(host.app).getBroadcastIntents().stream()
				.filter(i -> StringService.GET_STRING.equals(i.getAction()) && i.getIntExtra("string_id", 0) == stringId).count();
	}

	@Test
	public void appMessagesRotateAndEmptyListRemovesPackage() {
		host.send(appMessages("com.example.a", "Toner low"));
		host.send(appMessages("com.example.b", "Paper jam"));
		host.waitFor(() -> "Toner low".equals(host.shownText()));
		assertEquals(View.VISIBLE, host.view(R.id.image_message_num).getVisibility());
		// With two packages the badge shows and their texts take turns in the widget.
		host.waitFor(() -> "Paper jam".equals(host.shownText()));

		host.send(appMessages("com.example.a"));
		host.waitFor(() -> "Paper jam".equals(host.shownText()));
		// Only package b remains, and the message count drops to 1.
		assertEquals(Collections.singleton("com.example.b"), ReceivedMessage.getInstance().getPanelMessages().keySet());
		assertEquals(1, ReceivedMessage.getInstance().getPanelMessageNum());
	}

	@Test
	public void systemMessagesShowIdTextsAndMessagesInterleaved() throws Exception {
		host.strings.put(101, "トレイ", 1);
		host.strings.put(102, "の用紙がありません", 1);
		host.sendFromSystem(bannerInfo(new int[] { 2 },
				item(line(new int[] { 101, 102 }, new BannerInfo.BannerInfoMsg(1, "１".getBytes("Shift_JIS")))),
				item(line(new int[] { 101 }))));
		// Id 101, then the message, then id 102: "トレイ" + "１" + "の用紙がありません".
		host.waitFor(() -> "トレイ１の用紙がありません".equals(host.shownText()));
		// Two items give the badge.
		assertEquals(View.VISIBLE, host.view(R.id.image_message_num).getVisibility());
	}

	@Test
	public void pageCountsStopAtFirstZero() {
		host.sendFromSystem(bannerInfo(new int[] { 1, 0, 1 }));
		// Counts {1, 0, 1} give [1]: reading stops at the first zero.
		assertEquals(Collections.singletonList(1), ReceivedMessage.getInstance().getPageCount());

		host.sendFromSystem(new Intent(ReceivedMessage.DID_CHANGE_RESOURCE_BANNER_INFO));
		// A banner intent without a resource object leaves the earlier counts as they were.
		assertEquals(Collections.singletonList(1), ReceivedMessage.getInstance().getPageCount());
	}

	@Test
	public void debugSystemMessagesShowThenLoginResetClearsThem() throws Exception {
		host.strings.put(201, "Cover open", 2);
		host.sendFromSystem(debugSystemMessage(201, ": front"));
		host.waitFor(() -> "Cover open: front".equals(host.shownText()));

		// Sent without the permission, this reset is not delivered, so the message stays.
		host.send(new Intent(ReceivedMessage.AUTH_LOGIN_INITIALIZE));
		assertEquals(1, ReceivedMessage.getInstance().getSystemMessages().size());
		host.sendFromSystem(new Intent(ReceivedMessage.AUTH_LOGIN_INITIALIZE));
		host.waitFor(() -> host.shownText() == null);
		assertEquals(View.VISIBLE, host.view(R.id.no_message_text).getVisibility());
	}

	@Test
	public void unansweredStringIdHoldsRotationUntilResolved() throws Exception {
		// Id 301 is never put in the string table, so its request goes unanswered.
		host.sendFromSystem(debugSystemMessage(301, null));
		host.waitFor(() -> asked(301) == 1);
		// Its unanswered reply arrives before the next update asks again.
		host.waitFor(() -> true);
		host.send(appMessages("com.example.a", "Toner low"));
		// The next update asks for the id again.
		host.waitFor(() -> asked(301) == 2);
		Thread.sleep(100);
		host.waitFor(() -> true);
		// While the id is unresolved the widget shows nothing, not even the app message.
		assertNull(host.shownText());

		host.strings.put(301, "Door open", 2);
		host.send(appMessages("com.example.a", "Toner low"));
		// After the table gains the id, the next update resolves it and the system message shows.
		host.waitFor(() -> "Door open".equals(host.shownText()));
	}
}
