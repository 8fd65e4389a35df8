/*
 * Tests the health card screen: its balance, activating a physical card, the checks on activation,
 * an expired or missing login, the fee records and a recharge through PayClient. Each test
 * registers and logs in a fresh phone with fresh, so balances and records start from zero, then
 * reads both the screen and StubServer's stored money. PayClient's paid answer is shared state, so
 * down resets it after every test. Balances reload on resume, which the tests trigger with
 * pause().resume().
 */
package net.velrolia.ehealth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;
import com.payservice.PayClient;
import net.velrolia.ehealth.host.AppHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HealthCardTest {
    @Before
    public void up() {
        AppHost.device();
    }

    @After
    public void down() {
        PayClient.setAnswerPaid(false);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ehealth", 0);
    }

    static void fresh(String phone) {
        AppHost.register(phone, "pw1234");
        AppHost.logIn(phone, "pw1234");
    }

    /**
     * Builds and sets up the activity, then fails unless the balance text matches within fifteen
     * seconds.
     */
    static ActivityController<HealthCardActivationActivity> card(String balance) {
        ActivityController<HealthCardActivationActivity> c = Robolectric.buildActivity(HealthCardActivationActivity.class).setup();
        assertTrue(showsBalance(c.get(), balance));
        return c;
    }

    static boolean showsBalance(Activity a, String balance) {
        return AppHost.waitUntil(15000, () -> balance.equals(((TextView) a.findViewById(R.id.y_e)).getText().toString()));
    }

    static void activate(Activity a, String no, String pass, String toast) {
        AppHost.type(a, R.id.health_card, no);
        AppHost.type(a, R.id.health_pwd, pass);
        // The expected toast doubles as the failure message.
        assertTrue(toast, AppHost.tapForToast(a, R.id.activationss, toast));
    }

    static AlertDialog reLoginDialog() {
        assertTrue(AppHost.waitUntil(15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "登录身份已过期是否重新登录？".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void loginElsewhere(String phone, String pw) {
        AppHost.logIn(phone, pw);
        // Keeps the "random" value saved by the first login and writes it back after a second
        // login, so the app holds the older of two sessions.
        String old = prefs().getString("random", "");
        AppHost.logIn(phone, pw);
        prefs().edit().putString("random", old).commit();
    }

    static Activity fees(Activity from, String text) {
        // Clears queued starts so follow returns the fee screen opened by this click.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        from.findViewById(R.id.look_feeinfo).performClick();
        Activity f = AppHost.follow();
        assertTrue(AppHost.waitUntil(15000, () -> AppHost.texts(f.getWindow().getDecorView()).contains(text)));
        return f;
    }

    /** the balance shows; an 18 card activates and raises it. */
    @Test
    public void activatesCard() {
        fresh("13900030001");
        ActivityController<HealthCardActivationActivity> c = card("￥0.00");
        // Opens the activation form before the fields are typed.
        c.get().findViewById(R.id.activations).performClick();
        activate(c.get(), "1800000001", "111111", "恭喜您！会员卡激活成功！");
        assertEquals(100, StubServer.user("13900030001").optDouble("money"), 0);
        // Activating this card also sets se_count to "2"; the card in activationRules sets "0"
        // instead.
        assertEquals("2", prefs().getString("se_count", ""));
        // Pausing and resuming reloads the balance, which must now show the new 100.
        c.pause().resume();
        assertTrue(showsBalance(c.get(), "￥100.00"));
    }

    /** Activation checks: empty fields, wrong password, a 28 card, a card used twice. */
    @Test
    public void activationRules() {
        fresh("13900030002");
        Activity a = card("￥0.00").get();
        activate(a, "", "", "请输入实体卡账号");
        activate(a, "2800000001", "", "请输入实体卡密码");
        activate(a, "2800000001", "000000", "卡号或密码错误");
        activate(a, "2800000001", "222222", "恭喜您！会员卡激活成功！赶快去添加您关心的老人吧");
        // A successful activation clears the card number field, while the same activity stays open
        // for the next try.
        assertEquals("", ((TextView) a.findViewById(R.id.health_card)).getText().toString());
        assertEquals("0", prefs().getString("se_count", ""));
        // Using the same card twice is refused and leaves the money at the 200 it gave once.
        activate(a, "2800000001", "222222", "该卡已被激活");
        assertEquals(200, StubServer.user("13900030002").optDouble("money"), 0);
    }

    /** An old session asks to log in again; logged out, the screen sends to login. */
    @Test
    public void oldSessionAndLoggedOut() {
        // With no login the screen starts login with "healthcard" set to "true" and finishes
        // itself.
        Activity a = Robolectric.buildActivity(HealthCardActivationActivity.class).setup().get();
        Intent login = AppHost.nextStarted(1000);
        assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("true", login.getStringExtra("healthcard"));
        assertTrue(a.isFinishing());
        loginElsewhere("13800000000", "123456");
        a = Robolectric.buildActivity(HealthCardActivationActivity.class).setup().get();
        // With an outdated session the screen asks to log in again; yes leads to the same login
        // intent and finish.
        reLoginDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        login = AppHost.nextStarted(1000);
        assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("true", login.getStringExtra("healthcard"));
        assertTrue(a.isFinishing());
    }

    /** the fee records are listed; a user without any sees the notice. */
    @Test
    public void feeDetails() {
        AppHost.logIn("13800000000", "123456");
        // The expected balance is the stub user's money formatted with two decimals, so the test
        // does not fix an amount.
        Activity f = fees(card("￥" + String.format("%.2f", StubServer.user("13800000000").optDouble("money"))).get(), "健康卡激活");
        assertTrue(AppHost.texts(f.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("在线充值", "200.00", "100.00")));
        fresh("13900030003");
        // A newly registered user has no fee records, so the error notice must show.
        f = Robolectric.buildActivity(FeeinfoActivity.class).setup().get();
        View notice = f.findViewById(R.id.errmsg);
        assertTrue(AppHost.waitUntil(15000, notice::isShown));
    }

    /** an unpaid recharge changes nothing; a paid one adds 50 and lists only the paid record. */
    @Test
    public void recharge() {
        fresh("13900030004");
        ActivityController<HealthCardActivationActivity> c = card("￥0.00");
        c.get().findViewById(R.id.recharge).performClick();
        Activity in = AppHost.follow();
        AppHost.type(in, R.id.money, "0");
        assertTrue(AppHost.tapForToast(in, R.id.pays, "请输入正确的充值金额"));
        AppHost.type(in, R.id.money, "50");
        // With PayClient answering unpaid, the toast reports an incomplete payment, the money
        // stays 0 and the screen stays open.
        assertTrue(AppHost.tapForToast(in, R.id.pays, "支付未完成"));
        assertEquals(0, StubServer.user("13900030004").optDouble("money"), 0);
        assertFalse(in.isFinishing());
        Activity f = Robolectric.buildActivity(FeeinfoActivity.class).setup().get();
        // An unpaid attempt must leave no fee record, so the notice still shows.
        assertTrue(AppHost.waitUntil(15000, f.findViewById(R.id.errmsg)::isShown));
        PayClient.setAnswerPaid(true);
        assertTrue(AppHost.tapForToast(in, R.id.pays, "充值成功！当前余额：￥50.00"));
        assertTrue(in.isFinishing());
        assertEquals(50, StubServer.user("13900030004").optDouble("money"), 0);
        c.pause().resume();
        assertTrue(showsBalance(c.get(), "￥50.00"));
        f = fees(c.get(), "在线充值");
        // Only the paid recharge is listed, one record in total.
        assertEquals(1, ((android.widget.ListView) f.findViewById(R.id.feeinfo_list)).getAdapter().getCount());
    }
}
