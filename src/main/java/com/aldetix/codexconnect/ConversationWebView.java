/*
 * Mirrors a native LinearLayout of messages into a WebView page. Before every draw of that layout
 * it serializes the visible children into a JSON tree and passes it to the page's present function
 * when it has changed. The page HTML and the reply-markup script are read on a worker thread; the
 * script is evaluated once the page finishes, and only then is the view marked ready. Clicks in
 * the page come back through the Timeline interface and are replayed on the native Buttons
 * recorded in the latest snapshot, keyed by view id. dispose detaches the listener and the
 * interface and destroys the view.
 */
package com.aldetix.codexconnect;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConversationWebView extends WebView {
    private final MainActivity activity;
    private final LinearLayout messages;
    private final boolean usage;
    private final ViewTreeObserver.OnPreDrawListener draw;
    /**
     * The thread id of the last published snapshot; it starts null, so the first publish always
     * counts as a thread change.
     */
    private String thread;
    private String previous = "";
    private String replyMarkup = "";
    /**
     * Maps view ids to the Buttons in the latest snapshot; it is replaced on every publish so page
     * clicks reach current buttons.
     */
    private Map<Integer, Button> actions = new HashMap<>();
    /**
     * Becomes true only after the reply markup has been evaluated, so present is never called
     * before that script is installed.
     */
    private boolean ready;
    private boolean closed;

    @SuppressLint("SetJavaScriptEnabled")
    ConversationWebView(MainActivity activity, LinearLayout messages, boolean usage) {
        super(activity);
        this.activity = activity;
        this.messages = messages;
        this.usage = usage;
        // The listener is kept in a field so that dispose can remove this same instance.
        draw = this::publish;
        setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        addJavascriptInterface(new TimelineActions(), "Timeline");
        // All navigation away from the loaded page is blocked.
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation, so the loaded page stays in place.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (closed) return;
                // replyMarkup is assigned in the same UI task that starts the page load, so it is
                // already set when the page finishes.
                evaluateJavascript(replyMarkup, value -> {
                    if (closed) return;
                    ready = true;
                    publish();
                });
            }
        });
        // Asset and update reads run on the worker executor, and closed is checked again on the UI
        // thread because dispose may have run in the meantime.
        activity.client.work.execute(() -> {
            String html = WebUiUpdate.load(activity.getApplicationContext());
            String markup = loadReplyMarkup();
            activity.runOnUiThread(() -> {
                if (closed) return;
                replyMarkup = markup;
                if (html == null) {
                    loadUrl("file:///android_asset/conversation.html");
                } else {
                    // A null result means no updated HTML, so the bundled asset is used instead;
                    // the .invalid base domain never resolves.
                    loadDataWithBaseURL("https://ui.invalid/", html, "text/html", "UTF-8", null);
                }
            });
        });
        messages.getViewTreeObserver().addOnPreDrawListener(draw);
    }

    /**
     * Appends a small script that injects the CSS as a style element, with JSONObject.quote
     * turning the CSS into a JavaScript string literal; if either asset is missing the result is
     * the no-op void 0.
     */
    private String loadReplyMarkup() {
        try (InputStream markup = activity.getAssets().open("reply-markup.js");
             InputStream style = activity.getAssets().open("reply-markup.css")) {
            return new String(markup.readAllBytes(), StandardCharsets.UTF_8)
                    + "\n;(()=>{const style=document.createElement('style');style.textContent="
                    + JSONObject.quote(new String(style.readAllBytes(), StandardCharsets.UTF_8))
                    + ";document.head.append(style);})();";
        } catch (IOException missing) {
            return "void 0";
        }
    }

    /**
     * In usage mode the messages layout only has to be attached; otherwise it must be the
     * activity's current messages layout.
     */
    private boolean active() {
        return !closed && activity.client.unlocked() && activity.uiAuthorized
                && (usage ? messages.isAttachedToWindow() : activity.messages == messages);
    }

    /**
     * Always returns true so the pre-draw listener never cancels a frame. The call sends, for
     * example, present("[...]",false,true,false), meaning the JSON, whether the thread changed,
     * dark mode and usage mode.
     */
    private boolean publish() {
        if (!active() || !ready || !isShown()) return true;
        try {
            HashMap<Integer, Button> bound = new HashMap<>();
            JSONArray nodes = children(messages, bound);
            // actions is replaced even when the JSON is unchanged, so ids stay bound to the
            // buttons now on screen.
            actions = bound;
            String json = nodes.toString();
            boolean changedThread = !activity.thread.equals(thread);
            thread = activity.thread;
            if (!changedThread && json.equals(previous)) return true;
            previous = json;
            evaluateJavascript("present(" + JSONObject.quote(json)
                    + ',' + changedThread + ',' + activity.dark + ',' + usage + ')', null);
        } catch (JSONException ignored) {
            // A snapshot that cannot be serialized is skipped for this frame.
        }
        return true;
    }

    /**
     * Walks the tree depth first and skips hidden views along with their subtrees. Views without
     * an id get a generated one, which keeps them stable across snapshots. Button is tested before
     * TextView because it is a subclass, and views of any other type are left out.
     */
    private JSONArray children(ViewGroup parent, Map<Integer, Button> bound) throws JSONException {
        JSONArray result = new JSONArray();
        for (int itemIndex = 0; itemIndex < parent.getChildCount(); itemIndex++) {
            View child = parent.getChildAt(itemIndex);
            if (child.getVisibility() != View.VISIBLE) continue;
            if (child.getId() == View.NO_ID) child.setId(View.generateViewId());
            JSONObject node = new JSONObject().put("id", child.getId());
            if (child instanceof Button) {
                Button button = (Button) child;
                bound.put(child.getId(), button);
                node.put("kind", "button").put("text", button.getText()).put("disabled", !button.isEnabled());
                Object payload = button.getTag();
                if (payload instanceof SentImage) {
                    SentImage image = (SentImage) payload;
                    node.put("attachment", true).put("thumbnail", image.thumbnail);
                }
            } else if (child instanceof ProgressBar) {
                ProgressBar progress = (ProgressBar) child;
                node.put("kind", "progress").put("max", progress.getMax()).put("value", progress.getProgress());
            } else if (child instanceof TextView) {
                TextView text = (TextView) child;
                node.put("kind", "text").put("text", text.getText()).put("lines", text.getMaxLines());
                MainActivity.MessageFold fold = activity.foldStates.get(text);
                // Replies carry their full, unfolded text.
                if (!usage && fold != null && fold.reply) node.put("reply", true).put("text", fold.fullText);
            } else if (child instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) child;
                node.put("children", children(group, bound));
                // A usage block's kind is set here but can be overwritten by the role check below.
                if (usage && group instanceof UsagePage.Block) {
                    UsagePage.Block block = (UsagePage.Block) group;
                    node.put("kind", block.kind).put("tone", block.tone);
                }
                // A group whose second child is a tracked message TextView is treated as a
                // message; the TextView stored in that child's tag decides between user and
                // message by its leading character.
                if (group.getChildCount() >= 2 && group.getChildAt(1) instanceof TextView) {
                    TextView role = (TextView) group.getChildAt(1);
                    if (activity.foldStates.containsKey(role)) {
                        node.put("kind", ((TextView) role.getTag()).getText().toString().startsWith("你")
                                ? "user" : "message");
                    }
                }
            } else {
                continue;
            }
            result.put(node);
        }
        return result;
    }

    /**
     * Reports true before the page is ready; otherwise it checks that less than 80dp remain below
     * the viewport, so a range of 2000, scrollY 1850 and height 100 leave 50.
     */
    boolean nearLatest() {
        if (!ready) return true;
        return computeVerticalScrollRange() - getScrollY() - getHeight() < activity.dp(80);
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        // Older history is loaded only in conversation mode, when scrolling upward within 96dp of
        // the top, and not while the pager is restoring or the latest messages are needed.
        if (activity == null || usage || !active() || !isShown() || top >= oldTop || top >= activity.dp(96)
                || activity.historyPager.restoring || activity.historyNeedsLatest) return;
        activity.historyPager.load(true);
    }

    void jumpToLatest() {
        if (!active() || !ready) return;
        // Publishing first gives the page the current snapshot before it scrolls to the end.
        publish();
        evaluateJavascript("latest()", null);
    }

    /**
     * Repeat calls return early. The listener is removed only while the observer is alive, because
     * a dead observer throws, and the view is detached from its parent before destroy.
     */
    void dispose() {
        if (closed) return;
        closed = true;
        if (messages.getViewTreeObserver().isAlive()) {
            messages.getViewTreeObserver().removeOnPreDrawListener(draw);
        }
        actions.clear();
        removeJavascriptInterface("Timeline");
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(this);
        destroy();
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so each one switches to the
     * UI thread and checks the view's state again there.
     */
    private final class TimelineActions {
        @JavascriptInterface public void click(int id) {
            activity.runOnUiThread(() -> {
                if (!active() || !isShown() || !activity.foreground) return;
                Button button = actions.get(id);
                // Unknown ids, detached buttons and disabled buttons are ignored, so stale page
                // elements cannot trigger actions.
                if (button != null && button.isAttachedToWindow() && button.isEnabled()) button.performClick();
            });
        }

        @JavascriptInterface public void thumbnail(int id) {
            activity.runOnUiThread(() -> {
                if (!active() || !isShown()) return;
                Button button = actions.get(id);
                // Only buttons carrying a SentImage tag respond, by calling load(false) on that
                // image.
                if (button != null && button.getTag() instanceof SentImage) ((SentImage) button.getTag()).load(false);
            });
        }
    }
}
