/*
 * Keeps at most one OkHttp WebSocket open at a time and reports its lifecycle and incoming text
 * frames to a single EventCallback. connect() first tears down any current socket through
 * disconnect(), announces STATE_CONNECTIONG, and lets the listener move the state to connected on
 * open and to disconnected on close or failure. connect() and disconnect() lock the instance, and
 * the close and failure handlers lock the same monitor to check that their socket is still the
 * current one. As a result, a replaced socket can neither clear ws nor report a late disconnect.
 */
package com.pelvador.message;

import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public final class ChatServer implements ConnectServer {
    private static final String TAG = "ChatServer";
    private State mState = State.STATE_DISCONNECT;
    private WebSocket ws;
    private EventCallback mCallback;

    @Override
    public synchronized void connect(String url) {
        // A null or empty URL returns at once, leaving any existing socket and the current state
        // untouched.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Dropping the old socket before ws is reassigned makes its later close or failure
        // callbacks fail the identity check below.
        disconnect();
        mState = State.STATE_CONNECTIONG;
        if (mCallback != null)
            mCallback.onStateChanged(State.STATE_CONNECTIONG);

        // Zero means no connect, read or write timeout in OkHttp; the 10-second ping is what
        // detects a dead link, and a missed pong surfaces as onFailure.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .pingInterval(10, TimeUnit.SECONDS)
                .connectTimeout(0, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        Request wsRequest = new Request.Builder()
                .url(url)
                .build();
        ws = okHttpClient.newWebSocket(wsRequest, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                mState = State.STATE_CONNECTED;
                if (mCallback != null)
                    mCallback.onStateChanged(State.STATE_CONNECTED);

            }

            @Override
            public void onMessage(WebSocket webSocket, final String text) {
                super.onMessage(webSocket, text);
                // Text frames are forwarded unchanged through the one-argument onMsg; nothing here
                // reaches the two-argument form.
                if (mCallback != null)
                    mCallback.onMsg(text);

            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                synchronized (ChatServer.this) {
                    // A socket that connect() or disconnect() has already dropped reports nothing.
                    if (webSocket != ws)
                        return;
                    ws = null;
                }
                // The state changes outside the lock, after ws has been cleared for this socket
                // only.
                mState = State.STATE_DISCONNECT;
                if (mCallback != null)
                    mCallback.onStateChanged(State.STATE_DISCONNECT);

            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                synchronized (ChatServer.this) {
                    // A socket that connect() or disconnect() has already dropped reports nothing.
                    if (webSocket != ws)
                        return;
                    ws = null;
                }
                mState = State.STATE_DISCONNECT;
                if (mCallback != null)
                    mCallback.onStateChanged(State.STATE_DISCONNECT);

            }
        });

        // shutdown() still lets already-submitted work run, including the pending handshake, but
        // this client takes no new calls; each connect() builds its own client.
        okHttpClient.dispatcher().executorService().shutdown();

    }

    @Override
    public synchronized void disconnect() {
        try {
            if (ws != null) {
                // 1000 is the normal-closure code; cancel then drops the link at once. The
                // listener ignores a dropped socket, so the state changes here.
                ws.close(1000, "closed by user");
                ws.cancel();
                ws = null;
                // Setting the state here is the only disconnect report for a user-initiated close.
                mState = State.STATE_DISCONNECT;
                if (mCallback != null)
                    mCallback.onStateChanged(State.STATE_DISCONNECT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void disconnectForce() {
        // Here a forced disconnect does exactly what disconnect() does.
        disconnect();
    }

    @Override
    public void setEventCallback(EventCallback callback) {
        // The callback is read when each event fires, so replacing it redirects later events only.
        mCallback = callback;

    }

    @Override
    public State getState() {
        return mState;
    }
}
