/*
 * Builds a modal approval dialog with a title, a scrollable, selectable JSON preview of the
 * request, and a vertical stack of two or three buttons. Each button dismisses the dialog and then
 * runs its callback, and cancelling with back or an outside tap runs the deny callback. The
 * layout's height is capped to the usable window area so the buttons stay visible while the
 * details scroll. The constructor builds everything and `show()` displays it.
 */
package com.aldetix.codexconnect;

import android.graphics.Insets;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONObject;

final class ToolApprovalDialog {
  final MainActivity activity;
  final LinearLayout root, actions;
  final ScrollView details;
  final Button once, conversation, deny;
  final AlertDialog dialog;

  ToolApprovalDialog(MainActivity activity, String title, String body, JSONObject preview,
                     boolean showConversation, Runnable allowOnce, Runnable allowConversation,
                     Runnable denyAction) throws Exception {
    this.activity = activity;
    WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
    Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
    // Window height minus the system bar and cutout insets, taken regardless of whether those bars
    // are currently visible.
    int usable = metrics.getBounds().height() - insets.top - insets.bottom;
    // Example with usable = 2000 px and dp(24) = 72: min(1720, 1928) = 1720, and the 180 dp floor
    // (540 px) doesn't apply.
    int cap = Math.max(activity.dp(180), Math.min((int) (usable * 0.86f), usable - activity.dp(24)));
    root = new LinearLayout(activity) {
      @Override protected void onMeasure(int width, int height) {
        // Measures the height as AT_MOST the cap, or the parent's limit if that is smaller, so a
        // tall preview can't push the buttons off screen.
        super.onMeasure(width, MeasureSpec.makeMeasureSpec(
            MeasureSpec.getMode(height) == MeasureSpec.UNSPECIFIED
                ? cap : Math.min(cap, MeasureSpec.getSize(height)), MeasureSpec.AT_MOST));
      }
    };
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(activity.dp(24), activity.dp(20), activity.dp(24), activity.dp(16));

    TextView headline = activity.text(title, 20, activity.TEXT);
    headline.setPadding(0, 0, 0, activity.dp(12));
    root.addView(headline, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    details = new ScrollView(activity);
    details.setClipToPadding(false);
    details.setPadding(0, 0, activity.dp(4), activity.dp(8));
    TextView preformatted = activity.text(preview(body, preview), 13, activity.TEXT);
    preformatted.setPadding(0, 0, 0, 0);
    preformatted.setTextIsSelectable(true);
    // Simple line breaking with no hyphenation stops hyphens being inserted into the JSON text
    // when it wraps.
    preformatted.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_SIMPLE);
    preformatted.setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_NONE);
    details.addView(preformatted, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // With zero height and weight 1, the scroll view takes whatever space the title and buttons
    // leave and scrolls within it.
    root.addView(details, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

    actions = activity.col();
    actions.setPadding(0, activity.dp(8), 0, 0);
    root.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    once = action("允许一次", allowOnce, true);
    // Left null when the conversation option is hidden, so any use of this field must check for
    // null.
    conversation = showConversation ? action("允许本次对话", allowConversation, true) : null;
    deny = action("拒绝", denyAction, false);
    dialog = new MaterialAlertDialogBuilder(activity).setView(root)
        .setOnCancelListener(cancelled -> denyAction.run()).create();
  }

  Button action(String label, Runnable callback, boolean primary) {
    // The lambda reads `dialog` at click time, when the constructor has already assigned it, even
    // though the buttons are created first.
    Button control = activity.button(label, () -> { dialog.dismiss(); callback.run(); });
    ApprovalStyle.apply(activity, control, primary);
    control.setTextSize(13);
    control.setAllCaps(false);
    control.setMinHeight(activity.dp(44));
    control.setMinimumHeight(activity.dp(44));
    control.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    buttonParams.topMargin = activity.dp(4);
    actions.addView(control, buttonParams);
    return control;
  }

  void show() {
    dialog.show();
    // Keeps the soft keyboard hidden while the dialog is open.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  static String preview(String context, JSONObject request) throws Exception {
    // Copying through the JSON string means the replacement below never alters the caller's
    // request.
    JSONObject shown = new JSONObject(request.toString());
    if (shown.has("contentBase64")) {
      // The Base64 payload is replaced by a note giving its length, so an 8000-character field is
      // shown as a short placeholder containing 8000.
      shown.put("contentBase64", "[二进制内容省略，Base64 长度 "
          + shown.optString("contentBase64").length() + " 字符]");
    }
    // The context line is prefixed only when it isn't empty, and the JSON is indented by two
    // spaces.
    return (context.isEmpty() ? "" : "对话：" + context + "\n\n")
        + shown.toString(2);
  }
}
