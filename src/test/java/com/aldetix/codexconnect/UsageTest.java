/*
 * The first test checks the usage page end to end after turns on two models. The later tests build
 * UsageModelPanel and UsagePage directly on hand-made data and check their sums, price text, quota
 * tones and the old-data mark.
 */
package com.aldetix.codexconnect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import java.time.LocalDate;
import java.time.ZoneOffset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The usage page: account cards, local model usage and output rates. */
public class UsageTest extends Harness {
    /**
     * Also waits for the computer's reply to text.
     */
    void send(String text) { until(() -> activity.sendButton.isEnabled()); type("发消息", text); click("发送"); shows("收到：「" + text + "」"); }

    @Test public void showsTheAccountCardTheModelPanelAndTheOutputRates() throws Exception {
        bindAndPair();
        send("第一条");
        click("模型 · 跟随会话"); click("Codex Mini");
        send("第二条");
        until(() -> activity.timeline.running().isEmpty());
        click("用量");
        shows("codex@example.com"); shows("Pro · 书房电脑");
        shows("codex-mini · "); assertShows("gpt-6 · ");
        click("近 30 天"); click("近 7 天");
        click("所有模型"); click("codex-mini");
        // With codex-mini chosen, only its one request is counted, and it has no price.
        shows("请求 1 · Token ");
        assertShows("API 等效 未定价");
        click("打开用量网页");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://connect.example/usage", opened.getDataString());
        click("会话"); click("用量");
        shows("codex@example.com");
        assertShows("所有模型");
    }

    static JSONObject day(String date, String model, long requests, long input, long output, Double usd) throws Exception {
        JSONObject day = new JSONObject().put("date", date).put("model", model).put("requests", requests).put("inputTokens", input).put("outputTokens", output);
        // Priced rows carry equivalentUsd, while unpriced rows instead count all their requests as
        // unpricedRequests.
        return usd == null ? day.put("unpricedRequests", requests) : day.put("equivalentUsd", usd);
    }

    @Test public void theModelPanelSumsItsRangeAndModelAndPricesOnlyPricedRows() throws Exception {
        bind();
        String today = LocalDate.now(ZoneOffset.UTC).toString(), older = LocalDate.now(ZoneOffset.UTC).minusDays(10).toString();
        JSONObject data = new JSONObject().put("toDate", today).put("days", new JSONArray()
            .put(day(today, "gpt-6", 2, 100, 50, 0.5)).put(day(older, "gpt-6", 1, 10, 10, 0.1)).put(day(today, "codex-mini", 3, 30, 30, null)));
        LinearLayout parent = activity.col(); activity.content.addView(parent);
        UsageModelPanel panel = new UsageModelPanel(activity, parent, data);
        // All three rows count: requests 2+1+3 = 6, tokens 150+20+60 = 230, and $0.5 + $0.1 with
        // the unpriced row marked.
        assertShows("请求 6 · Token 230"); assertShows("API 等效 $0.6000 + 未定价");
        panel.range = 7; panel.draw();
        // Range 7 drops the row from 10 days back, leaving 5 requests, 210 tokens and $0.5.
        assertShows("请求 5 · Token 210"); assertShows("API 等效 $0.5000 + 未定价");
        panel.selected = "codex-mini"; panel.draw();
        // Only codex-mini's row remains: 3 requests, 60 tokens, no price.
        assertShows("请求 3 · Token 60"); assertShows("API 等效 未定价");
    }

    @Test public void quotaTonesHaveInclusiveBoundsAndOldDataIsMarked() throws Exception {
        // Bounds are inclusive: 10 is still critical and 25 still low, and just above each moves
        // up a tone.
        assertEquals("critical", UsagePage.quotaTone(10));
        assertEquals("low", UsagePage.quotaTone(10.5));
        assertEquals("low", UsagePage.quotaTone(25));
        assertEquals("healthy", UsagePage.quotaTone(25.5));
        bind(); click("用量");
        UsagePage page = new UsagePage(activity);
        page.render(new JSONObject().put("email", "old@example.com").put("snapshot", new JSONObject().put("collectedAt", Crypto.now() - 601)));
        page.render(new JSONObject().put("email", "new@example.com").put("snapshot", new JSONObject().put("collectedAt", Crypto.now() - 60)));
        String shown = texts();
        // Only the snapshot collected 601 behind Crypto.now() is marked old. Both renders stay on
        // screen, the old one first.
        assertEquals(1, shown.split("数据较旧 · 采集于").length - 1);
        assertTrue(shown.indexOf("数据较旧") < shown.indexOf("new@example.com"));
    }
}
