/*
 * Keeps one authenticated WebSocket to a relay open for BridgeClient and reconnects it on network
 * changes, device wake-ups and failures. recover() schedules attempt() on a single-threaded timer.
 * attempt() fetches a challenge on client.work, signs it and opens the socket, and the listener
 * either marks the connection open or calls failed(), which retries with growing delays. A
 * generation counter, changed under the object lock whenever a socket is abandoned, tags each
 * attempt so callbacks from old sockets are ignored. awaitReady blocks callers until onOpen,
 * failed or stop wakes them with notifyAll.
 */
package com.aldetix.codexconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

final class RelayConnection {
    final BridgeClient client;
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> pending; private ConnectivityManager.NetworkCallback networks; private BroadcastReceiver wake;
    /**
     * connecting spans from attempt() claiming a token until onOpen or failed. lastOpen holds the
     * elapsedRealtime of the last open, and failures counts failures since that open for the
     * backoff.
     */
    private boolean connecting; volatile boolean connected; private int failures;
    private volatile long generation; private long lastOpen; volatile String state = "未连接";

    RelayConnection(BridgeClient client) { this.client = client; }

    /**
     * The null check on networks keeps callback and receiver registration to one call; errors from
     * the network callback are ignored.
     */
    synchronized void start() {
        if (networks == null) {
            try {
                client.context.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networks =
                        new ConnectivityManager.NetworkCallback() {
                            @Override public void onAvailable(Network network) { recover("网络恢复", true); }
                            @Override public void onLost(Network network) { recover("网络变化", true); }
                        });
            } catch (Exception ignored) {}
            wake = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    // Entering idle mode is ignored, while leaving it, screen-on and user-present
                    // each trigger a non-forced recover.
                    if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(intent.getAction())
                            && context.getSystemService(PowerManager.class).isDeviceIdleMode()) return;
                    recover("设备唤醒", false);
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            client.context.registerReceiver(wake, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        recover("连接中", false);
    }

    synchronized void publish(String value) {
        state = value; Log.i("YumeRelay", value); client.event("connection.state", value); client.event("connected", connected);
    }

    synchronized void recover(String reason, boolean force) {
        // Returns while locked or already connecting; a non-forced call within 15 s of an open is
        // skipped.
        if (!client.unlocked() || (connected && !force && SystemClock.elapsedRealtime() - lastOpen < 15000) || connecting) return;
        // Forced calls, and non-forced calls on a connection older than 15 s, drop the socket; the
        // generation bump turns its later callbacks stale.
        if (force && client.socket != null) { WebSocket old = client.socket; client.socket = null; generation++; connected = false; old.cancel(); }
        if (connected && !force) { WebSocket old = client.socket; client.socket = null; generation++; connected = false; if (old != null) old.cancel(); }
        // Any scheduled backoff retry is replaced by an immediate attempt.
        if (pending != null) pending.cancel(false); pending = timer.schedule(this::attempt, 0, TimeUnit.MILLISECONDS);
        publish(reason + "…");
    }

    private void attempt() {
        // Claims the attempt and its token under the lock, while the blocking challenge request
        // runs outside it.
        final long token; synchronized (this) {
            pending = null; if (!client.unlocked() || connecting) return; connecting = true; connected = false;
            token = ++generation; WebSocket old = client.socket; client.socket = null; if (old != null) old.cancel();
            publish("正在重连…");
        }
        client.work.execute(() -> {
            try {
                JSONObject challenge = client.post("/v1/connection/challenge", new JSONObject()); synchronized (this) {
                    // If recover, failed or stop changed generation during the request, this
                    // attempt is abandoned.
                    if (token != generation || !client.unlocked()) return;
                    String url = System.getProperty("codexconnect.relay", "https://relay.example").replace("https://", "wss://") + "/v1/ws";
                    WebSocket socket = client.http.newWebSocket(new Request.Builder().url(url)
                            .header("Authorization", "Bearer " + client.session)
                            .header("X-Bridge-Challenge", challenge.getString("id"))
                            .header("X-Bridge-Signature", Crypto.sign(challenge.getString("signingText"))).build(), new WebSocketListener() {
                        @Override public void onOpen(WebSocket current, Response response) {
                            synchronized (RelayConnection.this) {
                                if (token == generation) {
                                    client.socket = current; connecting = false; connected = true;
                                    lastOpen = SystemClock.elapsedRealtime(); failures = 0; publish("中转已连接");
                                    RelayConnection.this.notifyAll();
                                } else current.cancel();
                            }
                        }
                        @Override public void onMessage(WebSocket current, String text) {
                            // The token is checked again on the incoming executor because the
                            // socket may be replaced between queueing and running.
                            if (token == generation) client.incoming.execute(() -> { if (token == generation) client.receive(text); });
                        }
                        @Override public void onFailure(WebSocket current, Throwable failure, Response response) { failed(token); }
                        // Answers the close with the same code and then treats it as a failure;
                        // the later onClosed is ignored because failed has already bumped
                        // generation.
                        @Override public void onClosing(WebSocket current, int code, String reason) { current.close(code, null); failed(token); }
                        @Override public void onClosed(WebSocket current, int code, String reason) { failed(token); }
                    }); if (token == generation) client.socket = socket; else socket.cancel();
                }
            } catch (Exception ignored) { failed(token); }
        });
    }

    private synchronized void failed(long token) {
        // The stale-token check means one socket's several callbacks schedule only one retry.
        if (token != generation) return; generation++; connecting = false; connected = false; client.connectionInterrupted();
        WebSocket socket = client.socket; client.socket = null; if (socket != null) socket.cancel();
        if (!client.unlocked()) { publish("请重新解锁"); notifyAll(); return; }
        // The delay doubles per consecutive failure, capped at 30: 1, 2, 4, 8 and 16 s, then
        // min(30, 32) = 30 s.
        long delay = Math.min(30, 1L << Math.min(failures++, 5));
        if (pending != null) pending.cancel(false); publish("连接中断 · " + delay + " 秒后重试");
        pending = timer.schedule(this::attempt, delay, TimeUnit.SECONDS); notifyAll();
    }

    /**
     * The loop keeps waiting after a failure wakes it, and ends on open, on lock or after 25 s.
     */
    void awaitReady() throws Exception {
        if (connected && client.socket != null) return; recover("连接中", false);
        long deadline = SystemClock.elapsedRealtime() + 25000; synchronized (this) {
            while (!connected && client.unlocked()) {
                long wait = deadline - SystemClock.elapsedRealtime(); if (wait <= 0) throw new IOException("连接正在恢复，请稍后重试。");
                wait(wait);
            }
            client.require();
        }
    }

    synchronized void stop() {
        // The generation bump and notifyAll make in-flight callbacks stale and release waiters in
        // awaitReady.
        generation++; connecting = false; connected = false; failures = 0; if (pending != null) pending.cancel(false);
        pending = null; WebSocket socket = client.socket; client.socket = null; if (socket != null) socket.cancel();
        if (networks != null) {
            try { client.context.getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networks); }
            catch (Exception ignored) {} networks = null;
        }
        if (wake != null) { try { client.context.unregisterReceiver(wake); } catch (Exception ignored) {} wake = null; }
        publish("未连接"); notifyAll();
    }
}
