package com.aldetix.codexconnect.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stand-in for the phone's screen and the user's eyes and fingers under Robolectric: reads the
 * visible texts of the activity and of the dialog on top, finds views by their text or hint,
 * clicks and types, and lets the main looper run while the servers answer.
 */
public final class Phone {
    private Phone() {}

    /** The shown dialog on top, if any. */
    public static Dialog dialog() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) shown.add(dialog);
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        Dialog dialog = dialog();
        if (dialog != null) {
            // Lays the dialog out at the screen's size, so lists in it build their rows.
            View decor = dialog.getWindow().getDecorView();
            int width = activity.getResources().getDisplayMetrics().widthPixels, height = activity.getResources().getDisplayMetrics().heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
            roots.add(decor);
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** The visible texts, one per line: the dialog's first, then the activity's. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (View root : roots(activity)) collect(root, out);
        return out.toString();
    }

    static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText edit) {
            out.append('[').append(edit.getHint() == null ? "" : edit.getHint()).append(": ").append(edit.getText()).append("]\n");
        } else if (view instanceof TextView text && text.getText().length() > 0) {
            out.append(text.getText()).append(text.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (view.getContentDescription() != null && view.isClickable()) {
            out.append('(').append(view.getContentDescription()).append(view.isEnabled() ? "" : ", disabled").append(")\n");
        }
        if (view instanceof ViewGroup group) for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), out);
    }

    /** The first shown view whose text, content description or hint is label, or failing that contains it. */
    public static View find(Activity activity, String label) { return find(activity, label, View.class); }

    static <T extends View> T find(Activity activity, String label, Class<T> kind) {
        for (boolean exact : new boolean[]{true, false})
            for (View root : roots(activity)) { View found = find(root, label, exact, kind); if (found != null) return kind.cast(found); }
        throw new AssertionError("no " + kind.getSimpleName() + " \"" + label + "\" on the screen:\n" + texts(activity));
    }

    static View find(View view, String label, boolean exact, Class<? extends View> kind) {
        if (view.getVisibility() != View.VISIBLE) return null;
        List<CharSequence> names = new ArrayList<>();
        if (view instanceof TextView text) { names.add(text.getText()); names.add(text.getHint()); }
        names.add(view.getContentDescription());
        if (kind.isInstance(view)) for (CharSequence name : names) if (name != null && name.length() > 0 && (exact ? name.toString().equals(label) : name.toString().contains(label))) return view;
        if (view instanceof ViewGroup group) for (int index = 0; index < group.getChildCount(); index++) {
            View found = find(group.getChildAt(index), label, exact, kind); if (found != null) return found;
        }
        return null;
    }

    /** Taps the view labelled label, or its nearest clickable parent. */
    public static void click(Activity activity, String label) {
        View view = find(activity, label);
        while (!view.isClickable() && view.getParent() instanceof View parent) {
            // A row of a list is tapped through its list.
            if (parent instanceof AbsListView list) { list.performItemClick(view, list.getPositionForView(view), 0); settle(300); return; }
            view = parent;
        }
        if (!view.isEnabled()) throw new AssertionError("\"" + label + "\" is disabled");
        view.performClick();
        settle(300);
    }

    /**
     * Taps the action labelled label on the app's ongoing notification. Services that the app
     * started are created first, as Android would, so their notifications are posted.
     */
    public static void notificationAction(Activity activity, String label) throws Exception {
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null; )
            Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create().startCommand(0, 1);
        for (Notification notification : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications())
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions)
                if (label.contentEquals(action.title)) {
                    Intent intent = shadowOf(action.actionIntent).getSavedIntent();
                    Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, 2);
                    settle(300); return;
                }
        throw new AssertionError("no notification action \"" + label + "\"");
    }

    /** Types value into the field whose hint is hint. */
    public static void type(Activity activity, String hint, String value) {
        find(activity, hint, EditText.class).setText(value);
    }

    /** Lets the main looper run for about millis, as time passes while servers answer. */
    public static void settle(long millis) {
        for (long waited = 0; waited < millis; waited += 20) step();
    }

    /** Runs the looper until condition holds; fails after timeoutMillis. */
    public static void until(BooleanSupplier condition, long timeoutMillis) {
        for (long waited = 0; !condition.getAsBoolean(); waited += 20) {
            if (waited > timeoutMillis) throw new AssertionError("timed out waiting");
            step();
        }
    }

    static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try { Thread.sleep(20); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
    }
}
