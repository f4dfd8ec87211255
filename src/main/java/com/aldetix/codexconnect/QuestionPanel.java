/*
 * Shows pending question prompts from the connected client and collects the user's answers to
 * them. Prompts arrive through accept or refresh and are kept by requestId in arrival order;
 * render turns each live prompt into a card, cached in cards, and puts a single "open" button into
 * a height-capped tray. openWindow shows one card at a time in a paged dialog whose own buttons
 * press the card's hidden skip and submit buttons. A card's submit sends question.reply on the
 * client's worker, and on success resolve drops the prompt, the card and its place in the dialog.
 */
package com.aldetix.codexconnect;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.radiobutton.MaterialRadioButton;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class QuestionPanel {
	final MainActivity activity;
	/**
	 * Keyed by requestId in insertion order, which sets the page order in the dialog; values are
	 * wrapper objects holding "params" and an optional "expiresAt".
	 */
	final Map<String, JSONObject> prompts = new LinkedHashMap<>();
	/**
	 * A HashMap keeps no order, so paging code orders these ids by their position in prompts.
	 */
	final Map<String, View> cards = new HashMap<>();
	LinearLayout tray;
	ScrollView scroll;
	String activeRequest = "";
	AlertDialog answerDialog;
	LinearLayout dialogBody, pager;
	Button previous, next;
	TextView pageNumber;
	/**
	 * Ids that have already been through render once, so each prompt can open the dialog by itself
	 * at most once.
	 */
	final Set<String> presented = new HashSet<>();

	QuestionPanel(MainActivity activity) {
		this.activity = activity;
	}

	View view() {
		tray = activity.col();
		scroll = new ScrollView(activity) {
			@Override protected void onMeasure(int width, int height) {
				// Caps the tray at the smaller of 270dp and a third of the screen height, e.g. at
				// density 3 on a 2400px screen: min(810, 800) = 800px, as an AT_MOST limit so a
				// short tray stays short.
				super.onMeasure(width, MeasureSpec.makeMeasureSpec(Math.min(activity.dp(270), activity.getResources().getDisplayMetrics().heightPixels / 3), MeasureSpec.AT_MOST));
			}
		};
		scroll.addView(tray);
		render();
		return scroll;
	}

	void clear() {
		if (answerDialog != null) answerDialog.dismiss();
		answerDialog = null; dialogBody = null; presented.clear(); activeRequest = ""; prompts.clear(); cards.clear();
		// With tray null, render does nothing until view() builds a new tray.
		if (tray != null) tray.removeAllViews(); tray = null; scroll = null;
	}

	void accept(JSONObject params) {
		// A repeated requestId replaces the wrapper, but render reuses an already cached card, so
		// the card is not rebuilt.
		prompts.put(params.optString("requestId"), params);
		render();
		activity.updateComposer();
	}

	/**
	 * The card is detached from whatever parent holds it (usually the dialog body) before render,
	 * which then refills or dismisses the dialog.
	 */
	void resolve(String requestId) { prompts.remove(requestId); View card = cards.remove(requestId); if (card != null && card.getParent() instanceof ViewGroup) ((ViewGroup) card.getParent()).removeView(card); render(); activity.updateComposer(); }

	/**
	 * True only when some prompt for the activity's current thread is marked isBlocking.
	 */
	boolean blocking() {
		for (JSONObject value : prompts.values()) {
			JSONObject params = value.optJSONObject("params");
			if (params != null && params.optString("threadId").equals(activity.thread) && params.optBoolean("isBlocking")) return true;
		}
		return false;
	}

	void refresh() {
		if (!activity.uiAuthorized) return;
		// The epoch is captured so a reply that arrives after uiEpoch changes is dropped instead
		// of filling a reset panel.
		final int epoch = activity.uiEpoch;
		activity.client.work.execute(() -> {
			try {
				JSONArray list = activity.client.rpc("question.list", new JSONObject()).optJSONArray("result");
				if (list != null) activity.runOnUiThread(() -> {
					if (epoch != activity.uiEpoch || !activity.uiAuthorized) return;
					Set<String> live = new HashSet<>();
					for (int i = 0; i < list.length(); i++) {
						JSONObject params = list.optJSONObject(i);
						if (params != null) { String id = params.optString("requestId"); live.add(id); prompts.put(id, params); }
					}
					// The server list is authoritative: prompts and cards not in it are removed,
					// while new ones are added and get cards in render. A failed call or a null
					// result leaves everything as it was.
					prompts.keySet().removeIf(id -> !live.contains(id)); cards.keySet().removeIf(id -> !live.contains(id)); render(); activity.updateComposer();
				});
			} catch (Exception ignored) {}
		});
	}

	void openWindow() {
		// Does nothing while not authorized, in the background, with no prompts, or while the
		// dialog is already showing.
		if (!activity.uiAuthorized || !activity.foreground || prompts.isEmpty() || answerDialog != null && answerDialog.isShowing()) return;
		LinearLayout root = activity.col();
		pager = activity.row();
		pager.setPadding(activity.dp(24), activity.dp(4), activity.dp(24), activity.dp(4));
		previous = activity.button("上一组", () -> changePage(-1));
		next = activity.button("下一组", () -> changePage(1));
		previous.setTextSize(11); next.setTextSize(11);
		pageNumber = activity.text("", 11, activity.MUTED); pageNumber.setGravity(Gravity.CENTER);
		pager.addView(previous, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(40)));
		pager.addView(pageNumber, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		pager.addView(next, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(40)));
		root.addView(pager);
		dialogBody = activity.col();
		ScrollView dialogScroll = new ScrollView(activity);
		dialogScroll.setFillViewport(false);
		dialogScroll.setClipToPadding(false);
		dialogScroll.setPadding(activity.dp(24), activity.dp(8), activity.dp(24), activity.dp(16));
		dialogScroll.addView(dialogBody);
		root.addView(dialogScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		// The positive and neutral buttons get null listeners here and real ones after show(), so
		// pressing them does not close the dialog; only "稍后回复" closes it and leaves the prompts
		// pending.
		answerDialog = new MaterialAlertDialogBuilder(activity).setBackgroundInsetStart(0).setBackgroundInsetEnd(0).setTitle("回复询问").setView(root)
			.setPositiveButton("提交回答", null).setNeutralButton("跳过", null).setNegativeButton("稍后回复", (i, w) -> {}).create();
		// The dismiss listener resets the dialog fields, so a later openWindow builds a fresh
		// dialog and fillWindow stops touching the old one.
		answerDialog.setOnDismissListener(i -> { if (dialogBody != null) dialogBody.removeAllViews(); answerDialog = null; dialogBody = null; pager = null; });
		// getButton returns null before show(), so the syncActions run by fillWindow here is
		// skipped and is repeated at the end.
		fillWindow(); answerDialog.show();
		answerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> activeAction(1));
		answerDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> activeAction(0));
		if (answerDialog.getWindow() != null) {
			Window window = answerDialog.getWindow();
			// Clearing these flags lets the answer fields in the dialog receive keyboard focus.
			window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// E.g. at density 3 on a 1080px-wide screen: min(1680, 1080 - 144) = 936px wide.
			window.setLayout(Math.min(activity.dp(560), activity.getResources().getDisplayMetrics().widthPixels - activity.dp(48)), Math.min(activity.dp(600), (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.78)));
		}
		syncActions();
	}

	void changePage(int delta) {
		// If activeRequest is not in the list, indexOf gives -1, so delta 1 moves to the first
		// card and delta -1 is ignored by the bounds check.
		List<String> ids = new ArrayList<>(cards.keySet()); ids.sort(Comparator.comparingInt(id -> new ArrayList<>(prompts.keySet()).indexOf(id)));
		int target = ids.indexOf(activeRequest) + delta; if (target < 0 || target >= ids.size()) return; activeRequest = ids.get(target); fillWindow();
	}

	/**
	 * Index 0 presses the card's skip button and 1 presses submit; submit may fail validation and
	 * skip first asks for confirmation, so state is re-synced afterwards.
	 */
	void activeAction(int index) { View card = cards.get(activeRequest); if (card == null || !(card.getTag() instanceof LinearLayout)) return; ((Button) ((LinearLayout) card.getTag()).getChildAt(index)).performClick(); syncActions(); }

	void syncActions() {
		if (answerDialog == null || answerDialog.getButton(AlertDialog.BUTTON_POSITIVE) == null) return;
		View card = cards.get(activeRequest); if (card == null || !(card.getTag() instanceof LinearLayout)) return;
		LinearLayout actions = (LinearLayout) card.getTag();
		// Mirrors the card's buttons, so while a reply is being sent the dialog's buttons are
		// disabled too.
		answerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(actions.getChildAt(1).isEnabled());
		answerDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(actions.getChildAt(0).isEnabled());
	}

	void fillWindow() {
		if (dialogBody == null) return;
		dialogBody.removeAllViews();
		List<String> ids = new ArrayList<>();
		// Only prompts that have a card are paged, in prompts order; a prompt whose card failed to
		// build is left out.
		for (String id : prompts.keySet()) if (cards.containsKey(id)) ids.add(id);
		if (ids.isEmpty()) { if (answerDialog != null) answerDialog.dismiss(); return; }
		if (!ids.contains(activeRequest)) activeRequest = ids.get(0);
		int page = ids.indexOf(activeRequest); View card = cards.get(activeRequest);
		// A view can have only one parent, so the card is taken from its old container before
		// being added.
		if (card.getParent() instanceof ViewGroup) ((ViewGroup) card.getParent()).removeView(card);
		dialogBody.addView(card);
		// The pager is hidden for a single card; page is 0-based, so the third of five shows "3 /
		// 5".
		if (pager != null) { pager.setVisibility(ids.size() > 1 ? View.VISIBLE : View.GONE); pageNumber.setText((page + 1) + " / " + ids.size()); previous.setEnabled(page > 0); next.setEnabled(page < ids.size() - 1); }
		syncActions();
	}

	void render() {
		if (tray == null) return;
		// A missing expiresAt counts as Long.MAX_VALUE, so such prompts never expire; cards of
		// removed prompts are dropped as well.
		prompts.entrySet().removeIf(entry -> entry.getValue().optLong("expiresAt", Long.MAX_VALUE) < Crypto.now()); cards.keySet().retainAll(prompts.keySet());
		tray.removeAllViews();
		boolean open = false;
		for (Map.Entry<String, JSONObject> entry : prompts.entrySet()) {
			JSONObject wrapper = entry.getValue(); JSONObject params = wrapper.optJSONObject("params");
			if (params == null || wrapper.optLong("expiresAt", Long.MAX_VALUE) < Crypto.now()) continue;
			// A failed build is reported and not cached, so the next render tries again.
			if (!cards.containsKey(entry.getKey())) try { cards.put(entry.getKey(), card(wrapper)); } catch (Exception e) { activity.client.error(e); continue; }
			// presented.add is true only the first time, so a prompt opens the dialog at most
			// once, and only when no thread is selected or it belongs to the current one.
			if (presented.add(entry.getKey()) && (activity.thread.isEmpty() || activity.thread.equals(params.optString("threadId")))) open = true;
		}
		// The tray holds only this button with the card count; the cards themselves are shown only
		// in the dialog.
		if (!cards.isEmpty()) { Button openButton = activity.button("回复询问 · " + cards.size() + " 项待回答", this::openWindow); openButton.setTextSize(12); tray.addView(openButton); }
		scroll.setVisibility(tray.getChildCount() == 0 ? View.GONE : View.VISIBLE);
		// Opening is posted rather than called, so the dialog is built after the current layout
		// pass.
		if (answerDialog != null) fillWindow(); else if (open) activity.rootView.post(this::openWindow);
	}

	/**
	 * One per question: labels maps each generated radio-button view id to the option label that
	 * is sent back.
	 */
	static final class Row { String id; RadioGroup options; EditText text; Map<Integer, String> labels = new HashMap<>(); }

	/**
	 * Throws on a missing requestId, params, questions, question id or text, or option label;
	 * render then skips this prompt.
	 */
	View card(JSONObject wrapper) throws Exception {
		String request = wrapper.getString("requestId");
		JSONObject params = wrapper.getJSONObject("params");
		LinearLayout card = activity.col(); card.setPadding(0, 0, 0, 0);
		GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.TRANSPARENT); bg.setCornerRadius(activity.dp(16)); bg.setStroke(0, activity.ACCENT);
		card.setBackground(bg);
		LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); cardParams.topMargin = 0; cardParams.bottomMargin = 0; card.setLayoutParams(cardParams);
		card.addView(activity.text(params.optBoolean("isBlocking") ? "需要你的回答" : "有问题请你确认", 13, activity.ACCENT));
		List<Row> rows = new ArrayList<>();
		JSONArray questions = params.getJSONArray("questions");
		for (int i = 0; i < questions.length(); i++) {
			JSONObject question = questions.getJSONObject(i); Row row = new Row(); row.id = question.getString("id");
			card.addView(activity.text(question.getString("question"), 14, activity.TEXT));
			row.options = new RadioGroup(activity);
			JSONArray options = question.optJSONArray("options");
			if (options != null) for (int j = 0; j < options.length(); j++) {
				// Generated ids keep the buttons apart within the RadioGroup and let labels map
				// the checked id back to its label.
				JSONObject option = options.getJSONObject(j); MaterialRadioButton button = new MaterialRadioButton(activity); int id = View.generateViewId(); button.setId(id); row.labels.put(id, option.getString("label"));
				String description = option.optString("description"); button.setText(option.getString("label") + (description.isEmpty() ? "" : "\n" + description)); button.setTextSize(12); button.setPadding(activity.dp(8), activity.dp(10), activity.dp(8), activity.dp(10)); button.setLineSpacing(activity.dp(2), 1); button.setTextColor(activity.TEXT); button.setMinHeight(activity.dp(44)); RadioGroup.LayoutParams optionParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); optionParams.topMargin = activity.dp(6); row.options.addView(button, optionParams);
			}
			card.addView(row.options);
			// The hint says the field is optional when options exist, but send still needs either
			// a choice or text for each question.
			row.text = activity.input((options != null && options.length() > 0) ? "其他回答或补充（可选）" : "在此回答这一个问题", question.optBoolean("isSecret")); row.text.setTextSize(14); row.text.setMaxLines(4); card.addView(activity.field(row.text)); rows.add(row);
		}
		TextView status = activity.text("", 12, activity.MUTED); card.addView(status);
		// The action row is kept as the card's tag so the dialog's own buttons can drive it (child 0 = skip, child 1 = submit).
		LinearLayout actions = activity.row(); Button skip = activity.button("跳过", () -> {}); Button submit = activity.button("提交回答", () -> {});
		actions.addView(skip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(44))); actions.addView(submit, new LinearLayout.LayoutParams(0, activity.dp(44), 1)); activity.primary(submit); card.setTag(actions);
		Consumer<Boolean> send = cancel -> {
			try {
				JSONObject answers = new JSONObject();
				if (!cancel) for (Row row : rows) {
					// A chosen option and typed text are both sent when both are given, option
					// first.
					JSONArray selected = new JSONArray(); String option = row.labels.get(row.options.getCheckedRadioButtonId()); String custom = row.text.getText().toString().trim(); if (option != null) selected.put(option); if (!custom.isEmpty()) selected.put(custom);
					// Validation stops at the first unanswered question and sends nothing.
					if (selected.length() == 0) { status.setText("请逐项回答，或选择跳过。"); row.text.requestFocus(); return; }
					answers.put(row.id, new JSONObject().put("answers", selected));
				}
				// Both buttons are disabled before the RPC so the same prompt cannot be sent twice
				// while the call is running.
				submit.setEnabled(false); skip.setEnabled(false); status.setText("正在提交…"); syncActions(); int epoch = activity.uiEpoch;
				activity.client.work.execute(() -> {
					try { activity.client.rpc("question.reply", activity.client.obj("requestId", request, "answers", answers, "cancel", cancel));
						// On success the fields are emptied and the prompt is resolved, which
						// removes the card and dismisses the dialog when no cards are left.
						activity.runOnUiThread(() -> { if (epoch != activity.uiEpoch) return; for (Row row : rows) row.text.setText(""); resolve(request); });
					} catch (Exception e) { activity.runOnUiThread(() -> { if (epoch != activity.uiEpoch) return; submit.setEnabled(true); skip.setEnabled(true); status.setText(e.getMessage()); syncActions(); }); }
				});
			} catch (Exception e) { status.setText(e.getMessage()); }
		};
		// Skip first asks for confirmation, then sends cancel=true with an empty answers object
		// and no validation.
		submit.setOnClickListener(v -> send.accept(false)); skip.setOnClickListener(v -> new MaterialAlertDialogBuilder(activity).setTitle("跳过这组问题？").setPositiveButton("跳过", (d, w) -> send.accept(true)).setNegativeButton("返回", null).show());
		return card;
	}
}
