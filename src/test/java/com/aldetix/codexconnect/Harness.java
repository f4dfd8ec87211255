/*
 * Base for the interface tests. Before each test it installs a fresh device key store, takes the
 * shared bridge reset to an empty account, creates a Computer on it, grants notifications and
 * builds MainActivity. After each test it invalidates the app's client and closes the computer.
 * The helpers wrap Phone and build on each other: bind signs in and waits for uiAuthorized,
 * bindAndPair then pairs the computer, and open picks a conversation from the list.
 */
package com.aldetix.codexconnect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.aldetix.codexconnect.stubs.BridgeServer;
import com.aldetix.codexconnect.stubs.Browser;
import com.aldetix.codexconnect.stubs.Computer;
import com.aldetix.codexconnect.stubs.DeviceKeyStore;
import com.aldetix.codexconnect.stubs.Phone;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Runs the app from its start against the stand-ins: the bridge on loopback and a computer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h820dp-xhdpi")
public abstract class Harness {
    /**
     * At least 12 characters, since the bridge refuses a first program password outside 12–256.
     */
    static final String PASSWORD = "correct-horse-battery-staple";
    BridgeServer bridge;
    Computer computer;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void startApp() throws Exception {
        DeviceKeyStore.install();
        bridge = BridgeServer.shared();
        computer = new Computer(bridge, PASSWORD, "书房电脑");
        computer.pace = 20;
        // The user allowed notifications when the app first asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After public void stopApp() { activity.client.invalidate(); computer.close(); }

    String texts() { return Phone.texts(activity); }
    void click(String label) { Phone.click(activity, label); }
    void type(String hint, String value) { Phone.type(activity, hint, value); }
    void until(BooleanSupplier condition) {
        // Waits up to 15 seconds; on timeout it fails with the whole screen text.
        try { Phone.until(condition, 15_000); } catch (AssertionError timedOut) { throw new AssertionError("timed out; the screen shows:\n" + texts()); }
    }
    void shows(String text) { until(() -> texts().contains(text)); }
    void assertShows(String text) { assertTrue(texts(), texts().contains(text)); }

    /** Binds the phone through the browser sign-in. */
    void bind() throws Exception {
        type("共享程序密码", PASSWORD); click("登录账号并绑定");
        // until keeps calling signIn while it returns false, but an exception fails the test at
        // once instead of being retried.
        until(() -> { try { return Browser.signIn(controller); } catch (Exception error) { throw new AssertionError(error); } });
        until(() -> activity.uiAuthorized);
    }

    /** Binds, then pairs the computer from the devices page and comes back to the chat page. */
    void bindAndPair() throws Exception {
        bind(); click("设备");
        // The code comes from the computer, as the bridge issues codes only to a device in the
        // host role.
        type("配对码", computer.pairingCode()); click("绑定");
        shows("书房电脑"); click("会话");
    }

    /** Opens the conversation titled name from the list. */
    void open(String name) {
        click("会话列表"); shows(name); click(name);
        until(() -> !activity.historyLoading && activity.historyPager.ready);
    }
}
