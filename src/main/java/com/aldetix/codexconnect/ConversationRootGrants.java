/*
 * Tracks time-limited grants keyed by a thread id and root name pair, with expiry compared against
 * Crypto.now(). Expired grants are dropped lazily when checked or counted. The ConcurrentHashMap
 * lets each single map operation run from different threads.
 */
package com.aldetix.codexconnect;

import java.util.concurrent.ConcurrentHashMap;

final class ConversationRootGrants {
    private final ConcurrentHashMap<String, Long> grants = new ConcurrentHashMap<>();

    /**
     * The root must be 1 to 160 characters drawn from letters, digits, underscore, dot, colon and
     * hyphen, so "work:main" passes and "a/b" fails.
     */
    static boolean scoped(String threadId, String root) {
        return threadId != null && !threadId.isEmpty()
                && root != null && root.matches("[A-Za-z0-9_.:-]{1,160}");
    }

    /**
     * A root can never contain a newline, so the last newline in the key separates the two parts
     * and distinct pairs cannot collide.
     */
    private String key(String threadId, String root) {
        return threadId + "\n" + root;
    }

    /**
     * Throws when the pair is out of scope or the expiry is not in the future; granting the same
     * pair again replaces its expiry.
     */
    void allow(String threadId, String root, long validUntil) {
        if (!scoped(threadId, root) || validUntil <= Crypto.now())
            throw new IllegalArgumentException("对话授权已失效。");
        grants.put(key(threadId, root), validUntil);
    }

    boolean allowed(String threadId, String root) {
        if (!scoped(threadId, root)) return false;
        Long expires = grants.get(key(threadId, root));
        if (expires == null) return false;
        // An expiry equal to the current time already counts as expired.
        if (expires <= Crypto.now()) {
            grants.remove(key(threadId, root));
            return false;
        }
        return true;
    }

    int count() {
        grants.entrySet().removeIf(entry -> entry.getValue() <= Crypto.now());
        return grants.size();
    }

    void clear() {
        grants.clear();
    }
}
