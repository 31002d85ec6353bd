// Stand-in for the question-and-answer centre's server, which can't be had here. One in-process
// server listens on 127.0.0.1 ports 80, 443 (TLS, key target/stub.p12) and 8000, routes by path,
// and keeps users, questions and chats in memory; its lists come from data.json beside it.
// stubs/hosts points the app's host names here. The static methods below stand in for the SMS
// gateway and the centre's staff, and reach it through the running server.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {
    static class User {
        String id, mobile, code, certificate, password, resetCode, token;
        boolean verified, blocked, expired;
        final JSONObject profile = new JSONObject();
        byte[] picture;
    }

    static class Chat {
        String id, username, expert, state = "active";
        final List<JSONObject> messages = new ArrayList<>();
        int rating;
    }

    static final String[] PROFILE = {"name", "family", "sex", "date_of_brith", "mail", "referent", "city", "job", "pic"};
    static final Map<String, User> users = new ConcurrentHashMap<>();
    static final Map<Integer, String[]> questions = new ConcurrentHashMap<>();
    static final Map<String, Chat> chats = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();
    static JSONObject data;
    static int current = 1, obsolete = 1, serial;
    static boolean started;

    /** Starts the server once; a second start finds the ports taken and uses the running one. */
    public static synchronized void start() throws Exception {
        if (started)
            return;
        started = true;
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/backend/data.json")), StandardCharsets.UTF_8));
        try {
            serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
            serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0));
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(new FileInputStream("target/stub.p12"), "changeit".toCharArray());
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            serve(https);
        } catch (BindException running) {
            // another start in this JVM already serves these ports
        }
    }

    static void serve(HttpServer server) throws Exception {
        server.createContext("/", Backend::exchange);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    // ---- the SMS gateway and the centre's staff: each call goes through the running server, so
    // that a caller in another Robolectric sandbox (another class loader) sees the same state

    /** The code last sent by SMS to a mobile. */
    public static String smsCode(String mobile) throws Exception {
        return staff("smsCode", mobile);
    }

    /** The password reset code last sent to a phone. */
    public static String resetCode(String phone) throws Exception {
        return staff("resetCode", phone);
    }

    /** The profile the centre holds for a mobile. */
    public static JSONObject profile(String mobile) throws Exception {
        return new JSONObject(staff("profile", mobile));
    }

    public static void answer(int code, String text) throws Exception {
        staff("answer", code, text);
    }

    /** The expert's message in a chat. */
    public static void reply(String chatId, String text) throws Exception {
        staff("reply", chatId, text);
    }

    /** Sets a chat's state: active, pause, polls or end. */
    public static void chatState(String chatId, String state) throws Exception {
        staff("chatState", chatId, state);
    }

    public static String chatState(String chatId) throws Exception {
        return staff("chatState", chatId);
    }

    /** The rating the user gave a chat, 0 before one is sent. */
    public static int rating(String chatId) throws Exception {
        return Integer.parseInt(staff("rating", chatId));
    }

    public static void block(String mobile, boolean blocked) throws Exception {
        staff("block", mobile, blocked);
    }

    public static void expire(String mobile, boolean expired) throws Exception {
        staff("expire", mobile, expired);
    }

    public static void setVersion(int currentVersion, int obsoleteVersion) throws Exception {
        staff("version", currentVersion, obsoleteVersion);
    }

    static String staff(String verb, Object... arguments) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost/staff/" + verb).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(new JSONArray(Arrays.asList(arguments)).toString().getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String staffWork(String verb, JSONArray in) throws Exception {
        switch (verb) {
            case "smsCode":
                return users.get(in.getString(0)).code;
            case "resetCode":
                return users.get(in.getString(0)).resetCode;
            case "profile":
                return users.get(in.getString(0)).profile.toString();
            case "rating":
                return String.valueOf(chats.get(in.getString(0)).rating);
            case "answer":
                questions.get(in.getInt(0))[1] = in.getString(1);
                break;
            case "reply":
                Chat chat = chats.get(in.getString(0));
                synchronized (chat) {
                    chat.messages.add(message(chat, chat.expert, chat.username, in.getString(1)));
                }
                break;
            case "chatState":
                if (in.length() > 1)
                    chats.get(in.getString(0)).state = in.getString(1);
                return chats.get(in.getString(0)).state;
            case "block":
                users.get(in.getString(0)).blocked = in.getBoolean(1);
                break;
            case "expire":
                users.get(in.getString(0)).expired = in.getBoolean(1);
                break;
            case "version":
                current = in.getInt(0);
                obsolete = in.getInt(1);
        }
        return "";
    }

    // ---- HTTP

    static void exchange(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] reply;
            String type = "application/json; charset=utf-8";
            int code = 200;
            if (path.startsWith("/webservice/pics/") || path.startsWith("/webservice/icons/")) {
                reply = picture(path);
                type = "image/png";
            } else if (path.startsWith("/staff/")) {
                reply = staffWork(path.substring(7), new JSONArray(new String(body, StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            } else if (path.equals("/chat")) {
                String token = query(exchange.getRequestURI().getRawQuery()).get("token");
                boolean known = users.values().stream().anyMatch(u -> token != null && token.equals(u.token));
                reply = (known ? "<html><body><h1>گفتگوی اینترنتی</h1></body></html>" : "").getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
                code = known ? 200 : 403;
            } else {
                String text = new String(body, StandardCharsets.UTF_8);
                boolean form = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded");
                JSONObject in = form ? new JSONObject(query(text)) : new JSONObject(text.isEmpty() ? "{}" : text);
                reply = route(path, in).toString().getBytes(StandardCharsets.UTF_8);
            }
            if (reply == null) {
                reply = new byte[0];
                code = 404;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    static Map<String, String> query(String form) throws Exception {
        Map<String, String> fields = new HashMap<>();
        if (form != null && !form.isEmpty())
            for (String pair : form.split("&")) {
                String[] nameValue = pair.split("=", 2);
                fields.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        return fields;
    }

    static byte[] picture(String path) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
        if (path.startsWith("/webservice/pics/")) {
            User user = users.get(name);
            return user == null ? null : user.picture;
        }
        BufferedImage icon = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int colour = Color.HSBtoRGB((name.hashCode() % 12) / 12f, 0.6f, 0.8f);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++)
                icon.setRGB(x, y, colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(icon, "png", png);
        return png.toByteArray();
    }

    static JSONObject route(String path, JSONObject in) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1);
        switch (path) {
            case "/webservice/register/country":
            case "/webservice/register/city":
            case "/webservice/register/referent":
                return new JSONObject().put("webservice", data.getJSONArray(name));
            case "/webservice/register/mobile":
                return registerMobile(in);
            case "/webservice/register/verify":
                return verify(in);
            case "/webservice/certificate":
                return certificate(in);
            case "/webservice/version":
                return new JSONObject().put("status", 8).put("current", current).put("obsolete", obsolete);
            case "/webservice/chat/list_users":
                return expertList();
            case "/webservice/profile/edit":
                return editProfile(in);
            case "/webservice/profile/pic":
                return uploadPicture(in);
            case "/v1/users/password/forgot/phone":
                return forgotPassword(in);
            case "/v1/users/password/reset/phone":
                return resetPassword(in);
            case "/users/login":
                return login(in);
        }
        User user = byCertificate(in.optString("certificate"));
        int status = in.optString("certificate").isEmpty() || in.optString("username").isEmpty() || in.optString("hardware").isEmpty() ? 1
                : user == null ? 4 : user.blocked ? 5 : user.expired ? 6 : 8;
        JSONObject out = new JSONObject().put("status", String.valueOf(status));
        if (path.equals("/webservice/sms/send") || path.equals("/webservice/email/send"))
            return out.put("code", status == 8 ? ask(decode(in.optString("text"))) : "0");
        if (status != 8)
            return out;
        switch (path) {
            case "/webservice/result":
                String[] question = questions.get(in.optInt("numbers"));
                String answer = question == null || question[1] == null ? "" : question[1];
                return out.put("Status1", answer.isEmpty() ? "0" : "1").put("AnswerText", answer);
            case "/webservice/chat/id":
                return out.put("id_chat", openChat(user, in.optString("users_id")));
        }
        Chat chat = chats.get(in.optString("chat_id"));
        if (chat == null || !chat.username.equals(user.mobile))
            return out.put("status", "4");
        synchronized (chat) {
            switch (path) {
                case "/webservice/chat/send":
                    chat.messages.add(message(chat, chat.username, chat.expert, decode(in.optString("text"))));
                    return out;
                case "/webservice/chat/list":
                    JSONArray after = new JSONArray();
                    for (JSONObject message : chat.messages)
                        if (message.getInt("id") > in.optInt("end_id"))
                            after.put(message);
                    return out.put("status_chat", chat.state).put("result", after);
                case "/webservice/chat/end":
                    chat.state = "polls";
                    return out;
                case "/webservice/chat/rate":
                    chat.rating = in.optInt("rate");
                    chat.state = "end";
                    return out;
            }
        }
        return out.put("status", "1");
    }

    static synchronized JSONObject registerMobile(JSONObject in) throws Exception {
        String mobile = in.optString("mobile");
        if (mobile.isEmpty())
            return new JSONObject();
        User user = users.get(mobile);
        if (user == null) {
            user = new User();
            user.mobile = mobile;
            user.id = String.valueOf(1000 + users.size());
            for (String field : PROFILE)
                user.profile.put(field, "");
            users.put(mobile, user);
        }
        user.code = String.valueOf(10000 + random.nextInt(90000));
        user.verified = false;
        return new JSONObject().put("result", new JSONObject().put("id", user.id));
    }

    static JSONObject verify(JSONObject in) throws Exception {
        for (User user : users.values())
            if (user.id.equals(in.optString("id")) && sha512(user.code).equals(in.optString("password"))) {
                user.verified = true;
                return new JSONObject(user.profile.toString()).put("status", "2");
            }
        return new JSONObject().put("status", "3");
    }

    static JSONObject certificate(JSONObject in) throws Exception {
        User user = users.get(in.optString("username"));
        if (user == null || !user.verified)
            return new JSONObject().put("status", 1);
        user.certificate = in.optString("number") + user.mobile + sha512(user.code);
        return new JSONObject().put("status", 8);
    }

    static JSONObject editProfile(JSONObject in) throws Exception {
        User user = byCertificate(in.optString("certificate"));
        if (user == null || user.blocked)
            return new JSONObject().put("status", user == null ? 4 : 5);
        in.put("mail", in.opt("email"));
        for (String field : PROFILE)
            if (in.has(field) && !field.equals("pic"))
                user.profile.put(field, decode(in.optString(field)));
        return new JSONObject().put("status", 8);
    }

    static JSONObject uploadPicture(JSONObject in) throws Exception {
        User user = byCertificate(in.optString("certificate"));
        if (user == null || in.optString("pic").isEmpty())
            return new JSONObject().put("status", 4);
        user.picture = Base64.getDecoder().decode(in.getString("pic"));
        user.profile.put("pic", "pics/" + user.mobile + ".png?v=" + (++serial));
        return new JSONObject().put("status", 8).put("pic", user.profile.getString("pic"));
    }

    static JSONObject expertList() throws Exception {
        JSONArray experts = new JSONArray();
        for (int i = 0; i < data.getJSONArray("expert").length(); i++) {
            JSONObject expert = new JSONObject(data.getJSONArray("expert").getJSONObject(i).toString());
            experts.put(expert.put("icons", "http://api.example/webservice/icons/" + expert.getString("id") + ".png"));
        }
        return new JSONObject().put("result", experts);
    }

    static JSONObject forgotPassword(JSONObject in) throws Exception {
        User user = users.get(in.optString("phone"));
        if (user == null)
            return new JSONObject().put("status", false).put("message", "کاربری با این شماره ثبت نشده است");
        user.resetCode = String.valueOf(10000 + random.nextInt(90000));
        return new JSONObject().put("status", true).put("message", "کد بازیابی برای شما پیامک شد");
    }

    static JSONObject resetPassword(JSONObject in) throws Exception {
        User user = users.get(in.optString("phone"));
        if (user == null || user.resetCode == null || !user.resetCode.equals(in.optString("confirmcode")) || in.optString("password").isEmpty())
            return new JSONObject().put("status", "error").put("message", "تغییر رمز عبور انجام نشد")
                    .put("errors", new JSONObject().put("confirmcode", new JSONArray().put("کد بازیابی نادرست است")));
        user.password = in.optString("password");
        user.resetCode = null;
        return new JSONObject().put("status", "success").put("message", "رمز عبور تغییر کرد");
    }

    static JSONObject login(JSONObject in) throws Exception {
        User user = users.get(in.optString("email"));
        if (user == null || user.password == null || !user.password.equals(in.optString("password")) || !"local".equals(in.optString("strategy")))
            return new JSONObject().put("status", 0).put("message", "شماره یا رمز عبور نادرست است");
        user.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        return new JSONObject().put("status", 1).put("token", user.token).put("message", "خوش آمدید");
    }

    static String ask(String text) throws Exception {
        int code = 100000 + random.nextInt(900000);
        questions.put(code, new String[]{text, null});
        return String.valueOf(code);
    }

    static String openChat(User user, String expert) throws Exception {
        Chat chat = new Chat();
        chat.id = String.valueOf(500 + chats.size());
        chat.username = user.mobile;
        chat.expert = expert;
        chats.put(chat.id, chat);
        return chat.id;
    }

    static JSONObject message(Chat chat, String from, String to, String text) throws Exception {
        return new JSONObject().put("id", String.valueOf(chat.messages.size() + 1)).put("from", from).put("to", to).put("text", text);
    }

    static User byCertificate(String certificate) throws Exception {
        for (User user : users.values())
            if (user.certificate != null && sha512(user.certificate).equals(certificate))
                return user;
        return null;
    }

    static String decode(String text) throws Exception {
        return URLDecoder.decode(text, "UTF-8");
    }

    static String sha512(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
