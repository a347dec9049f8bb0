/*
 * Wraps one Socket.IO client socket that authenticates by sending the token in the connection
 * query, and turns its connect, connect-error and disconnect events into State changes on a single
 * EventCallback. A token must be set with setToken() before connect(), or connect() does nothing.
 * The url and token are reset to empty when the socket is torn down, so setToken() must be called
 * again before reconnecting. Payloads on the "msg" and "joined" events reach onMsg(String). join,
 * leave and sendMsg emit to the server, on and off attach extra listeners, and each of these
 * methods does nothing (or returns null) while no socket exists.
 */
package com.pelvador.message;

import android.text.TextUtils;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONObject;

public final class MessageServer implements ConnectServer {
    /**
     * Server event names whose payloads are forwarded to the callback.
     */
    private static final String MSG_KEY = "msg";
    private static final String JOINED_KEY = "joined";
    private Socket mSocket;
    private State mState = State.STATE_DISCONNECT;
    private String mToken;
    private EventCallback mCallback;
    /**
     * The last URL given to connect(); it becomes "" after either disconnect method.
     */
    private String url;

    public String getToken() {
        return mToken;
    }

    public String getUrl() {
        return url;
    }


    public MessageServer() {
    }

    public void setToken(String token) {
        this.mToken = token;
    }
    
    /**
     * The listeners are kept as fields so that the same instances can be detached by off(event,
     * listener) during teardown.
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            mState = State.STATE_CONNECTED;
            if (mCallback != null)
                mCallback.onStateChanged(State.STATE_CONNECTED);
        }
    };
    
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            mState = State.STATE_DISCONNECT;
            if (mCallback != null)
                mCallback.onStateChanged(State.STATE_DISCONNECT);
        }
    };

    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            mState = State.STATE_DISCONNECT;
            if (mCallback != null)
                mCallback.onStateChanged(State.STATE_DISCONNECT);
        }
    };

    private Emitter.Listener onMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            // The first argument is stringified, so a JSONObject payload arrives as its JSON text
            // and a string arrives as itself.
            String text = args[0].toString();
            if (mCallback != null)
                mCallback.onMsg(text);
        }
    };

    /**
     * Same rule as onMessage: joined payloads reach the callback through the one-argument onMsg.
     */
    private Emitter.Listener onJoined = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            String text = args[0].toString();
            if (mCallback != null)
                mCallback.onMsg(text);
        }

    };

    @Override
    public void connect(String url) {
        // Both the URL and the token are required; if either is missing, nothing changes.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(mToken)) {
            return;
        }

        // Only STATE_CONNECTED short-circuits; calling again while still connecting replaces the
        // pending socket.
        if (mState == State.STATE_CONNECTED)
            return;

        try {
            IO.Options options = new IO.Options();
            // For example, the token "abc" gives the query "token=abc"; the token is inserted
            // without encoding.
            options.query = "token=" + mToken;
            // With reconnection off, a dropped link stays at STATE_DISCONNECT until connect() is
            // called again.
            options.reconnection = false;
            options.transports = new String[]{"websocket", "polling"};
	    // forceNew gives each call its own Manager instead of a cached one shared for the same
	    // URL.
	    options.forceNew = true; // 强制新建连接
	    
            // The URL is stored before IO.socket, so a malformed URL that throws still updates
            // getUrl() while the socket and state stay as they were.
            this.url = url;
            // A socket from an earlier call is dropped once the new one exists, so it reports
            // nothing more.
            Socket previous = mSocket;
            mSocket = IO.socket(url, options);
            if (previous != null) {
                previous.off();
                previous.close();
            }
            // The state is reported before the listeners are attached; mSocket.connect() below is
            // what starts the handshake.
            mState = State.STATE_CONNECTIONG;
            if (mCallback != null)
                mCallback.onStateChanged(State.STATE_CONNECTIONG);
            mSocket.on(Socket.EVENT_CONNECT, onConnect);
            mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
            mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
            mSocket.on(MSG_KEY, onMessage);
            mSocket.on(JOINED_KEY, onJoined);
            mSocket.connect();

        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void disconnect() {
        // Nothing happens unless the socket is currently connected. Because the disconnect
        // listener is removed first, the state changes here without an onStateChanged call.
        if (mSocket != null && mSocket.connected()) {
            mSocket.off(Socket.EVENT_CONNECT, onConnect);
            mSocket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
            mSocket.off(Socket.EVENT_DISCONNECT, onDisconnect);
            mSocket.off(MSG_KEY, onMessage);
            mSocket.off(JOINED_KEY, onJoined);

            mSocket.disconnect();
            mSocket.close();
            mSocket = null;

            url = "";
            mToken = "";
            mState = State.STATE_DISCONNECT;

        }

    }

    /**
     * Returns the socket's Emitter so calls can be chained, or null when there is no socket.
     */
    public Emitter on(String event, Emitter.Listener fn) {
        if (mSocket != null)
            return mSocket.on(event, fn);
        return null;
    }

    public Emitter off(String event, Emitter.Listener fn) {
        if (mSocket != null)
            return mSocket.off(event, fn);
        return null;
    }

    // removes every listener registered for the event
    public void off(String event) {
        if (mSocket != null) {
            for (Emitter.Listener listener : mSocket.listeners(event)) {
                mSocket.off(event, listener);
            }
        }
    }

    @Override
    public void disconnectForce() {
        // Unlike disconnect(), this tears down any existing socket, even one still connecting. If
        // that socket is not connected, its listeners stay attached while disconnect() and close()
        // run.
        if (mSocket != null) {
            if(mSocket.connected()){
                mSocket.off(Socket.EVENT_CONNECT, onConnect);
                mSocket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
                mSocket.off(Socket.EVENT_DISCONNECT, onDisconnect);
                mSocket.off(MSG_KEY, onMessage);
                mSocket.off(JOINED_KEY, onJoined);
            }

            mSocket.disconnect();
            mSocket.close();
            mSocket = null;

            url = "";
            mToken = "";
            mState = State.STATE_DISCONNECT;

        }

    }

    @Override
    public void setEventCallback(EventCallback callback) {
        mCallback = callback;

    }

    @Override
    public State getState() {
        return mState;
    }


    /**
     * The JSON object is emitted on the "join" event; leave() mirrors this on "leave".
     */
    public void join(JSONObject obj) {

        if (mSocket != null)

            mSocket.emit("join", obj);
    }

    public void leave(JSONObject obj) {
        if (mSocket != null)
            mSocket.emit("leave", obj);
    }

    /**
     * ev is the event name, and the string goes out as its single argument.
     */
    public void sendMsg(String ev, String msg) {
        if (mSocket != null)
            mSocket.emit(ev, msg);
    }

    public void sendMsg(String ev, JSONObject obj) {
        if (mSocket != null)
            mSocket.emit(ev, obj);

    }
}
