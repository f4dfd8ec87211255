/*
 * Acts as the computer side of the encrypted relay for tests. The constructor generates a P-256
 * key and signs an enrollment challenge with it. It then signs a connection challenge, opens a
 * WebSocket, and waits for the bridge to report this device online, for at most 100 waits of up to
 * 50 ms each. Each incoming frame goes to a thread pool, where it is decrypted with the sender's
 * pair key and rebuilt from payload.part pieces if it was split. The result is either kept in
 * replies or answered through handle and codex, which share the conversation, prompt and usage
 * maps, mostly under the object's lock. A started turn runs on the pool and broadcasts codex.event
 * frames to each online paired phone, waiting pace milliseconds between deltas so that interrupt,
 * hold and steer can act; it then records usage, uploads a snapshot and starts the next queued
 * message. Errors in receiving, broadcasting or running a turn are printed to standard error
 * rather than thrown.
 */
package com.aldetix.codexconnect.stubs;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the paired Windows computer running Codex. It enrolls with the bridge stand-in as
 * a "windows" host with its own EC key, offers a pairing code, derives each pair's key as the
 * phone does on its side, and answers the phone's encrypted requests over the relay from an
 * in-memory store of conversations. Its agent is plain: a turn streams back a reply made from the
 * user's text. It can be told to raise an approval, a question or a file request, and it keeps
 * the answers it gets.
 */
public final class Computer {
    final BridgeServer bridge;
    final OkHttpClient http = new OkHttpClient.Builder().readTimeout(0, TimeUnit.SECONDS).build();
    final ExecutorService work = Executors.newCachedThreadPool();
    final KeyPair key;
    final String name;
    String deviceId, session;
    volatile WebSocket socket;
    volatile JSONArray pairs = new JSONArray();
    final Map<String, byte[]> pairKeys = new ConcurrentHashMap<>();
    final Map<String, String[]> parts = new ConcurrentHashMap<>();
    final AtomicInteger serial = new AtomicInteger();
    final Map<String, Conversation> threads = new LinkedHashMap<>();
    final Map<String, JSONObject> approvals = new LinkedHashMap<>(), questions = new LinkedHashMap<>();
    /** What came back: approval decisions, question answers and tool results, by request id. */
    public final Map<String, JSONObject> replies = new ConcurrentHashMap<>();
    final Map<String, byte[]> images = new ConcurrentHashMap<>();
    final List<JSONObject> usage = new ArrayList<>();
    long orderVersion;
    /** Milliseconds between the deltas of a reply. */
    public volatile long pace = 80;
    /** While set, every request is answered with this error. */
    public volatile String refusal;
    /** While set, a running turn waits after its first delta until release() or an interrupt. */
    volatile boolean hold;

    static final class Conversation {
        String id, name, preview = "", activeTurn = "", steer = "";
        long createdAt, updatedAt, activityAt;
        boolean archived, pinned, interrupted;
        final List<JSONObject> items = new ArrayList<>();
        final List<JSONObject> queue = new ArrayList<>();
    }

    /** Enrolls with the account's shared program password, unlocks and connects to the relay. */
    public Computer(BridgeServer bridge, String password, String name) throws Exception {
        this.bridge = bridge; this.name = name;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC"); generator.initialize(new ECGenParameterSpec("secp256r1"));
        key = generator.generateKeyPair();
        String access = bridge.accessToken(), publicKey = b64(key.getPublic().getEncoded());
        JSONObject challenge = call("POST", "/v1/enrollment/challenge", new JSONObject().put("name", name).put("platform", "windows").put("publicKey", publicKey), access);
        JSONObject opened = call("POST", "/v1/enrollment/complete", new JSONObject().put("challengeId", challenge.getString("id"))
            .put("signature", sign(challenge.getString("signingText"))).put("password", password), access);
        deviceId = opened.getString("deviceId"); session = opened.getString("token");
        connect();
    }

    public String deviceId() { return deviceId; }

    public void close() { WebSocket current = socket; if (current != null) current.cancel(); work.shutdownNow(); }

    /** A fresh pairing code, as the computer's devices page shows it. */
    public String pairingCode() throws Exception { return call("POST", "/v1/pairing/code", new JSONObject(), session).getString("code"); }

    JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
        Request.Builder builder = new Request.Builder().url(bridge.url() + path).header("Authorization", "Bearer " + token);
        if (method.equals("GET")) builder.get(); else builder.method(method, RequestBody.create(body.toString(), MediaType.get("application/json")));
        try (Response response = http.newCall(builder.build()).execute()) {
            String text = response.body().string();
            if (!response.isSuccessful()) throw new IllegalStateException(text);
            return text.startsWith("[") ? new JSONObject().put("data", new JSONArray(text)) : new JSONObject(text);
        }
    }

    void connect() throws Exception {
        JSONObject challenge = call("POST", "/v1/connection/challenge", new JSONObject(), session);
        Object ready = new Object();
        socket = http.newWebSocket(new Request.Builder().url(bridge.url() + "/v1/ws").header("Authorization", "Bearer " + session)
            .header("X-Bridge-Challenge", challenge.getString("id")).header("X-Bridge-Signature", sign(challenge.getString("signingText"))).build(), new WebSocketListener() {
            @Override public void onOpen(WebSocket current, Response response) { synchronized (ready) { ready.notifyAll(); } }
            @Override public void onMessage(WebSocket current, String text) { work.execute(() -> receive(text)); }
        });
        for (int tries = 0; tries < 100 && !bridge.online(deviceId); tries++) synchronized (ready) { ready.wait(50); }
    }

    // ---- keys and envelopes, built as the phone builds them ----

    static String b64(byte[] value) { return Base64.getEncoder().encodeToString(value); }

    String sign(String text) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA"); signer.initSign(key.getPrivate());
        signer.update(text.getBytes(StandardCharsets.UTF_8)); return b64(signer.sign());
    }

    JSONObject pair(String peer) throws Exception {
        for (int attempt = 0; attempt < 2; attempt++) {
            for (int index = 0; index < pairs.length(); index++) if (pairs.getJSONObject(index).getString("peerId").equals(peer)) return pairs.getJSONObject(index);
            pairs = call("GET", "/v1/pairs", new JSONObject(), session).getJSONArray("data");
        }
        throw new IllegalStateException("not paired with " + peer);
    }

    /** ECDH with the computer's key, then HMAC-SHA256 extract with the pair id and one expand block. */
    byte[] pairKey(JSONObject pair) throws Exception {
        return pairKeys.computeIfAbsent(pair.getString("id") + "|" + pair.getString("peerPublicKey"), ignored -> {
            try {
                KeyAgreement agreement = KeyAgreement.getInstance("ECDH"); agreement.init(key.getPrivate());
                agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(pair.getString("peerPublicKey")))), true);
                Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(pair.getString("id").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                byte[] prk = mac.doFinal(agreement.generateSecret());
                mac.init(new SecretKeySpec(prk, "HmacSHA256")); mac.update("yume-codex-bridge/v1".getBytes(StandardCharsets.UTF_8)); mac.update((byte) 1);
                return mac.doFinal();
            } catch (Exception error) { throw new IllegalStateException(error); }
        });
    }

    static byte[] aad(JSONObject envelope) throws Exception {
        return ("yume-codex/v1|" + envelope.getString("from") + "|" + envelope.getString("to") + "|" + envelope.getString("id") + "|" + envelope.getLong("expiresAt")).getBytes(StandardCharsets.UTF_8);
    }

    void receive(String text) {
        try {
            JSONObject envelope = new JSONObject(text);
            if (envelope.optString("type").equals("relay.error") || !envelope.optString("to").equals(deviceId)) return;
            String from = envelope.getString("from");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(pairKey(pair(from)), "AES"), new GCMParameterSpec(128, Base64.getMimeDecoder().decode(envelope.getString("nonce"))));
            cipher.updateAAD(aad(envelope));
            JSONObject payload = new JSONObject(new String(cipher.doFinal(Base64.getMimeDecoder().decode(envelope.getString("ciphertext"))), StandardCharsets.UTF_8));
            if (payload.optString("type").equals("payload.part")) {
                int count = payload.getInt("count");
                String[] pieces = parts.computeIfAbsent(from + "|" + payload.getString("id"), ignored -> new String[count]);
                pieces[payload.getInt("index")] = payload.getString("data");
                StringBuilder joined = new StringBuilder();
                for (String piece : pieces) { if (piece == null) return; joined.append(piece); }
                parts.remove(from + "|" + payload.getString("id")); payload = new JSONObject(joined.toString());
            }
            if (payload.optString("type").equals("tool.result")) replies.put(payload.getString("requestId"), payload);
            else if (payload.optString("type").equals("rpc.request")) answer(from, payload);
        } catch (Exception error) { System.err.println("computer: " + error); }
    }

    void answer(String from, JSONObject request) throws Exception {
        JSONObject reply = new JSONObject().put("type", "rpc.result").put("requestId", request.getString("requestId"));
        try {
            if (refusal != null) throw new IllegalStateException(refusal);
            reply.put("result", handle(request.getString("method"), request.optJSONObject("params") == null ? new JSONObject() : request.getJSONObject("params"))); }
        catch (Exception error) { reply.put("error", error.getMessage() == null ? "电脑处理失败。" : error.getMessage()); }
        send(from, reply);
    }

    /** Encrypts payload for the peer, in parts when its JSON is too large for one relay frame. */
    synchronized void send(String to, JSONObject payload) throws Exception {
        String json = payload.toString(); List<JSONObject> pieces = new ArrayList<>();
        if (json.length() <= 100_000) pieces.add(payload);
        else for (int start = 0, count = (json.length() + 99_999) / 100_000, index = 0; start < json.length(); start += 100_000, index++)
            pieces.add(new JSONObject().put("type", "payload.part").put("id", UUID.randomUUID().toString()).put("index", index).put("count", count)
                .put("data", json.substring(start, Math.min(json.length(), start + 100_000))));
        String partId = UUID.randomUUID().toString();
        for (JSONObject piece : pieces) {
            if (piece.has("count")) piece.put("id", partId);
            JSONObject envelope = new JSONObject().put("id", UUID.randomUUID().toString().replace("-", "")).put("from", deviceId).put("to", to).put("expiresAt", System.currentTimeMillis() / 1000 + 120);
            byte[] nonce = new byte[12]; new SecureRandom().nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pairKey(pair(to)), "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(aad(envelope));
            envelope.put("nonce", b64(nonce)).put("ciphertext", b64(cipher.doFinal(piece.toString().getBytes(StandardCharsets.UTF_8))));
            socket.send(envelope.toString());
        }
    }

    /** Sends payload to every paired phone that is online. */
    void broadcast(JSONObject payload) {
        try {
            pairs = call("GET", "/v1/pairs", new JSONObject(), session).getJSONArray("data");
            for (int index = 0; index < pairs.length(); index++) {
                String peer = pairs.getJSONObject(index).getString("peerId");
                if (bridge.online(peer)) send(peer, payload);
            }
        } catch (Exception error) { System.err.println("computer: " + error); }
    }

    void event(String method, JSONObject params) { broadcast(new JSONObject(Map.of("type", "codex.event", "method", method, "params", params))); }

    // ---- requests ----

    Object handle(String method, JSONObject params) throws Exception {
        switch (method) {
            case "codex.rpc": return (codex(params.getString("method"), params.optJSONObject("params") == null ? new JSONObject() : params.getJSONObject("params")));
            case "approval.list": synchronized (this) { drop(approvals); return new JSONArray(approvals.values()); }
            case "approval.reply": {
                synchronized (this) {
                    JSONObject prompt = approvals.remove(params.getString("requestId"));
                    if (prompt == null) throw new IllegalStateException("批准请求已处理。");
                    if (prompt.getLong("expiresAt") <= now()) throw new IllegalStateException("批准请求已过期。");
                    replies.put(params.getString("requestId"), params);
                }
                return new JSONObject();
            }
            case "question.list": synchronized (this) { return new JSONArray(questions.values()); }
            case "question.reply": {
                synchronized (this) { if (questions.remove(params.getString("requestId")) == null) throw new IllegalStateException("询问已处理。"); }
                replies.put(params.getString("requestId"), params);
                return new JSONObject();
            }
            case "attachments.read": {
                byte[] image = images.get(params.optString("id"));
                if (image == null) throw new IllegalStateException("附件不存在。");
                return new JSONObject().put("contentBase64", b64(image));
            }
            case "usage.current": synchronized (this) { return new JSONObject().put("snapshot", snapshot()); }
            default: throw new IllegalStateException("不支持的请求：" + method);
        }
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    static void drop(Map<String, JSONObject> prompts) { prompts.values().removeIf(prompt -> prompt.optLong("expiresAt", Long.MAX_VALUE) <= now()); }

    Conversation conversation(String id) {
        Conversation conversation = threads.get(id);
        if (conversation == null) throw new IllegalStateException("会话不存在。");
        return conversation;
    }

    static JSONObject text(String value) throws Exception { return new JSONObject().put("type", "text").put("text", value); }

    synchronized JSONObject codex(String method, JSONObject params) throws Exception {
        switch (method) {
            case "thread/list": {
                JSONArray data = new JSONArray();
                for (Conversation conversation : threads.values()) if (conversation.archived == params.optBoolean("archived"))
                    data.put(new JSONObject().put("id", conversation.id).put("name", conversation.name == null ? JSONObject.NULL : conversation.name).put("preview", conversation.preview)
                        .put("createdAt", conversation.createdAt).put("updatedAt", conversation.updatedAt).put("connectPinned", conversation.pinned)
                        .put("connectActivityAt", conversation.activityAt).put("connectOrderVersion", orderVersion));
                return new JSONObject().put("data", data).put("nextCursor", JSONObject.NULL);
            }
            case "thread/items/list": {
                List<JSONObject> items = conversation(params.getString("threadId")).items;
                int from = params.optString("cursor").isEmpty() ? 0 : Integer.parseInt(params.getString("cursor").substring(1)), limit = params.optInt("limit", 30);
                JSONArray data = new JSONArray();
                for (int index = items.size() - 1 - from; index >= 0 && index > items.size() - 1 - from - limit; index--) data.put(items.get(index));
                return new JSONObject().put("data", data).put("nextCursor", from + limit < items.size() ? "c" + (from + limit) : JSONObject.NULL);
            }
            case "connect/turn/state": return new JSONObject().put("turnId", conversation(params.getString("threadId")).activeTurn);
            case "model/list": return new JSONObject().put("data", new JSONArray()
                .put(model("gpt-6", "GPT-6", "medium", "low", "medium", "high", "xhigh", "ultra"))
                .put(model("gpt-6-luna", "GPT-6 Luna", "low", "low", "medium", "high", "ultra"))
                .put(model("codex-mini", "Codex Mini", "low", "low", "high"))).put("nextCursor", JSONObject.NULL);
            case "thread/start": {
                Conversation conversation = new Conversation();
                conversation.id = "thr-" + serial.incrementAndGet() + "-" + UUID.randomUUID().toString().substring(0, 6);
                conversation.createdAt = conversation.updatedAt = now(); conversation.activityAt = System.currentTimeMillis();
                threads.put(conversation.id, conversation);
                return new JSONObject().put("thread", new JSONObject().put("id", conversation.id));
            }
            case "turn/start": {
                Conversation conversation = conversation(params.getString("threadId"));
                if (conversation.archived) throw new IllegalStateException("会话已归档。");
                if (!conversation.activeTurn.isEmpty()) throw new IllegalStateException("当前回合仍在进行。");
                String text = params.getJSONArray("input").getJSONObject(0).getString("text");
                return new JSONObject().put("turn", new JSONObject().put("id", start(conversation, text, params.optString("clientId"), params.optString("model"), params.optString("effort"))));
            }
            case "turn/steer": {
                Conversation conversation = conversation(params.getString("threadId"));
                if (conversation.activeTurn.isEmpty() || !conversation.activeTurn.equals(params.optString("expectedTurnId"))) throw new IllegalStateException("回合已结束，无法引导。");
                conversation.steer = params.getJSONArray("input").getJSONObject(0).getString("text");
                return new JSONObject();
            }
            case "turn/interrupt": {
                Conversation conversation = conversation(params.getString("threadId"));
                if (!conversation.activeTurn.equals(params.optString("turnId"))) throw new IllegalStateException("回合已结束。");
                conversation.interrupted = true; notifyAll();
                return new JSONObject();
            }
            case "connect/queue/list": {
                JSONArray data = new JSONArray(); for (JSONObject queued : conversation(params.getString("threadId")).queue) data.put(queued);
                return new JSONObject().put("data", data);
            }
            case "connect/queue/add": {
                Conversation conversation = conversation(params.getString("threadId"));
                String text = params.getString("text");
                if (conversation.activeTurn.isEmpty()) start(conversation, text, "", "", "");
                else conversation.queue.add(new JSONObject().put("id", "queued-" + serial.incrementAndGet()).put("text", text));
                event("thread/queue/changed", new JSONObject().put("threadId", conversation.id));
                return new JSONObject();
            }
            case "thread/archive", "thread/unarchive": {
                Conversation conversation = conversation(params.getString("threadId"));
                conversation.archived = method.equals("thread/archive");
                event(conversation.archived ? "thread/archived" : "thread/unarchived", new JSONObject().put("threadId", conversation.id));
                return new JSONObject();
            }
            case "connect/thread/delete": {
                threads.remove(conversation(params.getString("threadId")).id);
                event("thread/deleted", new JSONObject().put("threadId", params.getString("threadId")));
                return new JSONObject();
            }
            case "connect/thread/pin": {
                Conversation conversation = conversation(params.getString("threadId"));
                conversation.pinned = params.getBoolean("pinned"); orderVersion++;
                broadcast(new JSONObject().put("type", "thread.order").put("threadId", conversation.id).put("connectPinned", conversation.pinned)
                    .put("connectActivityAt", conversation.activityAt).put("connectOrderVersion", orderVersion));
                return new JSONObject();
            }
            default: throw new IllegalStateException("不支持的方法：" + method);
        }
    }

    static JSONObject model(String id, String display, String fallback, String... efforts) throws Exception {
        JSONArray supported = new JSONArray(); for (String effort : efforts) supported.put(new JSONObject().put("reasoningEffort", effort));
        return new JSONObject().put("model", id).put("displayName", display).put("supportedReasoningEfforts", supported).put("defaultReasoningEffort", fallback);
    }

    // ---- the agent ----

    String start(Conversation conversation, String text, String clientId, String model, String effort) {
        String turn = "turn-" + serial.incrementAndGet();
        conversation.activeTurn = turn; conversation.steer = ""; conversation.interrupted = false;
        if (conversation.preview.isEmpty()) conversation.preview = text;
        conversation.updatedAt = now(); conversation.activityAt = System.currentTimeMillis();
        work.execute(() -> run(conversation, turn, text, clientId, model, effort));
        return turn;
    }

    /** The reply the agent gives: it echoes the message and names the model and effort it ran with. */
    static String reply(String text, String model, String effort) {
        return "收到：「" + text + "」，共 " + text.codePointCount(0, text.length()) + " 个字符。"
            + (model.isEmpty() ? "" : "\n模型 " + model) + (effort.isEmpty() ? "" : " · 推理强度 " + effort);
    }

    void run(Conversation conversation, String turn, String text, String clientId, String model, String effort) {
        try {
            long started = System.currentTimeMillis(); String thread = conversation.id;
            event("turn/started", new JSONObject().put("threadId", thread).put("turn", new JSONObject().put("id", turn).put("status", "inProgress")));
            JSONObject user = new JSONObject().put("id", "item-" + serial.incrementAndGet()).put("type", "userMessage").put("clientId", clientId).put("content", new JSONArray().put(text(text)));
            synchronized (this) { conversation.items.add(new JSONObject().put("turnId", turn).put("item", user)); }
            event("item/started", new JSONObject().put("threadId", thread).put("turnId", turn).put("item", user));
            event("item/completed", new JSONObject().put("threadId", thread).put("turnId", turn).put("item", user));
            String itemId = "item-" + serial.incrementAndGet(), answer = reply(text, model, effort);
            event("item/started", new JSONObject().put("threadId", thread).put("turnId", turn).put("item", new JSONObject().put("id", itemId).put("type", "agentMessage").put("text", "")));
            StringBuilder sent = new StringBuilder();
            for (int start = 0, step = Math.max(1, answer.length() / 5); start < answer.length() && !conversation.interrupted; start += step) {
                String delta = answer.substring(start, Math.min(answer.length(), start + step));
                sent.append(delta);
                event("item/agentMessage/delta", new JSONObject().put("threadId", thread).put("turnId", turn).put("itemId", itemId).put("delta", delta));
                synchronized (this) { do wait(pace); while (hold && !conversation.interrupted); }
            }
            synchronized (this) {
                if (!conversation.steer.isEmpty() && !conversation.interrupted) {
                    String delta = "\n已按引导调整：" + conversation.steer; sent.append(delta);
                    event("item/agentMessage/delta", new JSONObject().put("threadId", thread).put("turnId", turn).put("itemId", itemId).put("delta", delta));
                }
            }
            JSONObject agent = new JSONObject().put("id", itemId).put("type", "agentMessage").put("text", sent.toString());
            JSONObject next;
            synchronized (this) {
                conversation.items.add(new JSONObject().put("turnId", turn).put("item", agent));
                conversation.activeTurn = ""; conversation.updatedAt = now();
                record(model.isEmpty() ? "gpt-6" : model, text, sent.toString(), System.currentTimeMillis() - started);
                next = conversation.queue.isEmpty() ? null : conversation.queue.remove(0);
            }
            event("item/completed", new JSONObject().put("threadId", thread).put("turnId", turn).put("item", agent));
            event("turn/completed", new JSONObject().put("threadId", thread).put("turn", new JSONObject().put("id", turn).put("status", conversation.interrupted ? "interrupted" : "completed")));
            upload();
            if (next != null) {
                synchronized (this) { start(conversation, next.getString("text"), "", "", ""); }
                event("thread/queue/changed", new JSONObject().put("threadId", thread));
            }
        } catch (Exception error) { System.err.println("computer: " + error); }
    }

    /** While held, running turns pause after their first delta. */
    public synchronized void hold(boolean value) { hold = value; notifyAll(); }

    // ---- what the tests and the start ask the computer to do ----

    /** A conversation with turns of past messages, the oldest first. */
    public synchronized String seed(String name, int turns, long ageSeconds) throws Exception {
        Conversation conversation = new Conversation();
        conversation.id = "thr-" + serial.incrementAndGet() + "-" + UUID.randomUUID().toString().substring(0, 6);
        conversation.name = name; conversation.createdAt = conversation.updatedAt = now() - ageSeconds; conversation.activityAt = conversation.updatedAt * 1000;
        for (int index = 1; index <= turns; index++) {
            String turn = "turn-" + serial.incrementAndGet(), text = name + " · 第 " + index + " 条消息";
            if (conversation.preview.isEmpty()) conversation.preview = text;
            conversation.items.add(new JSONObject().put("turnId", turn).put("item", new JSONObject().put("id", "item-" + serial.incrementAndGet()).put("type", "userMessage").put("content", new JSONArray().put(text(text)))));
            conversation.items.add(new JSONObject().put("turnId", turn).put("item", new JSONObject().put("id", "item-" + serial.incrementAndGet()).put("type", "agentMessage").put("text", reply(text, "", ""))));
        }
        threads.put(conversation.id, conversation);
        return conversation.id;
    }

    /** Adds an item (a long reply, a user message with an image) to a conversation's last turn. */
    public synchronized void append(String threadId, JSONObject item) throws Exception {
        conversation(threadId).items.add(new JSONObject().put("turnId", "turn-" + serial.incrementAndGet()).put("item", item.put("id", "item-" + serial.incrementAndGet())));
    }

    /** Takes a screenshot (a small solid PNG) and keeps it as a sent image; its id is its SHA-256 and extension. */
    public String screenshot() throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 40; y++) image.setRGB(x, y, 0x2f6fb0);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream(); javax.imageio.ImageIO.write(image, "png", png);
        String id = BridgeServer.hex(MessageDigest.getInstance("SHA-256").digest(png.toByteArray())) + ".png";
        images.put(id, png.toByteArray()); return id;
    }

    /** Keeps bytes under an attachment id of the caller's choosing. */
    public void attachment(String id, byte[] content) { images.put(id, content); }

    /** The conversation that was active last. */
    public synchronized String recent() {
        return threads.values().stream().max(java.util.Comparator.comparingLong(conversation -> conversation.activityAt)).map(conversation -> conversation.id).orElse("");
    }

    public String raiseApproval(String threadId, String command, long seconds) throws Exception {
        String id = "approval-" + serial.incrementAndGet();
        JSONObject prompt = new JSONObject().put("type", "approval.request").put("requestId", id).put("expiresAt", now() + seconds)
            .put("request", new JSONObject().put("method", "item/commandExecution/requestApproval").put("params", new JSONObject().put("threadId", threadId).put("command", command)));
        synchronized (this) { approvals.put(id, prompt); }
        broadcast(prompt); return id;
    }

    public String raiseQuestion(String threadId, boolean blocking, JSONArray asked) throws Exception {
        String id = "question-" + serial.incrementAndGet();
        JSONObject prompt = new JSONObject().put("type", "question.request").put("requestId", id)
            .put("params", new JSONObject().put("threadId", threadId).put("isBlocking", blocking).put("questions", asked));
        synchronized (this) { questions.put(id, prompt); }
        broadcast(prompt); return id;
    }

    /** Asks the phone to run a file tool; the tool.result lands in replies under the returned id. */
    public String requestFile(String tool, String threadId, String root, String path, byte[] content, long grantSeconds) throws Exception {
        String id = "tool-" + serial.incrementAndGet();
        JSONObject request = new JSONObject().put("type", "tool.request").put("requestId", id).put("tool", tool).put("threadId", threadId).put("root", root).put("path", path);
        if (content != null) request.put("contentBase64", b64(content));
        if (grantSeconds > 0) request.put("grantExpiresAt", now() + grantSeconds);
        broadcast(request); return id;
    }

    // ---- usage ----

    static long tokens(String text) { return Math.max(1, (text.codePointCount(0, text.length()) + 3) / 4); }

    void record(String model, String input, String output, long millis) throws Exception {
        usage.add(new JSONObject().put("date", LocalDate.now(ZoneOffset.UTC).toString()).put("model", model).put("inputTokens", tokens(input))
            .put("outputTokens", tokens(output)).put("millis", Math.max(1, millis)));
    }

    /** The usage snapshot: per UTC day and model, with output rates over whole turns. */
    JSONObject snapshot() throws Exception {
        Map<String, JSONObject> days = new TreeMap<>(); Map<String, long[]> rates = new TreeMap<>(); Map<String, Long> daily = new TreeMap<>();
        long lifetime = 0;
        for (JSONObject turn : usage) {
            String date = turn.getString("date"), model = turn.getString("model");
            long input = turn.getLong("inputTokens"), output = turn.getLong("outputTokens");
            JSONObject day = days.get(date + "|" + model);
            if (day == null) days.put(date + "|" + model, day = new JSONObject().put("date", date).put("model", model).put("requests", 0L)
                .put("inputTokens", 0L).put("cachedInputTokens", 0L).put("cacheWriteInputTokens", 0L).put("outputTokens", 0L).put("unpricedRequests", 0L));
            day.put("requests", day.getLong("requests") + 1).put("inputTokens", day.getLong("inputTokens") + input).put("outputTokens", day.getLong("outputTokens") + output);
            // gpt-6 is priced at $1.25 per million input and $10 per million output tokens; other models are unpriced.
            if (model.startsWith("gpt-6")) day.put("equivalentUsd", day.optDouble("equivalentUsd", 0) + input * 1.25e-6 + output * 10e-6);
            else day.put("unpricedRequests", day.getLong("unpricedRequests") + 1);
            long[] rate = rates.computeIfAbsent(model, ignored -> new long[3]); rate[0] += output; rate[1] += turn.getLong("millis"); rate[2]++;
            daily.merge(date, input + output, Long::sum); lifetime += input + output;
        }
        JSONArray outputRates = new JSONArray();
        for (var rate : rates.entrySet()) outputRates.put(new JSONObject().put("model", rate.getKey()).put("tokensPerSecond", rate.getValue()[0] * 1000.0 / rate.getValue()[1]).put("turns", rate.getValue()[2]));
        JSONArray dailyTokens = new JSONArray(); long peak = 0;
        for (var day : daily.entrySet()) { dailyTokens.put(new JSONObject().put("date", day.getKey()).put("tokens", day.getValue())); peak = Math.max(peak, day.getValue()); }
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        return new JSONObject().put("collectedAt", now()).put("quotaError", JSONObject.NULL).put("activityError", JSONObject.NULL)
            .put("windows", new JSONArray().put(new JSONObject().put("label", "5 小时额度").put("windowMinutes", 300).put("usedPercent", Math.min(100, usage.size() * 4)).put("resetsAt", now() + 3 * 3600)))
            .put("summary", new JSONObject().put("lifetimeTokens", lifetime).put("peakDailyTokens", peak).put("currentStreakDays", daily.isEmpty() ? 0 : 1))
            .put("daily", dailyTokens)
            .put("localActivity", new JSONObject().put("toDate", today).put("pricingDate", today).put("days", new JSONArray(days.values())).put("outputRates", outputRates));
    }

    /** Sends the snapshot to the bridge, as the computer syncs it every few minutes. */
    public void upload() throws Exception {
        JSONObject snapshot; synchronized (this) { snapshot = snapshot(); }
        call("POST", "/v1/usage", new JSONObject().put("email", "codex@example.com").put("plan", "Pro").put("snapshot", snapshot), session);
    }
}
