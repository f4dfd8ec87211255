package com.aldetix.codexconnect;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splits a payload too large for one relay frame into "payload.part" messages and joins them
 * again on the receiving side. Each part is encrypted on its own, so its envelope must stay well
 * under the 700,000-character frame limit that BridgeClient.receive enforces: a part carries at
 * most PART characters of the payload's JSON, at most three UTF-8 bytes each after quoting, which
 * Base64 turns into under 500,000 characters.
 */
final class Payloads {
    /** UTF-8 bytes of JSON that still go in one frame as they are. */
    static final int FRAME = 360_000;
    /** Characters of the payload's JSON per part. */
    static final int PART = 120_000;
    /** At most this many parts, about 30 MB of JSON. */
    static final int MAX_PARTS = 256;

    private final Map<String, String[]> pending = new HashMap<>();

    static List<JSONObject> split(JSONObject payload) throws JSONException {
        String json = payload.toString();
        List<JSONObject> parts = new ArrayList<>();
        if (json.getBytes(StandardCharsets.UTF_8).length <= FRAME) { parts.add(payload); return parts; }
        List<String> pieces = new ArrayList<>();
        for (int start = 0; start < json.length(); ) {
            int end = Math.min(json.length(), start + PART);
            // A surrogate pair stays in one piece, or neither half would survive UTF-8.
            if (end < json.length() && Character.isHighSurrogate(json.charAt(end - 1))) end--;
            pieces.add(json.substring(start, end)); start = end;
        }
        if (pieces.size() > MAX_PARTS) throw new JSONException("消息过大。");
        String id = UUID.randomUUID().toString().replace("-", "");
        for (int index = 0; index < pieces.size(); index++)
            parts.add(new JSONObject().put("type", "payload.part").put("id", id).put("index", index).put("count", pieces.size()).put("data", pieces.get(index)));
        return parts;
    }

    /** The whole payload, or null while parts of it are missing. Other messages pass as they are. */
    synchronized JSONObject accept(String from, JSONObject part) throws JSONException {
        if (!part.optString("type").equals("payload.part")) return part;
        int count = part.getInt("count"), index = part.getInt("index");
        if (count < 1 || count > MAX_PARTS || index < 0 || index >= count) throw new JSONException("消息分段无效。");
        String key = from + "|" + part.getString("id");
        String[] pieces = pending.computeIfAbsent(key, ignored -> new String[count]);
        if (pieces.length != count) throw new JSONException("消息分段无效。");
        pieces[index] = part.getString("data");
        StringBuilder json = new StringBuilder();
        for (String piece : pieces) { if (piece == null) return null; json.append(piece); }
        pending.remove(key);
        return new JSONObject(json.toString());
    }

    synchronized void clear() { pending.clear(); }
}
