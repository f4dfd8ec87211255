/*
 * Shows the conversation threads in a Material alert dialog, one tappable card per thread, ordered
 * by the activity's shared ConversationOrder. The constructor sorts the incoming array into
 * entries and builds a ListView whose anonymous adapter draws each card from entries on demand.
 * update and remove rewrite entries and notify the adapter, so an open dialog refreshes in place.
 * Tapping a card or its options button dismisses the dialog and hands the thread id and the
 * archived flag back to the activity. show must run after construction, because the refresh button
 * and the window exist only once the dialog is shown.
 */
package com.aldetix.codexconnect;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConversationListDialog {
    final MainActivity activity;
    final boolean archived;
    /**
     * Backing list for the adapter, with one non-null thread object per row in display order;
     * every change must be followed by notifyDataSetChanged, as update and remove do.
     */
    final ArrayList<JSONObject> entries = new ArrayList<>();
    final ListView listView;
    final BaseAdapter adapter;
    final AlertDialog dialog;

    ConversationListDialog(MainActivity activity, JSONArray threads, boolean archived) {
        this.activity = activity;
        this.archived = archived;
        // Sorting through the activity's shared ConversationOrder merges pin and activity state
        // recorded from earlier events into each thread before it is shown.
        JSONArray sorted = activity.conversationOrder.sort(threads);
        // optJSONObject yields null for elements that are not objects, and those are dropped, so
        // getItem never returns null.
        for (int index = 0; index < sorted.length(); index++)
            if (sorted.optJSONObject(index) != null) entries.add(sorted.optJSONObject(index));
        listView = new ListView(activity);
        listView.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
        listView.setClipToPadding(false);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(activity.dp(8));
        listView.setVerticalScrollBarEnabled(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        adapter = new BaseAdapter() {
            @Override public int getCount() { return entries.size(); }
            @Override public JSONObject getItem(int i) { return entries.get(i); }
            @Override public long getItemId(int i) { return i; }
            // The reused view is ignored, so a fresh row is built on every call and always matches
            // the current entries.
            @Override public View getView(int position, View reused, ViewGroup parent) {
                JSONObject thread = getItem(position);
                String id = thread.optString("id");
                LinearLayout row = activity.row();
                row.setPadding(activity.dp(12), activity.dp(6), activity.dp(8), activity.dp(6));
                row.setMinimumHeight(activity.dp(64));
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(activity.PANEL);
                bg.setCornerRadius(activity.dp(14));
                // The ripple colour keeps the accent's RGB and forces the alpha to 0x22, so an
                // accent of 0xFF3366CC becomes 0x223366CC, a faint press tint over the panel
                // shape.
                row.setBackground(new RippleDrawable(
                        ColorStateList.valueOf((activity.ACCENT & 0x00ffffff) | 0x22000000),
                        bg,
                        null));
                // optBoolean returns false when the flag is absent, so only threads explicitly
                // marked pinned get the pin icon.
                if (thread.optBoolean("connectPinned")) {
                    ImageView pin = new ImageView(activity);
                    pin.setImageResource(R.drawable.ic_action_pin);
                    pin.setColorFilter(activity.MUTED);
                    pin.setContentDescription("已置顶");
                    LinearLayout.LayoutParams pinLayout = new LinearLayout.LayoutParams(
                            activity.dp(16), activity.dp(16));
                    pinLayout.rightMargin = activity.dp(8);
                    row.addView(pin, pinLayout);
                }
                LinearLayout text = activity.col();
                // The title falls back from name to preview to id, and to a fixed label when all
                // three are blank.
                TextView title = activity.text(ConversationTitle.display(thread.opt("name"), thread.opt("preview"), id), 14, activity.TEXT);
                title.setMaxLines(2);
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setPadding(0, 0, 0, 0);
                text.addView(title);
                // time returns milliseconds; dividing and multiplying by 1000 drops the sub-second
                // part, and a result of 0 means no timestamp field held a usable value, so the
                // time line is left out.
                long epoch = ConversationOrder.time(thread) / 1000;
                if (epoch > 0) {
                    TextView when = activity.text(DateFormat.format("MM-dd HH:mm", new Date(epoch * 1000)).toString(), 11, activity.MUTED);
                    when.setPadding(0, activity.dp(4), 0, 0);
                    text.addView(when);
                }
                // Zero width with weight 1 lets the text column take all the space left between
                // the pin icon and the options button.
                row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // Posting the menu call to the main looper makes it run in a later message, after
                // this click handler and the dismissal have finished.
                Button more = activity.iconButton("会话选项", "more", () -> {
                    dialog.dismiss();
                    new Handler(Looper.getMainLooper()).post(() -> activity.conversationMenu(id, archived));
                });
                ((MaterialButton) more).setStrokeWidth(0);
                more.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                row.addView(more, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
                row.setOnClickListener(click -> {
                    dialog.dismiss();
                    activity.openConversation(id, archived);
                });
                return row;
            }
        };
        listView.setAdapter(adapter);
        // The list height is 72dp per row plus 16dp of padding, with at least one row, capped at
        // 56% of the screen height: 3 rows give dp(232), an empty list still gets dp(88), and 20
        // rows hit the cap.
        listView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.min(activity.dp(Math.max(1, entries.size()) * 72 + 16),
                        (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.56f))));
        // Each button click also closes the dialog; the neutral button switches between the
        // archived and active lists, and the positive one reloads the current list.
        dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(archived ? "已归档会话" : "电脑上的会话")
                .setView(listView)
                .setNeutralButton(archived ? "返回会话" : "已归档", (d, w) -> {
                    // This flips the activity to the other list, zeroes threadCacheAt just as the
                    // refresh button does, and then reopens the chooser through a posted call.
                    activity.archivedThreads = !archived;
                    activity.threadCacheAt = 0;
                    new Handler(Looper.getMainLooper()).post(activity::chooseThread);
                })
                .setPositiveButton("刷新", (d, w) -> {
                    activity.threadCacheAt = 0;
                    activity.chooseThread();
                })
                .setNegativeButton("关闭", null)
                .create();
    }

    void show() {
        dialog.show();
        // The positive button exists only after show, so it is restyled here into a compact
        // refresh icon with no text.
        Button refresh = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // mutate gives this button its own drawable state, so the tint does not spread to other
        // users of the same resource.
        Drawable icon = activity.getDrawable(R.drawable.ic_action_refresh).mutate();
        icon.setTint(activity.ACCENT);
        // setCompoundDrawables uses the drawable's bounds as given, so they must be set here or
        // the icon has no size.
        icon.setBounds(0, 0, activity.dp(20), activity.dp(20));
        refresh.setText("");
        refresh.setContentDescription("刷新会话清单");
        refresh.setTooltipText("刷新会话清单");
        refresh.setCompoundDrawables(icon, null, null, null);
        refresh.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
        // Both TextView.setMinWidth and View.setMinimumWidth are set because the larger of the two
        // governs.
        refresh.setMinWidth(activity.dp(44));
        refresh.setMinimumWidth(activity.dp(44));
        // The window width is the screen width minus 32dp, capped at 560dp.
        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(
                    Math.min(activity.getResources().getDisplayMetrics().widthPixels - activity.dp(32), activity.dp(560)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Drops every entry with this id, duplicates included; if none match, the list is unchanged
     * but the adapter is still notified.
     */
    void remove(String id) {
        entries.removeIf(item -> item.optString("id").equals(id));
        adapter.notifyDataSetChanged();
    }

    /**
     * The list is rebuilt with the same sort and filter as the constructor, but the ListView
     * height set there stays as it was.
     */
    void update(JSONArray threads) {
        JSONArray sorted = activity.conversationOrder.sort(threads);
        entries.clear();
        for (int index = 0; index < sorted.length(); index++)
            if (sorted.optJSONObject(index) != null) entries.add(sorted.optJSONObject(index));
        adapter.notifyDataSetChanged();
    }

    void dismiss() {
        dialog.dismiss();
    }
}
