package com.aldetix.codexconnect.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the phone's browser during the account sign-in: it takes the sign-in page that the
 * app opened, follows it to the sign-in stand-in, and hands the redirect back to the app as
 * Android delivers a VIEW intent for the app's callback scheme.
 */
public final class Browser {
    static final OkHttpClient HTTP = new OkHttpClient.Builder().followRedirects(false).build();

    private Browser() {}

    /** The address a page redirects to, or null. */
    public static String redirect(String url) throws Exception {
        try (Response response = HTTP.newCall(new Request.Builder().url(url).build()).execute()) { return response.header("Location"); }
    }

    /** Signs in on the page the activity opened, if it opened the sign-in page; true when it did. */
    public static boolean signIn(ActivityController<? extends Activity> controller) throws Exception {
        Intent opened = shadowOf(controller.get()).peekNextStartedActivity();
        String issuer = System.getProperty("codexconnect.issuer", "");
        if (opened == null || !Intent.ACTION_VIEW.equals(opened.getAction()) || opened.getData() == null || issuer.isEmpty()
            || !opened.getData().toString().startsWith(issuer)) return false;
        shadowOf(controller.get()).getNextStartedActivity();
        String callback = redirect(opened.getData().toString());
        if (callback == null) return false;
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        return true;
    }
}
