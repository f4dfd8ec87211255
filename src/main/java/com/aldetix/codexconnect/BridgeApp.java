/*
 * Creates one BridgeClient per process in onCreate and exposes it through a public field.
 */
package com.aldetix.codexconnect;

import android.app.Application;

public final class BridgeApp extends Application {
    public BridgeClient client;

    @Override public void onCreate() {
        super.onCreate();
        client = new BridgeClient(this);
    }
}
