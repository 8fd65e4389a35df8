// Stand-in backend logic: users, SMS codes, contacts, cards, fees, feedback, schedules and bookings, kept in memory.
package stubs;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Api {
    static final String RANDOM = "随机码验证失败", NONE = "没有找到相关数据";
    static final List<String> GUARDED = Arrays.asList("get_profile", "recharge_list", "family_list", "add_family", "yjk_feedback",
            "add_yuyue", "my_yuyue", "coupons", "recharge");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    int version;
    volatile boolean down;
    private final Map<String, JSONObject> users = new LinkedHashMap<>(), cards = new HashMap<>(), slots = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Integer> reports = new HashMap<>();
    private final List<JSONObject> hospitals = new ArrayList<>(), subsets = new ArrayList<>(), doctors = new ArrayList<>(),
            plans = new ArrayList<>(), bookings = new ArrayList<>(), feedback = new ArrayList<>();
    private final JSONArray focus;
    private final SecureRandom rnd = new SecureRandom();
    private int seq = 100;
    private Map<String, String> p;

    Api(JSONObject seed) throws JSONException {
        LocalDate today = LocalDate.now();
        version = seed.getInt("version");
        focus = seed.getJSONArray("focus");
        all(seed, "hospitals", hospitals);
        all(seed, "subsets", subsets);
        all(seed, "doctors", doctors);
        for (JSONObject c : all(seed, "cards", new ArrayList<>())) cards.put(c.getString("cardno"), c);
        for (JSONObject f : all(seed, "feedback", feedback))
            f.put("datetime", today.plusDays(f.getInt("day")) + " " + f.remove("time")).remove("day");
        for (JSONObject t : all(seed, "plans", new ArrayList<>())) {
            JSONArray days = t.getJSONArray("days"), full = t.getJSONArray("full");
            for (int i = 0; i < days.length(); i++) {
                JSONObject plan = new JSONObject(t.toString());
                String pid = String.valueOf(plans.size() + 1), date = today.plusDays(days.getInt(i)).toString();
                plan.put("pid", pid).put("tagdate", date).remove("days");
                plan.remove("full");
                JSONArray s = new JSONArray();
                for (int k = 0; k < t.getInt("slots"); k++) {
                    JSONObject slot = new JSONObject().put("id", String.valueOf(Integer.parseInt(pid) * 100 + k + 1)).put("tagid", k + 1).put("tagdate", date).put("pid", pid)
                            .put("tagtime", LocalTime.parse(t.getString("stime")).plusMinutes(30 * k).toString())
                            .put("ispay", t.getInt("ispay")).put("taken", has(full, days.getInt(i)));
                    slots.put(slot.getString("id"), slot);
                    s.put(slot);
                }
                plans.add(plan.put("slots", s));
            }
        }
        for (JSONObject u : all(seed, "users", new ArrayList<>())) {
            users.put(u.getString("username"), u.put("password", md5(u.getString("password"))));
            for (JSONObject f : list(u.getJSONArray("fees")))
                f.put("acttime", today.plusDays(f.getInt("day")) + " " + f.remove("time")).put("price", fmt(f.getDouble("price"))).remove("day");
            for (JSONObject c : list(u.getJSONArray("coupons"))) c.put("expiry", today.plusDays(c.getInt("day")).toString()).remove("day");
        }
    }

    synchronized String call(String path, Map<String, String> params) throws Exception {
        p = params;
        JSONObject r = route(path);
        return r == null ? null : r.toString();
    }

    private JSONObject route(String path) throws Exception {
        if (path.startsWith("/stubs/")) return helper(path.substring(7));
        if (path.equals("/api/jiekou.php") || path.equals("/weixin/index.php")) {
            reports.merge(path, 1, Integer::sum);
            return ok().put("count", reports.get(path));
        }
        if (!path.equals("/interface/yjkapi.php") && !path.equals("/app_service/yjkinterface.php")) return null;
        switch (s("c")) {
            case "get_code": return getCode();
            case "register": return register();
            case "reset_password": return resetPassword();
            case "login": return login();
            case "activation": return activation();
            case "mod_reservation": return modReservation();
            case "yjk_feedback_list": return feedbackList();
            case "yjk_focus": return ok().put("focus", focus);
            case "list_hospital": return listHospital();
            case "get_subset": return getSubset();
            case "get_sub_date": return getSubDate();
            case "get_doctor": return getDoctor();
            case "get_plan": return getPlan();
            case "get_source": return getSource();
            case "yuyue_done": return yuyueDone();
            case "recharge_done": return rechargeDone();
        }
        if (!GUARDED.contains(s("c"))) return err("未知接口");
        JSONObject u = p.containsKey("uid") ? byId(s("uid")) : users.get(s("username"));
        if (u == null || !s("random").equals(u.optString("random", null))) return err(RANDOM);
        switch (s("c")) {
            case "get_profile": return ok().put("money", fmt(u.getDouble("money")));
            case "recharge_list": return rechargeList(u);
            case "family_list": return u.getJSONArray("family").length() == 0 ? err("无预约人") : ok().put("list", u.getJSONArray("family"));
            case "add_family": return addFamily(u);
            case "yjk_feedback": return addFeedback();
            case "add_yuyue": return addYuyue(u);
            case "my_yuyue": return myYuyue(u);
            case "coupons": return u.getJSONArray("coupons").length() == 0 ? err("暂无优惠券") : ok().put("list", u.getJSONArray("coupons"));
            case "recharge": return recharge(u);
        }
        return null;
    }

    private JSONObject helper(String what) throws JSONException {
        switch (what) {
            case "code": return new JSONObject().put("code", codes.get(s("phone")));
            case "reports": return new JSONObject().put("count", reports.getOrDefault(s("path"), 0));
            case "version": return new JSONObject().put("version", version = Integer.parseInt(s("code")));
            case "down": return new JSONObject().put("down", down = Boolean.parseBoolean(s("on")));
        }
        JSONObject u = users.get(s("username"));
        if (u == null) return new JSONObject();
        return new JSONObject(u.toString()).put("bookings", new JSONArray(bookings(u))).put("nopay", nopay(u));
    }

    private JSONObject getCode() throws JSONException {
        String phone = s("phone"), type = s("type");
        if (!phone.matches("1\\d{10}")) return err("手机号码格式错误");
        if (type.equals("0") && users.containsKey(phone)) return err("该手机号已注册");
        if (type.equals("1") && !users.containsKey(phone)) return err("该手机号未注册");
        String code = String.format("%06d", rnd.nextInt(1000000));
        codes.put(phone + "/" + type, code);
        codes.put(phone, code);
        System.out.println("SMS " + phone + " " + code);
        return ok();
    }

    private boolean code(String phone, String type) {
        boolean ok = s("code").equals(codes.get(phone + "/" + type));
        if (ok) codes.remove(phone + "/" + type);
        return ok;
    }

    private JSONObject register() throws JSONException {
        String name = s("username");
        if (users.containsKey(name)) return err("该手机号已注册");
        if (!code(name, "0")) return err("验证码错误");
        JSONObject u = new JSONObject().put("id", String.valueOf(++seq)).put("username", name).put("password", md5(s("password")))
                .put("referee", s("referee")).put("name", "").put("isvip", "0").put("114vip", 0).put("pei_count", 0).put("ydpei_count", 0)
                .put("se_count", 0).put("zxnum", 0).put("exp", JSONObject.NULL).put("money", 0.0).put("family", new JSONArray())
                .put("fees", new JSONArray()).put("coupons", new JSONArray());
        users.put(name, u);
        return ok().put("id", u.getString("id"));
    }

    private JSONObject resetPassword() throws JSONException {
        JSONObject u = users.get(s("username"));
        if (u == null) return err("该手机号未注册");
        if (!code(s("username"), "1")) return err("验证码错误");
        u.put("password", md5(s("new_pwd"))).remove("random");
        return ok();
    }

    private JSONObject login() throws JSONException {
        JSONObject u = users.get(s("username"));
        if (u == null || !u.getString("password").equalsIgnoreCase(s("password"))) return err("用户名或密码错误");
        u.put("random", String.format("%016x", rnd.nextLong()));
        JSONObject r = ok().put("id", u.getString("id")).put("fam", u.getJSONArray("family").length())
                .put("rnum", bookings(u).size()).put("nopay", nopay(u));
        for (String k : new String[] {"username", "name", "isvip", "114vip", "pei_count", "ydpei_count", "se_count", "zxnum", "exp", "random"})
            r.put(k, u.get(k));
        return r;
    }

    private JSONObject activation() throws JSONException {
        JSONObject u = byId(s("uid")), card = cards.get(s("cardno"));
        if (u == null) return err("用户不存在");
        if (!md5(s("uid") + LocalDate.now()).substring(10, 20).equalsIgnoreCase(s("token"))) return err("验证失败，请重试");
        if (card == null || !card.getString("pass").equals(s("pass"))) return err("卡号或密码错误");
        if (card.optBoolean("used")) return err("该卡已被激活");
        card.put("used", true);
        u.put("money", u.getDouble("money") + card.getDouble("value"));
        fee(u, card.getDouble("value"), "健康卡激活", 2, 1);
        if (s("cardno").startsWith("18")) u.put("se_count", u.getInt("se_count") + 2);
        return ok().put("money", fmt(u.getDouble("money")));
    }

    private JSONObject fee(JSONObject u, double price, String desc, int type, int status) throws JSONException {
        JSONObject f = new JSONObject().put("price", fmt(price)).put("acttime", LocalDateTime.now().format(TIME)).put("desc", desc)
                .put("type", type).put("status", status);
        u.getJSONArray("fees").put(f);
        return f;
    }

    private JSONObject rechargeList(JSONObject u) throws JSONException {
        List<JSONObject> fees = list(u.getJSONArray("fees"));
        JSONArray out = new JSONArray();
        boolean done = false;
        for (int i = fees.size() - 1; i >= 0; i--) {
            out.put(fees.get(i));
            done |= fees.get(i).getInt("status") == 1;
        }
        return done ? ok().put("list", out) : err("暂无数据");
    }

    private JSONObject addFamily(JSONObject u) throws JSONException {
        JSONObject f = new JSONObject().put("id", String.valueOf(++seq)).put("name", s("name")).put("sex", Integer.parseInt(p.getOrDefault("sex", "1")))
                .put("phone", s("phone")).put("idcard", s("idcard"));
        u.getJSONArray("family").put(f);
        return ok().put("id", f.getString("id"));
    }

    private JSONObject modReservation() throws JSONException {
        JSONObject u = byId(s("uid"));
        if (u == null) return err("用户不存在");
        for (JSONObject f : list(u.getJSONArray("family")))
            if (f.getString("id").equals(s("id"))) {
                f.put("phone", s("phone"));
                return ok();
            }
        return err("预约人不存在");
    }

    private JSONObject addFeedback() throws JSONException {
        if (s("content").isEmpty()) return err("请输入反馈建议");
        String time = s("datetime").isEmpty() ? LocalDateTime.now().format(TIME) : s("datetime");
        feedback.add(0, new JSONObject().put("content", s("content")).put("datetime", time).put("fcontent", JSONObject.NULL));
        return ok();
    }

    private JSONObject feedbackList() throws JSONException {
        int ppp = Math.max(1, num("ppp", 10)), from = Math.max(0, num("page", 1) - 1) * ppp, n = feedback.size();
        return ok().put("totalcount", n).put("list", new JSONArray(feedback.subList(Math.min(from, n), Math.min(from + ppp, n))));
    }

    private JSONObject listHospital() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject h : hospitals)
            if (h.getString("city").equals(s("city"))) out.put(new JSONObject(h, new String[] {"id", "name", "status"}));
        return ok().put("hospital", out);
    }

    private JSONObject getSubset() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject d : subsets)
            if (d.getString("hospitalid").equals(s("hospitalid"))) out.put(new JSONObject().put("name", d.getString("name")).put("subsetid", d.getString("id")));
        return out.length() == 0 ? err(NONE) : ok().put("subset", out);
    }

    private JSONObject getSubDate() throws JSONException {
        TreeMap<String, Integer> dates = new TreeMap<>();
        for (JSONObject d : inSubset())
            for (JSONObject plan : plansOf(d, ""))
                dates.merge(plan.getString("tagdate"), free(plan), Integer::sum);
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Integer> e : dates.entrySet()) out.put(new JSONObject().put("tagdate", e.getKey()).put("countopen", e.getValue()));
        return ok().put("list", out);
    }

    private JSONObject getDoctor() throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        if (!s("doctorid").isEmpty()) {
            for (JSONObject d : doctors) if (d.getString("id").equals(s("doctorid"))) found.add(d);
        } else found = inSubset();
        JSONArray out = new JSONArray();
        for (JSONObject d : found) {
            int open = 0;
            for (JSONObject plan : plansOf(d, s("tagdate"))) open += free(plan);
            out.put(new JSONObject(d, new String[] {"photo", "id", "name", "sex", "rank", "speciality", "introduction"}).put("countopen", open));
        }
        return out.length() == 0 ? err(NONE) : ok().put("doctor", out);
    }

    private JSONObject getPlan() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject d : doctors) {
            if (!d.getString("id").equals(s("doctorid"))) continue;
            JSONObject sub = find(subsets, d.getString("subsetid")), h = find(hospitals, sub.getString("hospitalid"));
            if (!s("hospitalid").isEmpty() && !h.getString("id").equals(s("hospitalid"))) continue;
            for (JSONObject plan : plansOf(d, s("tagdate")))
                out.put(new JSONObject(plan, new String[] {"pid", "doctorid", "tagdate", "stime", "etime", "fee", "txfee", "ghfee", "feedesc"})
                        .put("doctorname", d.getString("name")).put("hospitalname", h.getString("name"))
                        .put("subsetname", sub.getString("name")).put("countopen", free(plan)));
        }
        return out.length() == 0 ? err(NONE) : ok().put("plan", out);
    }

    private JSONObject getSource() throws JSONException {
        JSONObject plan = find(plans, s("pid"));
        if (plan == null) return err(NONE);
        JSONArray out = new JSONArray();
        for (JSONObject slot : list(plan.getJSONArray("slots")))
            if (!slot.getBoolean("taken")) out.put(new JSONObject(slot, new String[] {"id", "tagid", "tagtime", "tagdate", "pid", "ispay"}));
        return out.length() == 0 ? err("该时段号源已约满，请选择其他时段") : ok().put("source", out);
    }

    private JSONObject addYuyue(JSONObject u) throws JSONException {
        JSONObject slot = slots.get(s("selSource"));
        if (slot == null) return err("号源不存在");
        if (slot.getBoolean("taken")) return err("该号源已被预约");
        slot.put("taken", true);
        JSONObject plan = find(plans, slot.getString("pid")), d = find(doctors, plan.getString("doctorid"));
        JSONObject h = find(hospitals, find(subsets, d.getString("subsetid")).getString("hospitalid"));
        JSONObject b = new JSONObject().put("id", String.valueOf(++seq)).put("uid", u.getString("id")).put("source", slot.getString("id"))
                .put("tagdate", slot.getString("tagdate")).put("tagtime", slot.getString("tagtime")).put("name", s("name"))
                .put("phone", s("phone")).put("idcard", s("idcard")).put("familyid", s("familyid"))
                .put("status", plan.getInt("ispay") == 1 ? 0 : 1).put("hospitalname", h.getString("name")).put("hospitalid", h.getString("id"))
                .put("doctorname", d.getString("name")).put("doctorid", d.getString("id")).put("fee", plan.getString("fee"))
                .put("doctorsex", d.getString("sex")).put("doctorrank", d.getString("rank"))
                .put("speciality", d.getString("speciality")).put("introduction", d.getString("introduction"))
                .put("feedesc", plan.getString("feedesc"));
        bookings.add(b);
        return ok().put("id", b.getString("id"));
    }

    private JSONObject myYuyue(JSONObject u) throws JSONException {
        List<JSONObject> mine = bookings(u);
        JSONArray out = new JSONArray();
        for (int i = mine.size() - 1; i >= 0; i--) out.put(mine.get(i));
        return out.length() == 0 ? err("暂无预约") : ok().put("list", out);
    }

    private JSONObject yuyueDone() throws JSONException {
        JSONObject b = find(bookings, s("id"));
        if (b == null) return err("预约不存在");
        b.put("status", 1);
        return ok();
    }

    private JSONObject recharge(JSONObject u) throws JSONException {
        double price;
        try {
            price = Double.parseDouble(s("price"));
        } catch (NumberFormatException e) {
            price = 0;
        }
        if (!(price > 0)) return err("请输入正确的充值金额");
        String id = "R" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + (++seq);
        fee(u, price, "在线充值", 1, 0).put("orderid", id);
        return ok().put("orderid", id);
    }

    private JSONObject rechargeDone() throws JSONException {
        for (JSONObject u : users.values())
            for (JSONObject f : list(u.getJSONArray("fees"))) {
                if (!s("orderid").equals(f.optString("orderid", null))) continue;
                if (f.getInt("status") == 1) return err("订单已支付");
                f.put("status", 1).put("acttime", LocalDateTime.now().format(TIME));
                u.put("money", u.getDouble("money") + f.getDouble("price"));
                return ok().put("money", fmt(u.getDouble("money")));
            }
        return err("订单不存在");
    }

    private List<JSONObject> inSubset() throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONObject sub = find(subsets, s("subsetid"));
        if (sub == null || !sub.getString("hospitalid").equals(s("hospitalid"))) return out;
        for (JSONObject d : doctors) if (d.getString("subsetid").equals(sub.getString("id"))) out.add(d);
        return out;
    }

    private List<JSONObject> plansOf(JSONObject d, String date) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject plan : plans)
            if (plan.getString("doctorid").equals(d.getString("id")) && (date.isEmpty() || plan.getString("tagdate").equals(date))) out.add(plan);
        out.sort((a, b) -> (a.optString("tagdate") + a.optString("stime")).compareTo(b.optString("tagdate") + b.optString("stime")));
        return out;
    }

    private static boolean has(JSONArray a, int v) throws JSONException {
        for (int i = 0; i < a.length(); i++) if (a.getInt(i) == v) return true;
        return false;
    }

    private static int free(JSONObject plan) throws JSONException {
        int n = 0;
        for (JSONObject slot : list(plan.getJSONArray("slots"))) if (!slot.getBoolean("taken")) n++;
        return n;
    }

    private List<JSONObject> bookings(JSONObject u) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : bookings) if (b.getString("uid").equals(u.getString("id"))) out.add(b);
        return out;
    }

    private int nopay(JSONObject u) throws JSONException {
        int n = 0;
        for (JSONObject b : bookings(u)) if (b.getInt("status") == 0) n++;
        return n;
    }

    private JSONObject byId(String id) throws JSONException {
        for (JSONObject u : users.values()) if (u.getString("id").equals(id)) return u;
        return null;
    }

    /** The element whose "id" (or "pid") is the given one. */
    private static JSONObject find(List<JSONObject> l, String id) {
        for (JSONObject o : l) if (id.equals(o.optString("id", o.optString("pid")))) return o;
        return null;
    }

    private static List<JSONObject> all(JSONObject seed, String key, List<JSONObject> into) throws JSONException {
        into.addAll(list(seed.getJSONArray(key)));
        return into;
    }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private String s(String key) {
        return p.getOrDefault(key, "");
    }

    private int num(String key, int dflt) {
        try {
            return Integer.parseInt(s(key));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("err", 0);
    }

    private static JSONObject err(String msg) throws JSONException {
        return new JSONObject().put("err", 1).put("errmsg", msg);
    }

    private static String fmt(double v) {
        return String.format("%.2f", v);
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
