/*
 * Loads a thread's history newest-first through a replaceable fetch callback and renders it into
 * the activity's message list, with a tap-to-load hint button at the top. load fetches on the
 * client's work executor, then on the UI thread either clears everything for the newest page or
 * captures an Anchor and Snapshot for an older one, and hands off to append. append renders in
 * small per-frame batches; older pages then pass through settle to restore the scroll position
 * before finish runs. Each asynchronous step first calls valid, so a reset, thread switch or
 * replaced container silently drops stale callbacks.
 */
package com.aldetix.codexconnect;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HistoryPager {
  /**
   * Called off the UI thread; the constructor points it at the activity client's codex call.
   */
  interface Fetcher { JSONObject fetch(String method, JSONObject params) throws Exception; }

  static final int PAGE_SIZE = 30;

  final MainActivity activity;
  /**
   * An empty cursor after a page means no older page remains, and a non-empty error means the last
   * attempt failed; serial identifies the current request.
   */
  Fetcher fetcher; String cursor = ""; String error = ""; boolean ready, restoring, upwardGesture; Button hint; int serial;
  /**
   * Cursors already consumed, kept to detect a server that repeats a cursor and would loop
   * pagination forever.
   */
  final Set<String> cursors = new HashSet<>();

  HistoryPager(MainActivity activity) {
    this.activity = activity;
    fetcher = (method, params) -> this.activity.client.codex(method, params);
  }

  void reset() {
    // Raising serial makes valid reject every callback captured with an earlier value.
    serial++;
    cursor = ""; error = ""; ready = false; restoring = false; upwardGesture = false; cursors.clear();
    activity.historyLoading = false; activity.historyNeedsLatest = false; activity.latestScrollTicket++;
    // Detaches the old hint so the next hint() call builds a fresh button.
    if (hint != null && hint.getParent() instanceof ViewGroup) ((ViewGroup) hint.getParent()).removeView(hint);
    hint = null;
  }

  /**
   * True only while nothing relevant has changed since the request captured these values,
   * including the UI still being authorized.
   */
  boolean valid(int expected, int epoch, int generation, String expectedThread, LinearLayout expectedMessages) {
    return expected == serial && epoch == activity.uiEpoch && generation == activity.historyGeneration
      && activity.uiAuthorized && expectedThread.equals(activity.thread) && expectedMessages == activity.messages;
  }

  void hint() {
    if (activity.messages == null) return;
    if (hint == null) {
      // Before the first page, ready is false, so a tap loads the newest page; afterwards it loads
      // older ones.
      hint = activity.button("", () -> load(ready)); hint.setTextSize(11);
      hint.setMinHeight(activity.dp(32)); hint.setMinimumHeight(activity.dp(32));
      ((MaterialButton) hint).setStrokeWidth(0); hint.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
    }
    // Reinserts the hint at index 0 when the messages container was replaced or the hint was
    // detached.
    if (hint.getParent() != activity.messages) {
      if (hint.getParent() instanceof ViewGroup) ((ViewGroup) hint.getParent()).removeView(hint);
      activity.messages.addView(hint, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(36)));
    }
    hint.setEnabled(!activity.historyLoading);
    // Hidden only when the whole history is in: a page is loaded, no cursor remains, nothing is
    // loading and there is no error.
    hint.setVisibility(!ready || !cursor.isEmpty() || activity.historyLoading || !error.isEmpty() ? View.VISIBLE : View.GONE);
    hint.setText(activity.historyLoading ? "正在加载历史消息…" : !error.isEmpty() ? "加载失败，点击重试" : ready ? "上滑查看更早消息" : "加载历史消息");
  }

  void olderOnScroll(int y, int old) {
    // Fires only for an upward scroll within 96dp of the top, and never while an anchor restore is
    // in progress.
    if (upwardGesture && y < old && y < activity.dp(96) && !restoring && !activity.historyNeedsLatest) load(true);
  }

  void latest() { reset(); load(false); }

  void load(boolean older) {
    // The historyLoading flag keeps a second load from starting while one is in flight.
    if (!activity.uiAuthorized || activity.messages == null || activity.thread.isEmpty() || activity.historyLoading) return;
    // An older load needs a first page already loaded, plus a remaining cursor or a failed
    // previous attempt.
    if (older && (!ready || (cursor.isEmpty() && error.isEmpty()))) return;
    upwardGesture = false;
    // Snapshot of the identities that valid later compares against.
    int expected = ++serial; int epoch = activity.uiEpoch; int generation = activity.historyGeneration; String threadId = activity.thread; String requestCursor = older ? cursor : ""; LinearLayout expectedMessages = activity.messages;
    // The timeline revision is recorded so the UI step can tell whether live events changed the
    // timeline during the fetch.
    long revision = activity.timeline.revision; activity.historyLoading = true; error = ""; hint();
    activity.client.work.execute(() -> {
      try {
        JSONObject params = activity.client.obj("threadId", threadId, "limit", PAGE_SIZE, "sortDirection", "desc");
        if (!requestCursor.isEmpty()) params.put("cursor", requestCursor);
        JSONObject response = fetcher.fetch("thread/items/list", params);
        JSONArray descending = response.getJSONArray("data"); JSONArray ascending = new JSONArray();
        // The server sends newest-first; reversing gives oldest-first so items render in
        // chronological order.
        for (int index = descending.length() - 1; index >= 0; index--) ascending.put(descending.get(index));
        // A null or absent nextCursor becomes "", which marks the oldest page.
        final String nextCursor = response.isNull("nextCursor") ? "" : response.optString("nextCursor");
        JSONObject state = new JSONObject();
        // Turn state is fetched only for the newest page; on failure the empty state leaves turnId
        // empty.
        if (!older) try { state = fetcher.fetch("connect/turn/state", activity.client.obj("threadId", threadId)); } catch (Exception ignored) {}
        final JSONObject freshState = state;
        activity.runOnUiThread(() -> {
          if (!valid(expected, epoch, generation, threadId, expectedMessages)) return;
          try {
            // A cursor equal to the requested one or already seen is rejected before any view
            // changes.
            if (!nextCursor.isEmpty() && (nextCursor.equals(requestCursor) || cursors.contains(nextCursor))) throw new Exception("历史分页游标重复，请重新打开会话。");
            // Anchor and Snapshot must be taken before the new items add any views.
            Anchor anchor = older ? new Anchor(activity) : null;
            Snapshot snapshot = older ? new Snapshot(activity) : null;
            if (!older) {
              // A newest-page load rebuilds from scratch, so every piece of per-thread render
              // state is cleared.
              expectedMessages.removeAllViews(); activity.timeline.reset(); activity.streaming.clear(); activity.foldButtons.clear(); activity.foldStates.clear(); activity.seenUsers.clear(); activity.renderedUserTurns.clear();
              hint();
              // The fetched turn state is applied only if the timeline revision is unchanged since
              // the request, so live updates that arrived during the fetch are not overwritten.
              if (revision == activity.timeline.revision) {
                String turnId = freshState.optString("turnId");
                // A turn counts as active only if its id is non-empty and it is not in the
                // finished set.
                if (turnId.isEmpty() || activity.timeline.finished.contains(turnId)) activity.timeline.active.remove(threadId); else activity.timeline.active.put(threadId, turnId);
              }
            }
            append(ascending, 0, nextCursor, older, anchor, snapshot, expected, epoch, generation, threadId, expectedMessages);
          } catch (Exception error) { failed(error, expected, epoch, generation, threadId, expectedMessages); }
        });
      } catch (Exception error) { activity.runOnUiThread(() -> failed(error, expected, epoch, generation, threadId, expectedMessages)); }
    });
  }

  void failed(Exception exception, int expected, int epoch, int generation, String threadId, LinearLayout expectedMessages) {
    if (!valid(expected, epoch, generation, threadId, expectedMessages)) return;
    // Falls back to a generic text when the exception has no message.
    activity.historyLoading = false; error = exception.getMessage() == null ? "加载失败" : exception.getMessage(); hint();
    activity.replayHistoryEvents(); activity.updateComposer();
  }

  // Renders a few items per frame so long pages do not block the UI thread.
  void append(JSONArray items, int index, String nextCursor, boolean older, Anchor anchor, Snapshot snapshot, int expected, int epoch, int generation, String threadId, LinearLayout expectedMessages) {
    if (!valid(expected, epoch, generation, threadId, expectedMessages)) return;
    try {
      long start = SystemClock.uptimeMillis();
      int inserted = 0;
      // At most 8 items and about 6 ms per frame; a full page of 30 takes at least four frames, as
      // 8, 8, 8 and 6.
      while (index < items.length() && inserted < 8 && SystemClock.uptimeMillis() - start < 6) {
        JSONObject raw = items.optJSONObject(index++);
        if (raw != null) {
          JSONObject item = raw.optJSONObject("item");
          // Items whose id is already in the timeline are skipped, so overlapping pages add
          // nothing twice.
          if (item != null && !activity.timeline.items.containsKey(item.optString("id"))) activity.timeline.item(raw.optString("turnId"), item, true);
        }
        // Null entries also count toward the batch limit.
        inserted++;
      }
      // After each batch of an older page, the pre-existing views move back to the end so the new
      // items sit above them, and the anchor is restored before the next draw.
      if (older) { snapshot.prepend(activity); keepAnchorBeforeDraw(anchor, expected, epoch, generation, threadId, expectedMessages); }
      if (index < items.length()) {
        final int next = index;
        expectedMessages.postOnAnimation(() -> append(items, next, nextCursor, older, anchor, snapshot, expected, epoch, generation, threadId, expectedMessages));
        return;
      }
      // Cursor, ready and the error reset change only after the whole page has rendered.
      cursor = nextCursor; if (!nextCursor.isEmpty()) cursors.add(nextCursor); ready = true; error = ""; hint();
      // Older pages get three anchor restores through settle before finishing; the newest page
      // finishes at once and asks for the latest.
      if (older) { restoring = true; settle(anchor, 0, () -> finish(false), expected, epoch, generation, threadId, expectedMessages); } else finish(true);
    } catch (Exception exception) { failed(exception, expected, epoch, generation, threadId, expectedMessages); }
  }

  void keepAnchorBeforeDraw(Anchor anchor, int expected, int epoch, int generation, String threadId, LinearLayout expectedMessages) {
    expectedMessages.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override public boolean onPreDraw() {
        // Removes itself on the first call, so the anchor is restored once per batch.
        if (expectedMessages.getViewTreeObserver().isAlive()) expectedMessages.getViewTreeObserver().removeOnPreDrawListener(this);
        if (valid(expected, epoch, generation, threadId, expectedMessages)) anchor.restore(activity);
        return true;
      }
    });
  }

  void finish(boolean sendLatest) {
    // The flags are cleared before the hint and composer refresh so they see the finished state.
    restoring = false; activity.historyLoading = false; hint(); activity.replayHistoryEvents(); activity.attachOutgoing(); activity.updateComposer();
    if (sendLatest) activity.requestLatest();
  }
  void settle(Anchor anchor, int passes, Runnable action, int expected, int epoch, int generation, String threadId, LinearLayout expectedMessages) {
    // postOnAnimation followed by post runs after the next frame's layout; passes 0, 1 and 2 give
    // three restores, then action runs.
    expectedMessages.postOnAnimation(() -> expectedMessages.post(() -> {
      if (!valid(expected, epoch, generation, threadId, expectedMessages)) return;
      anchor.restore(activity);
      if (passes < 2) settle(anchor, passes + 1, action, expected, epoch, generation, threadId, expectedMessages); else action.run();
    }));
  }

  static List<View> children(ViewGroup group) {
    List<View> result = new ArrayList<>();
    for (int index = 0; index < group.getChildCount(); index++) result.add(group.getChildAt(index));
    return result;
  }

  static void moveToEnd(ViewGroup group, List<View> views) {
    // Removing and re-adding moves each view to the end in list order; views no longer in the
    // group are skipped.
    for (View view : views) if (view.getParent() == group) { group.removeView(view); group.addView(view); }
  }

  /**
   * Records the child order of the message list and of each turn's root and logs before new items
   * are inserted, so prepend can put the old content back after them.
   */
  static final class Snapshot {
    final List<View> roots;
    final Map<ChatTimeline.TurnView, List<View>> children = new LinkedHashMap<>();
    final Map<ChatTimeline.TurnView, List<View>> logs = new LinkedHashMap<>();
    final Map<ChatTimeline.TurnView, List<String>> ids = new LinkedHashMap<>();
    Snapshot(MainActivity activity) {
      // The hint is left out so it stays at index 0 instead of moving below the old messages.
      roots = children(activity.messages); roots.remove(activity.historyPager.hint);
      for (ChatTimeline.TurnView turn : activity.timeline.turns.values()) {
        children.put(turn, children(turn.root)); logs.put(turn, children(turn.logs)); ids.put(turn, new ArrayList<>(turn.logIds));
      }
    }
    void prepend(MainActivity activity) {
      for (ChatTimeline.TurnView turn : children.keySet()) {
        moveToEnd(turn.root, children.get(turn)); moveToEnd(turn.logs, logs.get(turn));
        // Old log ids move to the end of the list, after any ids the new items added, matching the
        // view order.
        List<String> old = ids.get(turn); turn.logIds.removeAll(old); turn.logIds.addAll(old);
      }
      moveToEnd(activity.messages, roots); activity.historyPager.hint();
    }
  }

  /**
   * Records the scroll offset, the content height and the topmost card still visible, so the same
   * content can be kept in view after items are inserted above.
   */
  static final class Anchor {
    final int scroll, height, top; final View node;
    Anchor(MainActivity activity) {
      scroll = activity.messageScroll.getScrollY(); height = activity.messages.getHeight();
      int[] location = new int[2]; activity.messageScroll.getLocationOnScreen(location);
      View bestNode = null; int bestTop = Integer.MAX_VALUE;
      for (ChatTimeline.ItemView item : activity.timeline.items.values()) {
        if (item.body == null || !item.body.isShown()) continue;
        View card = (View) item.body.getParent(); int[] cardLocation = new int[2]; card.getLocationOnScreen(cardLocation);
        // Keeps the card with the smallest screen top whose bottom lies more than 2px below the
        // scroll view's top, so cards scrolled fully past are skipped.
        if (cardLocation[1] + card.getHeight() > location[1] + 2 && cardLocation[1] < bestTop) { bestNode = card; bestTop = cardLocation[1]; }
      }
      // Fallback when no item card qualifies: the first non-hint child of the message list that is
      // still visible.
      if (bestNode == null) for (int index = 0; index < activity.messages.getChildCount(); index++) {
        View child = activity.messages.getChildAt(index); int[] childLocation = new int[2]; child.getLocationOnScreen(childLocation);
        if (child != activity.historyPager.hint && childLocation[1] + child.getHeight() > location[1] + 2) { bestNode = child; bestTop = childLocation[1]; break; }
      }
      node = bestNode; top = bestTop;
    }
    void restore(MainActivity activity) {
      int target;
      // Scrolls by how far the node moved; recorded top 300, now 1100 after 800px were inserted,
      // scrollY 50 gives 850.
      if (node != null && node.isAttachedToWindow()) { int[] location = new int[2]; node.getLocationOnScreen(location); target = activity.messageScroll.getScrollY() + location[1] - top; }
      else target = scroll + activity.messages.getHeight() - height;
      activity.messageScroll.scrollTo(0, Math.max(0, target));
    }
  }
}
