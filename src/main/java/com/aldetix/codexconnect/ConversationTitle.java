/*
 * Chooses a one-line title: the first non-blank string among name, preview and id, cut to its
 * first line and to 120 code points, or a fixed label when all three are blank.
 */
package com.aldetix.codexconnect;

final class ConversationTitle {
    private ConversationTitle() {}

    static String display(Object name, Object preview, Object id) {
        String value = nonempty(name);
        if (value.isEmpty()) value = nonempty(preview);
        if (value.isEmpty()) value = nonempty(id);
        if (value.isEmpty()) return "未命名会话";
        int line = value.indexOf('\n');
        if (line >= 0) value = value.substring(0, line).trim();
        // Counting code points keeps surrogate pairs whole; a 130-code-point value becomes its
        // first 120 code points plus an ellipsis.
        return value.codePointCount(0, value.length()) > 120
                ? value.substring(0, value.offsetByCodePoints(0, 120)) + "…"
                : value;
    }

    /**
     * Values that are not Strings, such as numbers or JSONObject.NULL, count as empty.
     */
    private static String nonempty(Object value) {
        return value instanceof String ? ((String) value).trim() : "";
    }
}
