/*
 * Keeps the chat transcript for the open thread in step with the server's event stream. It records
 * per-thread status such as phase label, running turn and finished turns, and builds one view
 * group per turn. Each group holds user and agent cards plus a collapsible list of execution-log
 * cards. `event` is the entry point: it filters by thread, buffers events while history loads, and
 * coalesces streaming deltas for 32 ms before replaying them through `flush`. Item events are
 * merged into stored JSON by `item`, which chooses the card and its container. Log cards are built
 * lazily, a few per frame, once a turn's log list is expanded.
 */
package com.aldetix.codexconnect;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatTimeline {
    final MainActivity activity;
    /**
     * Status label per thread id; set on turn start and item activity, removed on turn completion.
     */
    final Map<String, String> phases = new ConcurrentHashMap<>();
    final Map<String, String> guidance = new ConcurrentHashMap<>();
    /**
     * Ids of completed turns, capped near 1000 entries in `event`.
     */
    final Set<String> finished = ConcurrentHashMap.newKeySet();
    /**
     * Buffered delta events keyed by "method:itemId". Insertion order keeps the replay order in
     * `flush` stable.
     */
    final Map<String, JSONObject> pending = new LinkedHashMap<>();
    /**
     * Last merged JSON for every non-reasoning item id, including ones without a card yet, so
     * later patches build on earlier fields.
     */
    final Map<String, JSONObject> metadata = new HashMap<>();
    /**
     * Turn view groups by turn id, in creation order.
     */
    final Map<String, TurnView> turns = new LinkedHashMap<>();
    final Map<String, ItemView> items = new HashMap<>();
    /**
     * Thread id to the id of its running turn, read by `running`.
     */
    final Map<String, String> active = new ConcurrentHashMap<>();
    /**
     * True while a delayed flush is posted, so a burst of deltas schedules only one.
     */
    boolean scheduled;
    /**
     * Set during `flush` so replayed delta events are applied instead of being buffered again.
     */
    boolean flushing;
    /**
     * Bumped on each turn start and completion so other readers can detect a status change.
     */
    volatile long revision;

    ChatTimeline(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Drops the view and buffer state for the displayed thread only; per-thread status maps such
     * as `phases`, `active` and `finished` are kept.
     */
    void reset() {
        metadata.clear();
        turns.clear();
        items.clear();
        pending.clear();
        scheduled = false;
    }

    /**
     * Copies and clears the buffer before replaying, so anything queued during the replay lands in
     * a fresh `pending`.
     */
    void flush() throws Exception {
        scheduled = false;
        var queued = new ArrayList<>(pending.values());
        pending.clear();
        flushing = true;
        try {
            for (var event : queued) event(event);
        } finally {
            flushing = false;
        }
    }

    String running() {
        return active.getOrDefault(activity.thread, "");
    }

    /**
     * Returns the cached group for a turn or creates one and appends its root to the message list.
     * The toggle and log container are only attached to the root when the first log item arrives
     * (see `item`). Answers share the root, so they follow the user message in arrival order.
     */
    TurnView turn(String id) {
        var cached = turns.get(id);
        if (cached != null) return cached;
        var view = new TurnView();
        view.root = activity.col();
        view.logs = activity.col();
        view.logs.setVisibility(View.GONE);
        view.answers = view.root;
        // Tapping flips `expanded`, shows or hides the log container, starts lazy rendering on
        // expand, and rewrites the label with the arrow and item count.
        view.toggle = activity.button("执行记录", () -> {
            view.expanded = !view.expanded;
            view.logs.setVisibility(view.expanded ? View.VISIBLE : View.GONE);
            if (view.expanded) renderLogs(view);
            view.toggle.setText((view.expanded ? "⌃ " : "⌄ ") + "执行记录 · " + view.count + " 项");
        });
        view.toggle.setVisibility(View.GONE);
        view.toggle.setTextSize(12);
        activity.messages.addView(view.root);
        turns.put(id, view);
        return view;
    }

    /**
     * Joins the text of each content block with newlines. An attachment block's text after its
     * 7-character prefix is parsed as JSON and shown as a clip icon with its "name". Blocks with
     * no text but an image type become an image placeholder.
     */
    static String userText(JSONArray content) {
        var text = new StringBuilder();
        if (content == null) return "";
        for (var i = 0; i < content.length(); i++) {
            var block = content.optJSONObject(i);
            if (block == null) continue;
            var value = block.optString("text", "");
            if (value.startsWith("[用户附件] ")) {
                try {
                    value = "📎 " + new JSONObject(value.substring(7)).optString("name", "附件");
                } catch (Exception ignored) {
                    value = "📎 附件";
                }
            }
            if (!value.isEmpty()) {
                if (text.length() > 0) text.append('\n');
                text.append(value);
            } else if (block.optString("type").equals("image") || block.optString("type").equals("localImage")) {
                if (text.length() > 0) text.append('\n');
                text.append("[图片]");
            }
        }
        return text.toString();
    }

    /**
     * Joins array entries with newlines; null gives an empty string.
     */
    static String joined(JSONArray values) {
        var text = new StringBuilder();
        if (values == null) return "";
        for (var i = 0; i < values.length(); i++) {
            if (text.length() > 0) text.append('\n');
            text.append(values.optString(i));
        }
        return text.toString();
    }

    /**
     * Builds the plain-text body of a log card from the item's type, for example command plus its
     * aggregated output, or "server / tool · status" for tool calls.
     */
    String operation(JSONObject item) {
        return switch (item.optString("type")) {
            case "commandExecution" -> item.optString("command", "执行命令") + "\n" + item.optString("aggregatedOutput", "");
            case "fileChange" -> {
                var value = new StringBuilder("修改文件");
                var changes = item.optJSONArray("changes");
                if (changes != null)
                    for (var i = 0; i < changes.length(); i++)
                        value.append("\n").append(changes.optJSONObject(i).optString("path"));
                yield value.toString();
            }
            case "mcpToolCall", "dynamicToolCall" -> item.optString("server") + " / " + item.optString("tool") + " · " + item.optString("status", "处理中");
            case "reasoning" -> joined(item.optJSONArray("summary"));
            case "agentMessage" -> item.optString("text");
            default -> item.optString("type") + " · " + item.optString("status", "");
        };
    }

    /**
     * Schedules lazy creation of missing log cards on the next animation frame. `logScheduled`
     * collapses repeated calls into one post. The callback gives up if the UI is locked, the list
     * was collapsed, or the turn was dropped by `reset`.
     */
    void renderLogs(TurnView turn) {
        if (turn.logScheduled || !turn.expanded) return;
        turn.logScheduled = true;
        activity.messages.postOnAnimation(() -> {
            turn.logScheduled = false;
            if (!activity.uiAuthorized || !turn.expanded || !turns.containsValue(turn)) return;
            var started = SystemClock.uptimeMillis();
            var rendered = 0;
            for (var logId : turn.logIds) {
                var item = items.get(logId);
                if (item == null || item.body != null) continue;
                // Render a few cards per frame and continue on the next one
                if (rendered >= 4 || SystemClock.uptimeMillis() - started >= 6) {
                    renderLogs(turn);
                    return;
                }
                renderLog(turn, item);
                rendered++;
            }
        });
    }

    /**
     * Creates a log card on first render or updates its text afterwards. Text over 64000
     * characters is cut to its last 64000 with a notice line prepended.
     */
    void renderLog(TurnView turn, ItemView item) {
        var text = operation(item.value);
        if (text.length() > 64000) text = "[记录较长，显示末尾 64000 字符]\n" + text.substring(text.length() - 64000);
        if (item.body == null) {
            item.body = activity.messageCard("执行记录", text, true);
            var card = (LinearLayout) item.body.getParent();
            // `messageCard` may attach the card somewhere else, so it is detached before being
            // moved into this turn's log container.
            if (card.getParent() instanceof ViewGroup parent) parent.removeView(card);
            turn.logs.addView(card);
            item.body.setTextSize(12);
            activity.setMessageFold(item.body, true);
        } else {
            activity.updateMessageText(item.body, text);
        }
    }

    /**
     * Merges a patch into the item's stored JSON, with patch fields overwriting stored ones, then
     * routes it. Reasoning items are never kept and lose any existing card. Other non-user,
     * non-agent types become log entries. User and agent messages get a card in the turn root or
     * answers. Items without an id are ignored, and an empty turn id maps to a shared "legacy"
     * group.
     */
    void item(String turnId, JSONObject patch, boolean completed) throws Exception {
        if (activity.messages == null) return;
        var id = patch.optString("id");
        if (id.isEmpty()) return;
        var turn = turn(turnId.isEmpty() ? "legacy" : turnId);
        var old = items.get(id);
        // A rendered item's JSON lives in its ItemView; otherwise fall back to metadata recorded
        // earlier.
        var stored = old == null ? metadata.get(id) : old.value;
        var value = new JSONObject();
        if (stored != null) for (var keys = stored.keys(); keys.hasNext(); ) {
            var key = keys.next();
            value.put(key, stored.get(key));
        }
        for (var keys = patch.keys(); keys.hasNext(); ) {
            var key = keys.next();
            value.put(key, patch.get(key));
        }
        var type = value.optString("type");
        if (type.equals("reasoning")) {
            if (old != null && old.body != null) {
                var card = (View) old.body.getParent();
                if (card.getParent() instanceof ViewGroup fold) fold.removeView(card);
                items.remove(id);
            }
            return;
        }
        metadata.put(id, value);
        var commentary = type.equals("agentMessage") && value.optString("phase").equals("commentary");
        var isLog = !type.equals("userMessage") && !type.equals("agentMessage");
        String text;
        if (type.equals("userMessage")) text = userText(value.optJSONArray("content"));
        else if (isLog) text = "";
        else text = value.optString("text");
        if (isLog) {
            // Log items only get an ItemView here; the card itself is created by `renderLog` when
            // the list is expanded.
            if (old == null) {
                old = new ItemView();
                items.put(id, old);
            }
            old.value = value;
            old.log = true;
            // `logIds` is a set, so repeated patches for one item keep the count unchanged.
            turn.logIds.add(id);
            turn.count = turn.logIds.size();
            if (turn.toggle.getParent() == null) {
                turn.root.addView(turn.toggle);
                turn.root.addView(turn.logs);
            }
            turn.toggle.setVisibility(View.VISIBLE);
            turn.toggle.setText((turn.expanded ? "⌃ " : "⌄ ") + "执行记录 · " + turn.count + " 项");
            if (turn.expanded) {
                if (old.body != null) renderLog(turn, old);
                else renderLogs(turn);
            }
            return;
        }
        // Empty agent messages, as at an item's start before any delta, get no card until text
        // arrives.
        if (type.equals("agentMessage") && text.trim().isEmpty()) return;
        if (old == null) {
            old = new ItemView();
            if (type.equals("userMessage")) {
                // Reuses the optimistic card of a locally sent message instead of drawing a
                // duplicate. A card matches by client id or a known server item id. If the card is
                // not yet bound to a server item, matching text is also accepted. Delivered
                // messages are then dropped from the outgoing map.
                var pending = new ArrayList<>(activity.outgoing.values());
                for (var card : pending) {
                    if (!card.message.threadId().equals(activity.thread)) continue;
                    if (value.optString("clientId").equals(card.message.id) || card.serverItem.equals(id) || (card.serverItem.isEmpty() && (card.message.text.equals(text) || card.text.equals(text)))) {
                        old.body = card.body;
                        card.serverItem = id;
                        if (card.message.state() == OutgoingMessage.State.DELIVERED) activity.outgoing.remove(card.message.id);
                        break;
                    }
                }
            }
            if (old.body == null)
                old.body = activity.messageCard(type.equals("userMessage") ? "你" : isLog ? "执行记录" : "Codex", text, true);
            items.put(id, old);
        } else activity.updateMessageText(old.body, text);
        var fold = activity.foldStates.get(old.body);
        if (fold != null) fold.reply = type.equals("agentMessage");
        if (commentary) activity.keepMessageExpanded(old.body);
        old.value = value;
        old.log = isLog;
        var body = old.body;
        var card = (LinearLayout) body.getParent();
        if (type.equals("userMessage")) SentImage.attach(activity, card, value.optJSONArray("content"));
        var target = isLog ? turn.logs : type.equals("userMessage") ? turn.root : turn.answers;
        // Moves the card only when it sits in another container, so repeated updates keep its
        // position.
        var needAdd = card.getParent() != target;
        if (needAdd && card.getParent() instanceof ViewGroup current) current.removeView(card);
        if (isLog) {
            if (turn.toggle.getParent() == null) {
                turn.root.addView(turn.toggle);
                turn.root.addView(turn.logs);
            }
            if (needAdd) turn.logs.addView(card);
            body.setTextSize(12);
            activity.setMessageFold(body, true);
        } else if (type.equals("userMessage")) {
            if (needAdd) turn.root.addView(card);
            activity.seenUsers.add(id);
            activity.renderedUserTurns.add(turnId);
        } else if (needAdd) turn.answers.addView(card);
        // Recomputed because this item may have been the one that first made the turn non-empty.
        turn.count = turn.logIds.size();
        turn.toggle.setVisibility(turn.count == 0 ? View.GONE : View.VISIBLE);
        turn.toggle.setText((turn.expanded ? "⌃ " : "⌄ ") + "执行记录 · " + turn.count + " 项");
    }

    /**
     * Handles one server notification. Archive and delete events for the open thread clear the
     * screen. Turn start and completion update per-thread status for every thread, before the
     * filter to the open thread.
     */
    void event(JSONObject message) throws Exception {
        var params = message.optJSONObject("params");
        if (params == null) return;
        var method = message.optString("method");
        var thread = params.optString("threadId");
        if (method.equals("thread/archived") || method.equals("thread/deleted") || method.equals("thread/unarchived")) {
            activity.threadCacheAt = 0;
            // Unarchiving only invalidates the thread cache; archive or delete of the open thread
            // also bumps the history counters and clears the view.
            if (thread.equals(activity.thread) && !method.equals("thread/unarchived")) {
                activity.thread = "";
                activity.currentArchived = false;
                activity.historyRequest++;
                activity.historyGeneration++;
                activity.historyLoading = false;
                activity.historyEvents.clear();
                activity.messages.removeAllViews();
                reset();
                activity.queueList.removeAllViews();
                activity.updateComposer();
                activity.notice(method.equals("thread/deleted") ? "此会话已删除" : "此会话已归档");
            }
            return;
        }
        if (method.equals("turn/started")) {
            phases.put(thread, "Codex 正在处理…");
            revision++;
            active.put(thread, params.getJSONObject("turn").optString("id"));
            activity.updateComposer();
        }
        if (method.equals("turn/completed")) {
            phases.remove(thread);
            guidance.remove(thread);
            revision++;
            var turn = params.optJSONObject("turn");
            if (turn != null) {
                finished.add(turn.optString("id"));
                // Removes whichever id the set's iterator yields first, keeping the size at 1000.
                if (finished.size() > 1000) finished.remove(finished.iterator().next());
            }
            // Only clears the active turn if it is the one that completed, so a newer turn started
            // meanwhile stays marked as running.
            if (turn == null || active.getOrDefault(thread, "").equals(turn.optString("id")))
                active.remove(thread);
            activity.updateComposer();
        }
        // Reads as (another non-empty thread) or no message list. Events carrying no thread id
        // pass through.
        if (!thread.isEmpty() && !thread.equals(activity.thread) || activity.messages == null) return;
        // Events arriving while history loads are stored and handled later instead of drawing over
        // a half-built transcript.
        if (activity.historyLoading) {
            activity.historyEvents.add(message);
            return;
        }
        if (!flushing && (method.endsWith("delta") || method.endsWith("Delta"))) {
            // Coalesce deltas per item and apply them together shortly after
            var key = method + ":" + params.optString("itemId");
            var old = pending.get(key);
            var value = new JSONObject(message.toString());
            // Concatenates this delta onto any buffered one for the same method and item. Two
            // deltas "Hel" and "lo" within the window replay as a single "Hello".
            value.getJSONObject("params").put("delta", (old == null ? "" : old.getJSONObject("params").optString("delta")) + params.optString("delta"));
            pending.put(key, value);
            if (!scheduled) {
                scheduled = true;
                activity.messages.postDelayed(() -> {
                    if (!activity.uiAuthorized) {
                        pending.clear();
                        scheduled = false;
                        return;
                    }
                    try {
                        flush();
                    } catch (Exception error) {
                        activity.client.error(error);
                    }
                }, 32);
            }
            return;
        }
        // Applies buffered deltas before a completion, so the final item state is not followed by
        // stale partial text.
        if (!flushing && (method.equals("item/completed") || method.equals("turn/completed")))
            flush();
        // Taken before any view changes so the list can be scrolled back to the latest message at
        // the end.
        var live = activity.nearLatest();
        var turn = params.optString("turnId");
        var item = params.optJSONObject("item");
        // Delta events carry no item object, so the type is inferred from the method name.
        var itemType = item == null ? method.contains("reasoning") ? "reasoning" : method.contains("agentMessage") ? "agentMessage" : method.contains("commandExecution") ? "commandExecution" : "" : item.optString("type");
        if (method.equals("item/started") || method.endsWith("delta") || method.endsWith("Delta")) {
            if (!itemType.isEmpty() && !itemType.equals("userMessage")) {
                // Reasoning gives the thinking label; a non-commentary agent message gives the
                // replying label; anything else gives the operation label.
                phases.put(activity.thread, itemType.equals("reasoning") ? "正在思考…" : itemType.equals("agentMessage") && (item == null || !item.optString("phase").equals("commentary")) ? "正在回复…" : "正在执行操作…");
                guidance.remove(activity.thread);
                activity.updateComposer();
            }
        }
        if (method.equals("item/completed") && itemType.equals("reasoning")) {
            phases.put(activity.thread, "Codex 正在处理…");
            activity.updateComposer();
        }
        if (method.equals("item/started") || method.equals("item/completed")) {
            item(turn, params.getJSONObject("item"), method.equals("item/completed"));
        } else if (method.equals("item/agentMessage/delta") || method.equals("item/reasoning/summaryTextDelta") || method.equals("item/commandExecution/outputDelta")) {
            var itemId = params.optString("itemId");
            var old = items.get(itemId);
            JSONObject value;
            if (method.equals("item/agentMessage/delta"))
                value = new JSONObject().put("id", itemId).put("type", "agentMessage").put("text", (old == null ? "" : old.value.optString("text")) + params.optString("delta"));
            else if (method.equals("item/reasoning/summaryTextDelta"))
                value = new JSONObject().put("id", itemId).put("type", "reasoning").put("summary", new JSONArray().put((old == null ? "" : joined(old.value.optJSONArray("summary"))) + params.optString("delta")));
            else {
                var text = (old == null ? "" : old.value.optString("aggregatedOutput")) + params.optString("delta");
                // Keeps only the last 64000 characters of command output so repeated output deltas
                // do not grow the stored JSON without bound.
                value = new JSONObject().put("id", itemId).put("type", "commandExecution").put("aggregatedOutput", text.substring(Math.max(0, text.length() - 64000)));
            }
            item(turn, value, false);
        } else if (method.equals("thread/queue/changed") || method.equals("turn/completed")) {
            activity.refreshQueue();
        } else if (method.equals("error")) {
            var error = params.optJSONObject("error");
            activity.showError(error == null ? "Codex 回复失败。" : error.optString("message"));
        }
        if (live) activity.requestLatest();
    }

    /**
     * View group for one turn: the user message and answers in `root`, plus a toggle over a
     * collapsible `logs` container.
     */
    static class TurnView {
        LinearLayout root;
        LinearLayout logs;
        LinearLayout answers;
        Button toggle;
        /**
         * Log item ids in arrival order; its size is the count shown on the toggle.
         */
        final Set<String> logIds = new LinkedHashSet<>();
        boolean expanded;
        int count;
        boolean logScheduled;
    }

    /**
     * Card and latest merged JSON for one item. `body` stays null for a log item until it is
     * rendered.
     */
    static class ItemView {
        TextView body;
        JSONObject value;
        boolean log;
    }
}
