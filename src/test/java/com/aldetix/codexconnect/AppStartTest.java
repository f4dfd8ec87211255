/*
 * Builds MainActivity on a freshly installed device key store, with no account bound yet, and
 * checks that the first screen offers to bind this phone and to sign in while uiAuthorized stays
 * false.
 */
package com.aldetix.codexconnect;

import static org.junit.Assert.*;

import com.aldetix.codexconnect.stubs.DeviceKeyStore;
import com.aldetix.codexconnect.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test public void startsToTheBindScreen() {
        DeviceKeyStore.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String texts = Phone.texts(activity);
        assertTrue(texts, texts.contains("绑定此手机"));
        assertTrue(texts, texts.contains("登录账号并绑定"));
        assertFalse(activity.uiAuthorized);
    }
}
