/*
 * Builds an Android panel that summarises per-day, per-model usage rows from a JSON object into
 * totals, a donut of model shares, a legend, stacked daily bars and a detail table. The
 * constructor adds the header views and three picker buttons. Their dialogs change range, metric
 * or selected and then call draw(), which clears body and rebuilds every chart from data. Sum
 * accumulates one model's rows, and the Donut and DailyBars views read the enclosing metric when
 * they paint. When data is null, only a notice is shown and no buttons exist, so draw is never
 * reached.
 */
package com.aldetix.codexconnect;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class UsageModelPanel {
  /**
   * Colours picked by color(); a model keeps the same entry across redraws because the index
   * depends only on its name.
   */
  static final int[] PALETTE = {
    0xFF60A5FA, 0xFF34D399, 0xFFFBBF24, 0xFFF472B6, 0xFFA78BFA, 0xFFFB923C, 0xFF22D3EE, 0xFFF87171
  };

  final MainActivity activity;
  final LinearLayout root, body;
  final JSONObject data;
  /**
   * range counts days back from toDate, including toDate itself. metric uses the same indices as
   * the metric dialog: 0 is input plus output tokens, 1 is requests, 2 is equivalent USD.
   */
  int range = 30, metric = 0;
  /**
   * The empty string means all models; otherwise draw keeps only rows whose model equals this
   * value.
   */
  String selected = "";

  UsageModelPanel(MainActivity activity, LinearLayout parent, JSONObject data) {
    this.activity = activity;
    this.data = data;
    root = activity.col();
    parent.addView(root);
    root.addView(activity.text("本机模型用量", 16, activity.TEXT));
    if (data == null) {
      root.addView(activity.text("更新并解锁电脑后台后刷新，以读取模型、请求数与等效费用。", 12, activity.MUTED));
      body = null;
      return;
    }
    root.addView(activity.text(
        "本机日志 · UTC 日期 · 历史日志无法区分曾登录的不同账号", 11, activity.MUTED));
    if (data.optBoolean("partial"))
      root.addView(activity.text("正在分批索引或部分日志不可读，统计尚不完整。", 12, activity.TEXT));
    // Buttons start with no-op actions and get their listeners afterwards, because each listener
    // refers to its own button variable to relabel it.
    Button rangeButton = activity.button("近 30 天", () -> {});
    rangeButton.setTextSize(12);
    Button metricButton = activity.button("Token", () -> {});
    metricButton.setTextSize(12);
    rangeButton.setOnClickListener(v -> new MaterialAlertDialogBuilder(activity)
        .setTitle("时间范围").setItems(new String[] {"近 7 天", "近 30 天", "近 90 天"}, (d, i) -> {
          // Dialog index 0, 1 or 2 maps to 7, 30 or 90 days.
          range = new int[] {7, 30, 90}[i];
          rangeButton.setText("近 " + range + " 天");
          draw();
        }).show());
    metricButton.setOnClickListener(v -> new MaterialAlertDialogBuilder(activity)
        .setTitle("图表指标")
        .setItems(new String[] {"Token", "请求数", "API 等效费用"}, (d, i) -> {
          metric = i;
          metricButton.setText(
              new String[] {"Token", "请求数", "等效费用"}[i]);
          draw();
        }).show());
    LinearLayout opts = activity.row();
    opts.addView(rangeButton, new LinearLayout.LayoutParams(0, activity.dp(44), 1));
    opts.addView(metricButton, new LinearLayout.LayoutParams(0, activity.dp(44), 1));
    root.addView(opts);
    Button modelButton = activity.button("所有模型", () -> {});
    modelButton.setTextSize(12);
    modelButton.setOnClickListener(v -> {
      // The list is gathered on each click from every row, whatever the date range; the TreeSet
      // removes duplicates and sorts names.
      TreeSet<String> models = new TreeSet<>();
      JSONArray days = data.optJSONArray("days");
      if (days != null)
        for (int i = 0; i < days.length(); i++) {
          JSONObject day = days.optJSONObject(i);
          if (day != null) models.add(day.optString("model"));
        }
      ArrayList<String> items = new ArrayList<>();
      items.add("所有模型");
      items.addAll(models);
      new MaterialAlertDialogBuilder(activity).setTitle("模型")
          .setItems(items.toArray(new String[0]), (d, i) -> {
            // Index 0 is the all-models entry, stored as the empty string.
            selected = i == 0 ? "" : items.get(i);
            modelButton.setText(items.get(i));
            draw();
          }).show();
    });
    root.addView(modelButton);
    root.addView(body = activity.col());
    draw();
  }

  /**
   * Per-model totals over the chosen range. priced counts requests from rows that carried an
   * equivalentUsd value, less that row's unpriced requests.
   */
  static final class Sum {
    String model;
    long requests, input, cached, write, output, unpriced, priced;
    double cost;

    Sum(String model) {
      this.model = model;
    }

    double value(int metric) {
      // Token metric is input plus output; the on-screen note says cache reads and writes are
      // already part of input.
      return metric == 1 ? requests : metric == 2 ? cost : input + output;
    }
  }

  // Stable palette colour derived from a 32-bit unsigned hash of the model name.
  static int color(String model) {
    long hash = 0;
    // The mask keeps hash within 32 unsigned bits, so the modulo index is never negative.
    for (int i = 0; i < model.length(); i++) hash = (31 * hash + model.charAt(i)) & 0xffffffffL;
    // hash is non-negative, so hash % 8 always lands in 0..7.
    return PALETTE[(int) (hash % PALETTE.length)];
  }

  static String money(double v) {
    // Four decimals with US grouping, so 1234.5 becomes "$1,234.5000".
    return String.format(Locale.US, "$%,.4f", v);
  }

  static String num(long v) {
    return NumberFormat.getIntegerInstance().format(v);
  }

  String value(double v) {
    // Costs are formatted as money; the other metrics are truncated to whole numbers.
    return metric == 2 ? money(v) : num((long) v);
  }

  void draw() {
    body.removeAllViews();
    JSONArray days = data.optJSONArray("days");
    if (days == null) return;
    String today = data.optString("toDate");
    final String from;
    try {
      // With range 7, from is six days before toDate, giving a seven-day window. A missing or
      // unparsable toDate shows a notice instead.
      from = LocalDate.parse(today).minusDays(range - 1).toString();
    } catch (Exception e) {
      body.addView(activity.text("统计日期无效，请刷新。", 12, activity.TEXT));
      return;
    }
    LinkedHashMap<String, Sum> sums = new LinkedHashMap<>();
    TreeMap<String, Map<String, Double>> daily = new TreeMap<>();
    for (int i = 0; i < days.length(); i++) {
      JSONObject row = days.optJSONObject(i);
      if (row == null) continue;
      String day = row.optString("date"), model = row.optString("model");
      // yyyy-MM-dd strings sort the same way as dates, so string comparison bounds the window
      // inclusively; a row without a date yields "" and falls below from.
      if (day.compareTo(from) < 0 || day.compareTo(today) > 0) continue;
      if (!selected.isEmpty() && !model.equals(selected)) continue;
      Sum sum = sums.computeIfAbsent(model, Sum::new);
      sum.requests += row.optLong("requests");
      sum.input += row.optLong("inputTokens");
      sum.cached += row.optLong("cachedInputTokens");
      sum.write += row.optLong("cacheWriteInputTokens");
      sum.output += row.optLong("outputTokens");
      sum.unpriced += row.optLong("unpricedRequests");
      // Cost and priced grow only when equivalentUsd is present and not JSON null, so a model with
      // no priced rows keeps priced at 0 and shows as unpriced.
      if (!row.isNull("equivalentUsd")) {
        sum.cost += row.optDouble("equivalentUsd");
        sum.priced += row.optLong("requests") - row.optLong("unpricedRequests");
      }
      // Chart value for this row under the current metric; a missing cost counts as 0.
      double value =
          metric == 1
              ? row.optLong("requests")
              : metric == 2
                  ? row.optDouble("equivalentUsd", 0)
                  : row.optLong("inputTokens") + row.optLong("outputTokens");
      // The outer TreeMap orders days ascending. The inner LinkedHashMap keeps models in
      // first-seen order, and merge adds up repeated day and model pairs.
      daily.computeIfAbsent(day, x -> new LinkedHashMap<>()).merge(model, value, Double::sum);
    }
    ArrayList<Sum> list = new ArrayList<>(sums.values());
    // Sorted largest first by the current metric, so the donut, legend and table share one order.
    list.sort((a, b) -> Double.compare(b.value(metric), a.value(metric)));
    if (list.isEmpty()) {
      body.addView(activity.text("所选范围内没有本机调用记录。", 12, activity.MUTED));
      return;
    }
    long req = 0, tok = 0, unpriced = 0, priced = 0;
    double cost = 0;
    for (Sum sum : list) {
      req += sum.requests;
      tok += sum.input + sum.output;
      unpriced += sum.unpriced;
      priced += sum.priced;
      cost += sum.cost;
    }
    body.addView(activity.text("请求 " + num(req) + " · Token " + num(tok), 14, activity.TEXT));
    // Shows the unpriced label alone when nothing was priced, or appends it to the cost when only
    // some requests were priced.
    body.addView(activity.text(
        "API 等效 " + (priced > 0 ? money(cost) + (unpriced > 0 ? " + 未定价" : "") : "未定价"), 16, activity.TEXT));
    body.addView(new Donut(list), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(180)));
    for (Sum sum : list) {
      LinearLayout legend = activity.row();
      View dot = new View(activity);
      dot.setBackgroundColor(color(sum.model));
      LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(activity.dp(10), activity.dp(10));
      dotParams.setMarginEnd(activity.dp(8));
      legend.addView(dot, dotParams);
      legend.addView(activity.text(sum.model, 12, activity.TEXT), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      legend.addView(activity.text(value(sum.value(metric)), 11, activity.MUTED));
      body.addView(legend);
    }
    body.addView(activity.text("每日" + new String[] {" Token", "请求数", "等效费用"}[metric], 14, activity.TEXT));
    body.addView(
        new DailyBars(daily), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(Math.max(1, daily.size()) * 28)));
    HorizontalScrollView scroller = new HorizontalScrollView(activity);
    TableLayout table = new TableLayout(activity);
    addRow(table, new String[] {"模型", "请求", "输入", "缓存读", "缓存写", "输出", "等效 USD"});
    for (Sum sum : list)
      addRow(table, new String[] {sum.model, num(sum.requests), num(sum.input), num(sum.cached), num(sum.write),
          num(sum.output), sum.priced > 0 ? money(sum.cost) + (sum.unpriced > 0 ? " + 未定价" : "") : "未定价"});
    scroller.addView(table);
    body.addView(scroller);
    // pricingDate is read straight from data; if it is absent, optString yields an empty string.
    body.addView(activity.text("请求 = 去重后带 Token 用量的模型调用，非聊天轮数或工具数。缓存读/写包含在输入，"
            + "思考 Token 已包含在输出。价格基准 " + data.optString("pricingDate")
            + "；按已记录档位、缓存和长上下文估算，档位缺失按 Standard，缓存保存期缺失按 30 分钟。不含工具/地区附加费，不是订阅账单。"
            + (unpriced > 0 ? " 未定价请求 " + num(unpriced) + " 次。" : ""), 11, activity.MUTED));
  }

  void addRow(TableLayout table, String[] cells) {
    TableRow row = new TableRow(activity);
    for (String text : cells) {
      TextView cell = activity.text(text, 11, activity.TEXT);
      cell.setPadding(activity.dp(8), activity.dp(10), activity.dp(8), activity.dp(10));
      row.addView(cell);
    }
    table.addView(row);
  }

  final class Donut extends View {
    final ArrayList<Sum> values;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    Donut(ArrayList<Sum> values) {
      super(activity);
      this.values = values;
      setContentDescription("各模型" + new String[] {"Token", "请求数", "等效费用"}[metric] + "占比，数值见下方图例");
    }

    @Override
    protected void onDraw(Canvas c) {
      super.onDraw(c);
      // A 64dp radius plus half of the 20dp stroke fits inside the 180dp view height.
      float cx = getWidth() / 2f, cy = getHeight() / 2f, r = activity.dp(64);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(activity.dp(20));
      p.setColor(0x44888888);
      c.drawCircle(cx, cy, r, p);
      double total = 0;
      for (Sum s : values) total += s.value(metric);
      // Arcs start at the top and run clockwise. Shares of 3 and 1 give sweeps of 270 and 90
      // degrees. With a zero total, every sweep is 0 and only the grey ring shows.
      float angle = -90;
      for (Sum s : values) {
        float sweep = total > 0 ? (float) (s.value(metric) / total * 360) : 0;
        p.setColor(color(s.model));
        c.drawArc(cx - r, cy - r, cx + r, cy + r, angle, sweep, false, p);
        angle += sweep;
      }
      p.setStyle(Paint.Style.FILL);
      p.setColor(activity.TEXT);
      p.setTextSize(activity.dp(12));
      p.setTextAlign(Paint.Align.CENTER);
      c.drawText(new String[] {"Token", "请求数", "等效费用"}[metric], cx, cy + activity.dp(4), p);
    }
  }

  final class DailyBars extends View {
    final TreeMap<String, Map<String, Double>> days;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    DailyBars(TreeMap<String, Map<String, Double>> days) {
      super(activity);
      this.days = days;
      setContentDescription("每日用量堆叠柱状图");
    }

    @Override
    protected void onDraw(Canvas c) {
      super.onDraw(c);
      // Starting at 1 avoids dividing by zero when every daily total is 0, and it scales totals
      // below 1 against 1.
      double max = 1;
      for (Map<String, Double> m : days.values()) {
        double sum = 0;
        for (Double v : m.values()) sum += v;
        max = Math.max(max, sum);
      }
      // Leaves 70dp on the left for the date label and 80dp on the right for the day total; span
      // stays at least 8dp on narrow views.
      float left = activity.dp(70), right = getWidth() - activity.dp(80);
      float span = Math.max(activity.dp(8), right - left);
      p.setTextSize(activity.dp(9));
      int i = 0;
      for (Map.Entry<String, Map<String, Double>> e : days.entrySet()) {
        // Text baseline for row i is 15dp plus 28dp per row, the same pitch the parent uses to
        // size this view.
        float y = activity.dp(15 + i * 28);
        p.setColor(activity.MUTED);
        p.setTextAlign(Paint.Align.LEFT);
        c.drawText(e.getKey(), 0, y, p);
        float x = left;
        double day = 0;
        for (Map.Entry<String, Double> m : e.getValue().entrySet()) {
          // Segments are scaled to the busiest day, which fills span exactly; with max 200, a
          // value of 50 takes a quarter of it.
          float w = (float) (span * (m.getValue() / max));
          p.setColor(color(m.getKey()));
          c.drawRect(x, y - activity.dp(8), x + w, y + activity.dp(1), p);
          x += w;
          day += m.getValue();
        }
        p.setColor(activity.MUTED);
        p.setTextAlign(Paint.Align.RIGHT);
        // The day total is right-aligned to the view's right edge, inside the 80dp margin.
        c.drawText(value(day), getWidth(), y, p);
        i++;
      }
    }
  }
}
