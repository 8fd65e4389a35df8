// Stand-in for the app's backend servers: one in-process HTTP server on 127.0.0.1:80 (hosts of stubs/hosts), state from stubs/seed.json.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;

public final class StubServer implements HttpHandler {
    static final Charset GB = Charset.forName("GB2312");
    private final Api api;
    private final byte[] png;

    private StubServer(File dir) throws Exception {
        api = new Api(new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8)));
        png = Files.readAllBytes(new File(dir, "placeholder.png").toPath());
    }

    /** Starts the server once per JVM (a property marks it, as each Robolectric sandbox loads its own copy of this class). */
    public static synchronized void start() {
        if (System.getProperty("stubs.server") != null) return;
        String hosts = System.getProperty("jdk.net.hosts.file");
        File dir = hosts != null ? new File(hosts).getAbsoluteFile().getParentFile() : new File("stubs");
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            s.createContext("/", new StubServer(dir));
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            System.setProperty("stubs.server", "127.0.0.1:80");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server", e);
        }
    }

    /** The latest SMS code sent to the phone, or null. */
    public static String lastCode(String phone) {
        return ask("code?phone=" + phone).optString("code", null);
    }

    /** How often /api/jiekou.php or /weixin/index.php was called. */
    public static int reports(String path) {
        return ask("reports?path=" + path).optInt("count");
    }

    /** While down, every app request is dropped unanswered, as on a lost network. */
    public static void setDown(boolean down) {
        ask("down?on=" + down);
    }

    public static void setLatestVersion(int code) {
        ask("version?code=" + code);
    }

    /** The user's state (money, family, fees, coupons, bookings, random ...), or null. */
    public static JSONObject user(String username) {
        JSONObject u = ask("user?username=" + username);
        return u.has("username") ? u : null;
    }

    // Helpers go through HTTP so that they reach the one live server from any sandbox.
    private static JSONObject ask(String query) {
        start();
        try {
            int q = query.indexOf('=') + 1;
            URL url = new URL("http://127.0.0.1/stubs/" + query.substring(0, q) + URLEncoder.encode(query.substring(q), "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), GB));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> p = new HashMap<>();
        byte[] body = null;
        String type = "application/json; charset=GB2312";
        int status = 200;
        try {
            form(x.getRequestURI().getRawQuery(), p);
            form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            if (api.down && !path.startsWith("/stubs/")) {
                x.close();
                return;
            }
            if (path.matches("(?i).*\\.(png|jpe?g|gif)")) {
                body = png;
                type = "image/png";
            } else if (path.equals("/android/app/version.xml")) {
                int v = api.version;
                body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update><version>" + v + "</version><name>" + v
                        + ".0</name><url>http://m.app-vendor.example/android/app/ehealth.apk</url></update>\n").getBytes(StandardCharsets.UTF_8);
                type = "text/xml; charset=UTF-8";
            } else if (path.equals("/android/app/ehealth.apk")) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                try (ZipOutputStream z = new ZipOutputStream(b)) {
                    z.putNextEntry(new ZipEntry("version.txt"));
                    z.write(String.valueOf(api.version).getBytes(StandardCharsets.UTF_8));
                }
                body = b.toByteArray();
                type = "application/vnd.android.package-archive";
            } else {
                String r = api.call(path, p);
                if (r != null) body = gb(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
        }
        if (body == null) {
            body = new byte[0];
            if (status == 200) status = 404;
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private static void form(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    /** GB2312 bytes; characters GB2312 lacks are written as JSON \\u escapes. */
    private static byte[] gb(String json) {
        CharsetEncoder enc = GB.newEncoder();
        StringBuilder b = new StringBuilder();
        for (char ch : json.toCharArray()) {
            if (ch < 128 || enc.canEncode(ch)) b.append(ch);
            else b.append(String.format("\\u%04x", (int) ch));
        }
        return b.toString().getBytes(GB);
    }
}
