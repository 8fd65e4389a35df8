/*
 * Tests the feedback screen: listing past messages with their replies, paging in more as the list
 * is scrolled to its end, sending a message, and being refused without a login. shown waits for
 * the list to get an adapter, and row builds one row through the adapter and reads its four text
 * fields in a fixed order, with index 2 holding the message and index 3 the reply. Scroll paging
 * is driven through the list's own scroll listener and setSelection.
 */
package net.velrolia.ehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import net.velrolia.ehealth.host.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private static ListView shown(Activity a) {
        ListView list = a.findViewById(R.id.mylist);
        if (!AppHost.waitUntil(15000, () -> list.getAdapter() != null)) throw new AssertionError("no feedback listed");
        return list;
    }

    private static List<String> row(ListView list, int i) {
        View v = list.getAdapter().getView(i, null, list);
        List<String> out = new ArrayList<>();
        // Order of these ids fixes the indexes the tests read, so reordering them breaks every
        // get(2) and get(3).
        for (int id : new int[] {R.id.person_name, R.id.person_idcard, R.id.person_phone, R.id.person_card_id})
            out.add(((TextView) v.findViewById(id)).getText().toString());
        return out;
    }

    /** the list with replies, more at the end of the list (one load while it runs), then a sent text comes back at the top. */
    @Test
    public void listsPagesAndSends() {
        AppHost.device();
        AppHost.register("13900040001", "pw4001");
        AppHost.logIn("13900040001", "pw4001");
        while (AppHost.nextStarted(0) != null) ;
        Activity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ListView list = shown(a);
        assertEquals(10, list.getAdapter().getCount());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 10; i++) rows.addAll(row(list, i));
        assertTrue(rows.toString(), rows.contains("悦健康回复：已支持，预约成功后会发送提醒短信"));
        // A missing reply must appear as an empty field, never with the reply prefix followed by
        // "null".
        assertTrue(rows.contains("希望增加更多医院的号源") && rows.contains("") && !rows.contains("悦健康回复：null"));
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Two scroll events at the end of a ten-row list may open only one loading dialog, so a
        // load is not started again while one runs.
        shadowOf(list).getOnScrollListener().onScroll(list, 0, 10, 10);
        shadowOf(list).getOnScrollListener().onScroll(list, 0, 10, 10);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        list.setSelection(9);
        // Scrolling to row 9 loads the next page; its last row holds the oldest message.
        assertTrue(AppHost.waitUntil(15000, () -> list.getAdapter().getCount() > 10));
        int n = list.getAdapter().getCount();
        assertEquals("第一次使用，体验不错", row(list, n - 1).get(2));
        ShadowToast.reset();
        list.setSelection(n - 1);
        // Scrolling to the last row once everything is loaded shows the no-more-data toast and
        // adds no rows.
        assertTrue(AppHost.waitUntil(3000, () -> "已经没有更多数据了".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(n, list.getAdapter().getCount());

        // Whitespace-only text is refused like an empty field.
        AppHost.type(a, R.id.et_user_feedback, "  ");
        assertTrue(AppHost.tapForToast(a, R.id.tv_user_feedback, "请输入反馈建议..."));
        AppHost.type(a, R.id.et_user_feedback, "夜间门诊能预约吗");
        assertTrue(AppHost.tapForToast(a, R.id.tv_user_feedback, "提交成功！谢谢您对我们真诚的帮助"));
        assertTrue(a.isFinishing());
        // After sending, the screen finishes and the reopened list has the new message first, with
        // no reply yet.
        List<String> top = row(shown(AppHost.follow()), 0);
        assertEquals("夜间门诊能预约吗", top.get(2));
        assertEquals("", top.get(3));
    }

    /** Sending without a session shows the stand-in's refusal and keeps the screen and the list as they were. */
    @Test
    public void sendingLoggedOutIsRefused() {
        AppHost.device();
        Activity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        shown(a);
        AppHost.type(a, R.id.et_user_feedback, "未登录的意见");
        assertTrue(AppHost.tapForToast(a, R.id.tv_user_feedback, "随机码验证失败"));
        assertFalse(a.isFinishing());
        Activity again = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The refused message must not appear at the top of a freshly loaded list.
        assertFalse(row(shown(again), 0).get(2).equals("未登录的意见"));
    }
}
