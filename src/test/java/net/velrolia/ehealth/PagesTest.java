/*
 * Checks that every WebView screen loads its own page and that the About subpages show their texts
 * and close on return. Screens are reached as a user would reach them: through the tabs of
 * MainActivity and MyTabActivity, through taps on the me and About pages followed with
 * AppHost.follow, or through an intent with a url extra for AdActivity. The loaded URL is read
 * from Robolectric's WebView shadow. The user_id left by AppHost.logIn must end the order and
 * favourites URLs. A removed network then checks the offline toast.
 */
package net.velrolia.ehealth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.velrolia.ehealth.host.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    private static String url(Activity a, int id) {
        // Returns the last URL passed to loadUrl, or null if the screen never loaded one.
        return shadowOf((WebView) a.findViewById(id)).getLastLoadedUrl();
    }

    private static Activity tapAndFollow(Activity a, int id) {
        a.findViewById(id).performClick();
        // Fails with an AssertionError if the tap started nothing within 15 seconds.
        return AppHost.follow();
    }

    /** 信息, shop, orders, favourites, ad and site each load their own page; the first four name it in the header. */
    @Test
    public void webPages() {
        Context app = AppHost.device();
        AppHost.logIn("13800000000", "123456");
        // The login flow writes user_id to the ehealth preferences, and the order and collect URLs
        // must end with it.
        String uid = app.getSharedPreferences("ehealth", 0).getString("user_id", "");
        assertFalse(uid.isEmpty());
        // The startMyActivity extra SecondActivity selects the tab whose embedded screen holds
        // my_web.
        MainActivity main = (MainActivity) AppHost.open(new Intent(app, MainActivity.class)
                .putExtra("startMyActivity", "SecondActivity"));
        String che = url(main.getCurrentActivity(), R.id.my_web);
        // The tab page hides its return button, while the order page opened on its own shows it.
        assertEquals(View.GONE, main.getCurrentActivity().findViewById(R.id.btn_return).getVisibility());
        MyTabActivity tabs = (MyTabActivity) AppHost.open(new Intent(app, MyTabActivity.class));
        // In MyTabActivity the shopping button switches to a web tab; in MainActivity the same
        // button only shows a toast.
        tabs.findViewById(R.id.radio_button_shopping).performClick();
        String shop = url(tabs.getCurrentActivity(), R.id.my_web);
        Activity me = AppHost.open(new Intent(app, MeActivity.class));
        Activity order = tapAndFollow(me, R.id.my_order);
        assertEquals(View.VISIBLE, order.findViewById(R.id.btn_return).getVisibility());
        Activity sc = tapAndFollow(me, R.id.my_like);
        // The site page's WebView has the id webview, not my_web.
        Activity site = tapAndFollow(AppHost.open(new Intent(app, AboutActivity.class)), R.id.web);
        Activity ad = AppHost.open(new Intent(app, AdActivity.class).putExtra("url", "http://ehealth.example/app_web/ad/1.html"));
        List<String> urls = Arrays.asList(che, shop, url(order, R.id.my_web), url(sc, R.id.my_web),
                url(ad, R.id.webView), url(site, R.id.webview));
        assertTrue(urls.get(0).endsWith("che.php") && urls.get(1).endsWith("shop.php"));
        assertTrue(urls.get(2).endsWith("order.php?uid=" + uid) && urls.get(3).endsWith("collect.php?uid=" + uid));
        assertEquals("http://ehealth.example/app_web/ad/1.html", urls.get(4));
        // Six distinct URLs in a set means no two screens load the same page.
        assertEquals(6, new HashSet<>(urls).size());
        // Headers are compared only for the first four screens.
        assertEquals(Arrays.asList("信息", "商城", "我的订单", "我的收藏"), Stream.of(main.getCurrentActivity(), tabs.getCurrentActivity(), order, sc)
                .map(a -> ((TextView) a.findViewById(R.id.titlebar_title)).getText().toString()).collect(Collectors.toList()));

        order.findViewById(R.id.btn_return).performClick();
        assertTrue(order.isFinishing());
        // With no active network, the tap must toast and start no activity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowToast.reset();
        me.findViewById(R.id.my_like).performClick();
        assertEquals("当前没有可访问的网络，请连接网络再重试", ShadowToast.getTextOfLatestToast());
        // Nothing may start within 300 ms while offline.
        assertNull(AppHost.nextStarted(300));
    }

    /** about-us and disclaimer pages show their texts, opened from About; return closes them. */
    @Test
    public void aboutUsAndDisclaimer() {
        Context app = AppHost.device();
        Activity about = AppHost.open(new Intent(app, AboutActivity.class));
        Activity us = tapAndFollow(about, R.id.about_yjk);
        assertTrue(us instanceof About_YJK);
        List<String> texts = AppHost.texts(us.getWindow().getDecorView());
        assertTrue(texts.contains("关于我们") && texts.contains(app.getString(R.string.about_yjk_content)));
        Activity declare = tapAndFollow(about, R.id.disclaimer);
        assertTrue(declare instanceof YJKDeclareActivity);
        texts = AppHost.texts(declare.getWindow().getDecorView());
        // The disclaimer shows exactly two texts, its title and one body containing the phrase.
        assertTrue(texts.contains("免责声明") && texts.size() == 2 && texts.get(1).contains("不承担责任"));
        us.findViewById(R.id.btn_return).performClick();
        declare.findViewById(R.id.btn_return).performClick();
        // Each return button finishes only its own page, so both pages must be finishing.
        assertTrue(us.isFinishing() && declare.isFinishing());
    }
}
