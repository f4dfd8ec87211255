/*
 * Shows each pending approval request from the computer as a dialog, keyed by requestId, and sends
 * the user's allow or decline back over the client's RPC. Prompts arrive through accept, or
 * through refresh, which reconciles them with the server's list. Each prompt is removed by
 * resolve, which drops it, cancels its expiry timer on the client's main handler and dismisses its
 * dialog. The three maps share the same keys and are touched on the UI thread. Background RPC
 * results return through runOnUiThread and are discarded if uiEpoch changed in the meantime.
 */
package com.aldetix.codexconnect;

import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApprovalPanel {
    final MainActivity activity;
    final Map<String, JSONObject> prompts = new LinkedHashMap<>();
    final Map<String, AlertDialog> dialogs = new HashMap<>();
    final Map<String, Runnable> timers = new HashMap<>();
    /**
     * Incremented on every add or removal, so refresh can tell whether the local set changed while
     * its list call was in flight.
     */
    int revision;

    ApprovalPanel(MainActivity activity) { this.activity = activity; }

    /**
     * Iterates over a copy of the keys because resolve removes entries from prompts during the
     * loop.
     */
    void clear() { for (String id : new ArrayList<>(prompts.keySet())) resolve(id); }

    void resolve(String id) {
        prompts.remove(id);
        Runnable timer = timers.remove(id);
        if (timer != null) activity.client.main.removeCallbacks(timer);
        AlertDialog dialog = dialogs.remove(id);
        // dismiss does not fire the cancel listener, so resolving a prompt never sends a decline.
        if (dialog != null) dialog.dismiss();
        revision++;
    }

    void accept(JSONObject prompt) {
        String id = prompt.optString("requestId");
        if (id.isEmpty() || !activity.uiAuthorized || !activity.foreground) return;
        // expiresAt is in seconds, since it is multiplied by 1000 for postDelayed; a prompt
        // without it gets 180 seconds from now.
        long expires = prompt.optLong("expiresAt", Crypto.now() + 180);
        if (expires <= Crypto.now()) {
            resolve(id);
            return;
        }
        // Duplicates are ignored, which lets refresh offer every server item again without opening
        // a second dialog.
        if (prompts.containsKey(id)) return;
        prompts.put(id, prompt);
        revision++;
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle("电脑 Codex 请求批准").setMessage(prompt.optJSONObject("request") == null ? "" : prompt.optJSONObject("request").toString())
                .setPositiveButton("允许", null).setNegativeButton("拒绝", null).create();
        dialogs.put(id, dialog);
        dialog.setOnCancelListener(d -> reply(id, "decline"));
        // The buttons exist only after show. Replacing their click listeners keeps the dialog open
        // after a tap until resolve dismisses it.
        dialog.setOnShowListener(d -> {
            Button yes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button no = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            ApprovalStyle.apply(activity, yes, true);
            ApprovalStyle.apply(activity, no, false);
            yes.setOnClickListener(v -> reply(id, "accept"));
            no.setOnClickListener(v -> reply(id, "decline"));
        });
        Runnable timer = () -> resolve(id);
        timers.put(id, timer);
        // For example, an expiresAt 30 seconds ahead schedules resolve after 30000 ms; the clamp
        // keeps the delay from going negative.
        activity.client.main.postDelayed(timer, Math.max(0, (expires - Crypto.now()) * 1000));
        dialog.show();
    }

    void reply(String id, String decision) {
        JSONObject prompt = prompts.get(id);
        if (prompt == null) return;
        if (prompt.optLong("expiresAt", Crypto.now() + 180) <= Crypto.now()) { resolve(id); return; }
        if (!activity.uiAuthorized || !activity.foreground) { activity.notice("请先解锁手机界面。"); return; }
        AlertDialog dialog = dialogs.get(id);
        if (dialog != null) {
            Button yes = dialog.getButton(AlertDialog.BUTTON_POSITIVE), no = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // Both buttons are disabled while the reply is in flight so a second decision cannot
            // be sent; the failure path turns them back on.
            yes.setEnabled(false); no.setEnabled(false);
        }
        // Snapshot taken so that a result arriving after the UI epoch changed is ignored.
        int epoch = activity.uiEpoch;
        activity.client.work.execute(() -> {
            try {
                activity.client.rpc("approval.reply", activity.client.obj("requestId", id, "decision", decision));
                activity.runOnUiThread(() -> { if (epoch == activity.uiEpoch) resolve(id); });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    if (epoch != activity.uiEpoch) return;
                    String message = e.getMessage() == null ? "请求失败" : e.getMessage();
                    // These server messages mean the request is already gone, so the prompt is
                    // dropped instead of being offered for a retry.
                    if (message.contains("批准请求已过期") || message.contains("批准请求已处理")) resolve(id);
                    else {
                        AlertDialog current = dialogs.get(id);
                        if (current != null) { current.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); current.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true); }
                        activity.notice(message);
                    }
                });
            }
        });
    }

    void event(JSONObject event) {
        String method = event.optString("method");
        JSONObject params = event.optJSONObject("params");
        if (params == null) return;
        if (method.equals("serverRequest/resolved")) {
            Object raw = params.opt("requestId");
            // A string id is looked up with its JSON double quotes included, while a number such
            // as 7 is looked up as 7.
            resolve(raw instanceof String ? JSONObject.quote((String) raw) : String.valueOf(raw));
        } else if (method.equals("turn/completed")) {
            JSONObject completed = params.optJSONObject("turn");
            for (Map.Entry<String, JSONObject> entry : new ArrayList<>(prompts.entrySet())) {
                JSONObject request = entry.getValue().optJSONObject("request");
                JSONObject requestParams = request == null ? null : request.optJSONObject("params");
                if (requestParams == null || !requestParams.optString("threadId").equals(params.optString("threadId"))) continue;
                // Within the same thread, a prompt without a turnId is cleared by any completed
                // turn. A prompt with a turnId is cleared only when it matches the completed
                // turn's id, and never when turn is missing.
                if (!requestParams.has("turnId") || (completed != null && requestParams.optString("turnId").equals(completed.optString("id")))) {
                    resolve(entry.getKey());
                }
            }
        }
    }

    void refresh() {
        if (!activity.uiAuthorized || !activity.foreground) return;
        // baseline records revision, so the result is skipped if any prompt was added or resolved
        // in between.
        int epoch = activity.uiEpoch, baseline = revision;
        activity.client.work.execute(() -> {
            try {
                JSONArray array = activity.client.rpc("approval.list", new JSONObject()).optJSONArray("result");
                if (array == null) return;
                activity.runOnUiThread(() -> {
                    if (epoch != activity.uiEpoch || !activity.uiAuthorized || !activity.foreground || baseline != revision) return;
                    Set<String> remote = new HashSet<>();
                    for (int i = 0; i < array.length(); i++) { JSONObject item = array.optJSONObject(i); if (item != null) remote.add(item.optString("requestId")); }
                    // Local prompts the server no longer lists are resolved first. Every remote
                    // item then goes through accept, which skips those already shown and applies
                    // its own expiry and authorization checks.
                    for (String id : new ArrayList<>(prompts.keySet())) if (!remote.contains(id)) resolve(id);
                    for (int i = 0; i < array.length(); i++) { JSONObject item = array.optJSONObject(i); if (item != null) accept(item); }
                });
            } catch (Exception ignored) {}
        });
    }
}
