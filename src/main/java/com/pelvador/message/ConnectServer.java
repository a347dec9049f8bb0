/*
 * Declares the common connect/disconnect/state contract for the socket clients, with an
 * EventCallback that receives state changes and incoming messages.
 */
package com.pelvador.message;

public interface ConnectServer {

    enum State {
        STATE_CONNECTED,//已连接
        STATE_CONNECTIONG,//连接中
        STATE_DISCONNECT,//断开连接
        STATE_KICK_OFF,//被挤下线
    }


    void connect(String url);

    void disconnect();

    void disconnectForce();

    void setEventCallback(EventCallback callback);

    State getState();

    interface EventCallback {
        void onStateChanged(State state);

        void onMsg(String msg);

        void onMsg(String ev, String msg);
    }
}
