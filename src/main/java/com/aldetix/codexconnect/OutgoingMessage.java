package com.aldetix.codexconnect;

import java.util.UUID;

/**
 * Tracks one outgoing message through a lock-guarded state machine: READY or FAILED can begin
 * SENDING, SENDING ends as DELIVERED or FAILED, and READY or FAILED can be REMOVED. The thread id
 * may start empty and is bound once to the real thread.
 */
final class OutgoingMessage {
  enum State { READY, SENDING, FAILED, DELIVERED, REMOVED }

  final String text;
  final String id = UUID.randomUUID().toString();
  private State state = State.READY;
  private String threadId;
  private boolean mayHaveDelivered;

  OutgoingMessage(String text, String threadId) {
    // Blank or whitespace-only text is rejected at construction.
    if (text == null || text.trim().isEmpty()) throw new IllegalArgumentException("Empty message");
    this.text = text;
    this.threadId = threadId == null ? "" : threadId;
  }

  synchronized boolean begin() {
    if (state != State.READY && state != State.FAILED) return false;
    state = State.SENDING;
    return true;
  }

  synchronized void bindThread(String actualThreadId) {
    // Accepts the given id if none was bound yet or if it matches the bound one.
    if (actualThreadId == null || actualThreadId.isEmpty()
      || (!threadId.isEmpty() && !threadId.equals(actualThreadId))) {
      throw new IllegalStateException("Conversation changed");
    }
    threadId = actualThreadId;
  }

  synchronized String threadId() { return threadId; }

  synchronized void submitted() {
    if (state != State.SENDING) throw new IllegalStateException("Not sending");
    // Once set, this flag is never cleared, so a later failure makes needsConfirmation true before
    // any retry.
    mayHaveDelivered = true;
  }

  synchronized boolean fail() {
    if (state != State.SENDING) return false;
    state = State.FAILED;
    return true;
  }

  synchronized boolean delivered() {
    if (state != State.SENDING) return false;
    state = State.DELIVERED;
    return true;
  }

  synchronized boolean remove() {
    // A message that is sending or delivered cannot be removed.
    if (state != State.FAILED && state != State.READY) return false;
    state = State.REMOVED;
    return true;
  }

  synchronized State state() { return state; }
  synchronized boolean needsConfirmation() { return state == State.FAILED && mayHaveDelivered; }
}
