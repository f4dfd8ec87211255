/*
 * Covers the conversation list, its menu actions, opening a conversation with backward history
 * paging, and the WebView page that renders the timeline. The interface tests seed conversations
 * on the Computer, bind and pair, then act by label and read the list through threadList. The
 * later tests call ConversationOrder and the timeline directly. Through openFake they also swap
 * the history source for a HistoryPager.Fetcher, so those tests need no computer history.
 */
package com.aldetix.codexconnect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.aldetix.codexconnect.stubs.Phone;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** The conversation list, its menu, opening with history paging, and the web presentation. */
public class ConversationsTest extends Harness {
    /**
     * Ids of the entries the open list holds, in display order, read from threadList rather than
     * from the screen.
     */
    List<String> listed() {
        List<String> ids = new ArrayList<>();
        for (JSONObject entry : activity.threadList.entries) ids.add(entry.optString("id"));
        return ids;
    }

    @Test public void listsConversationsPinnedFirstThenNewest() throws Exception {
        String older = computer.seed("季度计划", 1, 86_400), newer = computer.seed("周报整理", 1, 60);
        bindAndPair();
        click("会话列表"); shows("季度计划");
        // Newest first while nothing is pinned; newer was seeded with 60 against older's 86_400.
        assertEquals(List.of(newer, older), listed());
        click("关闭");
        activity.conversationMenu(older, false);
        click("置顶"); shows("已置顶。");
        click("会话列表"); shows("季度计划");
        assertEquals(List.of(older, newer), listed());
        // Deleted elsewhere while the list is open.
        activity.client.work.execute(() -> { try { activity.client.codex("connect/thread/delete", activity.obj("threadId", newer)); } catch (Exception error) { throw new IllegalStateException(error); } });
        // The open list drops the conversation deleted on the computer without being reopened.
        until(() -> listed().equals(List.of(older)));
    }

    @Test public void theMenuArchivesUnarchivesAndDeletes() throws Exception {
        String id = computer.seed("周报整理", 2, 60);
        bindAndPair(); open("周报整理");
        click("会话选项"); click("归档");
        until(() -> activity.thread.isEmpty());
        click("会话列表"); shows("电脑上的会话");
        // Archived conversations stay out of the main list and appear only under the archived
        // view.
        assertEquals(List.of(), listed());
        click("已归档"); shows("已归档会话"); shows("周报整理");
        click("周报整理"); shows("已归档 · 周报整理");
        assertShows("此会话已归档，取消归档后可继续。");
        click("会话选项"); click("取消归档"); shows("已取消归档。");
        until(() -> activity.title.getText().toString().equals("周报整理") && activity.sendButton.isEnabled());
        assertFalse(texts().contains("此会话已归档"));
        click("会话列表"); shows("已归档会话");
        click("返回会话"); shows("电脑上的会话"); shows("周报整理");
        click("会话选项"); click("删除");
        shows("删除此会话？"); click("删除"); shows("已删除。");
        assertEquals("", computer.recent());
        assertNotEquals(id, activity.thread);
    }

    @Test public void opensAConversationAndPagesBackToTheOldest() throws Exception {
        String id = computer.seed("周报整理", 20, 3600);
        // One long agent message of 20 repeated lines, so it first shows collapsed behind an
        // expand button.
        computer.append(id, new JSONObject().put("type", "agentMessage").put("text", "总结：\n" + "本周完成了部署。\n".repeat(20)));
        bindAndPair(); open("周报整理");
        assertShows("周报整理 · 第 20 条消息");
        assertFalse(texts().contains("周报整理 · 第 5 条消息"));
        click("展开全文"); shows("收起");
        // A split with limit -1 keeps empty pieces, so 21 pieces means all 20 lines are on screen
        // once expanded.
        assertEquals(21, texts().split("本周完成了部署。", -1).length);
        click("上滑查看更早消息");
        shows("周报整理 · 第 1 条消息");
        // Paging is done once the pager is ready with an empty cursor, and the load-earlier button
        // then goes away.
        until(() -> activity.historyPager.ready && activity.historyPager.cursor.isEmpty());
        assertFalse(texts().contains("上滑查看更早消息"));
    }

    @Test public void thePagePresentsTheTimelineAndTapsReachItsButtons() throws Exception {
        String page = new String(activity.getAssets().open("conversation.html").readAllBytes());
        assertTrue(page.contains("function present(json, changedThread, dark, usage)") && page.contains("function latest()"));
        computer.seed("周报整理", 20, 3600);
        bindAndPair(); open("周报整理");
        ShadowWebView web = shadowOf(activity.web);
        until(() -> web.getLastLoadedUrl() != null);
        assertEquals("file:///android_asset/conversation.html", web.getLastLoadedUrl());
        // Robolectric's WebView only records the loaded URL and runs no script. The page-finished
        // callback and the pending evaluateJavascript result are therefore delivered by hand, and
        // only then does the pre-draw pass lead to the present(...) call read below.
        web.getWebViewClient().onPageFinished(activity.web, web.getLastLoadedUrl());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        activity.messages.getViewTreeObserver().dispatchOnPreDraw();
        String presented = web.getLastEvaluatedJavascript();
        assertTrue(presented, presented.startsWith("present(") && presented.endsWith(",true,false,false)"));
        // The first argument of present is a JSON string literal, so wrapping it in brackets and
        // reading element 0 unquotes it into the node array's text.
        String quoted = presented.substring("present(".length(), presented.length() - ",true,false,false)".length());
        JSONArray nodes = new JSONArray(new JSONArray("[" + quoted + "]").getString(0));
        assertEquals("button", nodes.getJSONObject(0).getString("kind"));
        assertTrue(presented.contains("user") && presented.contains("周报整理 · 第 20 条消息"));
        Object timeline = web.getJavascriptInterface("Timeline");
        // Reflection with setAccessible reaches the page bridge's click method. Tapping the first
        // node, a button, pages back to message 1.
        var tap = timeline.getClass().getMethod("click", int.class); tap.setAccessible(true);
        tap.invoke(timeline, nodes.getJSONObject(0).getInt("id"));
        shows("周报整理 · 第 1 条消息");
    }

    @Test public void pinsComeFirstAndOnlyANewerOrderVersionWins() throws Exception {
        ConversationOrder order = new ConversationOrder();
        JSONArray threads = new JSONArray()
            .put(new JSONObject().put("id", "a").put("updatedAt", 100)).put(new JSONObject().put("id", "b").put("updatedAt", 200))
            .put(new JSONObject().put("id", "c").put("updatedAt", 50).put("connectPinned", true));
        // Pinned c leads, then b (updatedAt 200) before a (100).
        assertEquals("[c, b, a]", ids(order.sort(threads)));
        assertTrue(order.accept(new JSONObject().put("threadId", "a").put("connectPinned", true).put("connectOrderVersion", 5)));
        // Version 4 is older than the accepted 5, so this unpin is refused.
        assertFalse(order.accept(new JSONObject().put("threadId", "a").put("connectPinned", false).put("connectOrderVersion", 4)));
        // a and c are both pinned now, and a comes first because its updatedAt of 100 beats c's
        // 50.
        assertEquals("[a, c, b]", ids(order.sort(threads)));
        assertTrue(order.pinned("a"));
    }

    static String ids(JSONArray threads) {
        List<String> ids = new ArrayList<>();
        for (int index = 0; index < threads.length(); index++) ids.add(threads.optJSONObject(index).optString("id"));
        return ids.toString();
    }

    /** Opens a conversation whose history comes from fetcher instead of the computer. */
    void openFake(HistoryPager.Fetcher fetcher) throws Exception {
        bind();
        // Set after bind and before openConversation, so the first page load already goes through
        // fetcher.
        activity.historyPager.fetcher = fetcher;
        activity.openConversation("fake", false);
        until(() -> !activity.historyLoading);
    }

    /**
     * Builds one agentMessage item per text. org.json drops a key put with null, so page(null) has
     * no nextCursor and ends the history.
     */
    static JSONObject page(String cursor, String... texts) throws Exception {
        JSONArray data = new JSONArray();
        for (String text : texts) data.put(new JSONObject().put("turnId", "t-" + text).put("item", new JSONObject().put("id", "i-" + text).put("type", "agentMessage").put("text", text)));
        return new JSONObject().put("data", data).put("nextCursor", cursor);
    }

    @Test public void aRepeatedHistoryCursorIsRefused() throws Exception {
        // Every list call returns the cursor same, so the next page hands back the cursor just
        // used.
        openFake((method, params) -> method.equals("thread/items/list") ? page("same", "第一页") : new JSONObject());
        assertShows("第一页");
        click("上滑查看更早消息");
        shows("加载失败，点击重试");
        assertEquals("历史分页游标重复，请重新打开会话。", activity.historyPager.error);
    }

    @Test public void eventsForAnotherThreadAreIgnoredAndDeltasAreCoalesced() throws Exception {
        openFake((method, params) -> method.equals("thread/items/list") ? page(null) : new JSONObject());
        // Addressed to thread other while fake is open, so it must never show.
        activity.timeline.event(new JSONObject().put("method", "item/started").put("params", new JSONObject().put("threadId", "other").put("turnId", "t")
            .put("item", new JSONObject().put("id", "x").put("type", "agentMessage").put("text", "别处的回复"))));
        for (String delta : new String[]{"Hel", "lo"})
            activity.timeline.event(new JSONObject().put("method", "item/agentMessage/delta").put("params", new JSONObject().put("threadId", "fake").put("turnId", "t").put("itemId", "y").put("delta", delta)));
        // Both deltas target item y and merge into one pending entry, which shows as Hello once
        // Phone.settle has let time pass.
        assertEquals(1, activity.timeline.pending.size());
        Phone.settle(100);
        assertShows("Hello");
        assertFalse(texts().contains("别处的回复"));
    }
}
