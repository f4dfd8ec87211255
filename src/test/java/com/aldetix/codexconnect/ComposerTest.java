/*
 * Each interface test binds and pairs through Harness. It then drives the composer only by typing
 * into the field hinted 发消息 and pressing buttons by label. It waits on the screen text or on
 * activity state such as outgoing, thread and the timeline's running turns. The Computer's refusal
 * and hold switches make sends fail, or keep turns open, on demand. The last test checks
 * OutgoingMessage's state rules on their own, without the screen.
 */
package com.aldetix.codexconnect;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import org.junit.Test;

/** Sending, retrying, steering, queueing, stopping, and the model and effort. */
public class ComposerTest extends Harness {
    /**
     * Waits for the send button first, so a send straight after pairing or after another send
     * doesn't press a disabled button.
     */
    void send(String text) { until(() -> activity.sendButton.isEnabled()); type("发消息", text); click("发送"); }

    /**
     * Counts whole lines equal to text. The first test expects 同样的话 three times: once in the title
     * and once on each of the two user cards.
     */
    int lines(String text) { int count = 0; for (String line : texts().split("\n")) if (line.equals(text)) count++; return count; }

    @Test public void sendsTwoMessagesInANewConversationAndSeesBothReplies() throws Exception {
        bindAndPair();
        send("   "); shows("请输入消息。");
        assertTrue(activity.outgoing.isEmpty());
        send("同样的话"); shows("收到：「同样的话」，共 4 个字符。");
        String thread = activity.thread;
        assertFalse(thread.isEmpty());
        send("同样的话");
        // Two replies split the screen text into three pieces, and outgoing must also drain so the
        // second send has finished.
        until(() -> texts().split("收到：「同样的话」").length == 3 && activity.outgoing.isEmpty());
        assertEquals(thread, activity.thread);
        assertEquals("the title and each card once", 3, lines("同样的话"));
        assertEquals(2, lines("你"));
    }

    @Test public void aFailedSendAsksBeforeItIsSentAgainAndCanBeRemoved() throws Exception {
        bindAndPair();
        send("第一条"); shows("收到：「第一条」");
        computer.refusal = "电脑暂时无法处理。";
        send("第二条"); shows("你 · 发送失败"); assertShows("电脑暂时无法处理。");
        computer.refusal = null;
        // Retry asks first here, as needsConfirmation does for a message that failed after
        // submitted().
        click("重试"); shows("重新发送？");
        click("重新发送"); shows("收到：「第二条」");
        computer.refusal = "电脑暂时无法处理。";
        send("第三条"); shows("你 · 发送失败");
        click("移除");
        until(() -> !texts().contains("第三条"));
        assertTrue(activity.outgoing.isEmpty());
    }

    @Test public void steersQueuesAndStopsARunningTurn() throws Exception {
        bindAndPair();
        computer.hold(true);
        send("第一条"); until(() -> !activity.timeline.running().isEmpty());
        type("发消息", "简短一些"); click("引导当前回合");
        shows("已引导：简短一些");
        computer.hold(false);
        shows("已按引导调整：简短一些");
        until(() -> activity.timeline.running().isEmpty());
        computer.hold(true);
        send("第二条"); until(() -> !activity.timeline.running().isEmpty());
        type("发消息", "排队的消息"); click("加入队列");
        shows("排队 1 · 排队的消息");
        click("停止"); shows("已请求停止。");
        computer.hold(false);
        shows("收到：「排队的消息」，共 5 个字符。");
        // After the stop, the queued message goes out as its own turn, and the stopped turn's
        // reply (3 characters for 第二条) never appears.
        assertFalse("the stopped turn didn't finish", texts().contains("收到：「第二条」，共 3 个字符。"));
        until(() -> !texts().contains("排队 1 · 排队的消息"));
    }

    @Test public void choosesTheModelAndTheEffortForTheNextTurn() throws Exception {
        bindAndPair();
        click("模型 · 跟随会话"); click("GPT-6 Luna");
        shows("推理强度 · 默认 · low");
        activity.reasoning.slider.requestFocus();
        activity.reasoning.slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        shows("推理强度 · medium");
        send("测试"); shows("模型 gpt-6-luna · 推理强度 medium");
        click("模型 · gpt-6-luna"); click("GPT-6");
        shows("推理强度 · 默认 · medium");
        click("模型 · gpt-6"); click("GPT-6 Luna");
        shows("推理强度 · medium");
        // Effort is kept per model under chat.effort.<model>, which is why GPT-6 shows its default
        // while returning to GPT-6 Luna restores medium.
        assertEquals("medium", activity.client.prefs.getString("chat.effort.gpt-6-luna", ""));
    }

    @Test public void aMessageMovesOnlyFromReadyOrFailedToSendingAndMayNeedConfirmation() {
        assertThrows(IllegalArgumentException.class, () -> new OutgoingMessage(" ", ""));
        OutgoingMessage message = new OutgoingMessage("hi", "");
        // begin succeeds only from ready or failed, so a second begin while sending returns false.
        // A failure before submitted() needs no confirmation, one after it does, and once
        // delivered neither remove nor begin succeeds.
        assertTrue(message.begin()); assertFalse(message.begin());
        message.bindThread("t");
        assertThrows(IllegalStateException.class, () -> message.bindThread("u"));
        assertTrue(message.fail()); assertFalse(message.needsConfirmation());
        assertTrue(message.begin()); message.submitted(); assertTrue(message.fail());
        assertTrue(message.needsConfirmation());
        assertTrue(message.begin()); assertTrue(message.delivered());
        assertFalse(message.remove()); assertFalse(message.begin());
    }
}
