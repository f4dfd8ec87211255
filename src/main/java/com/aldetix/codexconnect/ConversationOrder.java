/*
 * Keeps the newest known ordering state for each thread id and uses it to sort thread lists:
 * pinned threads first, then latest activity, then id. accept records an event unless the stored
 * one has a higher connectOrderVersion. merge copies the stored pin, activity and version fields
 * onto a copy of a thread when the stored version is at least as new. sort runs each thread
 * through both steps before comparing.
 */
package com.aldetix.codexconnect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConversationOrder {
    final Map<String, JSONObject> latest = new HashMap<>();
    void clear() { latest.clear(); }
    /**
     * The key is threadId, or id when that is absent; an empty key is rejected. An equal version
     * replaces the stored entry, and a missing version counts as 0.
     */
    boolean accept(JSONObject event) {
        String thread = event.optString("threadId", event.optString("id"));
        if (thread.isEmpty()) return false;
        JSONObject old = latest.get(thread);
        if (old != null && old.optLong("connectOrderVersion") > event.optLong("connectOrderVersion")) return false;
        latest.put(thread, event);
        return true;
    }
    /**
     * The toString round trip makes a copy, so the caller's object is never changed. On a tie the
     * stored fields win: stored version 5 against thread version 5 takes the stored pin, while
     * thread version 6 keeps its own.
     */
    JSONObject merge(JSONObject thread) {
        try {
            JSONObject result = new JSONObject(thread.toString());
            JSONObject old = latest.get(thread.optString("id"));
            if (old != null && old.optLong("connectOrderVersion") >= thread.optLong("connectOrderVersion"))
                for (String key : new String[]{"connectPinned", "connectActivityAt", "connectOrderVersion"})
                    result.put(key, old.opt(key));
            return result;
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }
    /**
     * Timestamp fields are read as seconds and converted to milliseconds unless that would
     * overflow, then compared with connectActivityAt, which is already in milliseconds: updatedAt
     * 1000 and connectActivityAt 999500 give 1000000.
     */
    static long time(JSONObject thread) {
        long seconds = Math.max(thread.optLong("recencyAt"), Math.max(thread.optLong("updatedAt"), thread.optLong("createdAt")));
        return Math.max(thread.optLong("connectActivityAt"), seconds > 0 && seconds < (Long.MAX_VALUE / 1000) ? seconds * 1000 : 0);
    }
    JSONArray sort(JSONArray threads) {
        ArrayList<JSONObject> values = new ArrayList<>();
        for (int index = 0; index < threads.length(); index++) {
            JSONObject thread = threads.optJSONObject(index);
            if (thread == null) continue;
            JSONObject old = latest.get(thread.optString("id"));
            // A thread is stored only when it is new or strictly newer, so an equal-version list
            // entry does not overwrite a stored event.
            if (old == null || thread.optLong("connectOrderVersion") > old.optLong("connectOrderVersion")) accept(thread);
            values.add(merge(thread));
        }
        // Pinned threads come first, then the larger time, then ascending id, so the order is
        // fully determined.
        values.sort((left, right) -> {
            int result = Boolean.compare(right.optBoolean("connectPinned"), left.optBoolean("connectPinned"));
            if (result != 0) return result;
            result = Long.compare(time(right), time(left));
            return result != 0 ? result : left.optString("id").compareTo(right.optString("id"));
        });
        JSONArray result = new JSONArray();
        for (JSONObject value : values) result.put(value);
        return result;
    }
    boolean pinned(String id) {
        JSONObject old = latest.get(id);
        return old != null && old.optBoolean("connectPinned");
    }
}
