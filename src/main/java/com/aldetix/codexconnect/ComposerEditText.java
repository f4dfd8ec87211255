/*
 * Multi-line composer field that keeps the caret on screen while text, selection, size or focus
 * change. `fitViewport` caps the visible line count from the available height, and further lines
 * scroll inside the field. `revealCaret` collapses many triggers into one posted call that scrolls
 * the caret into view.
 */
package com.aldetix.codexconnect;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;

import com.google.android.material.textfield.TextInputEditText;

final class ComposerEditText extends TextInputEditText {
    private boolean caretPosted;

    ComposerEditText(Context context) {
        super(context);
        // The multi-line flag together with `setSingleLine(false)` lets Enter insert newlines and
        // lines wrap rather than scroll sideways.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        setGravity(Gravity.TOP | Gravity.START);
        setSingleLine(false);
        setHorizontallyScrolling(false);
        setMinimumHeight(0);
        setMinHeight(0);
        setMinLines(1);
        setMaxLines(12);
        setVerticalScrollBarEnabled(true);
        setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
        // Without this flag, landscape keyboards may replace the field with a full-screen extract
        // editor.
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                revealCaret();
            }

            @Override
            public void afterTextChanged(Editable text) {
                revealCaret();
            }
        });
    }

    /**
     * Limits visible lines to 8 in terminal mode or 12 otherwise. When a height is known, the
     * limit is also capped by half that height minus 52 dp and the padding, then divided by the
     * line height, with a floor of 2. With height 800, density 2, padding 40 and line height 50,
     * that is (400 − 104 − 40) / 50 = 5 lines.
     */
    void fitViewport(int height, boolean terminal) {
        var visible = terminal ? 8 : 12;
        if (height > 0) {
            var ceiling = (int) (height * .5f - getResources().getDisplayMetrics().density * 52);
            visible = Math.max(2, Math.min(visible, (ceiling - getCompoundPaddingTop() - getCompoundPaddingBottom()) / Math.max(1, getLineHeight())));
        }
        if (getMaxLines() != visible) setMaxLines(visible);
        revealCaret();
    }

    void revealCaret() {
        // Only one post is pending at a time. The scroll runs after layout, when `getLayout` is
        // non-null and the caret offset is valid.
        if (caretPosted) return;
        caretPosted = true;
        post(() -> {
            caretPosted = false;
            if (getLayout() != null && getSelectionEnd() >= 0) bringPointIntoView(getSelectionEnd());
        });
    }

    @Override
    protected void onSelectionChanged(int start, int end) {
        super.onSelectionChanged(start, end);
        revealCaret();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        revealCaret();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) revealCaret();
    }
}
