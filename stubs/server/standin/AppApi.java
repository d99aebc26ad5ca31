// Stand-in for the app's own server (server.example, api.example and api.ideas.example, port 8081):
// the HTTPS API under /app_web/mb/ and /app_pay/mb/ with accounts, verification codes, documents and
// cards, meetings with members, records and tags, Qiniu upload tokens and WeChat pay orders, all
// kept in memory. Every answer is {"code":0,"msg":"...","data":{...}}; a refused request has another
// code and says why in msg. Requests that send "authorization" must carry a token of a login.
// Not part of the app's server: GET /stand_in/verification_code/<phone> tells the last code "sent"
// to that phone (it is printed on the console too), and GET /stand_in/orders/<uid> lists that
// user's pay orders, for tests.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class AppApi implements HttpHandler {
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter ORDER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    // The WeChat app id the app registers with (its Constants.APP_ID) and this merchant's id.
    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String WX_PARTNER_ID = "1900000109";
    // product id -> {price in fen, member days}
    private static final Map<Integer, int[]> PRODUCTS = Collections.singletonMap(1, new int[]{6800, 365});

    // Documents (articles) by id and their cards by article id and card id.
    private static class Shelf {
        final Map<String, JSONObject> articles = new LinkedHashMap<>();
        final Map<String, Map<String, JSONObject>> cards = new HashMap<>();
    }

    private static class User extends Shelf {
        String uid, phone, password, name = "", signature = "", avatar = "";
        long memberUntil; // moved only by a paid order
        final Set<String> hiddenMeetings = new HashSet<>();
    }

    private static class Meeting extends Shelf {
        String id, shortName, name, password, adminId, startAt, endAt = "";
        boolean open = true;
        final Map<String, JSONObject> members = new LinkedHashMap<>();
        final List<JSONObject> records = new ArrayList<>();
        final Set<WebSocket> sockets = new HashSet<>();
    }

    private static class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final String wxKey = hex(16);
    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>(); // token -> uid
    private final Map<String, String[]> codes = new HashMap<>(); // phone -> {type, code}
    private final Map<String, Meeting> meetings = new LinkedHashMap<>();
    private final Map<String, JSONObject> orders = new HashMap<>();
    // Socket sends and closes, done after the lock is released.
    private final List<Runnable> outbox = new ArrayList<>();

    void start(InetSocketAddress address, SSLContext ssl) throws IOException {
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = exchange.getRequestHeaders().getFirst("authorization");
        int status = 200;
        String answer;
        List<Runnable> work = new ArrayList<>();
        try {
            JSONObject data;
            synchronized (this) {
                try {
                    data = route(exchange.getRequestMethod(), path, token, body);
                    work.addAll(outbox);
                } finally {
                    outbox.clear();
                }
            }
            if (data == null) {
                status = 404;
                answer = envelope(404, "no such API: " + path, null);
            } else {
                answer = envelope(0, "ok", data);
            }
        } catch (Refused e) {
            answer = envelope(e.code, e.getMessage(), null);
        } catch (JSONException | NumberFormatException | IndexOutOfBoundsException e) {
            answer = envelope(400, "请求有误: " + e.getMessage(), null);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = envelope(500, "服务器出错了", null);
        }
        for (Runnable runnable : work) {
            runnable.run();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JSONObject route(String method, String path, String token, String body) throws Exception {
        if (path.startsWith("/stand_in/verification_code/")) {
            String[] code = codes.get(path.substring("/stand_in/verification_code/".length()));
            if (code == null) {
                throw new Refused(404, "no code was sent to this phone");
            }
            return obj("verification_code", code[1]);
        }
        if (path.startsWith("/stand_in/orders/")) {
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject order : orders.values()) {
                if (order.optString("uid").equals(path.substring("/stand_in/orders/".length()))) {
                    mine.add(order);
                }
            }
            return obj("orders", new JSONArray(mine));
        }
        boolean pay = path.startsWith("/app_pay/mb/");
        if (!pay && !path.startsWith("/app_web/mb/")) {
            return null;
        }
        String[] p = path.substring("/app_web/mb/".length()).split("/");
        String name = (pay ? "pay/" : "") + p[0] + (p[0].equals("user") && p.length > 1 ? "/" + p[1] : "");
        JSONObject in = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        switch (name) {
            case "user/phonecheck":
                return phoneCheck(in);
            case "user/reg":
                return register(in);
            case "user/login":
                return login(in);
            case "user/forgetpassword":
                return forgetPassword(in);
            case "user/logout":
                // A token that is no longer known is logged out as well, or its client could never log out.
                tokens.remove(token);
                return new JSONObject();
            default:
                break;
        }
        User user = token == null ? null : usersById.get(tokens.get(token));
        if (user == null) {
            throw new Refused(401, "请先登录");
        }
        switch (name) {
            case "user/password":
                if (!user.password.equals(in.optString("old_password"))) {
                    throw new Refused(403, "原密码错误");
                }
                user.password = password(in.optString("new_password"));
                return new JSONObject();
            case "user/info":
                return method.equals("POST") ? updateInfo(user, in) : info(user);
            case "user/uptoken":
                return obj("upToken", QiniuCloud.uploadToken(System.currentTimeMillis() / 1000 + 3600));
            case "pay/buy_product_wx":
                return buy(user, in);
            case "pay/get_product_order_state_wx":
                return orderState(user, in);
            case "getdoclist":
                return obj("articles", page(user.articles.values(), number(p[1]), number(p[1]) + number(p[2])));
            case "getdoccards":
                return obj("cards", page(cards(user, p[1]), number(p[2]), number(p[2]) + number(p[3])));
            case "getconfdoccards":
                return obj("cards", page(cards(member(p[2], user), p[1]), number(p[3]), number(p[3]) + number(p[4])));
            case "getconfdocInfo": {
                JSONObject doc = null;
                for (JSONObject article : member(p[1], user).articles.values()) {
                    doc = article;
                }
                return doc == null ? new JSONObject() : obj("article", doc);
            }
            case "updatedocs":
                return updateDocs(user, in);
            case "deldoc":
                user.articles.remove(in.optString("article_id"));
                user.cards.remove(in.optString("article_id"));
                return new JSONObject();
            case "replacedoc":
                return replaceDoc(user, in);
            case "get_conference_list":
                return meetingList(user, number(p[1]), number(p[2]));
            case "conference_state":
                return state(meeting(p[1]));
            case "conference_state_shortname":
                return state(meetingByShortName(p[1]));
            case "conference_users":
                return obj("conference_users", new JSONArray(meeting(p[1]).members.values()));
            case "conference_tag_records": {
                List<JSONObject> tagged = new ArrayList<>();
                for (JSONObject record : member(p[1], user).records) {
                    if (record.optString("msg_tag").equals("1")) {
                        tagged.add(record);
                    }
                }
                return obj("conference_records", page(tagged, number(p[2]), number(p[2]) + number(p[3])));
            }
            case "conference_records_desc": {
                List<JSONObject> newestFirst = new ArrayList<>(member(p[1], user).records);
                Collections.reverse(newestFirst);
                return obj("conference_records", page(newestFirst, number(p[2]), number(p[2]) + number(p[3])));
            }
            case "conference_records":
                // from and to are offsets, to not included; record_idx is the offset + 1
                return obj("conference_records", page(member(p[1], user).records, number(p[2]), number(p[3])));
            case "conference_open":
                return openMeeting(user, in);
            case "conference_close":
                return closeMeeting(user, in);
            case "conference_del":
                user.hiddenMeetings.add(member(in.optString("conference_id"), user).id);
                return new JSONObject();
            case "conference_leave": {
                Meeting meeting = member(in.optString("conference_id"), user);
                for (WebSocket conn : meeting.sockets) {
                    if (user.uid.equals(((String[]) conn.getAttachment())[1])) {
                        outbox.add(() -> conn.close(CloseFrame.NORMAL, "left the meeting"));
                    }
                }
                return new JSONObject();
            }
            case "conference_msg_send":
                return sendMessage(user, in);
            case "conference_msg_tag":
                return tagMessage(user, in);
            default:
                return null;
        }
    }

    private JSONObject phoneCheck(JSONObject in) throws Refused {
        String phone = phone(in);
        int type = in.optInt("type");
        if (type != 1 && type != 2) {
            throw new Refused(400, "验证码类型有误");
        }
        if (type == 1 && usersByPhone.containsKey(phone)) {
            throw new Refused(409, "该手机号已注册");
        }
        if (type == 2 && !usersByPhone.containsKey(phone)) {
            throw new Refused(404, "该手机号未注册");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, new String[]{String.valueOf(type), code});
        System.out.println("[stand-in] verification code for " + phone + ": " + code);
        return new JSONObject();
    }

    private void checkCode(String phone, int type, JSONObject in) throws Refused {
        String[] code = codes.get(phone);
        if (code == null || !code[0].equals(String.valueOf(type)) || !code[1].equals(in.optString("verification_code"))) {
            throw new Refused(400, "验证码错误");
        }
        codes.remove(phone);
    }

    private JSONObject register(JSONObject in) throws Refused {
        String phone = phone(in);
        String password = password(in.optString("password"));
        if (usersByPhone.containsKey(phone)) {
            throw new Refused(409, "该手机号已注册");
        }
        checkCode(phone, 1, in);
        User user = new User();
        user.uid = String.valueOf(10001 + usersById.size());
        user.phone = phone;
        user.password = password;
        usersByPhone.put(phone, user);
        usersById.put(user.uid, user);
        // Every account starts with its "record" document (-1), which holds the home list's ideas:
        // the app's sync takes it as known to the server and never pushes it as a new document.
        user.articles.put("-1", obj("article_id", "-1", "article_name", "record", "version", 0,
                "created_at", "", "updated_at", ""));
        return signIn(user);
    }

    private JSONObject login(JSONObject in) throws Refused {
        User user = usersByPhone.get(in.optString("phone"));
        if (user == null || !user.password.equals(in.optString("password"))) {
            throw new Refused(403, "手机号或密码错误");
        }
        return signIn(user);
    }

    private JSONObject signIn(User user) {
        String token = hex(16);
        tokens.put(token, user.uid);
        return obj("uid", user.uid, "token", token);
    }

    private JSONObject forgetPassword(JSONObject in) throws Refused {
        String phone = phone(in);
        User user = usersByPhone.get(phone);
        if (user == null) {
            throw new Refused(404, "该手机号未注册");
        }
        String password = password(in.optString("password"));
        checkCode(phone, 2, in);
        user.password = password;
        return new JSONObject();
    }

    private static String phone(JSONObject in) throws Refused {
        String phone = in.optString("phone");
        if (!phone.matches("1\\d{10}")) {
            throw new Refused(400, "手机号格式不正确");
        }
        return phone;
    }

    private static String password(String password) throws Refused {
        if (password.isEmpty()) {
            throw new Refused(400, "请输入密码");
        }
        return password;
    }

    private JSONObject info(User user) {
        long days = Math.max(0, (user.memberUntil - System.currentTimeMillis() + 86399999L) / 86400000L);
        return obj("user", obj("phone", user.phone, "user_name", user.name, "signature", user.signature,
                "avatar", user.avatar, "state", days > 0 ? "member" : "normal", "rest_member_days", days));
    }

    private JSONObject updateInfo(User user, JSONObject in) {
        user.name = in.optString("user_name", user.name);
        user.signature = in.optString("signature", user.signature);
        user.avatar = in.optString("avatar", user.avatar);
        return new JSONObject();
    }

    private JSONObject buy(User user, JSONObject in) throws Exception {
        JSONArray products = in.optJSONArray("products");
        int fee = 0;
        int days = 0;
        for (int i = 0; products != null && i < products.length(); i++) {
            int[] product = PRODUCTS.get(products.getJSONObject(i).optInt("product_id"));
            int number = products.getJSONObject(i).optInt("number");
            if (product == null || number < 1) {
                throw new Refused(404, "没有这个商品");
            }
            fee += product[0] * number;
            days += product[1] * number;
        }
        if (fee == 0) {
            throw new Refused(400, "没有选择商品");
        }
        String orderId = LocalDateTime.now().format(ORDER) + String.format("%06d", random.nextInt(1000000));
        // Nothing here can pay an order: WeChat would tell the server, and there is no WeChat.
        orders.put(orderId, obj("orderid", orderId, "uid", user.uid, "total_fee", fee, "member_days", days,
                "trade_state", "NOTPAY"));
        Map<String, String> wx = new TreeMap<>();
        wx.put("appid", WX_APP_ID);
        wx.put("noncestr", hex(16));
        wx.put("package", "Sign=WXPay");
        wx.put("partnerid", WX_PARTNER_ID);
        // The prepay id is made up here from the time and random hex, whereas in WeChat Pay the
        // merchant server receives it from WeChat when it places the order, so no WeChat payment
        // stands behind it.
        wx.put("prepayid", "wx" + LocalDateTime.now().format(ORDER) + hex(8));
        wx.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> entry : wx.entrySet()) {
            signed.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        // The key is drawn at random on each start, so the sign has the sorted key=value form of
        // WeChat Pay's MD5 sign but changes from run to run, unlike a merchant's fixed API key.
        signed.append("key=").append(wxKey);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject wxdata = new JSONObject(wx);
        wxdata.put("sign", String.format("%032X", new BigInteger(1, md5)));
        return obj("orderid", orderId, "wxdata", wxdata);
    }

    private JSONObject orderState(User user, JSONObject in) throws Refused {
        JSONObject order = orders.get(in.optString("orderid"));
        if (order == null || !order.optString("uid").equals(user.uid)) {
            throw new Refused(404, "订单不存在");
        }
        if (!order.optString("trade_state").equals("SUCCESS")) {
            throw new Refused(402, "订单未支付");
        }
        return obj("orderid", order.optString("orderid"), "trade_state", order.optString("trade_state"));
    }

    private Meeting meeting(String id) throws Refused {
        Meeting meeting = meetings.get(id);
        if (meeting == null) {
            throw new Refused(404, "会议不存在");
        }
        return meeting;
    }

    private Meeting meetingByShortName(String shortName) throws Refused {
        for (Meeting meeting : meetings.values()) {
            if (meeting.shortName.equals(shortName)) {
                return meeting;
            }
        }
        throw new Refused(404, "会议不存在");
    }

    private Meeting member(String id, User user) throws Refused {
        Meeting meeting = meeting(id);
        if (!meeting.members.containsKey(user.uid)) {
            throw new Refused(403, "你不在这个会议中");
        }
        return meeting;
    }

    private static JSONObject memberEntry(User user, int role) {
        return obj("user_id", user.uid, "user_role", role, "user_conf_name", user.name.isEmpty() ? user.phone : user.name,
                "user_avatar", user.avatar);
    }

    private JSONObject meetingList(User user, int from, int count) {
        List<JSONObject> list = new ArrayList<>();
        for (Meeting meeting : meetings.values()) {
            if (meeting.members.containsKey(user.uid) && !user.hiddenMeetings.contains(meeting.id)) {
                list.add(0, obj("conference_id", meeting.id, "conference_name", meeting.name, "admin_id", meeting.adminId,
                        "state", meeting.open ? "1" : "0", "start_at", meeting.startAt, "end_at", meeting.endAt));
            }
        }
        return obj("conference_List", page(list, from, from + count));
    }

    private static JSONObject state(Meeting meeting) {
        return obj("conference_id", meeting.id, "conference_name", meeting.name, "start_at", meeting.startAt,
                "conference_state", meeting.open ? "1" : "0", "able_to_enter", meeting.open ? "yes" : "no");
    }

    private JSONObject openMeeting(User user, JSONObject in) throws Refused {
        Meeting meeting = new Meeting();
        meeting.name = in.optString("conference_name");
        if (meeting.name.isEmpty()) {
            throw new Refused(400, "请输入会议名称");
        }
        meeting.id = UUID.randomUUID().toString();
        Set<String> taken = new HashSet<>();
        for (Meeting other : meetings.values()) {
            taken.add(other.shortName);
        }
        do {
            meeting.shortName = String.format("%06d", random.nextInt(1000000));
        } while (taken.contains(meeting.shortName));
        meeting.password = in.optString("conference_password");
        meeting.adminId = user.uid;
        meeting.startAt = LocalDateTime.now().format(MINUTE);
        meeting.members.put(user.uid, memberEntry(user, 0));
        meetings.put(meeting.id, meeting);
        return obj("conference_id", meeting.id, "short_name", meeting.shortName, "conference_name", meeting.name,
                "start_at", meeting.startAt);
    }

    private JSONObject closeMeeting(User user, JSONObject in) throws Refused {
        Meeting meeting = member(in.optString("conference_id"), user);
        if (!meeting.adminId.equals(user.uid)) {
            throw new Refused(403, "只有创建人可以结束会议");
        }
        if (meeting.open) {
            meeting.open = false;
            meeting.endAt = LocalDateTime.now().format(MINUTE);
        }
        for (WebSocket conn : meeting.sockets) {
            outbox.add(() -> conn.close(CloseFrame.NORMAL, "meeting closed"));
        }
        return new JSONObject();
    }

    private JSONObject sendMessage(User user, JSONObject in) throws Refused {
        Meeting meeting = member(in.optString("conference_id"), user);
        if (!meeting.open) {
            throw new Refused(403, "会议已结束");
        }
        String text = in.optString("message");
        String file = in.optString("file");
        if (text.isEmpty() && file.isEmpty()) {
            throw new Refused(400, "消息是空的");
        }
        JSONObject record = obj("record_idx", meeting.records.size() + 1, "msg_user_id", user.uid,
                "msg_time", LocalDateTime.now().format(SECOND), "msg_data", text, "msg_file", file, "msg_tag", "0");
        meeting.records.add(record);
        JSONObject sender = meeting.members.get(user.uid);
        broadcast(meeting.sockets, obj("type", "conf_user_message", "info", record, "user",
                obj("user_conf_name", sender.opt("user_conf_name"), "user_avatar", sender.opt("user_avatar"))));
        return obj("record_idx", record.opt("record_idx"));
    }

    private JSONObject tagMessage(User user, JSONObject in) throws Refused {
        Meeting meeting = member(in.optString("conference_id"), user);
        int index = number(in.optString("record_idx"));
        if (index < 1 || index > meeting.records.size()) {
            throw new Refused(404, "没有这条消息");
        }
        JSONObject record = meeting.records.get(index - 1);
        put(record, "msg_tag", in.optString("tag").equals("1") ? "1" : "0");
        JSONObject info = obj("record_idx", index, "msg_tag", record.opt("msg_tag"));
        broadcast(meeting.sockets, obj("type", "conf_user_tag", "info", info));
        return info;
    }

    // Joins the socket to the meeting, or closes it; called by ChatSocket for "conf_user_come".
    void join(WebSocket conn, JSONObject info) {
        List<Runnable> work;
        synchronized (this) {
            String uid = tokens.get(info.optString("user_token"));
            Meeting meeting = meetings.get(info.optString("conference_id"));
            // Members need no password to come back; a newcomer needs the meeting's password.
            String refusal = uid == null ? "not logged in" : meeting == null ? "no such meeting"
                    : !meeting.open ? "meeting closed"
                    : !meeting.members.containsKey(uid) && !meeting.password.equals(info.optString("conference_password"))
                    ? "wrong password" : null;
            if (refusal != null) {
                outbox.add(() -> conn.close(CloseFrame.POLICY_VALIDATION, refusal));
            } else {
                JSONObject member = meeting.members.get(uid);
                if (member == null) {
                    member = memberEntry(usersById.get(uid), 1);
                    meeting.members.put(uid, member);
                }
                if (!info.optString("user_conf_name").isEmpty()) {
                    put(member, "user_conf_name", info.optString("user_conf_name"));
                }
                if (!info.optString("user_avatar").isEmpty()) {
                    put(member, "user_avatar", info.optString("user_avatar"));
                }
                broadcast(meeting.sockets, obj("type", "conf_user_come", "info",
                        obj("user_conf_name", member.opt("user_conf_name"), "user_avatar", member.opt("user_avatar"))));
                conn.setAttachment(new String[]{meeting.id, uid});
                meeting.sockets.add(conn);
                String reply = envelope(0, "ok", obj("info", obj("user_role", member.opt("user_role"),
                        "user_conf_name", member.opt("user_conf_name"), "conference_id", meeting.id)));
                outbox.add(() -> conn.send(reply));
            }
            work = new ArrayList<>(outbox);
            outbox.clear();
        }
        for (Runnable runnable : work) {
            runnable.run();
        }
    }

    // Called by ChatSocket when a socket closes.
    synchronized void left(WebSocket conn) {
        String[] attachment = conn.getAttachment();
        if (attachment != null && meetings.containsKey(attachment[0])) {
            meetings.get(attachment[0]).sockets.remove(conn);
        }
    }

    private void broadcast(Collection<WebSocket> sockets, JSONObject message) {
        String text = message.toString();
        for (WebSocket conn : new ArrayList<>(sockets)) {
            outbox.add(() -> {
                if (conn.isOpen()) {
                    conn.send(text);
                }
            });
        }
    }

    private JSONObject updateDocs(User user, JSONObject in) throws Exception {
        JSONArray articles = in.optJSONArray("articles");
        for (int i = 0; articles != null && i < articles.length(); i++) {
            putArticle(shelf(user, articles.getJSONObject(i)), articles.getJSONObject(i));
        }
        JSONArray cards = in.optJSONArray("cards");
        for (int i = 0; cards != null && i < cards.length(); i++) {
            putCard(shelf(user, cards.getJSONObject(i)), cards.getJSONObject(i));
        }
        return new JSONObject();
    }

    private JSONObject replaceDoc(User user, JSONObject in) throws Exception {
        Shelf shelf = shelf(user, in);
        String id = in.optString("article_id");
        shelf.articles.remove(id);
        shelf.cards.remove(id);
        putArticle(shelf, in);
        JSONArray cards = in.optJSONArray("cards");
        for (int i = 0; shelf.articles.containsKey(id) && cards != null && i < cards.length(); i++) {
            putCard(shelf, cards.getJSONObject(i).put("article_id", id));
        }
        return new JSONObject();
    }

    // A document with a conference_id belongs to that meeting, any other to the user.
    private Shelf shelf(User user, JSONObject item) throws Refused {
        String conference = item.optString("conference_id");
        return conference.isEmpty() ? user : member(conference, user);
    }

    private static void putArticle(Shelf shelf, JSONObject article) throws JSONException {
        String id = article.optString("article_id");
        if (article.optInt("is_del") == 1) {
            shelf.articles.remove(id);
            shelf.cards.remove(id);
            return;
        }
        JSONObject stored = shelf.articles.computeIfAbsent(id, key -> new JSONObject());
        for (Iterator<String> keys = article.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("cards") && !key.equals("is_del")) {
                stored.put(key, article.get(key));
            }
        }
    }

    private static void putCard(Shelf shelf, JSONObject card) throws JSONException {
        Map<String, JSONObject> cards = shelf.cards.computeIfAbsent(card.optString("article_id"), key -> new LinkedHashMap<>());
        String id = card.optString("card_id");
        if (card.optInt("is_del") == 1) {
            cards.remove(id);
            return;
        }
        JSONObject stored = cards.computeIfAbsent(id, key -> new JSONObject());
        for (Iterator<String> keys = card.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("is_del")) {
                stored.put(key, card.get(key));
            }
        }
    }

    private static Collection<JSONObject> cards(Shelf shelf, String articleId) {
        Map<String, JSONObject> cards = shelf.cards.get(articleId);
        return cards == null ? Collections.emptyList() : cards.values();
    }

    private static JSONArray page(Collection<JSONObject> all, int from, int to) {
        List<JSONObject> list = new ArrayList<>(all);
        int start = Math.min(Math.max(from, 0), list.size());
        return new JSONArray(list.subList(start, Math.min(Math.max(to, start), list.size())));
    }

    private static int number(String text) {
        return Integer.parseInt(text);
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, data));
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(object, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String envelope(int code, String msg, JSONObject data) {
        JSONObject answer = obj("code", code, "msg", msg);
        if (data != null) {
            put(answer, "data", data);
        }
        return answer.toString();
    }
}
