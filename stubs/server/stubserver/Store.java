// Stand-in for the app's own Discuz server: accounts, sessions, credits, invitations, app version, SDK login signing and WeChat user info, from data.json and what was sent.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class Store {

    private static final String SESSION_COOKIE = "elreto_auth";
    private static final int ACCEPTED = 1;
    private static final int DECLINED = 2;

    final JsonObject data;
    final List<JsonObject> users = new ArrayList<>();
    final Forum forum;
    final byte[] apk;
    private final String apkMd5;
    private final Map<String, Integer> sessions = new HashMap<>();
    /** WeChat access token -> uid of the account it was given to */
    private final Map<String, Integer> wechatTokens = new HashMap<>();
    /** invitee uid -> {inviter uid, ACCEPTED or DECLINED} */
    private final Map<Integer, int[]> invitations = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Store(JsonObject data) {
        this.data = data;
        data.getAsJsonArray("users").forEach(u -> users.add(u.getAsJsonObject().deepCopy()));
        forum = new Forum(this);
        apk = buildApk(data.getAsJsonObject("app"));
        apkMd5 = hex(digest("MD5", apk));
    }

    static JsonObject error(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    // ---- elreto_wechat.php ----

    JsonObject wechat(StubServer.Call c) {
        switch (c.get("action")) {
            case "user_login": {
                JsonObject user = user("username", c.get("username"));
                if (user == null || !user.has("password") || !user.get("password").getAsString().equals(c.get("password"))) {
                    return failure("用户名或密码错误");
                }
                return login(c, user, false);
            }
            case "wechat_user_login": {
                JsonObject user = user("unionid", c.get("unionid"));
                if (user == null) user = user("openid", c.get("openid"));
                return user == null ? failure("该微信尚未绑定账号") : login(c, user, false);
            }
            case "wechat_user_login_or_create": {
                String code = c.get("code");
                if (code.isEmpty()) return failure("缺少微信授权码");
                // The WeChat code exchange: the same code and app id always give the same WeChat account.
                String openid = "o" + hex(digest("SHA-256", ("openid:" + c.get("appid") + ":" + code).getBytes(StandardCharsets.UTF_8))).substring(0, 27);
                String unionid = "u" + hex(digest("SHA-256", ("unionid:" + code).getBytes(StandardCharsets.UTF_8))).substring(0, 27);
                JsonObject user = user("unionid", unionid);
                boolean created = user == null;
                if (created) user = createUser(openid, unionid);
                JsonObject reply = login(c, user, created);
                JsonObject token = new JsonObject();
                String accessToken = randomHex(32);
                wechatTokens.put(accessToken, user.get("uid").getAsInt());
                token.addProperty("access_token", accessToken);
                token.addProperty("expires_in", 7200);
                token.addProperty("refresh_token", randomHex(32));
                token.addProperty("openid", openid);
                token.addProperty("scope", "snsapi_userinfo");
                token.addProperty("unionid", unionid);
                token.addProperty("errcode", "");
                token.addProperty("errmsg", "");
                reply.addProperty("wechat_token_info", token.toString());
                return reply;
            }
            case "elreto_get_user_credits": {
                JsonObject user = user(c.getInt("uid", 0));
                if (user == null) return error(0, "用户不存在");
                JsonObject o = error(1, "ok");
                o.addProperty("uid", user.get("uid").getAsInt());
                o.addProperty("extcredit_cash_count", user.get("cash").getAsInt());
                o.addProperty("extcredit_coin_count", user.get("coin").getAsInt());
                return o;
            }
            default:
                return failure("unknown action: " + c.get("action"));
        }
    }

    private static JsonObject failure(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "failure");
        o.addProperty("message", message);
        return o;
    }

    private JsonObject login(StubServer.Call c, JsonObject user, boolean created) {
        String token = randomHex(16);
        sessions.put(token, user.get("uid").getAsInt());
        c.setCookie(SESSION_COOKIE + "=" + token + "; Path=/; Max-Age=2592000; HttpOnly");
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("message", "登录成功");
        o.addProperty("elreto_userinfo", userInfo(c, user, created).toString());
        return o;
    }

    private JsonObject userInfo(StubServer.Call c, JsonObject user, boolean created) {
        JsonObject o = new JsonObject();
        o.addProperty("isnewuser", created);
        o.addProperty("uid", user.get("uid").getAsInt());
        o.addProperty("username", user.get("username").getAsString());
        o.addProperty("avatar_url", c.base() + user.get("avatar_url").getAsString());
        o.addProperty("secmobilestatus", 0);
        o.addProperty("email", user.get("email").getAsString());
        o.addProperty("avatarstatus", 1);
        o.addProperty("regdate", user.get("regdate").getAsString());
        o.addProperty("credits", user.get("credits").getAsInt());
        o.addProperty("excredit_coin_count", user.get("coin").getAsInt());
        o.addProperty("excredit_cash_count", user.get("cash").getAsInt());
        o.addProperty("groupid", user.get("groupid").getAsString());
        o.addProperty("groupexpiry", "0");
        o.addProperty("extgroupids", "");
        o.addProperty("openid", user.get("openid").getAsString());
        o.addProperty("unionid", user.get("unionid").getAsString());
        o.addProperty("disablesec", 0);
        o.addProperty("wechat_avatar", c.base() + user.get("avatar_url").getAsString());
        o.addProperty("invite_code", user.get("invite_code").getAsString());
        return o;
    }

    private JsonObject createUser(String openid, String unionid) {
        int uid = 1;
        for (JsonObject u : users) uid = Math.max(uid, u.get("uid").getAsInt() + 1);
        JsonObject newUser = data.getAsJsonObject("new_user");
        JsonObject u = new JsonObject();
        u.addProperty("uid", uid);
        u.addProperty("username", "微信用户" + uid);
        u.addProperty("email", "");
        u.addProperty("regdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        u.addProperty("groupid", "10");
        u.addProperty("credits", 0);
        u.addProperty("coin", newUser.get("coin").getAsInt());
        u.addProperty("cash", newUser.get("cash").getAsInt());
        u.addProperty("openid", openid);
        u.addProperty("unionid", unionid);
        u.addProperty("avatar_url", "uc_server/avatar.php?uid=" + uid);
        u.addProperty("invite_code", hex(digest("SHA-256", ("invite:" + uid + ":" + unionid).getBytes(StandardCharsets.UTF_8))).substring(0, 6).toUpperCase());
        users.add(u);
        return u;
    }

    JsonObject user(int uid) {
        for (JsonObject u : users) if (u.get("uid").getAsInt() == uid) return u;
        return null;
    }

    private JsonObject user(String key, String value) {
        if (value.isEmpty()) return null;
        for (JsonObject u : users) if (u.has(key) && u.get(key).getAsString().equals(value)) return u;
        return null;
    }

    /** The uid of the login session sent in the cookie, or 0. */
    int sessionUid(StubServer.Call c) {
        String token = c.cookie(SESSION_COOKIE);
        return token == null ? 0 : sessions.getOrDefault(token, 0);
    }

    // ---- sns/userinfo (WeChat's user info for an access token) ----

    JsonObject wechatUserInfo(StubServer.Call c) {
        // An access token stays valid for as long as this server runs, even though the login reply
        // reports expires_in 7200; WeChat's own tokens stop working after those 7200 seconds.
        JsonObject user = user(wechatTokens.getOrDefault(c.get("access_token"), 0));
        JsonObject o = new JsonObject();
        if (user == null || !user.get("openid").getAsString().equals(c.get("openid"))) {
            o.addProperty("errcode", user == null ? 40001 : 40003);
            o.addProperty("errmsg", user == null ? "invalid credential, access_token is invalid" : "invalid openid");
            return o;
        }
        // Any lang parameter is ignored, unlike WeChat's user info call, which accepts one to
        // choose the language of the reply.
        o.addProperty("openid", user.get("openid").getAsString());
        o.addProperty("nickname", user.get("username").getAsString());
        o.addProperty("sex", 0);
        o.addProperty("headimgurl", c.base() + user.get("avatar_url").getAsString());
        o.add("privilege", new com.google.gson.JsonArray());
        o.addProperty("unionid", user.get("unionid").getAsString());
        return o;
    }

    // ---- member.php?mod=logging&action=logout ----

    JsonObject member(StubServer.Call c) {
        if (!"logging".equals(c.get("mod")) || !"logout".equals(c.get("action"))) return error(-1, "unknown request");
        String token = c.cookie(SESSION_COOKIE);
        if (token == null || sessions.remove(token) == null) return error(0, "您尚未登录");
        c.setCookie(SESSION_COOKIE + "=deleted; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:01 GMT");
        return error(1, "已退出登录");
    }

    // ---- app_manager.php ----

    JsonObject appManager(StubServer.Call c) {
        if (!"check_new_app".equals(c.get("action"))) return error(-1, "unknown action: " + c.get("action"));
        JsonObject app = data.getAsJsonObject("app");
        if (!app.get("device_os_type").getAsString().equals(c.get("device_os_type"))) return error(-2, "不支持的系统类型");
        String latest = app.get("version").getAsString();
        String sent = c.get("app_version");
        // Versions compare number by number, as the app compares them.
        if (compareVersions(sent, latest) >= 0) return error(0, "当前已是最新版本");
        JsonObject o = error(1, "发现新版本");
        o.addProperty("name", app.get("name").getAsString());
        o.addProperty("version", latest);
        o.addProperty("downloadUrl", c.base() + "source/plugin/elreto/download/" + apkFileName());
        o.addProperty("versionDesc", app.get("description").getAsString());
        o.addProperty("publishTime", app.get("publish_time").getAsString());
        o.addProperty("apkMD5", apkMd5);
        o.addProperty("deviceOSType", app.get("device_os_type").getAsString());
        return o;
    }

    String apkFileName() {
        JsonObject app = data.getAsJsonObject("app");
        return app.get("name").getAsString() + "v" + app.get("version").getAsString() + ".apk";
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("^\\D+", "").split("\\D+"), y = b.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(number(x, i), number(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        return i < parts.length && !parts[i].isEmpty() ? Long.parseLong(parts[i]) : 0;
    }

    /** The update package: a zip holding the version record, with fixed entry times so its MD5 is stable. */
    private static byte[] buildApk(JsonObject app) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                ZipEntry entry = new ZipEntry("assets/update.json");
                entry.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(app.get("publish_time").getAsString()).getTime());
                zip.putNextEntry(entry);
                zip.write(app.toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- home.php: mod=invite, mod=spacecp&ac=invite&op=getinviteurl, mod=space ----

    JsonObject home(StubServer.Call c) {
        switch (c.get("mod")) {
            case "invite": return invite(c);
            case "spacecp":
                if (!"invite".equals(c.get("ac")) || !"getinviteurl".equals(c.get("op"))) break;
                JsonObject me = user(sessionUid(c));
                if (me == null) return error(-1, "请先登录");
                JsonObject o = error(1, "ok");
                o.addProperty("inviteurl", c.base() + "home.php?mod=invite&u=" + me.get("uid").getAsInt() + "&c=" + me.get("invite_code").getAsString());
                return o;
            case "space": return forum.space(c);
        }
        return error(-1, "unknown request");
    }

    /** Without accept: the invitation's state for the invitee. With accept=yes|no: the invitee's answer. */
    private JsonObject invite(StubServer.Call c) {
        JsonObject inviter = user(c.getInt("u", 0));
        if (inviter == null || !inviter.get("invite_code").getAsString().equals(c.get("c"))) return error(-1, "邀请链接无效");
        int inviterUid = inviter.get("uid").getAsInt();
        int inviteeUid = c.getInt("invitee_uid", 0);
        String accept = c.get("accept");
        if (inviteeUid == 0) return withInviter(c, error(0, "登录后可接受邀请"), inviter);
        JsonObject invitee = user(inviteeUid);
        if (invitee == null) return error(-3, "用户不存在");
        if (inviteeUid == inviterUid) return error(-2, "不能接受自己的邀请");
        int[] state = invitations.get(inviteeUid);
        if (state != null && state[1] == ACCEPTED) return error(-4, "您已接受过邀请");
        if (accept.equals("yes")) {
            invitations.put(inviteeUid, new int[]{inviterUid, ACCEPTED});
            JsonObject reward = data.getAsJsonObject("invite_reward");
            addCoin(inviter, reward.get("inviter_coin").getAsInt());
            addCoin(invitee, reward.get("invitee_coin").getAsInt());
            JsonObject o = error(1, "邀请确认成功");
            o.addProperty("jumpurl", "home.php?mod=task&do=apptask&mobile=2");
            return o;
        }
        if (accept.equals("no") || (state != null && state[0] == inviterUid)) {
            invitations.put(inviteeUid, new int[]{inviterUid, DECLINED});
            return error(2, "已忽略该邀请");
        }
        return withInviter(c, error(-9, "请确认是否接受邀请"), inviter);
    }

    private JsonObject withInviter(StubServer.Call c, JsonObject o, JsonObject inviter) {
        o.addProperty("inviter_username", inviter.get("username").getAsString());
        o.addProperty("inviter_avatar_url", c.base() + inviter.get("avatar_url").getAsString());
        return o;
    }

    private static void addCoin(JsonObject user, int coin) {
        user.addProperty("coin", user.get("coin").getAsInt() + coin);
    }

    // ---- forum.php, search.php ----

    JsonObject forum(StubServer.Call c) {
        return forum.display(c);
    }

    JsonObject search(StubServer.Call c) {
        return forum.search(c);
    }

    // ---- api/sign/sign_params.php ----

    /** signedParams: the sent params as a JSON object plus "sign", the HMAC-SHA256 (hex) of "k1=v1&k2=v2..." over the sorted keys. */
    JsonObject sign(StubServer.Call c) {
        JsonObject sign = data.getAsJsonObject("sign");
        if (!sign.get("app_secret").getAsString().equals(c.get("appSecret"))) {
            c.status = 403;
            return error(-403, "appSecret 无效");
        }
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(c.get("params"));
        } catch (RuntimeException e) {
            parsed = null;
        }
        if (parsed == null || !parsed.isJsonObject() || !parsed.getAsJsonObject().has("ouid")) {
            c.status = 400;
            return error(-400, "params 缺少 ouid");
        }
        TreeMap<String, String> sorted = new TreeMap<>();
        parsed.getAsJsonObject().entrySet().forEach(e -> sorted.put(e.getKey(), e.getValue().getAsString()));
        StringBuilder text = new StringBuilder();
        sorted.forEach((k, v) -> text.append(text.length() == 0 ? "" : "&").append(k).append('=').append(v));
        JsonObject signed = new JsonObject();
        sorted.forEach(signed::addProperty);
        signed.addProperty("sign", hmac(sign.get("hmac_key").getAsString(), text.toString()));
        JsonObject o = new JsonObject();
        o.addProperty("signedParams", signed.toString());
        return o;
    }

    private static String hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }
}
