/*
 * Links this phone to a relay service: it enrolls through an OAuth authorization-code flow with
 * PKCE, unlocks with a password or a biometric signature to get a session token, and exchanges
 * end-to-end encrypted messages with paired computers over a WebSocket. Blocking HTTP work runs on
 * the work pool, and results reach the UI through event(), which posts to the main-thread
 * listener. open() installs a session and starts the relay connection; invalidate() tears all
 * session state down again. Outgoing RPCs park a future under a request id that receive()
 * completes when the same peer replies.
 */
package com.aldetix.codexconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class BridgeClient {
    /**
     * Both endpoints can be overridden with JVM system properties; otherwise the literal defaults
     * apply.
     */
    static final String BASE = System.getProperty("codexconnect.bridge", "https://bridge.example");
    static final String ISSUER = System.getProperty("codexconnect.issuer", "https://auth.example/realms/app");
    /**
     * The same redirect string is sent in the authorize URL and the token exchange, and
     * accountCallback compares against it exactly, so all three must stay identical.
     */
    static final String CALLBACK = "com.aldetix.codexconnect:/oauth";
    final Context context; final SharedPreferences prefs;
    /**
     * An unbounded cached pool, so blocking HTTP calls and 180-second RPC waits do not queue
     * behind each other.
     */
    final ExecutorService work = Executors.newCachedThreadPool();
    final ExecutorService incoming = Executors.newSingleThreadExecutor();
    /**
     * Guarded by synchronizing on the map itself; keys are "pairingId|peerPublicKey", so a rotated
     * peer key gets a fresh entry.
     */
    private final Map<String, byte[]> pairKeys = new HashMap<>();
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The ping interval keeps the relay WebSocket alive.
     */
    final OkHttpClient http = new OkHttpClient.Builder().connectTimeout(20,TimeUnit.SECONDS).readTimeout(35,TimeUnit.SECONDS).pingInterval(20,TimeUnit.SECONDS).build();
    final RelayConnection connection = new RelayConnection(this);
    final ConversationRootGrants rootGrants = new ConversationRootGrants();
    final Payloads payloads = new Payloads();
    /**
     * An empty session means locked; unlocked() also requires expiresAt to be later than
     * Crypto.now().
     */
    volatile String session = ""; volatile long expiresAt; volatile JSONArray pairs = new JSONArray();
    volatile Consumer<JSONObject> listener; volatile MainActivity activity; volatile WebSocket socket;
    volatile ChatSelection chatSelection;
    record ChatSelection(String deviceId, String computerId, String threadId, boolean archived) {}
    /**
     * Pending RPC futures by request id; connectionInterrupted and invalidate fail them, and
     * rpcTo's finally removes them.
     */
    private final ConcurrentHashMap<String, CompletableFuture<JSONObject>> calls = new ConcurrentHashMap<>();
    /**
     * Envelope ids already accepted, kept until their expiry so replays are dropped.
     */
    private final ConcurrentHashMap<String, Long> seen = new ConcurrentHashMap<>(); // value is envelope expiry
    /**
     * The peer each request id was sent to; receive() accepts an rpc.result only from that peer.
     */
    private final ConcurrentHashMap<String, String> callPeers = new ConcurrentHashMap<>();
    /**
     * These hold the PKCE verifier, OAuth state and shared password between bind() and
     * accountCallback(); accountCallback clears the verifier and password whatever the outcome.
     */
    private String verifier, oauthState, enrollPassword;

    BridgeClient(Context context) { this.context = context; prefs = context.getSharedPreferences("bridge", Context.MODE_PRIVATE); }
    String deviceId() { return prefs.getString("deviceId", ""); }
    boolean unlocked() { return !session.isEmpty() && expiresAt > Crypto.now(); }
    /**
     * Takes alternating keys and values, e.g. obj("a", 1, "b", 2) gives {"a":1,"b":2}; an odd
     * count throws ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
     */
    JSONObject obj(Object... values) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i=0;i<values.length;i+=2) object.put((String)values[i], values[i+1]);
        return object;
    }
    void event(String type, Object payload) {
        // The object is built on the caller's thread but the listener is read on the main thread
        // at delivery time; a JSONException drops the event silently.
        try { JSONObject object = obj("type", type, "payload", payload); main.post(() -> { Consumer<JSONObject> current = listener; if (current != null) current.accept(object); }); } catch (JSONException e) { }
    }
    /**
     * Futures are failed but left in the map; rpcTo's finally removes them.
     */
    void connectionInterrupted() {
        for (CompletableFuture<JSONObject> future : calls.values()) {
            future.completeExceptionally(new IOException("连接中断，操作结果尚未确认；恢复后请刷新，勿重复执行命令。"));
        }
    }
    /**
     * A null message falls back to a generic failure text.
     */
    void error(Exception exception) { event("error", exception.getMessage() == null ? "操作失败。" : exception.getMessage()); }

    /**
     * GET and DELETE carry no body; any other method sends the JSON body, or "{}" when body is
     * null.
     */
    Object api(String method, String path, JSONObject body, String token) throws Exception {
        Request.Builder builder = new Request.Builder().url(BASE + path);
        if (token != null && !token.isEmpty()) builder.header("Authorization", "Bearer " + token);
        if (method.equals("GET")) builder.get();
        else if (method.equals("DELETE")) builder.delete();
        else builder.method(method, RequestBody.create(body == null ? "{}" : body.toString(), MediaType.get("application/json; charset=utf-8")));
        try (Response response = http.newCall(builder.build()).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            // An empty response becomes an empty JSONObject; otherwise the result may be an object
            // or an array, so callers cast.
            Object value = text.isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue();
            if (!response.isSuccessful()) {
                // A 401 or 403 ends the local session only when the request used the current
                // session token, so enrollment calls made with an OAuth access token never lock
                // the app.
                if ((response.code() == 401 || response.code() == 403)
                    && token != null && !session.isEmpty() && token.equals(session)) invalidate();
                // The server's "error" field is preferred; a non-object body or a missing field
                // yields a message with the status code.
                throw new IOException(value instanceof JSONObject object ? object.optString("error", "服务请求失败（" + response.code() + "）。") : "服务请求失败（" + response.code() + "）。");
            }
            return value;
        }
    }
    /**
     * Casts to JSONObject, so an array response throws ClassCastException.
     */
    JSONObject post(String path, JSONObject body) throws Exception { return (JSONObject)api("POST", path, body, session); }

    void bind(String password, Activity activity) {
        work.execute(() -> {
            try {
                // Length is checked before any identity or OAuth state is created.
                if (password.length() < 12 || password.length() > 256) throw new Exception("请输入 12–256 字符的共享程序密码。");
                Crypto.ensureIdentity(); oauthState = Crypto.token(); verifier = Crypto.token();
                enrollPassword = password;
                // The PKCE S256 challenge: SHA-256 of the verifier bytes, encoded as unpadded,
                // unwrapped URL-safe Base64.
                MessageDigest digest = MessageDigest.getInstance("SHA-256"); String challenge = Base64.encodeToString(digest.digest(Crypto.bytes(verifier)), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                Uri uri = Uri.parse(ISSUER + "/protocol/openid-connect/auth").buildUpon()
                    .appendQueryParameter("client_id", "your-client-id").appendQueryParameter("redirect_uri", CALLBACK).appendQueryParameter("response_type", "code")
                    .appendQueryParameter("scope", "profile codex.devices").appendQueryParameter("code_challenge", challenge).appendQueryParameter("code_challenge_method", "S256")
                    .appendQueryParameter("state", oauthState).build();
                // startActivity is posted to the main looper because this lambda runs on the work
                // pool.
                main.post(() -> activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)));
            } catch (Exception exception) { enrollPassword = null; error(exception); }
        });
    }
    void accountCallback(Uri uri) {
        work.execute(() -> { try {
            // Query and fragment are stripped so only scheme and path are compared with CALLBACK.
            String base = uri.buildUpon().clearQuery().fragment(null).build().toString();
            String expected = oauthState;
            if (!CALLBACK.equals(base) || expected == null || !expected.equals(uri.getQueryParameter("state")) || uri.getQueryParameter("code") == null)
                throw new Exception("登录回调失效，请重新绑定。");
            // The state is cleared once accepted, so a second delivery of the same callback fails
            // the state check.
            String code = uri.getQueryParameter("code"); oauthState = null;
            FormBody form = new FormBody.Builder().add("grant_type", "authorization_code").add("client_id", "your-client-id")
                .add("redirect_uri", CALLBACK).add("code", code).add("code_verifier", verifier).build();
            JSONObject token;
            // Exchanges the code plus the PKCE verifier at the issuer's token endpoint with a
            // form-encoded POST.
            try (Response response = http.newCall(new Request.Builder().url(ISSUER + "/protocol/openid-connect/token").post(form).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) throw new Exception("Account 授权码交换失败。");
                token = new JSONObject(response.body().string());
            }
            String access = token.getString("access_token"), identity = Crypto.publicKey(Crypto.IDENTITY);
            // The server issues a challenge for this device's identity public key; signing its
            // signingText proves possession of the private key.
            JSONObject challenge = (JSONObject)api("POST", "/v1/enrollment/challenge", obj("name", Build.MANUFACTURER + " " + Build.MODEL, "platform", "android", "publicKey", identity), access);
            // The signed challenge and the shared password complete enrollment, and the response
            // is opened as a new session.
            open((JSONObject)api("POST", "/v1/enrollment/complete", obj("challengeId", challenge.getString("id"), "signature", Crypto.sign(challenge.getString("signingText")), "password", enrollPassword), access));
        } catch (Exception exception) { error(exception); } finally { verifier = null; enrollPassword = null; } });
    }
    /**
     * Password unlock signs a fresh server challenge with the identity key, so the password alone
     * is not enough.
     */
    void unlock(String password) {
        work.execute(() -> { try {
            Crypto.ensureIdentity(); JSONObject challenge = post("/v1/unlock/challenge", obj("deviceId", deviceId()));
            open(post("/v1/unlock", obj("challengeId", challenge.getString("id"), "signature", Crypto.sign(challenge.getString("signingText")), "mode", "password", "password", password)));
        } catch (Exception exception) { error(exception); }});
    }
    void biometricUnlock(MainActivity activity) {
        work.execute(() -> { try {
            JSONObject challenge = post("/v1/unlock/challenge", obj("deviceId", deviceId()));
            // The biometric prompt signs signingText, and its callback returns to the work pool
            // before the network call.
            activity.biometric(challenge.getString("signingText"), signature -> work.execute(() -> { try {
                open(post("/v1/unlock", obj("challengeId", challenge.getString("id"), "signature", signature, "mode", "biometric")));
            } catch (Exception exception) { error(exception); }}));
        } catch (Exception exception) { error(exception); }});
    }
    void enableBiometric(String password, MainActivity activity) {
        work.execute(() -> { try {
            require(); Crypto.createBiometric(); String key = Crypto.publicKey(Crypto.BIOMETRIC);
            JSONObject challenge = post("/v1/unlock/challenge", obj("deviceId", deviceId()));
            // Appending the hash of the new biometric public key binds that key to this challenge
            // in both the device signature and the biometric signature.
            String text = challenge.getString("signingText") + "\nbiometric-key:" + Crypto.hash(key);
            String deviceSignature = Crypto.sign(text);
            activity.biometric(text, signature -> work.execute(() -> { try {
                post("/v1/device/biometric", obj("challengeId", challenge.getString("id"), "signature", deviceSignature, "publicKey", key, "biometricSignature", signature, "password", password));
                event("notice", "指纹快捷解锁已启用。");
            } catch (Exception exception) { error(exception); }}));
        } catch (Exception exception) { error(exception); }});
    }
    void require() throws Exception { if (!unlocked()) throw new Exception("请先解锁程序。"); }
    private void open(JSONObject response) throws Exception {
        // Any existing session is locked on the server first; a failure is ignored because
        // invalidate() below clears it locally anyway.
        if (unlocked()) try { post("/v1/lock", new JSONObject()); } catch (Exception ignored) { /* best effort */ }
        invalidate();
        session = response.getString("token"); expiresAt = response.getLong("expiresAt");
        prefs.edit().putString("deviceId", response.getString("deviceId")).apply();
        // The relay connection and the foreground service start only after the token and device id
        // are stored.
        connection.start(); main.post(() -> context.startForegroundService(new Intent(context, ConnectionService.class)));
        event("state", true);
        try { refreshPairs(); } catch (Exception pairRefreshError) {
            // The session is already open; a failed pair refresh only yields a notice.
            if (unlocked()) event("notice", "连接恢复后将重新读取设备清单。");
        }
    }
    /**
     * Pins each peer's public key on first sight. If a stored key differs, the method throws
     * before editor.apply(), so neither the keys nor pairs are replaced.
     */
    void refreshPairs() throws Exception {
        require(); JSONArray listed = (JSONArray)api("GET", "/v1/pairs", null, session);
        SharedPreferences.Editor editor = prefs.edit();
        for (int i=0;i<listed.length();i++) {
            JSONObject item = listed.getJSONObject(i); String peer = item.getString("peerId"), key = item.getString("peerPublicKey");
            String remembered = prefs.getString("peer.key." + peer, null);
            if (remembered != null && !remembered.equals(key)) throw new Exception("已绑定电脑公钥发生变化，请核对后重新绑定。");
            editor.putString("peer.key." + peer, key);
        }
        // Cache entries for pairings or keys no longer listed are zeroed before the new list
        // becomes visible.
        editor.apply(); prunePairKeys(listed); pairs = listed;
        String remembered = selectedComputer();
        // If the persisted target vanished from the list, pending calls are failed and root grants
        // dropped before listeners hear of the revocation.
        if (!remembered.isEmpty() && pair(remembered) == null) {
            connectionInterrupted(); rootGrants.clear(); event("target.revoked", remembered);
        }
        event("pairs", pairs);
    }
    JSONObject pair(String peerId) throws Exception {
        for (int i=0;i<pairs.length();i++) {
            JSONObject item = pairs.getJSONObject(i);
            if (item.getString("peerId").equals(peerId)) return item;
        }
        return null;
    }
    String selectedComputer() { return prefs.getString("targetDeviceId", ""); }
    boolean host(JSONObject item) {
        // A missing peerRole counts as "host"; the platform must be exactly "windows".
        return item.optString("peerPlatform").equals("windows") && item.optString("peerRole", "host").equals("host");
    }
    /** Resolves the selected Windows host, or the only one if none is selected. It never chooses arbitrarily among several devices. */
    String computer() throws Exception {
        // After invalidate() the list is empty, so the first call refreshes it (and throws if
        // locked).
        if (pairs.length() == 0) refreshPairs();
        String selected = selectedComputer();
        if (!selected.isEmpty()) {
            JSONObject item = pair(selected);
            if (item == null || !host(item)) throw new Exception("所选被控端授权已撤销，请在设备页重新选择。");
            return selected;
        }
        // With no selection, exactly one Windows host is required: e.g. [host A, android B]
        // selects and persists A, while two hosts or none throw.
        JSONObject match = null;
        for (int i=0;i<pairs.length();i++) {
            JSONObject item = pairs.getJSONObject(i);
            if (!host(item)) continue;
            if (match != null) throw new Exception("存在多台被控电脑，请在设备页选择目标。");
            match = item;
        }
        if (match == null) throw new Exception("请在被控电脑的设备页勾选授权此手机，再刷新绑定清单。");
        String id = match.getString("peerId");
        prefs.edit().putString("targetDeviceId", id).apply();
        return id;
    }
    void selectComputer(String id) throws Exception {
        // Switching is refused while any RPC is pending, so a reply cannot be attributed to the
        // wrong target.
        require(); if (!calls.isEmpty()) throw new Exception("请等待当前请求完成后再切换被控端。");
        refreshPairs(); JSONObject item = pair(id); if (item == null || !host(item)) throw new Exception("此被控端尚未授权当前手机。");
        // Reselecting the current target returns early and keeps its root grants.
        if (id.equals(selectedComputer())) return;
        rootGrants.clear();
        prefs.edit().putString("targetDeviceId", id).apply(); event("target.changed", id);
    }
    private byte[] cachedPairKey(JSONObject item) throws Exception {
        String cacheKey = item.getString("id") + "|" + item.getString("peerPublicKey");
        synchronized (pairKeys) {
            // require() is checked under the same lock clearPairKeys takes, so no key is derived
            // and cached once the session is gone.
            require(); byte[] key = pairKeys.get(cacheKey);
            if (key == null) { key = Crypto.pairKey(item.getString("peerPublicKey"), item.getString("id")); pairKeys.put(cacheKey, key); }
            // A copy is returned so callers can zero theirs without erasing the cached key.
            return key.clone();
        }
    }
    private void clearPairKeys() {
        // Key bytes are zeroed before the references are dropped.
        synchronized (pairKeys) { for (byte[] key : pairKeys.values()) Arrays.fill(key, (byte)0); pairKeys.clear(); }
    }
    private void prunePairKeys(JSONArray listed) throws Exception {
        Set<String> live = new HashSet<>();
        for (int i=0;i<listed.length();i++) {
            JSONObject item = listed.getJSONObject(i);
            live.add(item.getString("id") + "|" + item.getString("peerPublicKey"));
        }
        synchronized (pairKeys) {
            Iterator<Map.Entry<String, byte[]>> iterator = pairKeys.entrySet().iterator();
            while (iterator.hasNext()) { var entry = iterator.next(); if (!live.contains(entry.getKey())) { Arrays.fill(entry.getValue(), (byte)0); iterator.remove(); } }
        }
    }
    void send(String to, JSONObject payload) throws Exception {
        // An unknown peer triggers one list refresh before giving up.
        require(); connection.awaitReady(); JSONObject item = pair(to); if (item == null) { refreshPairs(); item = pair(to); }
        if (item == null) throw new Exception("目标设备未绑定。");
        byte[] key = cachedPairKey(item);
        try {
        // Each chunk from Payloads.split is encrypted separately with the same key; if a send
        // fails midway, earlier chunks have already gone out.
        for (JSONObject part : Payloads.split(payload)) { JSONObject envelope = Crypto.encrypt(key, deviceId(), to, part);
            if (socket == null || !socket.send(envelope.toString())) throw new Exception("中转连接不可用。"); }
        } finally { Arrays.fill(key, (byte)0); }
    }
    void receive(String text) {
        try {
            // Messages arriving while locked are dropped without an error event.
            if (!unlocked()) return;
            // Raw text over 700,000 characters is rejected before any JSON parsing.
            if (text.length() > 700_000) throw new Exception("消息过大。");
            JSONObject envelope = new JSONObject(text);
            if (envelope.optString("type").equals("relay.error")) { event("error", envelope.optString("message")); return; }
            if (!envelope.getString("to").equals(deviceId())) return;
            // Expired ids are purged first; if 4096 unexpired ids remain, new envelopes are
            // dropped until some expire.
            String id = envelope.getString("id"); long now = Crypto.now(); seen.entrySet().removeIf(entry -> entry.getValue() < now);
            if (seen.containsKey(id) || seen.size() > 4096) return;
            JSONObject item = pair(envelope.getString("from")); if (item == null) { refreshPairs(); item = pair(envelope.getString("from")); }
            if (item == null) return;
            byte[] key = cachedPairKey(item); JSONObject payload;
            try { payload = Crypto.decrypt(key, envelope); } finally { Arrays.fill(key, (byte)0); }
            // The id is recorded only after decryption succeeds, so an envelope that fails to
            // decrypt cannot block a genuine one with the same id; putIfAbsent also catches two
            // threads racing past the containsKey check.
            if (seen.putIfAbsent(id, envelope.getLong("expiresAt")) != null) return;
            // Payloads.accept returns null while a split message is still incomplete.
            payload = payloads.accept(envelope.getString("from"), payload); if (payload == null) return;
            String type = payload.optString("type");
            if (type.equals("rpc.result")) {
                String requestId = payload.getString("requestId");
                if (!envelope.getString("from").equals(callPeers.get(requestId))) return;
                CompletableFuture<JSONObject> pending = calls.remove(requestId); if (pending != null) pending.complete(payload);
            } else if (type.equals("tool.request")) {
                MainActivity current = activity;
                // Tool requests are handed over only while the activity is in the foreground;
                // otherwise the sender gets a failed tool.result.
                if (current != null && current.foreground) current.toolRequest(payload, envelope.getString("from"));
                else send(envelope.getString("from"), obj("type", "tool.result", "requestId", payload.getString("requestId"), "success", false, "error", "请在手机前台打开 App 后重试。"));
            } else if (envelope.getString("from").equals(computer())) { payload.put("_bridgePeer", envelope.getString("from")); event(type, payload); }
        } catch (Exception exception) { error(exception); }
    }
    JSONObject rpc(String method, JSONObject params) throws Exception {
        return rpcTo(computer(), method, params);
    }
    JSONObject rpcTo(String to, String method, JSONObject params) throws Exception {
        // A random UUID without dashes gives a 32-character hex request id.
        String requestId = UUID.randomUUID().toString().replace("-", "");
        // The future and its peer are registered before sending, so a fast reply cannot arrive
        // before they exist.
        CompletableFuture<JSONObject> future = new CompletableFuture<>(); calls.put(requestId, future); callPeers.put(requestId, to);
        try {
            send(to, obj("type", "rpc.request", "requestId", requestId, "method", method, "params", params));
            // Waits up to 180 seconds, throwing TimeoutException after that; a reply with an
            // "error" field becomes an exception.
            JSONObject result = future.get(180, TimeUnit.SECONDS); if (result.has("error")) throw new Exception(result.getString("error")); return result;
        } finally { calls.remove(requestId); callPeers.remove(requestId); }
    }
    JSONObject codex(String method, JSONObject params) throws Exception {
        // Wraps the method and params in a codex.rpc call to the target computer and returns only
        // the reply's "result" object.
        return rpc("codex.rpc", obj("method", method, "params", params)).getJSONObject("result");
    }
    void join(String code) {
        // The code is trimmed, then the pair list is refreshed so the new computer shows up at
        // once.
        work.execute(() -> { try { post("/v1/pairing/join", obj("code", code.trim())); refreshPairs(); event("notice", "设备已绑定，可以读取电脑会话。"); } catch (Exception exception) { error(exception); } });
    }
    void invalidate() {
        // Clearing session first makes unlocked() false, so receive() and cachedPairKey stop
        // working before the keys and socket are torn down.
        session = ""; connection.stop(); rootGrants.clear(); payloads.clear(); clearPairKeys(); expiresAt = 0; WebSocket current = socket; socket = null;
        if (current != null) current.cancel(); pairs = new JSONArray();
        // Pending calls fail immediately instead of waiting out their 180-second timeout.
        for (CompletableFuture<JSONObject> future : calls.values()) future.completeExceptionally(new IOException("程序授权已失效，请重新解锁。"));
        context.stopService(new Intent(context, ConnectionService.class)); event("state", false);
    }
    /**
     * The server lock is best effort; invalidate() runs in finally, so the app always ends locked.
     */
    void lock() { work.execute(() -> { try { if (unlocked()) post("/v1/lock", new JSONObject()); } catch (Exception ignored) {} finally { invalidate(); } }); }
    void changePassword(String oldPassword, String newPassword) {
        work.execute(() -> { try {
            post("/v1/password", obj("currentPassword", oldPassword, "newPassword", newPassword));
            // lock() queues its own task, so the notice is posted before the local session ends.
            event("notice", "密码已修改，请各设备重新解锁并启用快捷解锁。"); lock();
        } catch (Exception exception) { error(exception); }});
    }
}
