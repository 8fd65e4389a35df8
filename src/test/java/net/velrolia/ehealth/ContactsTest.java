/*
 * Tests the contacts screens against StubServer: listing an account's contacts, adding one with
 * its field checks, changing a contact's phone, and adding from the booking confirm page. contacts
 * opens the list, optionally in the pick-to-change mode, and waits until it shows rows, the empty
 * notice or a toast; seen reads every text on screen after a short pause. Server state is checked
 * directly through StubServer.user, so each add or change is verified both where it is stored and
 * on the reloaded list.
 */
package net.velrolia.ehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import java.util.List;
import net.velrolia.ehealth.host.AppHost;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private static Activity contacts(boolean update) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MyQFamilyActivity.class);
        // Passing "update_family" opens the list in the mode where tapping a contact edits its
        // phone.
        if (update) i.putExtra("update_family", "");
        ShadowToast.reset();
        Activity a = AppHost.open(i);
        // Waits until whichever result comes first: an adapter, the no-contacts notice, or any
        // toast such as a refusal.
        AppHost.waitUntil(15000, () -> ((ListView) a.findViewById(R.id.lv_yuyue_person)).getAdapter() != null
                || a.findViewById(R.id.no_family).isShown() || ShadowToast.getTextOfLatestToast() != null);
        return a;
    }

    private static List<String> seen(Activity a) {
        AppHost.waitUntil(100, () -> false);
        return AppHost.texts(a.getWindow().getDecorView());
    }

    private static void submitForToast(Activity a, String toast) {
        ShadowToast.reset();
        a.findViewById(R.id.submit).performClick();
        // Submit first asks for confirmation; pressing its positive button sends the form, so both
        // clicks are needed for any toast to appear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The assertion message is the last toast seen, which shows what came instead when the
        // wait times out.
        assertTrue(ShadowToast.getTextOfLatestToast(), AppHost.waitUntil(15000, () -> toast.equals(ShadowToast.getTextOfLatestToast())));
    }

    private static JSONObject contact(String phone, int i) throws Exception {
        // Reads the i-th contact stored under that phone's user on the server, not what the screen
        // shows.
        return StubServer.user(phone).getJSONArray("family").getJSONObject(i);
    }

    /** the ready account's contact is listed. */
    @Test
    public void readyAccountListsItsContact() {
        AppHost.device();
        AppHost.logIn("13800000000", "123456");
        List<String> t = seen(contacts(false));
        assertTrue(t.toString(), t.contains("李四") && t.contains("男") && t.contains("430102198001011234"));
        assertTrue(!t.contains("您还没有添加预约人"));
    }

    /** none → notice; add refuses an empty field, a bad phone or ID card before sending, tells a lost network, then adds; the phone is changed. */
    @Test
    public void addsAContactThenChangesItsPhone() throws Exception {
        AppHost.device();
        AppHost.register("13900040011", "pw4011");
        AppHost.logIn("13900040011", "pw4011");
        while (AppHost.nextStarted(0) != null) ;
        Activity list = contacts(false);
        assertTrue(seen(list).contains("您还没有添加预约人"));
        list.findViewById(R.id.add_person).performClick();
        Activity add = AppHost.follow();
        // The add button must finish the list and open the add screen with its single-add layout
        // shown.
        assertTrue(list.isFinishing() && add.findViewById(R.id.one_add).isShown());
        AppHost.type(add, R.id.user_name, "王五");
        AppHost.type(add, R.id.id_card, "430102199002021234");
        submitForToast(add, "请填写完整信息");
        AppHost.type(add, R.id.user_tel, "12345678901");
        submitForToast(add, "请输入正确手机号");
        // After the refused submits no contact may have reached the server, so checks run before
        // any request is sent.
        assertEquals(0, StubServer.user("13900040011").getJSONArray("family").length());
        AppHost.type(add, R.id.user_tel, "13900040012");
        AppHost.type(add, R.id.id_card, "43010219");
        submitForToast(add, "请填写正确的身份证");
        // A bad ID card must keep the add screen open for two seconds.
        assertFalse(AppHost.waitUntil(2000, add::isFinishing));
        assertEquals(0, StubServer.user("13900040011").getJSONArray("family").length());
        AppHost.type(add, R.id.id_card, "430102199002021234");
        StubServer.setDown(true);
        try {
            submitForToast(add, "网络连接不可用");
        } finally {
            StubServer.setDown(false);
        }
        // After the network failure the loading dialog must close so the form can be sent again.
        assertTrue(AppHost.waitUntil(1000, () -> !ShadowDialog.getLatestDialog().isShowing()));
        // Picking the women option stores sex as 2; the last test adds without picking and gets 1.
        add.findViewById(R.id.women).performClick();
        submitForToast(add, "添加成功");
        assertTrue(add.isFinishing());
        JSONObject c = contact("13900040011", 0);
        assertEquals("王五 13900040012 430102199002021234 2",
                c.getString("name") + " " + c.getString("phone") + " " + c.getString("idcard") + " " + c.get("sex"));
        List<String> t = seen(AppHost.follow());
        assertTrue(t.toString(), t.contains("王五") && t.contains("女") && t.contains("13900040012"));

        Activity pick = contacts(true);
        assertTrue(seen(pick).contains("点击联系人可修改其手机号码") && seen(pick).contains("常用联系人"));
        ListView lv = pick.findViewById(R.id.lv_yuyue_person);
        View row = lv.getAdapter().getView(0, null, lv);
        // Builds row 0 directly from the adapter and clicks position 0, which opens the change
        // screen for that contact.
        lv.performItemClick(row, 0, 0);
        Activity upd = AppHost.follow();
        List<String> u = seen(upd);
        assertTrue(u.contains("王五") && u.contains("女") && u.contains("430102199002021234"));
        AppHost.type(upd, R.id.user_tel, "");
        // An empty phone and a ten-digit phone are refused with different toasts before the change
        // is sent.
        assertTrue(AppHost.tapForToast(upd, R.id.submit, "请输入手机号码"));
        AppHost.type(upd, R.id.user_tel, "1540004001");
        assertTrue(AppHost.tapForToast(upd, R.id.submit, "请输入正确的手机号码"));
        AppHost.type(upd, R.id.user_tel, "15800040013");
        assertTrue(AppHost.tapForToast(upd, R.id.submit, "修改成功！"));
        assertEquals("15800040013", contact("13900040011", 0).getString("phone"));
        t = seen(AppHost.follow());
        // The reloaded list must show the new phone and no longer the old one.
        assertTrue(t.toString(), t.contains("15800040013") && !t.contains("13900040012"));
    }

    /** Adding from the booking confirm page returns there; a list without a session shows the stand-in's refusal. */
    @Test
    public void addFromBookingReturnsThereAndNoSessionIsRefused() throws Exception {
        AppHost.device();
        // Without a login the list refuses with a toast and must not show the no-contacts notice.
        List<String> t = seen(contacts(false));
        assertEquals("随机码验证失败", ShadowToast.getTextOfLatestToast());
        assertTrue(!t.contains("您还没有添加预约人"));
        AppHost.register("13900040021", "pw4021");
        AppHost.logIn("13900040021", "pw4021");
        while (AppHost.nextStarted(0) != null) ;
        // The "add_yuyue_info" extra makes a successful add return to the booking confirm page
        // instead of the contact list.
        Activity add = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), AddQFamilyActivity.class)
                .putExtra("add_yuyue_info", "true"));
        AppHost.type(add, R.id.user_name, "赵六");
        AppHost.type(add, R.id.user_tel, "18900040022");
        AppHost.type(add, R.id.id_card, "430102199003031234");
        submitForToast(add, "添加成功");
        assertEquals(PassDatePageActivity.class.getName(), AppHost.nextStarted(1000).getComponent().getClassName());
        assertEquals("1", contact("13900040021", 0).get("sex").toString());
    }
}
