/*
 * Tests the settings and About screens: the two preference switches, log-out, the About entries,
 * and the update check against StubServer. Switch and log-out results are read back from the
 * ehealth shared preferences loaded in setUp. Dialogs go through press, which clicks a button on
 * the latest AlertDialog and then idles the main looper. That way work posted by the click, such
 * as starting an activity or clearing the session, has run before the next assertion. updateSame
 * changes StubServer's static version and restores it in finally, because later tests expect
 * version 2.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import net.velrolia.ehealth.host.AppHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {
    /**
     * The ehealth file the screens write to, so a read after a tap shows the saved value.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // device() also starts StubServer, which the update tests call.
        prefs = AppHost.device().getSharedPreferences("ehealth", 0);
    }

    private static Activity screen(Class<? extends Activity> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    private static AlertDialog press(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(which).performClick();
        // Without idling, work the click posts to the main looper would not have run when the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // Returned so the caller can read the message of the dialog that was clicked.
        return d;
    }

    private static int image(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void tapAndSee(Activity a, int id, String key, String value) {
        a.findViewById(id).performClick();
        assertEquals(value, prefs.getString(key, ""));
        // The icon follows the saved value: "1" gives sett_on, anything else gives sett_off.
        assertEquals(value.equals("1") ? R.drawable.sett_on : R.drawable.sett_off, image(a, id));
    }

    /** Settings: the message and sound switches go on, off, on, and a reopened screen shows what was saved. */
    @Test
    public void switches() {
        Activity a = screen(SettingActivity.class);
        // The logout row is hidden while nobody is logged in.
        assertEquals(View.GONE, a.findViewById(R.id.logout).getVisibility());
        tapAndSee(a, R.id.msg, "msg_s", "1");
        tapAndSee(a, R.id.msg, "msg_s", "0");
        tapAndSee(a, R.id.sound, "sound", "1");
        tapAndSee(a, R.id.sound, "sound", "0");
        tapAndSee(a, R.id.sound, "sound", "1");
        // A new instance must load state from preferences. After the taps, msg_s is "0" and sound
        // is "1", so msg shows off and sound shows on.
        Activity b = screen(SettingActivity.class);
        assertEquals(R.drawable.sett_off, image(b, R.id.msg));
        assertEquals(R.drawable.sett_on, image(b, R.id.sound));
        // Toggles from the loaded state, "0" to "1".
        tapAndSee(b, R.id.msg, "msg_s", "1");
    }

    /** Log out: cancel keeps the session; confirm clears it and opens login with the phone still filled in. */
    @Test
    public void logOut() {
        AppHost.logIn("13800000000", "123456");
        Activity a = screen(SettingActivity.class);
        View out = a.findViewById(R.id.logout);
        assertEquals(View.VISIBLE, out.getVisibility());
        out.performClick();
        // Cancel closes the dialog, and user_id is still present because the session survived.
        assertEquals("确定是否退出当前账号？", shadowOf(press(AlertDialog.BUTTON_NEGATIVE)).getMessage().toString());
        assertNotNull(prefs.getString("user_id", null));
        out.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirm removes user_id, phone and nopay from preferences.
        assertNull(prefs.getString("user_id", null));
        assertNull(prefs.getString("phone", null));
        assertFalse(prefs.contains("nopay"));
        // The logout row hides itself on the same screen without a reopen.
        assertEquals(View.GONE, out.getVisibility());
        Activity login = AppHost.follow();
        assertTrue(login instanceof UserLoginActivity);
        // The phone preference is already gone, so the prefilled number does not come from it.
        assertEquals("13800000000", ((TextView) login.findViewById(R.id.usernameEditText)).getText().toString());
    }

    /** About: each entry opens its page; tel asks first, then dials the service number. */
    @Test
    public void aboutEntries() {
        Activity a = screen(AboutActivity.class);
        Object[][] pages = {{R.id.setting, SettingActivity.class}, {R.id.feedback, FeedbackActivity.class},
                {R.id.about_yjk, About_YJK.class}, {R.id.disclaimer, YJKDeclareActivity.class}, {R.id.web, YjkWebActivity.class}};
        for (Object[] p : pages) {
            a.findViewById((Integer) p[0]).performClick();
            // Each entry starts its activity directly, without a confirmation dialog.
            assertEquals(((Class<?>) p[1]).getName(), AppHost.nextStarted(1000).getComponent().getClassName());
        }
        a.findViewById(R.id.share).performClick();
        Intent chooser = AppHost.nextStarted(1000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps an ACTION_SEND intent in a chooser, and the inner intent is read from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        a.findViewById(R.id.tel).performClick();
        // tel must not dial yet: nothing may start within 200 ms before the dialog is confirmed.
        assertNull(AppHost.nextStarted(200));
        assertEquals("是否拨打悦健康客服电话：010-12345678？", shadowOf(press(AlertDialog.BUTTON_POSITIVE)).getMessage().toString());
        Intent call = AppHost.nextStarted(1000);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:010-12345678", call.getDataString());
    }

    /** Update check: a newer version in the stand-in → notice → download with progress → the package installer. */
    @Test
    public void updateNewer() {
        Activity a = screen(AboutActivity.class);
        a.findViewById(R.id.update).performClick();
        // The version check answers asynchronously, so the test waits for its dialog.
        assertTrue(AppHost.waitUntil(15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // StubServer's default latest version 2 makes the notice dialog appear. Its positive
        // button starts the download.
        assertEquals("发现新版本2.0，是否现在更新？", shadowOf(press(AlertDialog.BUTTON_POSITIVE)).getMessage().toString());
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("正在更新", shadowOf(progress).getTitle().toString());
        // The install intent comes only after the download ends, hence the long wait.
        Intent install = AppHost.nextStarted(15000);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file at the intent's path must exist and be non-empty.
        assertTrue(new File(install.getData().getPath()).length() > 0);
        // When install starts, the progress bar must stand at 100 and the dialog must be
        // dismissed.
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.updateProgress)).getProgress());
        assertFalse(progress.isShowing());
    }

    /** Update check with the stand-in at this app's version: the latest-version toast and no dialog. */
    @Test
    public void updateSame() {
        // Version 1 is this app's version, so the check must find nothing newer.
        StubServer.setLatestVersion(1);
        try {
            Activity a = screen(AboutActivity.class);
            ShadowToast.reset();
            a.findViewById(R.id.update).performClick();
            assertTrue(AppHost.waitUntil(15000, () -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast())));
            // Equal versions give only the toast, never a dialog.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            // StubServer's state is static and shared, so version 2 is restored even when an
            // assertion fails.
            StubServer.setLatestVersion(2);
        }
    }
}
