/*
 * Builds a usage screen that shows account usage snapshots fetched from a server as cards, plus a
 * per-model output-rate list fetched by RPC from the controlled computer. The constructor lays out
 * the header, buttons and scrollable body, starts the one-off rate load, then calls refresh, which
 * fills the cards area. Both background jobs post results back with runOnUiThread and first check
 * valid(), so a page whose UI epoch has been superseded, or whose user is no longer authorized,
 * ignores late replies. render turns one server row into a card with quota bars, credit lines,
 * summary metrics and a 30-day token chart.
 */
package com.aldetix.codexconnect;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class UsagePage {
    final MainActivity activity;
    /**
     * Snapshot of the activity's UI epoch at construction; valid() compares against it to discard
     * callbacks meant for an older page.
     */
    final int epoch;
    final TextView state;
    final LinearLayout cards;
    final LinearLayout body;
    /**
     * Guards against overlapping refreshes; set and cleared only through UI-thread code, with the
     * clear done in a finally block so a failed fetch still re-enables refresh.
     */
    boolean busy;

    UsagePage(MainActivity activity) {
        this.activity = activity;
        epoch = activity.uiEpoch;
        activity.content.addView(activity.text("模型用量", 20, activity.TEXT));
        activity.content.addView(activity.text("当前 Yume Account 绑定的 Codex 账号", 12, activity.MUTED));
        LinearLayout controls = activity.row();
        controls.addView(activity.iconButton("刷新用量", "refresh", this::refresh), new LinearLayout.LayoutParams(
                activity.dp(44), activity.dp(44)));
        controls.addView(activity.button("打开用量网页", () -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://connect.example/usage")))),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        activity.content.addView(controls);
        state = activity.text("正在读取服务器快照…", 12, activity.MUTED);
        activity.content.addView(state);
        // cards holds only the per-account cards so refresh can clear and rebuild it without
        // touching the footer text or the rate box that follow it in body.
        cards = activity.col();
        body = activity.col();
        body.addView(cards);
        body.addView(activity.text("电脑每 5 分钟同步一次。电脑锁定或离线时显示最后一次数据；Token 统计不等同于订阅剩余额度或实际账单。Codex 登录凭据保留在电脑。", 11, activity.MUTED));
        // Runs once per page; the refresh button rebuilds only the cards, not this rate list.
        loadOutputRates();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        activity.content.addView(activity.webPresentation(scroll, body, true), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Triggers the first fetch immediately; busy is false at this point, so it proceeds if
        // valid().
        refresh();
    }

    /**
     * Appends a titled box to body and fills it asynchronously from
     * snapshot.localActivity.outputRates of the "usage.current" RPC; each missing level of that
     * path yields null rates rather than an exception.
     */
    void loadOutputRates() {
        LinearLayout box = activity.col();
        body.addView(box);
        box.addView(activity.text("整轮平均输出速率", 16, activity.TEXT));
        TextView note = activity.text("正在读取被控电脑最近 90 天的统计…", 12, activity.MUTED);
        box.addView(note);
        activity.client.work.execute(() -> {
            try {
                JSONObject root = activity.client.rpc("usage.current", new JSONObject());
                JSONObject snapshot = root.optJSONObject("result") == null ? null : root.optJSONObject("result").optJSONObject("snapshot");
                JSONObject activityData = snapshot == null ? null : snapshot.optJSONObject("localActivity");
                JSONArray rates = activityData == null ? null : activityData.optJSONArray("outputRates");
                activity.runOnUiThread(() -> {
                    if (!valid()) return;
                    // A null or empty rate array gets the no-samples hint; any non-object entry in
                    // a non-empty array is skipped below.
                    note.setText(rates == null || rates.length() == 0
                            ? "暂无速率样本，请确认被控电脑已升级并解锁。"
                            : "输出 token ÷ 整轮耗时，含推理 token、工具执行和等待时间。");
                    if (rates != null) for (int index = 0; index < rates.length(); index++) {
                        JSONObject rate = rates.optJSONObject(index);
                        if (rate == null) continue;
                        // Each rate line shows model, tokens per second to two decimals in the
                        // default locale, and the turn count, e.g. 12.3456 becomes "12.35".
                        box.addView(activity.text(rate.optString("model") + " · "
                                + String.format(Locale.getDefault(), "%.2f", rate.optDouble("tokensPerSecond"))
                                + " token/s · " + rate.optLong("turns") + " 轮", 13, activity.TEXT));
                    }
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    if (valid()) note.setText("暂时无法读取，请确认被控电脑在线并已解锁。");
                });
            }
        });
    }

    /**
     * A page is usable only while the user is still authorized and no newer page has bumped
     * uiEpoch.
     */
    boolean valid() { return activity.uiAuthorized && activity.uiEpoch == epoch; }

    void refresh() {
        // A tap during an in-flight refresh is dropped rather than queued.
        if (busy || !valid()) return;
        busy = true;
        state.setText("正在刷新服务器快照…");
        activity.client.work.execute(() -> {
            try {
                activity.client.require();
                // The API result is re-parsed from its string form as a JSON array; a non-array
                // response throws and lands in the error message below.
                JSONArray data = new JSONArray(activity.client.api("GET", "/v1/usage", null, activity.client.session).toString());
                activity.runOnUiThread(() -> {
                    if (!valid()) return;
                    // Old cards are removed first so repeated refreshes do not stack duplicates.
                    cards.removeAllViews();
                    // An empty array means no account is bound and shows guidance instead of
                    // cards.
                    if (data.length() == 0) cards.addView(activity.text("尚未绑定 Codex 账号。请在电脑 Connect 的用量页面点击绑定并同步到 Account。", 14, activity.MUTED));
                    for (int index = 0; index < data.length(); index++) {
                        JSONObject card = data.optJSONObject(index);
                        if (card != null) render(card);
                    }
                    state.setText("已显示最近同步的数据。");
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> { if (valid()) state.setText("暂时无法读取服务器用量，请稍后刷新。"); });
            } finally { activity.runOnUiThread(() -> busy = false); }
        });
    }

    /**
     * Takes Unix seconds, multiplies by 1000 for Date milliseconds, and formats month-day
     * hour:minute; zero or negative gives the unavailable text.
     */
    static String stamp(long seconds) {
        return seconds > 0 ? DateFormat.format("MM-dd HH:mm", new Date(seconds * 1000L)).toString() : "暂不可用";
    }

    /**
     * org.json's isNull is true for both a missing key and an explicit null, so either case, or a
     * null object, yields the unavailable text; otherwise the value is grouped per locale, e.g.
     * 1234567 becomes "1,234,567" in an English locale.
     */
    static String number(JSONObject value, String key) {
        if (value == null || value.isNull(key)) return "暂不可用";
        return NumberFormat.getIntegerInstance().format(value.optLong(key));
    }

    void metric(LinearLayout parent, String label, String value, String color) {
        // The color name is stored as the block's tone label; the text colors here come from the
        // activity constants.
        Block box = new Block(activity, "usage-metric", color);
        box.addView(activity.text(label, 11, activity.MUTED));
        box.addView(activity.text(value, 16, activity.TEXT));
        parent.addView(box);
    }

    /**
     * Remaining percent of at most 10 is critical and at most 25 is low, so 20 gives "low" and
     * 25.1 gives "healthy".
     */
    static String quotaTone(double remaining) {
        return remaining <= 10 ? "critical" : remaining <= 25 ? "low" : "healthy";
    }

    /**
     * Each tone has a dark-theme and a light-theme color; any unrecognized tone falls to the
     * healthy pair.
     */
    int quotaColor(String tone) {
        switch (tone) {
            case "critical": return activity.dark ? 0xffffaab2 : 0xffa32032;
            case "low": return activity.dark ? 0xffffdb88 : 0xff745300;
            default: return activity.dark ? 0xff8ce6bd : 0xff17653c;
        }
    }

    /**
     * Vertical LinearLayout that carries a kind label and a tone label alongside its children.
     */
    static final class Block extends LinearLayout {
        final String kind;
        final String tone;
        Block(MainActivity activity, String kind, String tone) {
            super(activity);
            this.kind = kind;
            this.tone = tone;
            setOrientation(LinearLayout.VERTICAL);
        }
    }

    /**
     * Builds one account card in cards; without a snapshot it stops after the header and a waiting
     * message.
     */
    void render(JSONObject row) {
        LinearLayout card = new Block(activity, "usage-account", "");
        card.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(activity.PANEL); bg.setCornerRadius(activity.dp(20)); card.setBackground(bg);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = activity.dp(8); cardParams.bottomMargin = activity.dp(8);
        cards.addView(card, cardParams);
        card.addView(activity.text(row.optString("email", "Codex"), 16, activity.TEXT));
        card.addView(activity.text(row.optString("plan", "未知套餐") + " · " + row.optString("deviceName", "电脑"), 11, activity.MUTED));
        JSONObject snapshot = row.optJSONObject("snapshot");
        if (snapshot == null) { card.addView(activity.text("等待电脑首次同步…", 13, activity.MUTED)); return; }
        long collectedAt = snapshot.optLong("collectedAt");
        // Treating collectedAt as seconds, as stamp does, an age over 600 means more than ten
        // minutes old and adds a stale prefix.
        card.addView(activity.text((Crypto.now() - collectedAt > 600 ? "数据较旧 · " : "") + "采集于 " + stamp(collectedAt), 11, activity.MUTED));
        // quotaError and the other isNull checks show a line only when the key is present with a
        // non-null value.
        if (!snapshot.isNull("quotaError")) card.addView(activity.text("额度读取失败，显示上次可用读数。", 12, activity.ACCENT));
        JSONArray windows = snapshot.optJSONArray("windows");
        if (windows == null || windows.length() == 0) card.addView(activity.text("账号尚未返回周期额度。", 13, activity.MUTED));
        else for (int index = 0; index < windows.length(); index++) {
            JSONObject window = windows.optJSONObject(index);
            if (window == null) continue;
            long minutes = window.optLong("windowMinutes");
            // Whole days, hours or minutes are chosen by size: 10080 gives "7.0 天", 90 gives "1.5
            // 小时", 45 gives "45 分钟", and zero or missing gives a generic label.
            String duration = minutes >= 1440 ? (minutes / 1440.0) + " 天" : minutes >= 60 ? (minutes / 60.0) + " 小时" : minutes > 0 ? minutes + " 分钟" : "额度窗口";
            // usedPercent is converted to remaining and clamped to 0–100, so 83.5 used gives 16.5
            // remaining and a used value over 100 gives 0.
            double remaining = Math.max(0, Math.min(100, 100 - window.optDouble("usedPercent", 0)));
            String tone = quotaTone(remaining);
            int color = quotaColor(tone);
            Block quota = new Block(activity, "usage-quota", tone);
            card.addView(quota);
            quota.addView(activity.text(window.optString("label", window.optString("limitId")) + " · " + duration + " · " + NumberFormat.getNumberInstance().format(remaining) + "% 剩余", 13, color));
            ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(1000);
            // The bar's max of 1000 keeps a tenth of a percent: 16.5 remaining becomes progress
            // 165.
            bar.setProgress((int) (remaining * 10));
            bar.setProgressTintList(ColorStateList.valueOf(color));
            bar.setContentDescription(duration + "剩余百分比 " + remaining);
            quota.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(8)));
            long reset = window.optLong("resetsAt");
            // A positive reset time already in the past shows a waiting message; zero falls
            // through to stamp's unavailable text.
            quota.addView(activity.text(reset > 0 && reset < Crypto.now() ? "重置时间已到，等待电脑更新" : "重置于 " + stamp(reset), 11, activity.MUTED));
        }
        JSONObject credits = snapshot.optJSONObject("credits");
        // Unlimited takes precedence over balance; a null or absent balance prints the unavailable
        // text.
        if (credits != null) card.addView(activity.text(credits.optBoolean("unlimited") ? "积分：接口报告不限量" : "积分余额：" + (credits.isNull("balance") ? "暂不可用" : credits.optString("balance")), 12, activity.MUTED));
        if (!snapshot.isNull("resetCredits")) card.addView(activity.text("可用额度重置次数：" + number(snapshot, "resetCredits"), 12, activity.MUTED));
        if (!snapshot.isNull("activityError")) card.addView(activity.text("Token 统计暂时读取失败。", 12, activity.ACCENT));
        JSONObject overview = snapshot.optJSONObject("summary");
        // summary may be missing; number() then prints the unavailable text for every metric.
        Block summary = new Block(activity, "usage-metrics", "");
        card.addView(summary);
        metric(summary, "累计 Token", number(overview, "lifetimeTokens"), "cyan");
        metric(summary, "单日峰值 Token", number(overview, "peakDailyTokens"), "violet");
        metric(summary, "连续使用天数", number(overview, "currentStreakDays"), "mint");
        JSONArray daily = snapshot.optJSONArray("daily");
        if (daily != null && daily.length() > 0) {
            card.addView(activity.text("每日 Token", 14, activity.TEXT));
            // Starting the peak at 1 keeps the division below from dividing by zero when every day
            // has zero tokens.
            long peak = 1;
            // Only the last 30 entries are scanned, the same window that is drawn next.
            for (int index = Math.max(0, daily.length() - 30); index < daily.length(); index++) peak = Math.max(peak, daily.optJSONObject(index).optLong("tokens"));
            for (int index = Math.max(0, daily.length() - 30); index < daily.length(); index++) {
                JSONObject item = daily.optJSONObject(index);
                LinearLayout line = activity.row();
                line.addView(activity.text(item.optString("date"), 10, activity.MUTED), new LinearLayout.LayoutParams(activity.dp(72), ViewGroup.LayoutParams.WRAP_CONTENT));
                ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                // Bars scale against the window's peak: with peak 50000, a 12500-token day gets
                // progress 250 of 1000.
                bar.setMax(1000); bar.setProgress((int) (item.optLong("tokens") * 1000.0 / peak)); bar.setProgressTintList(ColorStateList.valueOf(activity.ACCENT));
                line.addView(bar, new LinearLayout.LayoutParams(0, activity.dp(5), 1));
                line.addView(activity.text(number(item, "tokens"), 10, activity.MUTED), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                card.addView(line);
            }
        }
        // The panel is given this card and the snapshot's localActivity, which may be null.
        new UsageModelPanel(activity, card, snapshot.optJSONObject("localActivity"));
        // Added after the panel so the server receipt time stays the card's last line.
        card.addView(activity.text("服务端收到于 " + stamp(row.optLong("receivedAt")), 10, activity.MUTED));
    }
}
