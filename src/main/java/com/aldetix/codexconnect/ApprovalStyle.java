/*
 * Styles an approval dialog button green for allow or red for decline, using a lighter palette in
 * dark mode. It tints the text, a check or close icon and, on Material buttons, the outline.
 */
package com.aldetix.codexconnect;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import com.google.android.material.button.MaterialButton;

final class ApprovalStyle {
    static void apply(MainActivity activity, Button button, boolean allow) {
        int color = allow ? (activity.dark ? 0xff97e8aa : 0xff14643a)
                : (activity.dark ? 0xffffadb1 : 0xffa32032);
        // States are matched in order, so the disabled entry must come before the empty catch-all.
        // The disabled state keeps the RGB at alpha 0x66, so 0xff14643a becomes 0x6614643a.
        ColorStateList tint = new ColorStateList(new int[][] {
                new int[] {-android.R.attr.state_enabled}, new int[] {}
        }, new int[] {0x66000000 | (0xffffff & color), color});
        button.setTextColor(tint);
        Drawable icon = activity.getDrawable(allow ? R.drawable.ic_action_check
                : R.drawable.ic_action_close);
        icon.setTintList(tint);
        if (button instanceof MaterialButton) {
            MaterialButton materialButton = (MaterialButton) button;
            materialButton.setIcon(icon);
            materialButton.setIconTint(tint);
            materialButton.setIconSize(activity.dp(18));
            materialButton.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
            materialButton.setIconPadding(activity.dp(6));
            // The outline uses the same RGB at alpha 0x70.
            materialButton.setStrokeColor(ColorStateList.valueOf(0x70000000 | (0xffffff & color)));
        } else {
            // Compound drawables are drawn at their bounds, so an 18 dp square is set explicitly.
            icon.setBounds(0, 0, activity.dp(18), activity.dp(18));
            button.setCompoundDrawablesRelative(icon, null, null, null);
            button.setCompoundDrawablePadding(activity.dp(6));
        }
    }
}
