/*
 * Robolectric tests that drive the register, login and reset-password screens by typing into
 * fields and clicking buttons. Each check reads back the toast a tap produced, then confirms the
 * outcome in StubServer's records, the "ehealth" shared preferences and login.db. Every test
 * starts from AppHost.device() in setUp. networkFailures changes the http.proxyPort system
 * property to provoke a refused connection and then a connect timeout, and resets it afterwards.
 */
package net.velrolia.ehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import net.velrolia.ehealth.host.AppHost;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A phone the tests treat as already registered: it logs in with 123456 and is refused as a
     * new registration.
     */
    private static final String READY = "13800000000";

    @Before
    public void setUp() {
        AppHost.device();
    }

    private static Activity screen(Class<? extends Activity> cls) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // typing.
        return Robolectric.buildActivity(cls).setup().get();
    }

    /**
     * Resets the toast record first so a toast from an earlier tap is not read again, then waits
     * up to millis for a new one. If no toast appears in time the result is null, which fails the
     * caller's assertEquals.
     */
    private static String tap(Activity a, int id, long millis) {
        ShadowToast.reset();
        a.findViewById(id).performClick();
        AppHost.waitUntil(millis, () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String tap(Activity a, int id) {
        // A 15 s default; networkFailures passes 80 s for its timeout case.
        return tap(a, id, 15000);
    }

    /**
     * Overwrites all four fields (phone, code, password, repeated password) on each call, so one
     * screen can be retried with different input.
     */
    private static void fill(Activity a, String phone, String code, String pw, String pw2) {
        AppHost.type(a, R.id.username_edit, phone);
        AppHost.type(a, R.id.input_auth_code, code);
        AppHost.type(a, R.id.password_edit, pw);
        AppHost.type(a, R.id.EditText01, pw2);
    }

    private static SharedPreferences prefs(Activity a) {
        return a.getSharedPreferences("ehealth", 0);
    }

    /** Register: the code the SMS gateway stand-in got, then 注册成功 and the account exists. */
    @Test
    public void register() throws Exception {
        // Each test uses its own phone so that accounts in StubServer do not collide between
        // tests.
        String phone = "13900020001";
        Activity a = screen(UserRegisterActivity.class);
        AppHost.type(a, R.id.username_edit, phone);
        assertEquals("获取成功，请注意手机查收", tap(a, R.id.get_auth_code));
        assertEquals(View.VISIBLE, a.findViewById(R.id.input_auth_code).getVisibility());
        // StubServer.lastCode returns the code generated for this phone by the request just made.
        fill(a, phone, StubServer.lastCode(phone), "abc123", "abc123");
        assertEquals("注册成功", tap(a, R.id.signin_button));
        assertTrue(a.isFinishing());
        assertEquals(phone, StubServer.user(phone).getString("username"));
    }

    /** Register's checks in order, and the stand-in's refusals (wrong code, known phone) shown as sent; a refused code request can be made again. */
    @Test
    public void registerRefused() {
        String phone = "13900020002";
        Activity a = screen(UserRegisterActivity.class);
        AppHost.type(a, R.id.username_edit, "");
        assertEquals("请输入手机号码", tap(a, R.id.get_auth_code));
        AppHost.type(a, R.id.username_edit, "12345678901");
        assertEquals("请输入正确的手机号码", tap(a, R.id.get_auth_code));
        AppHost.type(a, R.id.username_edit, phone);
        assertEquals("获取成功，请注意手机查收", tap(a, R.id.get_auth_code));
        // A second request inside the waiting period is refused and no new code is sent.
        assertEquals("请在90S后点击重新获取", tap(a, R.id.get_auth_code));
        String code = StubServer.lastCode(phone);
        // The repeated password differs while the code is right, so only the mismatch check can
        // fail here.
        fill(a, phone, code, "abc123", "abc124");
        assertEquals("两次输入密码不一致", tap(a, R.id.signin_button));
        fill(a, phone, code, "abc", "abc");
        assertEquals("请输入6位数以上密码", tap(a, R.id.signin_button));
        // (code + 1) % 1000000, padded to six digits, always differs from the real code, e.g.
        // 999999 becomes 000000.
        fill(a, phone, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000), "abc123", "abc123");
        assertEquals("验证码错误", tap(a, R.id.signin_button));
        assertFalse(a.isFinishing());
        assertNull(StubServer.user(phone));
        // A fresh screen without a pending wait. The refused request for READY starts none either,
        // so the next phone still gets a code.
        Activity b = screen(UserRegisterActivity.class);
        AppHost.type(b, R.id.username_edit, READY);
        assertEquals("该手机号已注册", tap(b, R.id.get_auth_code));
        AppHost.type(b, R.id.username_edit, "13900020004");
        assertEquals("获取成功，请注意手机查收", tap(b, R.id.get_auth_code));
    }

    /** Log in: the profile in the "ehealth" prefs and the phone row in login.db; the password is kept only as its md5. */
    @Test
    public void logIn() throws Exception {
        Activity a = screen(UserLoginActivity.class);
        AppHost.type(a, R.id.usernameEditText, READY);
        AppHost.type(a, R.id.password_edit, "123456");
        // Clicked without tap because success finishes the activity; the wait is on isFinishing
        // instead of on a toast.
        a.findViewById(R.id.signin_button).performClick();
        assertTrue(AppHost.waitUntil(15000, a::isFinishing));
        JSONObject u = StubServer.user(READY);
        SharedPreferences p = prefs(a);
        // user_id and random are compared with StubServer's own record for the account.
        assertEquals(u.getString("id"), p.getString("user_id", null));
        assertEquals(u.getString("random"), p.getString("random", null));
        assertEquals("张三", p.getString("name", null));
        assertEquals(READY, p.getString("phone", null));
        // The digest the test expects for the typed password, checked in both the prefs and the
        // table, so the plain text is stored in neither.
        String md5 = "e10adc3949ba59abbe56e057f20f883e";
        assertEquals(md5, p.getString("passwords", null));
        // Reads the login_info table directly from the login.db file.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("login.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("select phone, password from login_info", null);
        // Exactly one row, keyed by the phone.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(READY, c.getString(0));
        assertEquals(md5, c.getString(1));
        c.close();
        db.close();
    }

    /** Login refusals: empty password, the stand-in's errmsg for a wrong one, a non-mobile number; nothing saved. */
    @Test
    public void logInRefused() {
        Activity a = screen(UserLoginActivity.class);
        AppHost.type(a, R.id.usernameEditText, READY);
        assertEquals("账号或密码未填写", tap(a, R.id.signin_button));
        AppHost.type(a, R.id.password_edit, "654321");
        // A wrong password gets past the local checks and shows the message StubServer returned.
        assertEquals("用户名或密码错误", tap(a, R.id.signin_button));
        AppHost.type(a, R.id.usernameEditText, "12345678");
        // A number that is not a mobile number is refused before any request is sent.
        assertEquals("请输入您注册的手机号", tap(a, R.id.signin_button));
        assertFalse(a.isFinishing());
        // No refusal stores a user id.
        assertNull(prefs(a).getString("user_id", null));
    }

    /** After login the screen goes where its caller asked (booking, new contact, main tabs), the phone kept in the field. */
    @Test
    public void logInReturnsToCaller() {
        AppHost.logIn(READY, "123456");
        // Each pair is the extra set to "true" and the activity class expected to start after
        // login.
        String[][] ways = {{"add_yuyue_info", PassDatePageActivity.class.getName()},
                {"add_add__family", AddQFamilyActivity.class.getName()}, {"healthcard", MainActivity.class.getName()}};
        for (String[] w : ways) {
            Activity a = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), UserLoginActivity.class).putExtra(w[0], "true"));
            assertEquals(READY, ((TextView) a.findViewById(R.id.usernameEditText)).getText().toString());
            AppHost.type(a, R.id.password_edit, "123456");
            a.findViewById(R.id.signin_button).performClick();
            assertTrue(AppHost.waitUntil(15000, a::isFinishing));
            // nextStarted gives the next intent started within 1 s; its class must match the
            // caller the extra named.
            assertEquals(w[1], AppHost.nextStarted(1000).getComponent().getClassName());
        }
    }

    /** Reset password with an SMS code: the new password logs in, the old one is refused. */
    @Test
    public void resetPassword() {
        String phone = "13900020003";
        AppHost.register(phone, "old123");
        Activity a = screen(ResetPasswordActicity.class);
        AppHost.type(a, R.id.username_edit, phone);
        assertEquals("获取成功，请注意手机查收", tap(a, R.id.get_auth_code));
        fill(a, phone, StubServer.lastCode(phone), "new123", "new123");
        assertEquals("修改成功", tap(a, R.id.signin_button));
        assertTrue(a.isFinishing());
        Activity l = screen(UserLoginActivity.class);
        AppHost.type(l, R.id.usernameEditText, phone);
        AppHost.type(l, R.id.password_edit, "old123");
        // The old password gets the same refusal as any wrong password.
        assertEquals("用户名或密码错误", tap(l, R.id.signin_button));
        // The final login uses the new password.
        AppHost.logIn(phone, "new123");
    }

    /** Reset refusals from the stand-in: an unknown phone gets no code, and the screen asks again; a wrong code leaves the password. */
    @Test
    public void resetRefused() {
        Activity a = screen(ResetPasswordActicity.class);
        // A phone that no test registers.
        AppHost.type(a, R.id.username_edit, "13900020099");
        assertEquals("该手机号未注册", tap(a, R.id.get_auth_code));
        AppHost.type(a, R.id.username_edit, READY);
        assertEquals("获取成功，请注意手机查收", tap(a, R.id.get_auth_code));
        String code = StubServer.lastCode(READY);
        // An off-by-one code as in registerRefused, so it can never match.
        fill(a, READY, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000), "new123", "new123");
        assertEquals("验证码错误", tap(a, R.id.signin_button));
        // The original password still works, showing the wrong code changed nothing.
        AppHost.logIn(READY, "123456");
    }

    /** HttpService's failures reach the screen apart: a refused connection vs a connect time-out. */
    @Test
    public void networkFailures() throws Exception {
        Activity a = screen(UserLoginActivity.class);
        AppHost.type(a, R.id.usernameEditText, READY);
        AppHost.type(a, R.id.password_edit, "123456");
        // Sockets opened to fill the backlog. They stay open until finally, so the backlog stays
        // full during the second tap.
        List<Socket> queued = new ArrayList<>();
        // A backlog of 1 that never accepts, used for the timeout case.
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int closed;
            // The port is bound and closed at once, so nothing listens on it and connections to it
            // are refused.
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                closed = s.getLocalPort();
            }
            // Requests routed through the default ProxySelector now go to the closed port.
            System.setProperty("http.proxyPort", String.valueOf(closed));
            assertEquals("网络连接不可用", tap(a, R.id.signin_button));
            try {
                // Keeps connecting to full until one attempt times out after 300 ms, which means
                // its queue is full; every socket is kept open.
                while (true) {
                    Socket s = new Socket();
                    queued.add(s);
                    s.connect(new InetSocketAddress(full.getInetAddress(), full.getLocalPort()), 300);
                }
            } catch (SocketTimeoutException backlogFull) {
                // From now on a connect to this port hangs until HttpService's 10 s connection
                // timeout ends it.
                System.setProperty("http.proxyPort", String.valueOf(full.getLocalPort()));
            }
            // 80 s leaves ample room beyond the 10 s connect timeout before the toast appears.
            assertEquals("网络不给力，请稍后重试", tap(a, R.id.signin_button, 80000));
            assertNull(prefs(a).getString("user_id", null));
        } finally {
            // Always resets the port to 80 and closes the queued sockets, so later tests do not
            // hit the closed or full port.
            System.setProperty("http.proxyPort", "80");
            for (Socket s : queued) s.close();
        }
    }
}
