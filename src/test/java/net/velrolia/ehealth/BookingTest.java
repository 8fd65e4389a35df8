/*
 * Drives the booking flow through the real screens under Robolectric, with requests answered by
 * StubServer, from picking city, hospital, department and date, through the doctor list and a
 * doctor's schedule, to the slot dialog and the covenant or confirm page. Each test builds its
 * state by calling the helpers at the bottom in order: area waits for the first screen to load,
 * doctors fills the three choices and presses OK, schedule taps a doctor, and slots opens the slot
 * dialog of one plan. Lists are compared as flat text built by rows, so expectations name every
 * row's texts in screen order. StubServer.setDown toggles request failure and is always reset in a
 * finally block, because it outlives a single test.
 */
package net.velrolia.ehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.time.LocalDate;
import net.velrolia.ehealth.color.util.MyAlertDialog;
import net.velrolia.ehealth.host.AppHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class BookingTest {
    /**
     * Dates are ISO strings relative to today, so DAY1 and DAY2 are tomorrow and the day after; H
     * and KS hold the hospital and department most tests book in.
     */
    static final String DAY1 = day(1), DAY2 = day(2), H = "湘江中心医院", KS = "心血管内科";

    @Before
    public void setUp() {
        // Runs before every test so each one starts from the same AppHost device state.
        AppHost.device();
    }

    /** first run picks 长沙 and its hospitals; hospital, department and date; a full date is refused; OK opens the doctors. */
    @Test
    public void areaPicksHospitalDepartmentDate() {
        Activity a = area();
        assertEquals("长沙", text(a, R.id.citytxt));
        a.findViewById(R.id.hospitaltxt).performClick();
        ListView hl = a.findViewById(R.id.hospital);
        // The hospital list fills in asynchronously, so the test polls up to five seconds for all
        // three rows in this exact order.
        assertTrue(AppHost.waitUntil(5000, () -> rows(hl).equals("[湘江中心医院][岳麓人民医院][芙蓉社区医院]")));
        tap(hl, H);
        a.findViewById(R.id.kstxt).performClick();
        ListView ks = a.findViewById(R.id.ks);
        assertTrue(AppHost.waitUntil(5000, () -> rows(ks).equals("[心血管内科][儿科][骨科]")));
        tap(ks, KS);
        a.findViewById(R.id.datetxt).performClick();
        ListView dl = a.findViewById(R.id.datelist);
        // DAY2 has no slots, so the tap must leave the date empty, mark the row "(无号)" and show
        // the refusal toast instead of taking the date.
        tap(dl, DAY2);
        assertTrue(rows(dl).contains(DAY2 + "(无号)"));
        assertEquals("号已经被抢光了，请选择其他时间", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(a, R.id.datetxt));
        tap(dl, DAY1);
        assertEquals(DAY1 + " " + week(DAY1), text(a, R.id.datetxt));
        // A date that is accepted also closes the date list.
        assertFalse(dl.isShown());
        // Builds every row view of the date adapter once more; the stored tagdate must still be
        // DAY1 afterwards, so building rows must not overwrite the saved choice.
        for (int i = 0; i < dl.getAdapter().getCount(); i++) dl.getAdapter().getView(i, null, dl);
        assertEquals(DAY1, RuntimeEnvironment.getApplication().getSharedPreferences("ehealth", 0).getString("tagdate", null));
        assertEquals(H + KS, text(a, R.id.hospitaltxt) + text(a, R.id.kstxt));
        a.findViewById(R.id.ok).performClick();
        assertEquals(DoctorPageActivity.class.getName(), AppHost.nextStarted(5000).getComponent().getClassName());
    }

    /** Rules: OK opens the first missing list; a phone-only hospital asks to call; a restart restores the choice; a new city clears it. */
    @Test
    public void areaStepsPhoneOnlyAndRestart() {
        Activity a = area();
        // Clears earlier toasts so the check below sees only the toast raised by this OK press.
        ShadowToast.reset();
        // With nothing chosen yet, OK must refuse and open the hospital list, the first missing
        // step.
        a.findViewById(R.id.ok).performClick();
        assertEquals("请先完善预约信息！", ShadowToast.getTextOfLatestToast());
        ListView hl = a.findViewById(R.id.hospital);
        assertTrue(hl.isShown());
        tap(hl, "芙蓉社区医院");
        AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该医院目前只可通过电话预约", shadowOf(call).getTitle().toString());
        assertEquals("是否拨打0731-114预约挂号？", shadowOf(call).getMessage().toString());
        // The positive button must start a call intent to the number shown in the message with the
        // dash dropped; the hospital stays unchosen afterwards.
        call.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent dial = AppHost.nextStarted(1000);
        assertEquals(Intent.ACTION_CALL + " tel:0731114", dial.getAction() + " " + dial.getData());
        assertEquals("", text(a, R.id.hospitaltxt));
        tap(hl, "岳麓人民医院");
        a.findViewById(R.id.ok).performClick();
        ListView ks = a.findViewById(R.id.ks);
        assertTrue(ks.isShown());
        tap(ks, "眼科");
        // The date is still missing here, so OK opens the date list and must start no activity,
        // which the zero-wait nextStarted checks.
        a.findViewById(R.id.ok).performClick();
        assertTrue(a.findViewById(R.id.datelist).isShown());
        assertNull(AppHost.nextStarted(0));

        // A second SelectAreaActivity must come up with the city, hospital and department chosen
        // above, read back from saved state.
        Activity b = AppHost.open(new Intent(a, SelectAreaActivity.class));
        assertEquals("长沙岳麓人民医院眼科", text(b, R.id.citytxt) + text(b, R.id.hospitaltxt) + text(b, R.id.kstxt));
        b.findViewById(R.id.ok).performClick();
        ListView dl = b.findViewById(R.id.datelist);
        // For this hospital and department only DAY2 and the fourth day are offered, each shown as
        // weekday, three spaces and date.
        assertTrue(AppHost.waitUntil(5000, () -> rows(dl).equals("[" + week(DAY2) + "   " + DAY2 + "][" + week(day(4)) + "   " + day(4) + "]")));
        tap(dl, day(4));
        b.findViewById(R.id.ok).performClick();
        assertEquals(DoctorPageActivity.class.getName(), AppHost.nextStarted(5000).getComponent().getClassName());
        // Choosing another city must clear the department and date, so the three labels joined
        // read only the city's name.
        b.findViewById(R.id.citytxt).performClick();
        tap(b.findViewById(R.id.city), "株洲");
        b.findViewById(R.id.hospitaltxt).performClick();
        assertTrue(AppHost.waitUntil(5000, () -> rows(b.findViewById(R.id.hospital)).equals("[株洲河西医院]")));
        assertEquals("株洲", text(b, R.id.citytxt) + text(b, R.id.kstxt) + text(b, R.id.datetxt));
    }

    /** On a lost network: the hospitals, departments or dates that failed to come leave an empty list, not the last one. */
    @Test
    public void areaRequestsFail() {
        // Starting with requests down, the first load must fail with a network toast.
        StubServer.setDown(true);
        try {
            Activity a = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), SelectAreaActivity.class));
            assertTrue(AppHost.waitUntil(5000, () -> "网络连接不可用".equals(ShadowToast.getTextOfLatestToast())));
            // Gives late callbacks from the failed request time to finish before the server is
            // brought back up.
            AppHost.waitUntil(200, () -> false);
            StubServer.setDown(false);
            tap(open(a, R.id.citytxt, R.id.city), "长沙");
            tap(open(a, R.id.hospitaltxt, R.id.hospital), H);
            ListView ks = open(a, R.id.kstxt, R.id.ks);
            assertTrue(AppHost.waitUntil(5000, () -> rows(ks).equals("[心血管内科][儿科][骨科]")));
            StubServer.setDown(true);
            // Changing the hospital while requests are down leaves the new hospital shown but no
            // department, and the list must not keep the previous hospital's departments.
            tap(open(a, R.id.hospitaltxt, R.id.hospital), "岳麓人民医院");
            assertTrue(AppHost.waitUntil(5000, () -> "网络连接不可用".equals(ShadowToast.getTextOfLatestToast())));
            AppHost.waitUntil(200, () -> false);
            assertEquals("岳麓人民医院", text(a, R.id.hospitaltxt) + text(a, R.id.kstxt));
            open(a, R.id.kstxt, R.id.ks);
            AppHost.waitUntil(200, () -> false);
            // The department list that held three rows before the failure must now be empty.
            assertEquals("", rows(ks));
            StubServer.setDown(false);
            tap(open(a, R.id.hospitaltxt, R.id.hospital), H);
            open(a, R.id.kstxt, R.id.ks);
            assertTrue(AppHost.waitUntil(5000, () -> rows(ks).contains(KS)));
            StubServer.setDown(true);
            // Picking a department while down makes the date request fail, so the date list must
            // open empty.
            tap(ks, KS);
            assertTrue(AppHost.waitUntil(5000, () -> "网络连接不可用".equals(ShadowToast.getTextOfLatestToast())));
            AppHost.waitUntil(200, () -> false);
            assertEquals("", rows(open(a, R.id.datetxt, R.id.datelist)));
        } finally {
            // Restores the server even when an assertion failed, so later tests are not run
            // against a down server.
            StubServer.setDown(false);
        }
    }

    /** the doctor list for the date with each doctor's free count; a tap opens the schedule of that doctor, another tap another one. */
    @Test
    public void doctorListOpensSchedule() {
        Activity d = doctors(area(), H, KS, DAY1);
        ListView l = d.findViewById(R.id.doctorlist);
        // rows turns free counts 1 to 9 into [n] so the expectation holds whatever the stub's
        // count; the third doctor shows [0], which is kept as is.
        assertTrue(AppHost.waitUntil(5000, () -> rows(l).equals("[王建国][男][主任医师][擅长高血压、冠心病][n][余号]"
                + "[刘芳][女][副主任医师][擅长心律失常][n][余号][陈明][男][医师][擅长心内科常见病][0][余号]")));
        tap(l, "刘芳");
        Activity s = AppHost.follow();
        assertEquals("刘芳副主任医师擅长心律失常", text(s, R.id.doctor_name) + text(s, R.id.doctor_rank) + text(s, R.id.doctor_speciality));
        assertTrue(AppHost.waitUntil(5000, () -> rows(s.findViewById(R.id.yydatelist)).contains("[下午 (14:00][-][17:00)]")));
        // The doctor list activity is still in use, so a second tap must open a second schedule
        // for the other doctor.
        tap(l, "陈明");
        Activity c = AppHost.follow();
        assertEquals("陈明", text(c, R.id.doctor_name));
        // A doctor without plans on that date shows a notice that embeds the date instead of plan
        // rows.
        assertTrue(AppHost.waitUntil(5000, () -> ("该医生" + DAY1 + "日没有排班").equals(text(c, R.id.no_plan))));
    }

    /** the tapped doctor's photo and plans by date with 上午/下午; the slot dialog lists free slots; cancel stays; OK goes to the covenant (paid) or confirm (free). */
    @Test
    public void scheduleSlotDialog() {
        Activity s = schedule(area(), "王建国", DAY1);
        // The doctor's photo must have loaded into a bitmap, not just be a placeholder.
        assertNotNull(((BitmapDrawable) ((ImageView) s.findViewById(R.id.doctor_img)).getDrawable()).getBitmap());
        ListView l = s.findViewById(R.id.yydatelist);
        // Plan rows show the date as MM-dd, which substring(5) gets by dropping the "yyyy-"
        // prefix, followed by the weekday in brackets.
        String date = "[" + DAY1.substring(5) + "(" + week(DAY1) + ")]";
        assertTrue(AppHost.waitUntil(5000, () -> rows(l).equals(
                date + "[上午 (08:00][-][11:30)][n][余号]" + date + "[下午 (14:00][-][17:00)][n][余号]")));
        MyAlertDialog dlg = slots(s, "下午");
        assertEquals("请选择详细的预约时间？", text(dlg, R.id.alertTitle));
        assertTrue(AppHost.waitUntil(2000, () -> rows(dlg.findViewById(R.id.my_select_dialog_listview)).equals("[14:00][14:30][15:00][15:30]")));
        // The two buttons read 确定 then 取消, so button1 confirms and button2 cancels.
        assertEquals("确定取消", text(dlg, R.id.button1) + text(dlg, R.id.button2));
        tap(dlg.findViewById(R.id.my_select_dialog_listview), "15:30");
        // Cancel after choosing a slot must close the dialog and start nothing within 200 ms.
        dlg.findViewById(R.id.button2).performClick();
        assertFalse(dlg.isShowing());
        assertNull(AppHost.nextStarted(200));
        MyAlertDialog am = slots(s, "上午");
        View amList = am.findViewById(R.id.my_select_dialog_listview);
        assertTrue(AppHost.waitUntil(2000, () -> !rows(amList).isEmpty()));
        // Takes the first slot's text between the first pair of brackets; confirming without a tap
        // must store that slot as tagtime.
        String first = rows(amList).substring(1, rows(amList).indexOf(']'));
        am.findViewById(R.id.button1).performClick();
        assertEquals(CovenantActivity.class, AppHost.follow().getClass());
        assertEquals(first, RuntimeEnvironment.getApplication().getSharedPreferences("ehealth", 0).getString("tagtime", null));
        // For the second doctor the same confirm skips the covenant and goes straight to the
        // confirm page.
        Activity f = schedule(area(), "刘芳", DAY1);
        slots(f, "下午").findViewById(R.id.button1).performClick();
        assertEquals(PassDatePageActivity.class, AppHost.follow().getClass());
    }

    /** On a lost network: the plans, the doctor (book again) and the slots that failed to come give a notice and close the loading. */
    @Test
    public void scheduleRequestsFail() {
        Activity s = schedule(area(), "王建国", DAY1);
        ListView l = s.findViewById(R.id.yydatelist);
        assertTrue(AppHost.waitUntil(5000, () -> rows(l).contains("下午")));
        StubServer.setDown(true);
        try {
            tap(l, "下午");
            failed();
            Intent i = new Intent(s, YYDatePageActivity.class);
            // The schedule screen is opened twice, plainly and with "again" set to "true"; each
            // load must fail with the same toast and closed loading dialog.
            for (Intent screen : new Intent[] {i, new Intent(i).putExtra("again", "true")}) {
                ShadowToast.reset();
                AppHost.open(screen);
                failed();
            }
        } finally {
            StubServer.setDown(false);
        }
    }

    /**
     * Waits for the "network is weak" toast, lets the screen settle, then requires the last shown
     * dialog, the loading one, to be closed.
     */
    private static void failed() {
        assertTrue(AppHost.waitUntil(5000, () -> "网络不给力，请稍后重试".equals(ShadowToast.getTextOfLatestToast())));
        AppHost.waitUntil(100, () -> false);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** covenant accept opens the confirm page with the chosen slot; cancel returns to that doctor's schedule. */
    @Test
    public void covenantAcceptOrCancel() {
        Activity s = schedule(area(), "王建国", DAY1);
        MyAlertDialog dlg = slots(s, "下午");
        tap(dlg.findViewById(R.id.my_select_dialog_listview), "14:30");
        dlg.findViewById(R.id.button1).performClick();
        Activity c = AppHost.follow();
        c.findViewById(R.id.accept).performClick();
        assertTrue(c.isFinishing());
        Activity p = AppHost.follow();
        assertEquals(PassDatePageActivity.class, p.getClass());
        // The confirm page joins hospital, department, doctor, date with two spaces and the chosen
        // 14:30 slot, and the fee ¥14.00.
        assertEquals(H + KS + "王建国" + DAY1 + "  14:30¥14.00", text(p, R.id.pass_hospital_id) + text(p, R.id.pass_keshi_id)
                + text(p, R.id.pass_doctor_id) + text(p, R.id.pass_date_id) + text(p, R.id.pass_fee_id));
        // Opening the covenant again from the confirm page and cancelling must return to the
        // schedule of the same doctor, with its plans reloaded.
        Activity c2 = AppHost.open(new Intent(p, CovenantActivity.class));
        c2.findViewById(R.id.cancel).performClick();
        assertTrue(c2.isFinishing());
        Activity back = AppHost.follow();
        assertEquals(YYDatePageActivity.class, back.getClass());
        assertEquals("王建国", text(back, R.id.doctor_name));
        assertTrue(AppHost.waitUntil(5000, () -> rows(back.findViewById(R.id.yydatelist)).contains("[下午 (14:00]")));
    }

    /** Taps the label until its list shows (a label toggles its list). */
    static ListView open(Activity a, int label, int list) {
        ListView l = a.findViewById(list);
        // At most two clicks: if the list is already shown none is needed, and one extra click
        // covers a label that closed an open list.
        for (int i = 0; i < 2 && !l.isShown(); i++) {
            a.findViewById(label).performClick();
            AppHost.waitUntil(20, () -> false);
        }
        return l;
    }

    static String day(int n) {
        return LocalDate.now().plusDays(n).toString();
    }

    static String week(String date) {
        // getDayOfWeek().getValue() runs from 1 for Monday to 7 for Sunday, so minus one indexes
        // the seven characters; a Sunday gives index 6, "天".
        return "星期" + "一二三四五六天".charAt(LocalDate.parse(date).getDayOfWeek().getValue() - 1);
    }

    static String text(Object screen, int id) {
        // Accepts either a Dialog or an Activity, since slot dialogs are checked by the same
        // helper; any other type fails the cast.
        View v = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * Flattens only the row views currently attached, each text wrapped in brackets, so rows not
     * yet laid out are missing.
     */
    static String rows(View list) {
        StringBuilder b = new StringBuilder();
        ListView l = (ListView) list;
        for (int i = 0; i < l.getChildCount(); i++)
            for (String t : AppHost.texts(l.getChildAt(i))) b.append('[').append(t).append(']');
        // Each single-digit bracket 1 to 9 becomes [n], so "[3][余号]" reads "[n][余号]"; "[0]" and
        // counts of two or more digits stay unchanged.
        return b.toString().replaceAll("\\[[1-9]]", "[n]");
    }

    static void tap(View list, String text) {
        ListView l = (ListView) list;
        // A one-element array lets the lambda store the found row, since lambdas may only capture
        // effectively final locals.
        View[] row = new View[1];
        // Fails with the list's current rows when no row contains the text within five seconds.
        if (!AppHost.waitUntil(5000, () -> (row[0] = row(l, text)) != null)) throw new AssertionError("no row " + text + " in " + rows(l));
        // Toasts are cleared just before the click, so a later getTextOfLatestToast reflects only
        // this tap.
        ShadowToast.reset();
        // The adapter position is the first visible position plus the row's child index, so this
        // is right even when the list has scrolled.
        l.performItemClick(row[0], l.getFirstVisiblePosition() + l.indexOfChild(row[0]), 0);
        AppHost.waitUntil(100, () -> false);
    }

    private static View row(ListView l, String text) {
        for (int i = 0; i < l.getChildCount(); i++)
            for (String t : AppHost.texts(l.getChildAt(i))) if (t.contains(text)) return l.getChildAt(i);
        return null;
    }

    static Activity area() {
        return loaded(AppHost.open(new Intent(RuntimeEnvironment.getApplication(), SelectAreaActivity.class)));
    }

    static Activity loaded(Activity a) {
        // The screen counts as loaded once the hospital list has an adapter; the result of the
        // wait is not checked.
        AppHost.waitUntil(5000, () -> ((ListView) a.findViewById(R.id.hospital)).getAdapter() != null);
        return a;
    }

    static Activity doctors(Activity a, String hospital, String ks, String date) {
        a.findViewById(R.id.hospitaltxt).performClick();
        tap(a.findViewById(R.id.hospital), hospital);
        a.findViewById(R.id.kstxt).performClick();
        tap(a.findViewById(R.id.ks), ks);
        a.findViewById(R.id.datetxt).performClick();
        tap(a.findViewById(R.id.datelist), date);
        a.findViewById(R.id.ok).performClick();
        return AppHost.follow();
    }

    static Activity schedule(Activity area, String doctor, String date) {
        // Always books in H and KS; only the doctor and date vary.
        Activity d = doctors(area, H, KS, date);
        tap(d.findViewById(R.id.doctorlist), doctor);
        return AppHost.follow();
    }

    static MyAlertDialog slots(Activity s, String plan) {
        tap(s.findViewById(R.id.yydatelist), plan);
        // Waits for the latest dialog to be a shown MyAlertDialog; if it never appears the cast
        // below fails instead of an assertion.
        AppHost.waitUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof MyAlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MyAlertDialog) ShadowDialog.getLatestDialog();
    }
}
