/*
 * Robolectric tests of confirming a booking. They walk through area, doctor, schedule and slot
 * screens with BookingTest helpers to PassDatePageActivity, add a contact, confirm, and then check
 * RemindActivity, StubServer's bookings and the list in UserMyYuyueActivity. AppHost.follow()
 * yields the screen the previous click opened. The 1000dp-high qualifier gives the lists room to
 * lay out the rows that rows() and getChildAt read.
 */
package net.velrolia.ehealth;

import static net.velrolia.ehealth.BookingTest.DAY1;
import static net.velrolia.ehealth.BookingTest.DAY2;
import static net.velrolia.ehealth.BookingTest.rows;
import static net.velrolia.ehealth.BookingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import net.velrolia.ehealth.host.AppHost;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class BookingConfirmTest {
    @Before
    public void setUp() {
        AppHost.device();
    }

    /** from home a logged-in user books a paid slot for a new contact, gets the notice, sees it in my bookings; pay stays unpaid; book again shows that doctor. */
    @Test
    public void bookFromHomeThenMyBookings() throws Exception {
        String phone = "13900050001";
        AppHost.register(phone, "123456");
        AppHost.logIn(phone, "123456");
        MainActivity main = (MainActivity) AppHost.open(new Intent(AppHost.device(), MainActivity.class));
        // The registration button sits in the activity of the tab MainActivity is currently
        // showing.
        main.getCurrentActivity().findViewById(R.id.registration).performClick();
        Activity s = BookingTest.schedule(BookingTest.loaded(AppHost.follow()), "王建国", DAY1);
        BookingTest.slots(s, "上午").findViewById(R.id.button1).performClick();
        AppHost.follow().findViewById(R.id.accept).performClick();
        Activity p = contact(AppHost.follow(), "王五");
        // substring(12) drops the first 12 characters of the date text, leaving the slot time that
        // is later compared with tagtime.
        String slot = text(p, R.id.pass_date_id).substring(12);
        p.findViewById(R.id.pass_button_id).performClick();
        Activity done = AppHost.follow();
        assertTrue(text(done, R.id.text).startsWith("您已成功预约湘江中心医院心血管内科王建国专家的号"));
        JSONObject b = StubServer.user(phone).getJSONArray("bookings").getJSONObject(0);
        // Five fields are concatenated into one string so that a single assert covers day, time,
        // contact, doctor and status 0.
        assertEquals(DAY1 + slot + "王五王建国0", b.getString("tagdate") + b.getString("tagtime") + b.getString("name") + b.getString("doctorname") + b.getInt("status"));

        done.findViewById(R.id.cancel).performClick();
        Activity my = AppHost.follow();
        ListView l = my.findViewById(R.id.myuyueiList);
        // Each bracketed part is the text of one view in the row, in order. ¥14.00 is the 12 yuan
        // fee plus 2 yuan service fee named in the row.
        String row = "[" + DAY1 + " " + slot + "][未支付][王五  430102199001011234][湘江中心医院][王建国][¥14.00][挂号费12元，通信服务费2元][支付][再次预约]";
        // The list fills asynchronously, so the test waits for the row instead of reading it at
        // once.
        assertTrue(AppHost.waitUntil(5000, () -> rows(l).equals(row)));
        ShadowToast.reset();
        l.getChildAt(0).findViewById(R.id.pay).performClick();
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        assertEquals(1, StubServer.user(phone).getInt("nopay"));
        assertEquals(row, rows(l));
        l.getChildAt(0).findViewById(R.id.reserve_again).performClick();
        Intent again = AppHost.nextStarted(1000);
        // The reserve-again intent carries again="true", which makes the doctor screen show the
        // booked doctor.
        assertEquals("true", again.getStringExtra("again"));
        Activity a = AppHost.open(again);
        assertTrue(AppHost.waitUntil(5000, () -> text(a, R.id.doctor_speciality).equals("高血压、冠心病")));
        assertEquals("王建国", text(a, R.id.doctor_name));
        ListView plans = a.findViewById(R.id.yydatelist);
        // DAY2.substring(5) drops the first five characters of the day to match the shorter form
        // the plan list shows.
        assertTrue(AppHost.waitUntil(5000, () -> rows(plans).contains(DAY2.substring(5))));
        BookingTest.tap(plans, DAY2.substring(5));
        // The slot shown for DAY2 is full in StubServer, so tapping it gives this toast and no
        // booking.
        assertTrue(AppHost.waitUntil(5000, () -> "该时段号源已约满，请选择其他时段".equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Rules: not logged in → login and back; no contact → toast; the booked slot leaves the slot list and a second booking of it is refused. */
    @Test
    public void confirmNeedsLoginAndContactAndFreeSlot() throws Exception {
        String phone = "13900050002";
        AppHost.register(phone, "123456");
        // Nobody is logged in here, so confirming has to go through login.
        Activity s = BookingTest.schedule(BookingTest.area(), "刘芳", DAY1);
        BookingTest.slots(s, "下午").findViewById(R.id.button1).performClick();
        Activity p = AppHost.follow();
        p.findViewById(R.id.pass_button_id).performClick();
        // Confirming while logged out finishes the page and starts login with add_yuyue_info set
        // to "true".
        assertTrue(p.isFinishing());
        Intent login = AppHost.nextStarted(1000);
        assertEquals(UserLoginActivity.class.getName() + "true", login.getComponent().getClassName() + login.getStringExtra("add_yuyue_info"));
        Activity in = AppHost.open(login);
        AppHost.type(in, R.id.usernameEditText, phone);
        AppHost.type(in, R.id.password_edit, "123456");
        in.findViewById(R.id.signin_button).performClick();
        p = AppHost.follow();
        // After login the flow returns to the confirm page.
        assertEquals(PassDatePageActivity.class, p.getClass());
        // Confirming with no contact chosen only shows a toast.
        assertTrue(AppHost.tapForToast(p, R.id.pass_button_id, "请选择预约人"));
        p = contact(p, "赵六");
        String slot = text(p, R.id.pass_date_id).substring(12);
        p.findViewById(R.id.pass_button_id).performClick();
        assertEquals(RemindActivity.class, AppHost.follow().getClass());
        assertEquals(slot, StubServer.user(phone).getJSONArray("bookings").getJSONObject(0).getString("tagtime"));

        // Reopening the schedule after booking: the booked afternoon slot must be gone from the
        // list.
        Activity again = AppHost.open(new Intent(p, YYDatePageActivity.class));
        ListView dl = BookingTest.slots(again, "下午").findViewById(R.id.my_select_dialog_listview);
        assertTrue(AppHost.waitUntil(2000, () -> dl.getChildCount() > 0));
        assertFalse(rows(dl).contains(slot));
        // A fresh confirm page for the same slot is refused, and StubServer still holds only one
        // booking.
        Activity p2 = AppHost.open(new Intent(p, PassDatePageActivity.class));
        assertTrue(AppHost.tapForToast(p2, R.id.pass_button_id, "该号源已被预约"));
        assertEquals(1, StubServer.user(phone).getJSONArray("bookings").length());
    }

    /** Book again after viewing another doctor: the header names the booked doctor there and on the next visit through the doctor list. */
    @Test
    public void bookAgainAfterAnotherDoctor() {
        String phone = "13900050003";
        AppHost.register(phone, "123456");
        AppHost.logIn(phone, "123456");
        BookingTest.slots(BookingTest.schedule(BookingTest.area(), "王建国", DAY1), "上午").findViewById(R.id.button1).performClick();
        AppHost.follow().findViewById(R.id.accept).performClick();
        contact(AppHost.follow(), "王五").findViewById(R.id.pass_button_id).performClick();
        // Waits up to 15 s for the reminder screen to start.
        assertEquals(RemindActivity.class.getName(), AppHost.nextStarted(15000).getComponent().getClassName());
        // Views another doctor's schedule so the later reserve-again must not show that doctor.
        BookingTest.schedule(BookingTest.area(), "刘芳", DAY1);
        ListView l = AppHost.open(new Intent(AppHost.device(), UserMyYuyueActivity.class)).findViewById(R.id.myuyueiList);
        assertTrue(AppHost.waitUntil(5000, () -> l.getChildCount() == 1));
        l.getChildAt(0).findViewById(R.id.reserve_again).performClick();
        Activity a = AppHost.follow();
        assertTrue(AppHost.waitUntil(5000, () -> text(a, R.id.doctor_speciality).equals("高血压、冠心病")));
        // Name, rank and sex are concatenated so one assert covers the header.
        assertEquals("王建国主任医师男", text(a, R.id.doctor_name) + text(a, R.id.doctor_rank) + text(a, R.id.doctor_sex));
        // Reaching the booked doctor again through the doctor list shows the full header including
        // specialty and introduction.
        Activity s = BookingTest.schedule(BookingTest.area(), "王建国", DAY1);
        assertEquals("王建国主任医师男擅长高血压、冠心病从事心血管内科临床工作三十年。", text(s, R.id.doctor_name) + text(s, R.id.doctor_rank)
                + text(s, R.id.doctor_sex) + text(s, R.id.doctor_speciality) + text(s, R.id.introduction));
    }

    /**
     * Adds a new contact with a fixed phone and ID card, confirms the dialog after submit, and
     * returns the screen reopened with that contact chosen. The ID card is the one expected in the
     * my-bookings row.
     */
    private static Activity contact(Activity p, String name) {
        p.findViewById(R.id.add_person).performClick();
        Activity add = AppHost.follow();
        AppHost.type(add, R.id.user_name, name);
        AppHost.type(add, R.id.user_tel, "13900050009");
        AppHost.type(add, R.id.id_card, "430102199001011234");
        add.findViewById(R.id.submit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity back = AppHost.follow();
        assertEquals(name, text(back, R.id.person_name));
        return back;
    }
}
