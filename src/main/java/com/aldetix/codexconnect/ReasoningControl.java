/*
 * Builds and drives a slider that picks the reasoning effort for the next turn of the selected
 * model, and stores the pick in preferences under "chat.effort." plus the model id. load() pages
 * through a "model/list" call on a worker thread and hands the result to setCatalogue on the UI
 * thread. setCatalogue filters the entries and calls update. levels() derives the allowed efforts
 * from the catalogue entry, and effective() resolves the stored choice or the model default.
 * update() pushes all of this into the slider, label, tick labels and reset button, but it does
 * nothing until view() has created the slider.
 */
package com.aldetix.codexconnect;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReasoningControl {
    /**
     * Canonical order for the gpt-6 family; levels() reorders and filters the catalogue's efforts
     * to this list.
     */
    static final List<String> GPT6_EFFORTS = List.of("low", "medium", "high", "xhigh", "ultra");
    final MainActivity activity;
    final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    Slider slider;
    TextView label;
    View ticks;
    Button reset;
    /**
     * binding is true while update() moves the slider so the change listener ignores those moves;
     * generation is bumped per fetch and by clear() so stale results are dropped.
     */
    boolean loading;
    boolean binding;
    int generation;

    ReasoningControl(MainActivity activity) { this.activity = activity; }

    /**
     * Case-insensitive match for "gpt-5" and ids starting "gpt-5." or "gpt-5-", e.g. "GPT-5-mini"
     * matches but "gpt-50" does not; setCatalogue drops these ids.
     */
    static boolean legacyModel(String model) { return model.matches("(?i)gpt-5(?:[.-].*)?"); }

    /**
     * Uses the lighter variant when activity.dark is set; unknown efforts fall back to MUTED.
     */
    int effortColor(String effort) {
        return switch (effort) {
            case "low" -> activity.dark ? 0xFF7EE2A5 : 0xFF17653C;
            case "medium" -> activity.dark ? 0xFF8BC5FF : 0xFF1759A4;
            case "high" -> activity.dark ? 0xFFFFDA7E : 0xFF745300;
            case "xhigh" -> activity.dark ? 0xFFD0A9FF : 0xFF633898;
            case "ultra" -> activity.dark ? 0xFFFF9BA5 : 0xFFA32032;
            default -> activity.MUTED;
        };
    }

    /**
     * Takes efforts in catalogue order, keeping the first of any duplicate and only ids of 1 to 32
     * characters that start with a lowercase letter; a missing model or array yields an empty
     * list.
     */
    List<String> levels() {
        List<String> result = new ArrayList<>();
        JSONObject model = catalogue.get(activity.selectedModel);
        JSONArray supported = model == null ? null : model.optJSONArray("supportedReasoningEfforts");
        if (supported != null) for (int i = 0; i < supported.length(); i++) {
            JSONObject option = supported.optJSONObject(i);
            String effort = option == null ? "" : option.optString("reasoningEffort");
            if (effort.matches("[a-z][a-z0-9_-]{0,31}") && !result.contains(effort)) result.add(effort);
        }
        // Other models keep catalogue order. For "gpt-6", "gpt-6.1" or "gpt-6.2" with an optional
        // dash suffix, the list is rebuilt in GPT6_EFFORTS order from names it contains, e.g.
        // [high, low, custom] becomes [low, high]; "-luna" variants also lose "ultra".
        if (!activity.selectedModel.matches("(?i)gpt-6(?:\\.[12])?(?:-.*)?")) return result;
        boolean luna = activity.selectedModel.matches("(?i).*-luna(?:-.*)?");
        List<String> expected = new ArrayList<>();
        for (String effort : GPT6_EFFORTS) if ((!luna || !effort.equals("ultra")) && result.contains(effort)) expected.add(effort);
        return expected;
    }

    String choice() { return activity.client.prefs.getString("chat.effort." + activity.selectedModel, ""); }

    /**
     * Resolves the stored choice if the model still offers it, else the model's
     * defaultReasoningEffort if offered, else the empty string.
     */
    String effective() {
        List<String> levels = levels(); String choice = choice();
        if (levels.contains(choice)) return choice;
        JSONObject model = catalogue.get(activity.selectedModel);
        String modelDefault = model == null ? "" : model.optString("defaultReasoningEffort");
        return levels.contains(modelDefault) ? modelDefault : "";
    }

    /**
     * Slider values are indexes into levels(). The final update() shows state at once, and load()
     * fetches the catalogue if it is still empty.
     */
    View view() {
        LinearLayout root = activity.col(); root.setPadding(activity.dp(4), 0, activity.dp(4), activity.dp(4));
        label = activity.text("推理强度 · 跟随会话", 12, activity.MUTED); root.addView(label);
        slider = new Slider(activity);
        // update() replaces valueTo with the last index of levels().
        slider.setValueFrom(0); slider.setValueTo(1); slider.setStepSize(1);
        slider.setTrackHeight(activity.dp(4)); slider.setThumbRadius(activity.dp(8));
        slider.setThumbWidth(activity.dp(16)); slider.setThumbHeight(activity.dp(16));
        slider.setThumbElevation(0);
        slider.setThumbTrackGapSize(0); slider.setTrackStopIndicatorSize(0);
        slider.setTrackCornerSize(activity.dp(2)); slider.setTrackInsideCornerSize(activity.dp(2));
        slider.setTickActiveRadius(activity.dp(1)); slider.setTickInactiveRadius(activity.dp(1));
        slider.setHaloRadius(activity.dp(18));
        slider.setThumbTintList(ColorStateList.valueOf(activity.ACCENT));
        slider.setTrackActiveTintList(ColorStateList.valueOf(activity.ACCENT));
        slider.setTrackInactiveTintList(ColorStateList.valueOf(activity.dark ? 0x55FFFFFF : 0x55000000));
        slider.setTickActiveTintList(ColorStateList.valueOf(activity.dark ? 0xFF000000 : 0xFFFFFFFF));
        slider.setTickInactiveTintList(ColorStateList.valueOf(activity.ACCENT));
        slider.setHaloTintList(ColorStateList.valueOf((activity.ACCENT & 0xFFFFFF) | 0x18000000));
        slider.setContentDescription("下一轮推理强度");
        // Maps the slider index back to an effort name; an out-of-range index shows empty text.
        slider.setLabelFormatter(value -> { int index = Math.round(value); List<String> values = levels(); return index >= 0 && index < values.size() ? values.get(index) : ""; });
        slider.addOnChangeListener((source, value, fromUser) -> {
            // Only user drags store a choice; without the binding check, update()'s own setValue
            // calls would write preferences back.
            if (!fromUser || binding) return;
            List<String> values = levels(); int index = Math.round(value);
            if (index >= 0 && index < values.size()) activity.client.prefs.edit().putString("chat.effort." + activity.selectedModel, values.get(index)).apply();
            update();
        });
        root.addView(slider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(44)));
        // Draws each name in its effort color under the matching slider stop at x = side + (width
        // - 2·side)·i/(n-1). For example, width 300, side 20 and three levels give x = 20, 150 and
        // 280. A single level is centred, and each label is clamped so its text stays inside the
        // view.
        ticks = new View(activity) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas); List<String> values = levels();
                paint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity); paint.setColor(activity.MUTED);
                paint.setTextAlign(Paint.Align.CENTER);
                float side = slider == null ? activity.dp(16) : slider.getTrackSidePadding();
                for (int i = 0; i < values.size(); i++) {
                    paint.setColor(effortColor(values.get(i)));
                    float x = values.size() > 1 ? side + (getWidth() - 2f * side) * i / (values.size() - 1) : getWidth() / 2f;
                    float half = paint.measureText(values.get(i)) / 2;
                    // A baseline at -ascent puts the top of the text at the top of the view.
                    canvas.drawText(values.get(i), Math.max(half, Math.min(getWidth() - half, x)), -paint.ascent(), paint);
                }
            }
        };
        // update() places the same value text in the slider's content description.
        ticks.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(ticks, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(20)));
        // Removing the key makes effective() fall back to the model default.
        reset = activity.button("恢复模型默认", () -> { activity.client.prefs.edit().remove("chat.effort." + activity.selectedModel).apply(); update(); });
        reset.setTextSize(11); reset.setMinHeight(activity.dp(32)); reset.setMinimumHeight(activity.dp(32));
        reset.setPadding(activity.dp(8), 0, activity.dp(8), 0); ((MaterialButton) reset).setStrokeWidth(0);
        reset.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        LinearLayout.LayoutParams resetLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(36)); resetLayout.gravity = Gravity.END;
        root.addView(reset, resetLayout);
        update(); load(); return root;
    }

    /**
     * Skips null, hidden, id-less and legacy entries; the LinkedHashMap keeps source order, and a
     * repeated id replaces the earlier entry in its first position.
     */
    void setCatalogue(JSONArray source) {
        catalogue.clear();
        if (source != null) for (int i = 0; i < source.length(); i++) {
            JSONObject model = source.optJSONObject(i); if (model == null || model.optBoolean("hidden")) continue;
            String id = model.optString("model");
            if (!id.isEmpty() && !legacyModel(id)) catalogue.put(id, model);
        }
        update();
    }

    void update() {
        if (slider == null) return;
        List<String> levels = levels(); String choice = choice();
        // A stored choice the model no longer offers is erased, but only once the model is in the
        // catalogue, so an unloaded catalogue never wipes preferences.
        if (catalogue.containsKey(activity.selectedModel) && !choice.isEmpty() && !levels.contains(choice)) {
            activity.client.prefs.edit().remove("chat.effort." + activity.selectedModel).apply(); choice = "";
        }
        // Zeroing first keeps the value inside the range while it shrinks. valueTo stays at least
        // 1, above valueFrom, even with zero or one level. indexOf returns -1 when nothing
        // matches, and that maps to index 0.
        binding = true; slider.setValue(0); slider.setValueTo(Math.max(1, levels.size() - 1));
        int index = levels.indexOf(choice.isEmpty() ? effective() : choice); slider.setValue(Math.max(0, index));
        int color = levels.isEmpty() ? activity.ACCENT : effortColor(levels.get(Math.max(0, index)));
        ColorStateList tint = ColorStateList.valueOf(color);
        slider.setTrackActiveTintList(tint); slider.setThumbTintList(tint); slider.setTickInactiveTintList(tint);
        slider.setHaloTintList(ColorStateList.valueOf((color & 0xFFFFFF) | 0x26000000)); label.setTextColor(color);
        // Editing needs a selected model, at least one level, nothing running in the timeline and
        // an unarchived conversation; moving the slider also needs two or more levels.
        boolean editable = !activity.selectedModel.isEmpty() && !levels.isEmpty() && activity.timeline.running().isEmpty() && !activity.currentArchived;
        slider.setEnabled(editable && levels.size() > 1);
        slider.setVisibility(levels.size() > 1 ? View.VISIBLE : View.GONE);
        slider.setTickVisible(levels.size() > 1);
        // Shows "follow session" without a model, "model gives no levels" when none are offered,
        // "default" plus the effective effort when nothing is stored, and otherwise the stored
        // choice.
        String value = activity.selectedModel.isEmpty() ? "跟随会话" : levels.isEmpty() ? "模型未提供档位" : choice.isEmpty() ? "默认" + (effective().isEmpty() ? "" : " · " + effective()) : choice;
        label.setText("推理强度 · " + value); slider.setContentDescription("下一轮推理强度，" + value);
        ticks.setVisibility(levels.isEmpty() ? View.GONE : View.VISIBLE); ticks.invalidate();
        if (reset != null) { reset.setEnabled(editable && !choice.isEmpty()); reset.setVisibility(levels.isEmpty() ? View.GONE : View.VISIBLE); }
        binding = false;
    }

    /**
     * Follows nextCursor 100 models at a time and stops on a null or empty cursor or after the
     * third page (pages reaches 3), so it returns at most 300 entries.
     */
    JSONArray fetch() throws Exception {
        JSONArray models = new JSONArray(); String cursor = ""; int pages = 0;
        do {
            JSONObject payload = activity.client.obj("limit", 100); if (!cursor.isEmpty()) payload.put("cursor", cursor);
            JSONObject response = activity.client.codex("model/list", payload); JSONArray page = response.optJSONArray("data");
            if (page != null) for (int i = 0; i < page.length(); i++) models.put(page.get(i)); cursor = response.isNull("nextCursor") ? "" : response.optString("nextCursor");
        } while (!cursor.isEmpty() && ++pages < 3);
        return models;
    }

    void load() {
        // Starts only when authorized, idle and with an empty catalogue. The captured uiEpoch and
        // generation must both be unchanged, and authorization must still hold, for the result to
        // be applied.
        if (!activity.uiAuthorized || loading || !catalogue.isEmpty()) return;
        loading = true; int epoch = activity.uiEpoch; int request = ++generation;
        activity.client.work.execute(() -> {
            try {
                JSONArray models = fetch(); activity.runOnUiThread(() -> {
                    if (epoch == activity.uiEpoch && activity.uiAuthorized && request == generation) { setCatalogue(models); }
                });
            } catch (Exception ignored) {
                // The catalogue stays empty after a failure, so a later load() call fetches again.
                activity.runOnUiThread(() -> { if (epoch == activity.uiEpoch && label != null) label.setText("推理强度 · 档位读取失败，可重新选择模型"); });
            } finally {
                // Resets loading only if no newer request has begun; clear() has already reset it
                // for the request it cancelled.
                activity.runOnUiThread(() -> { if (request == generation) loading = false; });
            }
        });
    }

    /**
     * closeView keeps the catalogue and any in-flight load; clear also bumps generation so a
     * pending fetch result is discarded.
     */
    void closeView() { slider = null; label = null; ticks = null; reset = null; }
    void clear() { generation++; loading = false; catalogue.clear(); slider = null; label = null; ticks = null; reset = null; }
}
