/*
 * Answers every request through dispatch on a MockWebServer. The two sign-in paths and /v1/ws are
 * handled first, and the rest go to route by method and path under the object's lock. A Failure
 * becomes its status code with a JSON error, and any other exception becomes a 400. All state
 * lives in the maps, so shared() keeps one server per class loader and clears it with reset() on
 * each call. reserve() must set codexconnect.bridge before shared() reads it.
 */
package com.aldetix.codexconnect.stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the account server ("bridge"), its relay and the account sign-in, on one loopback
 * port. It does the work for real, in memory: PKCE sign-in codes, device enrollment and unlock
 * challenges signed by the devices' keys, the shared program password, session tokens that
 * expire, pairing codes and pairs, the relay WebSocket that routes envelopes by "to", and the
 * usage rows that computers upload.
 */
public final class BridgeServer extends Dispatcher {
    final MockWebServer server = new MockWebServer();
    final SecureRandom random = new SecureRandom();
    /** Seconds a session lasts. */
    static final long SESSION_SECONDS = 900;
    String password;
    final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    final Map<String, JSONObject> challenges = new ConcurrentHashMap<>();
    final Map<String, JSONObject> signIns = new ConcurrentHashMap<>();
    final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    final Map<String, JSONObject> pairingCodes = new ConcurrentHashMap<>();
    final List<JSONObject> pairs = new ArrayList<>();
    final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    final Map<String, JSONObject> usage = new LinkedHashMap<>();

    private static BridgeServer shared;

    BridgeServer(int port) throws Exception { server.setDispatcher(this); server.start(java.net.InetAddress.getLoopbackAddress(), port); }

    /**
     * The app reads its host settings once, when its client class loads, so the server listens on
     * the port that the setting codexconnect.bridge names (reserve() picks one before the app
     * starts). One server per class loader; each call starts a new, empty account on it.
     */
    public static synchronized BridgeServer shared() throws Exception {
        if (shared == null) shared = new BridgeServer(HttpUrl.get(System.getProperty("codexconnect.bridge")).port());
        shared.reset(); return shared;
    }

    /** Points the app's host settings at a free loopback port, for a run that has none set. */
    public static void reserve() throws Exception {
        if (System.getProperty("codexconnect.bridge") != null) return;
        int port; try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) { port = socket.getLocalPort(); }
        String url = "http://127.0.0.1:" + port;
        System.setProperty("codexconnect.bridge", url); System.setProperty("codexconnect.relay", url); System.setProperty("codexconnect.issuer", url + "/realms/app");
    }

    public synchronized void reset() {
        for (WebSocket socket : sockets.values()) socket.cancel();
        for (Map<?, ?> map : List.of(devices, sessions, challenges, signIns, accessTokens, pairingCodes, sockets, usage)) map.clear();
        pairs.clear(); password = null;
    }

    /** The bridge, relay and (under /realms/app) sign-in address. */
    public String url() { return System.getProperty("codexconnect.bridge"); }

    public void close() throws Exception { for (WebSocket socket : sockets.values()) socket.cancel(); server.shutdown(); }

    /** An access token as the sign-in gives one, for a computer that enrolls outside the phone. */
    public String accessToken() { String token = token(); accessTokens.put(token, now() + 600); return token; }

    public synchronized boolean online(String deviceId) { return sockets.containsKey(deviceId); }

    static long now() { return System.currentTimeMillis() / 1000; }
    String token() { byte[] value = new byte[24]; random.nextBytes(value); return Base64.getUrlEncoder().withoutPadding().encodeToString(value); }

    static final class Failure extends Exception { final int code; Failure(int code, String message) { super(message); this.code = code; } }

    @Override public MockResponse dispatch(RecordedRequest request) {
        try {
            String path = request.getRequestUrl().encodedPath(), method = request.getMethod();
            if (path.equals("/realms/app/protocol/openid-connect/auth")) return authorize(request.getRequestUrl());
            if (path.equals("/realms/app/protocol/openid-connect/token")) return json(200, exchange(form(request.getBody().readUtf8())));
            if (path.equals("/v1/ws")) return relay(request);
            String body = request.getBody().readUtf8();
            JSONObject input = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String bearer = request.getHeader("Authorization") == null ? "" : request.getHeader("Authorization").replaceFirst("^Bearer ", "");
            synchronized (this) { return json(200, route(method + " " + path, input, bearer)); }
        } catch (Failure failure) {
            return json(failure.code, new JSONObject(Map.of("error", failure.getMessage())));
        } catch (Exception error) {
            return json(400, new JSONObject(Map.of("error", "请求无效：" + error.getMessage())));
        }
    }

    static MockResponse json(int code, Object body) { return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString()); }

    static Map<String, String> form(String body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) { int at = pair.indexOf('='); if (at > 0) values.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8)); }
        return values;
    }

    // ---- sign-in (OAuth authorization code with PKCE) ----

    MockResponse authorize(HttpUrl url) throws Exception {
        // A real OpenID Connect authorization endpoint signs the user in before redirecting; this
        // stub issues a code at once with no login step. It also sends state= even when the
        // request had none, whereas OAuth 2.0 returns state only when it was sent.
        String redirect = url.queryParameter("redirect_uri"), challenge = url.queryParameter("code_challenge");
        if (redirect == null || challenge == null || !"S256".equals(url.queryParameter("code_challenge_method")) || !"code".equals(url.queryParameter("response_type")))
            throw new Failure(400, "登录请求无效。");
        String code = token();
        signIns.put(code, new JSONObject().put("challenge", challenge).put("redirect", redirect).put("expiresAt", now() + 120));
        String state = url.queryParameter("state");
        return new MockResponse().setResponseCode(302).setHeader("Location", redirect + "?code=" + code + "&state=" + java.net.URLEncoder.encode(state == null ? "" : state, StandardCharsets.UTF_8));
    }

    /**
     * The token endpoint here ignores grant_type and client_id, which an OAuth 2.0 server requires
     * or checks. It answers with only an access token, never a refresh or ID token.
     */
    JSONObject exchange(Map<String, String> form) throws Exception {
        JSONObject signIn = signIns.remove(form.getOrDefault("code", ""));
        if (signIn == null || signIn.getLong("expiresAt") < now() || !signIn.getString("redirect").equals(form.get("redirect_uri"))) throw new Failure(400, "invalid_grant");
        String verifier = form.getOrDefault("code_verifier", "");
        String computed = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8)));
        if (!computed.equals(signIn.getString("challenge"))) throw new Failure(400, "invalid_grant");
        return new JSONObject().put("access_token", accessToken()).put("token_type", "Bearer").put("expires_in", 600);
    }

    // ---- the bridge API ----

    JSONObject session(String bearer) throws Failure {
        JSONObject session = sessions.get(bearer);
        if (session == null || session.optLong("expiresAt") <= now()) { sessions.remove(bearer); throw new Failure(401, "会话已失效，请重新解锁。"); }
        return session;
    }

    static boolean verify(String publicKey, String text, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey)));
            Signature verifier = Signature.getInstance("SHA256withECDSA"); verifier.initVerify(key);
            verifier.update(text.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getMimeDecoder().decode(signature));
        } catch (Exception invalid) { return false; }
    }

    JSONObject challenge(String purpose, String deviceId, JSONObject extra) throws Exception {
        String id = token();
        JSONObject challenge = new JSONObject(extra.toString()).put("id", id).put("purpose", purpose).put("deviceId", deviceId).put("expiresAt", now() + 120)
            .put("signingText", "yume-codex/" + purpose + "\n" + id + "\n" + deviceId + "\n" + now());
        challenges.put(id, challenge);
        return new JSONObject().put("id", id).put("signingText", challenge.getString("signingText"));
    }

    /** The challenge, used once; it must be for purpose and unexpired. */
    JSONObject take(String id, String purpose) throws Failure {
        JSONObject challenge = challenges.remove(id);
        if (challenge == null || !challenge.optString("purpose").equals(purpose) || challenge.optLong("expiresAt") < now()) throw new Failure(400, "挑战已失效，请重试。");
        return challenge;
    }

    void checkPassword(String given) throws Failure { if (password == null || !password.equals(given)) throw new Failure(403, "程序密码错误。"); }

    JSONObject open(String deviceId) throws Exception {
        String token = token(); long expiresAt = now() + SESSION_SECONDS;
        sessions.put(token, new JSONObject().put("deviceId", deviceId).put("expiresAt", expiresAt));
        return new JSONObject().put("token", token).put("expiresAt", expiresAt).put("deviceId", deviceId);
    }

    /** The answer to call: an object, or for the listings an array. */
    Object route(String call, JSONObject input, String bearer) throws Exception {
        switch (call) {
            case "POST /v1/enrollment/challenge": {
                Long access = accessTokens.get(bearer);
                if (access == null || access < now()) throw new Failure(401, "账号登录已失效，请重新绑定。");
                if (!input.optString("platform").matches("android|windows") || input.optString("publicKey").isEmpty()) throw new Failure(400, "设备信息无效。");
                return challenge("enroll", "", new JSONObject().put("name", input.optString("name")).put("platform", input.getString("platform")).put("publicKey", input.getString("publicKey")));
            }
            case "POST /v1/enrollment/complete": {
                if (accessTokens.remove(bearer) == null) throw new Failure(401, "账号登录已失效，请重新绑定。");
                JSONObject challenge = take(input.optString("challengeId"), "enroll");
                if (!verify(challenge.getString("publicKey"), challenge.getString("signingText"), input.optString("signature"))) throw new Failure(403, "设备签名无效。");
                String given = input.optString("password");
                if (password == null) {
                    if (given.length() < 12 || given.length() > 256) throw new Failure(400, "请输入 12–256 字符的共享程序密码。");
                    password = given;
                } else checkPassword(given);
                String id = "dev-" + token().substring(0, 12);
                devices.put(id, new JSONObject().put("id", id).put("name", challenge.optString("name")).put("platform", challenge.getString("platform"))
                    .put("role", challenge.getString("platform").equals("windows") ? "host" : "controller").put("publicKey", challenge.getString("publicKey")));
                return open(id);
            }
            case "POST /v1/unlock/challenge": {
                if (!devices.containsKey(input.optString("deviceId"))) throw new Failure(404, "设备未绑定。");
                return challenge("unlock", input.getString("deviceId"), new JSONObject());
            }
            case "POST /v1/unlock": {
                JSONObject challenge = take(input.optString("challengeId"), "unlock"), device = devices.get(challenge.getString("deviceId"));
                if (device == null) throw new Failure(404, "设备未绑定。");
                if (input.optString("mode").equals("password")) {
                    if (!verify(device.getString("publicKey"), challenge.getString("signingText"), input.optString("signature"))) throw new Failure(403, "设备签名无效。");
                    checkPassword(input.optString("password"));
                } else if (input.optString("mode").equals("biometric")) {
                    if (device.optString("biometricKey").isEmpty()) throw new Failure(403, "指纹快捷解锁未启用，请使用密码解锁。");
                    if (!verify(device.getString("biometricKey"), challenge.getString("signingText"), input.optString("signature"))) throw new Failure(403, "指纹签名无效。");
                } else throw new Failure(400, "解锁方式无效。");
                return open(device.getString("id"));
            }
            case "POST /v1/device/biometric": {
                JSONObject session = session(bearer), challenge = take(input.optString("challengeId"), "unlock"), device = devices.get(session.getString("deviceId"));
                if (!challenge.getString("deviceId").equals(device.getString("id"))) throw new Failure(403, "挑战不属于此设备。");
                String key = input.optString("publicKey"), text = challenge.getString("signingText") + "\nbiometric-key:" + hex(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)));
                if (!verify(device.getString("publicKey"), text, input.optString("signature"))) throw new Failure(403, "设备签名无效。");
                if (!verify(key, text, input.optString("biometricSignature"))) throw new Failure(403, "指纹签名无效。");
                checkPassword(input.optString("password"));
                device.put("biometricKey", key);
                return new JSONObject();
            }
            case "POST /v1/password": {
                session(bearer); checkPassword(input.optString("currentPassword"));
                String next = input.optString("newPassword");
                if (next.length() < 12 || next.length() > 256) throw new Failure(400, "新密码需为 12–256 字符。");
                password = next;
                for (JSONObject device : devices.values()) device.remove("biometricKey");
                return new JSONObject();
            }
            case "POST /v1/lock": {
                session(bearer); sessions.remove(bearer);
                return new JSONObject();
            }
            case "GET /v1/pairs": {
                String self = session(bearer).getString("deviceId");
                JSONArray listed = new JSONArray();
                for (JSONObject pair : pairs) {
                    String peer = pair.getString("a").equals(self) ? pair.getString("b") : pair.getString("b").equals(self) ? pair.getString("a") : null;
                    if (peer == null) continue;
                    JSONObject device = devices.get(peer);
                    listed.put(new JSONObject().put("id", pair.getString("id")).put("peerId", peer).put("peerName", device.optString("name")).put("peerPlatform", device.getString("platform"))
                        .put("peerRole", device.getString("role")).put("peerPublicKey", device.getString("publicKey")).put("createdAt", pair.getLong("createdAt")));
                }
                return listed;
            }
            case "POST /v1/pairing/code": {
                String self = session(bearer).getString("deviceId");
                if (!devices.get(self).getString("role").equals("host")) throw new Failure(403, "只有被控电脑可以生成配对码。");
                String code = String.format("%06d", random.nextInt(1_000_000));
                pairingCodes.put(code, new JSONObject().put("deviceId", self).put("expiresAt", now() + 600));
                return new JSONObject().put("code", code).put("expiresAt", now() + 600);
            }
            case "POST /v1/pairing/join": {
                String self = session(bearer).getString("deviceId");
                JSONObject code = pairingCodes.remove(input.optString("code"));
                if (code == null || code.getLong("expiresAt") < now()) throw new Failure(400, "配对码无效或已过期。");
                String host = code.getString("deviceId");
                for (JSONObject pair : pairs) if ((pair.getString("a").equals(self) && pair.getString("b").equals(host))) return new JSONObject().put("id", pair.getString("id"));
                String id = "pair-" + token().substring(0, 12);
                pairs.add(new JSONObject().put("id", id).put("a", self).put("b", host).put("createdAt", now()));
                return new JSONObject().put("id", id);
            }
            case "POST /v1/connection/challenge": {
                return challenge("connect", session(bearer).getString("deviceId"), new JSONObject().put("token", bearer));
            }
            case "POST /v1/usage": {
                String self = session(bearer).getString("deviceId");
                usage.put(self, new JSONObject().put("email", input.optString("email")).put("plan", input.optString("plan")).put("deviceName", devices.get(self).optString("name"))
                    .put("receivedAt", now()).put("snapshot", input.getJSONObject("snapshot")));
                return new JSONObject();
            }
            case "GET /v1/usage": {
                session(bearer);
                return new JSONArray(usage.values());
            }
            default: throw new Failure(404, "未知接口。");
        }
    }

    static String hex(byte[] value) { StringBuilder out = new StringBuilder(); for (byte item : value) out.append(String.format("%02x", item & 0xff)); return out.toString(); }

    // ---- relay ----

    MockResponse relay(RecordedRequest request) throws Exception {
        String bearer = String.valueOf(request.getHeader("Authorization")).replaceFirst("^Bearer ", "");
        String deviceId;
        synchronized (this) {
            JSONObject session = session(bearer);
            JSONObject challenge = take(String.valueOf(request.getHeader("X-Bridge-Challenge")), "connect");
            deviceId = session.getString("deviceId");
            if (!challenge.getString("deviceId").equals(deviceId) || !challenge.getString("token").equals(bearer)
                || !verify(devices.get(deviceId).getString("publicKey"), challenge.getString("signingText"), String.valueOf(request.getHeader("X-Bridge-Signature"))))
                throw new Failure(403, "连接签名无效。");
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket socket, Response response) {
                WebSocket old = sockets.put(deviceId, socket); if (old != null) old.close(1000, "replaced");
            }
            @Override public void onMessage(WebSocket socket, String text) { forward(deviceId, socket, text, bearer); }
            @Override public void onClosed(WebSocket socket, int code, String reason) { sockets.remove(deviceId, socket); }
            @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(1000, null); sockets.remove(deviceId, socket); }
            @Override public void onFailure(WebSocket socket, Throwable failure, Response response) { sockets.remove(deviceId, socket); }
        });
    }

    void forward(String from, WebSocket socket, String text, String bearer) {
        try {
            synchronized (this) { session(bearer); }
            JSONObject envelope = new JSONObject(text);
            if (!envelope.optString("from").equals(from)) throw new Failure(403, "发送方不符。");
            String to = envelope.optString("to");
            boolean paired = false;
            synchronized (this) { for (JSONObject pair : pairs) paired |= (pair.getString("a").equals(from) && pair.getString("b").equals(to)) || (pair.getString("b").equals(from) && pair.getString("a").equals(to)); }
            WebSocket target = sockets.get(to);
            if (!paired || target == null) throw new Failure(404, paired ? "接收方不在线。" : "接收方未与本设备配对。");
            target.send(text);
        } catch (Failure failure) {
            if (failure.code == 401) { socket.close(4001, "会话已失效"); return; }
            socket.send(new JSONObject(Map.of("type", "relay.error", "message", failure.getMessage())).toString());
        } catch (Exception error) {
            socket.send(new JSONObject(Map.of("type", "relay.error", "message", "消息格式无效。")).toString());
        }
    }
}
