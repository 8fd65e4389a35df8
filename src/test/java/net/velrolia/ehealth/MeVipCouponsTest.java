/*
 * Tests the me page, the VIP level screen and the coupons screen against StubServer through
 * AppHost. Each test logs in with AppHost.logIn before it opens a screen, so the screen reads that
 * session. The helpers build a fully set-up activity, read its visible texts, and check that a tap
 * starts the expected activity with the expected forwhat extra. level checks one membership state
 * on both VipActivity and MeActivity, so the two screens must agree.
 */
package net.velrolia.ehealth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.time.LocalDate;
import java.util.List;
import net.velrolia.ehealth.host.AppHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MeVipCouponsTest {
    @Before
    public void up() {
        // Runs before every test, so StubServer is up and permissions are granted before any
        // screen or logIn helper runs.
        AppHost.device();
    }

    static Activity open(Class<? extends Activity> cls) {
        // setup() runs create, start, resume and makes the window visible, so isShown checks
        // reflect real visibility.
        return Robolectric.buildActivity(cls).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shows(Activity a, String text) {
        // Polls up to 15 seconds of looper time for the text to appear among the visible texts. It
        // returns false instead of throwing, so callers wrap it in assertTrue.
        return AppHost.waitUntil(15000, () -> AppHost.texts(a.getWindow().getDecorView()).contains(text));
    }

    /**
     * Arguments come in triples of view id, expected activity class and expected forwhat extra.
     * For example, (R.id.login, UserLoginActivity.class, null) taps login and expects the login
     * screen with no forwhat. A length that is not a multiple of three ends in an
     * ArrayIndexOutOfBoundsException.
     */
    static void entries(Activity me, Object... idClassExtra) {
        for (int i = 0; i < idClassExtra.length; i += 3) {
            me.findViewById((Integer) idClassExtra[i]).performClick();
            // Every tap must start an activity within a second, and nextStarted takes that intent
            // off the queue, so each triple sees only its own intent.
            Intent next = AppHost.nextStarted(1000);
            assertEquals(((Class<?>) idClassExtra[i + 1]).getName(), next.getComponent().getClassName());
            assertEquals(idClassExtra[i + 2], next.getStringExtra("forwhat"));
        }
    }

    /** logged out the page offers login and register; logged in it shows the phone, balance and VIP hint, and each entry opens its screen. */
    @Test
    public void mePage() {
        Activity me = open(MeActivity.class);
        assertTrue(me.findViewById(R.id.login).isShown());
        assertFalse(me.findViewById(R.id.fees).isShown());
        // While logged out, my_yuy, myfamily and coupons all divert to the login screen.
        entries(me, R.id.login, UserLoginActivity.class, null, R.id.register, UserRegisterActivity.class, null,
                R.id.my_yuy, UserLoginActivity.class, null, R.id.myfamily, UserLoginActivity.class, null,
                R.id.coupons, UserLoginActivity.class, null);
        AppHost.logIn("13800000000", "123456");
        // Reopened because the first instance was built before the login.
        me = open(MeActivity.class);
        // The expected text takes the money value from StubServer with two decimals, so a money of
        // 5 must show as ¥5.00.
        String money = String.format("余额：¥%.2f", StubServer.user("13800000000").optDouble("money"));
        assertTrue(shows(me, money));
        assertFalse(me.findViewById(R.id.login).isShown());
        assertEquals("13800000000", text(me, R.id.user_id));
        assertEquals("再消费1000元即可升级为VIP会员", text(me, R.id.vipts));
        // my_order and my_like both open WebActivity and differ only in their forwhat, order or
        // sc.
        entries(me, R.id.vip, VipActivity.class, null, R.id.fees, FeeinfoActivity.class, null,
                R.id.my_yuy, UserMyYuyueActivity.class, null, R.id.my_order, WebActivity.class, "order",
                R.id.my_like, WebActivity.class, "sc", R.id.myfamily, MyQFamilyActivity.class, null,
                R.id.coupons, CouponsActivity.class, null, R.id.sett, SettingActivity.class, null,
                R.id.about, AboutActivity.class, null);
    }

    /** the VIP page and the me page's hint at the registered, common and group levels. */
    @Test
    public void vipLevels() {
        // A freshly registered account has no spending, which gives the lowest level.
        AppHost.register("13900030011", "pw1234");
        AppHost.logIn("13900030011", "pw1234");
        // Arguments are the two level labels, the hint, the progress value, the only marker view
        // that may be visible, the icon resource and the spending text.
        level("注册会员", "普通会员", "任意一次消费即可升级为普通会员", 0, R.id.o_zcvip, R.drawable.register_vip, "已消费：0元");
        AppHost.logIn("13800000000", "123456");
        level("普通会员", "VIP会员", "再消费1000元即可升级为VIP会员", 50, R.id.o_ptvip, R.drawable.common_vip, "已消费：120元");
        AppHost.logIn("13800000001", "123456");
        level("注册会员", "集团VIP", "您已是最高会员等级", 100, R.id.o_jtvip, R.drawable.vipfor114, "已消费：1500元");
    }

    static void level(String one, String two, String hint, int progress, int mark, int icon, String exp) {
        Activity vip = open(VipActivity.class);
        assertEquals(progress, ((ProgressBar) vip.findViewById(R.id.MyProgressBar)).getProgress());
        List<String> texts = AppHost.texts(vip.getWindow().getDecorView());
        // Skips the first visible text and expects the next five in layout order: the stored
        // username, the spending text, the hint and the two labels.
        assertEquals(java.util.Arrays.asList(HealthCardTest.prefs().getString("username", ""), exp, hint, one, two), texts.subList(1, 6));
        // Exactly one of the three markers is visible, the one passed as mark.
        for (int id : new int[] {R.id.o_zcvip, R.id.o_ptvip, R.id.o_jtvip}) assertEquals(id == mark, vip.findViewById(id).isShown());
        // Compares the resource id the drawable was created from, not its pixels.
        assertEquals(icon, shadowOf(((ImageView) vip.findViewById(R.id.vipico)).getDrawable()).getCreatedFromResId());
        Activity me = open(MeActivity.class);
        assertEquals(hint, text(me, R.id.vipts));
        assertEquals(icon, shadowOf(((ImageView) me.findViewById(R.id.vip)).getDrawable()).getCreatedFromResId());
    }

    /** the ready account's coupon from the me page; a new user's notice; an old session's re-login dialog. */
    @Test
    public void coupons() {
        AppHost.logIn("13800000000", "123456");
        open(MeActivity.class).findViewById(R.id.coupons).performClick();
        // follow builds the activity that the coupons tap started.
        Activity c = AppHost.follow();
        assertTrue(shows(c, "挂号费抵用券"));
        assertTrue(shows(c, "¥10"));
        // LocalDate prints as yyyy-MM-dd, so the screen must show the expiry 30 days after today
        // in that form.
        assertTrue(shows(c, "有效期至：" + LocalDate.now().plusDays(30)));
        // Logging the same account in through HealthCardTest.loginElsewhere leaves this device
        // with the old session, which the coupons screen must answer with the re-login dialog.
        HealthCardTest.loginElsewhere("13800000000", "123456");
        c = open(CouponsActivity.class);
        // The negative button must start MainActivity and finish the coupons screen.
        HealthCardTest.reLoginDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(MainActivity.class.getName(), AppHost.nextStarted(1000).getComponent().getClassName());
        assertTrue(c.isFinishing());
        AppHost.register("13900030012", "pw1234");
        AppHost.logIn("13900030012", "pw1234");
        c = open(CouponsActivity.class);
        // Waits until the response has been handled and errmsg is shown for the account without
        // coupons.
        assertTrue(AppHost.waitUntil(15000, c.findViewById(R.id.errmsg)::isShown));
    }
}
