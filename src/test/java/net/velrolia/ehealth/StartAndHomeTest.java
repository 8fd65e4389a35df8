/*
 * Tests start-up, the tab bars of MainActivity and MyTabActivity, the options menu, the home
 * page's ad gallery and entries, and exit by back key. Both tab activities host child activities,
 * and tests read the selected one through tabHost and getCurrentActivity. The startMyActivity
 * extra chooses the first tab. After every tap or dialog click the main looper runs for a short
 * time so the posted work completes. Started activities are taken from Robolectric's queue through
 * AppHost. The exit tests also check that confirming exit finishes other open screens, not only
 * MainActivity.
 */
package net.velrolia.ehealth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.Gallery;
import android.widget.RadioGroup;
import net.velrolia.ehealth.host.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest {

    private static MainActivity main() {
        // Built without extras, so it opens on its default tab.
        return (MainActivity) AppHost.open(new Intent(AppHost.device(), MainActivity.class));
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        // A condition that is never true just runs the looper: six 20 ms steps, t = 0 to 100, for
        // 120 ms of looper time.
        AppHost.waitUntil(100, () -> false);
    }

    private static Class<?> classOf(Intent i) {
        try {
            return Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A class name that does not load fails the test instead of raising a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** launcher → splash → main screen with four buttons and the home tab; the device report arrives. */
    @Test
    public void start() {
        AppHost.device();
        // Counts the reports to that path before launch, so a new one is seen however many earlier
        // tests sent.
        int reports = StubServer.reports("/api/jiekou.php");
        Activity splash = AppHost.launch();
        assertTrue(splash instanceof StartMainActivity);
        // The splash starts MainActivity itself. follow builds it, and by then the splash must be
        // finishing.
        MainActivity main = (MainActivity) AppHost.follow();
        assertTrue(splash.isFinishing());
        assertEquals(4, ((RadioGroup) main.findViewById(R.id.main_radio)).getChildCount());
        // containsAll ignores order and any extra texts on the screen.
        assertTrue(AppHost.texts(main.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("个人中心", "首页", "信息", "会员服务", "预约挂号")));
        // With no extras the selected tab is TAB_USER, and its page is GridLayoutActivity.
        assertEquals(MainActivity.TAB_USER, main.tabHost.getCurrentTabTag());
        assertTrue(main.getCurrentActivity() instanceof GridLayoutActivity);
        assertTrue(StubServer.reports("/api/jiekou.php") > reports);
        assertEquals("true", splash.getSharedPreferences("ehealth", 0).getString("number", ""));
    }

    /** Without any network the splash skips the update check and still opens the main screen. */
    @Test
    public void splashWithoutNetwork() {
        // clearAllNetworks removes every network, not only the active one.
        shadowOf((ConnectivityManager) AppHost.device().getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        Activity splash = AppHost.launch();
        assertTrue(AppHost.follow() instanceof MainActivity);
        assertTrue(splash.isFinishing());
    }

    /** bottom buttons switch tabs, 首页 logged out asks to log in, 信息 toasts; menu exit finishes every screen, 关于 opens About. */
    @Test
    public void mainTabsAndMenuExit() {
        MainActivity main = main();
        tap(main, R.id.radio_button_me);
        assertTrue(main.getCurrentActivity() instanceof MeActivity);
        ShadowToast.reset();
        tap(main, R.id.radio_button_shopping);
        // In MainActivity the shopping button shows the in-development toast.
        assertEquals("正在开发中，敬请期待...", ShadowToast.getTextOfLatestToast());
        tap(main, R.id.radio_button_shouye);
        assertTrue(main.getCurrentActivity() instanceof GridLayoutActivity);
        // A second screen is opened so the exit can be shown to finish it too.
        Activity about = AppHost.open(new Intent(main, About_YJK.class));

        // Menu item 1 opens the exit confirmation.
        shadowOf((Activity) main).clickMenuItem(1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出吗？", shadowOf(d).getMessage());
        click(d, AlertDialog.BUTTON_NEGATIVE);
        // Negative leaves MainActivity open.
        assertFalse(main.isFinishing());
        shadowOf((Activity) main).clickMenuItem(1);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing() && about.isFinishing());

        main = main();
        // While logged out, top_up still selects TAB_HOME and then starts the login screen with
        // healthcard set to "true".
        tap(main, R.id.radio_button_top_up);
        assertEquals(MainActivity.TAB_HOME, main.tabHost.getCurrentTabTag());
        Intent login = AppHost.nextStarted(3000);
        assertEquals(UserLoginActivity.class, classOf(login));
        assertEquals("true", login.getStringExtra("healthcard"));
        // Menu item 2 starts AboutActivity.
        shadowOf((Activity) main).clickMenuItem(2);
        assertEquals(AboutActivity.class, classOf(AppHost.nextStarted(1000)));
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Runs the looper for 120 ms so the click's posted work finishes.
        AppHost.waitUntil(100, () -> false);
    }

    /** MyTabActivity's buttons switch its own tabs; 个人中心 closes it. */
    @Test
    public void myTabs() {
        AppHost.device();
        AppHost.logIn("13800000000", "123456");
        // Logged in first. MyTabActivity opens on HealthCardActivationActivity.
        MyTabActivity tabs = (MyTabActivity) AppHost.open(new Intent(AppHost.device(), MyTabActivity.class));
        assertTrue(tabs.getCurrentActivity() instanceof HealthCardActivationActivity);
        tap(tabs, R.id.radio_button_shopping);
        // MyTabActivity's shopping button selects its own TAB_MSG with a WebActivity.
        assertEquals(MyTabActivity.TAB_MSG, tabs.tabHost.getCurrentTabTag());
        assertTrue(tabs.getCurrentActivity() instanceof WebActivity);
        tap(tabs, R.id.radio_button_me);
        assertTrue(tabs.getCurrentActivity() instanceof MeActivity);
        tap(tabs, R.id.radio_button_top_up);
        assertTrue(tabs.getCurrentActivity() instanceof HealthCardActivationActivity);
        assertFalse(tabs.isFinishing());
        // Of its buttons, only shouye finishes MyTabActivity instead of switching tabs.
        tap(tabs, R.id.radio_button_shouye);
        assertTrue(tabs.isFinishing());
    }

    /** Extras from other screens pick the tab and its button. */
    @Test
    public void startExtrasPickTabs() {
        // Each row pairs a startMyActivity value with the tab it must select, and radios holds the
        // button that must be checked for the same row. For example, FenleiActivity gives
        // TAB_MEMBER with radio_button_me checked.
        String[][] cases = {{"SecondActivity", MainActivity.TAB_MSG}, {"FenleiActivity", MainActivity.TAB_MEMBER},
                {"UserMainActivity", MainActivity.TAB_USER}};
        int[] radios = {R.id.radio_button_shopping, R.id.radio_button_me, R.id.radio_button_shouye};
        for (int i = 0; i < cases.length; i++) {
            MainActivity main = (MainActivity) AppHost.open(new Intent(AppHost.device(), MainActivity.class)
                    .putExtra("startMyActivity", cases[i][0]));
            assertEquals(cases[i][1], main.tabHost.getCurrentTabTag());
            assertEquals(radios[i], main.radioGroup.getCheckedRadioButtonId());
        }
    }

    /** three ads from the stand-in, or as many as it sends; a tap opens that ad; 预约挂号, store and call_vip. */
    @Test
    public void home() {
        MainActivity main = main();
        GridLayoutActivity home = (GridLayoutActivity) main.getCurrentActivity();
        Gallery g = home.findViewById(R.id.adgallery);
        // The adapter is set only when the ads arrive, and StubServer sends three.
        assertTrue(AppHost.waitUntil(10000, () -> g.getAdapter() != null));
        assertEquals(3, g.getAdapter().getCount());
        // result and handler are fields of the page, written directly here. Message 1 must rebuild
        // the gallery from result, here two ads, so its size follows what arrived.
        home.result = "{\"err\":0,\"focus\":[{\"img\":\"http://ehealth.example/upload/focus/1.jpg\",\"url\":\"http://ehealth.example/app_web/ad/1.html\"},"
                + "{\"img\":\"http://ehealth.example/upload/focus/2.jpg\",\"url\":\"http://ehealth.example/app_web/ad/2.html\"}]}";
        home.handler.sendEmptyMessage(1);
        assertTrue(AppHost.waitUntil(1000, () -> g.getAdapter().getCount() == 2));
        // Position 1 is the second ad, so AdActivity must load ad/2.html.
        g.performItemClick(null, 1, 1);
        Activity ad = AppHost.follow();
        assertTrue(ad instanceof AdActivity);
        assertEquals("http://ehealth.example/app_web/ad/2.html",
                shadowOf((android.webkit.WebView) ad.findViewById(R.id.webView)).getLastLoadedUrl());

        tap(home, R.id.registration);
        assertEquals(SelectAreaActivity.class, classOf(AppHost.nextStarted(3000)));
        ShadowToast.reset();
        tap(home, R.id.store);
        assertEquals("正在开发中，敬请期待...", ShadowToast.getTextOfLatestToast());
        tap(home, R.id.call_vip);
        Intent call = AppHost.nextStarted(3000);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // call_vip dials at once, with no confirmation dialog in between.
        assertEquals("tel:12345678", call.getDataString());

        // The active network is nulled, so registration must toast and start nothing within 500
        // ms.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(home, R.id.registration);
        assertEquals("当前没有可访问的网络，请连接网络再重试", ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.nextStarted(500));
    }

    /** the home page's back key asks, 取消 stays, 确定 closes every screen. */
    @Test
    public void backKeyExits() {
        MainActivity main = main();
        Activity home = main.getCurrentActivity();
        // One ACTION_DOWN is enough to raise the dialog; no ACTION_UP is sent.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Sent to the home child activity, which asks the question.
        home.dispatchKeyEvent(back);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出悦健康吗？", shadowOf(d).getTitle());
        click(d, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        // An extra screen is opened so confirmation can be shown to finish it as well.
        Activity about = AppHost.open(new Intent(main, YJKDeclareActivity.class));
        home.dispatchKeyEvent(back);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing() && about.isFinishing());
    }
}
