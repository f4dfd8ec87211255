/*
 * Robolectric tests that drive the activity through helpers inherited from Harness, against a stub
 * computer and the bridge, covering binding, unlocking by password or biometric prompt, locking,
 * password changes and computer pairing. Most tests begin with bind or bindAndPair and then check
 * messages the activity shows or its uiAuthorized, thread and client state.
 */
package com.aldetix.codexconnect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.aldetix.codexconnect.stubs.Computer;
import com.aldetix.codexconnect.stubs.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Bind, unlock, biometric unlock, lock, password and devices. */
public class AccessTest extends Harness {
    /**
     * Shared by the tests that must lock before unlocking; waiting on uiAuthorized keeps the next
     * step from running while the activity is still authorized.
     */
    void lockFromSettings() { click("设置"); click("锁定"); until(() -> !activity.uiAuthorized); }

    @Test public void bindsThroughTheAccountSignIn() throws Exception {
        bind();
        assertFalse(activity.client.deviceId().isEmpty());
        assertShows("从会话列表打开电脑上的会话");
        assertShows("设备");
    }

    /**
     * "too-short" has 9 characters, under the 12 the message names, so no sign-in activity may
     * have started.
     */
    @Test public void aShortPasswordIsCaughtBeforeAnyRequest() throws Exception {
        type("共享程序密码", "too-short"); click("登录账号并绑定");
        shows("请输入 12–256 字符的共享程序密码。");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void aCallbackWithAStaleStateIsRefused() throws Exception {
        // Waiting for the sign-in activity ensures a login is pending, so the callback is refused
        // for its state, not for lack of a login.
        type("共享程序密码", PASSWORD); click("登录账号并绑定");
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(BridgeClient.CALLBACK + "?code=abc&state=stale")));
        shows("登录回调失效，请重新绑定。");
        assertFalse(activity.uiAuthorized);
    }

    /**
     * Lock and unlock must not lose the open conversation: the seeded thread id and its title have
     * to come back.
     */
    @Test public void unlocksWithThePasswordRefusesAWrongOneAndReopensTheConversation() throws Exception {
        String thread = computer.seed("周报整理", 2, 60);
        bindAndPair(); open("周报整理"); lockFromSettings();
        type("程序密码", "wrong-password-123"); click("解锁");
        shows("程序密码错误。");
        assertFalse(activity.uiAuthorized);
        type("程序密码", PASSWORD); click("解锁");
        until(() -> activity.uiAuthorized);
        assertEquals(thread, activity.thread);
        click("会话"); shows("周报整理 · 第 2 条消息");
        assertEquals("周报整理", activity.title.getText().toString());
    }

    /**
     * The biometric prompt appears twice: once to enable the shortcut, which needs the password
     * first, and once to unlock after locking.
     */
    @Test public void enablesBiometricUnlockAndUnlocksWithIt() throws Exception {
        bind(); click("设置");
        type("程序密码", PASSWORD); click("启用指纹快捷解锁");
        until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shows("指纹快捷解锁已启用。");
        click("锁定"); until(() -> !activity.uiAuthorized);
        click("指纹解锁");
        until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        until(() -> activity.uiAuthorized);
    }

    @Test public void locksFromTheAppAndFromTheNotification() throws Exception {
        bind();
        Phone.notificationAction(activity, "锁定");
        until(() -> !activity.uiAuthorized);
        assertShows("程序已锁定");
        type("程序密码", PASSWORD); click("解锁"); until(() -> activity.uiAuthorized);
        // Kept from before locking, so the raw request below can show the bridge no longer accepts
        // it.
        String session = activity.client.session;
        lockFromSettings();
        assertFalse(activity.client.unlocked());
        // A 401 proves locking ends the session on the bridge, not only in the activity.
        assertEquals(401, new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(bridge.url() + "/v1/pairs")
            .header("Authorization", "Bearer " + session).build()).execute().code());
    }

    @Test public void changesThePasswordThenLocks() throws Exception {
        bind(); click("设置");
        // "short" is rejected locally and the app stays unlocked; only an accepted change locks
        // it.
        type("当前密码", PASSWORD); type("新密码", "short"); click("修改密码");
        shows("新密码需为 12–256 字符。");
        assertTrue(activity.uiAuthorized);
        type("新密码", "a-new-password-2026"); click("修改密码");
        until(() -> !activity.uiAuthorized);
        shows("密码已修改");
        type("程序密码", PASSWORD); click("解锁"); shows("程序密码错误。");
        type("程序密码", "a-new-password-2026"); click("解锁"); until(() -> activity.uiAuthorized);
    }

    @Test public void pairsAComputerByCodeAndChoosesItAsTarget() throws Exception {
        bind(); click("设备");
        // Pressing 绑定 with the code field empty must fail before a real code is tried.
        click("绑定"); shows("配对码无效或已过期。");
        type("配对码", computer.pairingCode()); click("绑定");
        shows("windows · host · 当前目标");
        shows("中转 · 中转已连接");
        Computer office = new Computer(bridge, PASSWORD, "办公室电脑");
        // The second computer is closed in finally, so a failed assertion still releases it.
        try {
            type("配对码", office.pairingCode()); click("绑定");
            shows("办公室电脑");
            click("设为目标");
            shows("已切换被控电脑。");
            assertEquals(office.deviceId(), activity.client.selectedComputer());
        } finally { office.close(); }
    }

    @Test public void aChangedComputerKeyIsRefused() throws Exception {
        bindAndPair();
        // Overwriting the stored key for the paired computer makes the next refresh see a mismatch
        // with the key the computer presents.
        activity.client.prefs.edit().putString("peer.key." + computer.deviceId(), "another-key").apply();
        click("设备"); click("刷新设备清单");
        shows("已绑定电脑公钥发生变化，请核对后重新绑定。");
    }
}
