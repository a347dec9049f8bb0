/*
 * Robolectric tests of MessageServer against the stub's message endpoint. They cover the token and
 * URL preconditions of connect, room delivery through join and leave, text and object payloads,
 * listeners added with on and removed with off, and teardown that clears the token and URL. The
 * helpers set a token and connect, or build a {"room": name} payload, and each test disconnects
 * its links before the shared class-level server is reused.
 */
package com.pelvador.message;

import static com.pelvador.message.ConnectServer.State.STATE_CONNECTED;
import static com.pelvador.message.ConnectServer.State.STATE_CONNECTIONG;
import static com.pelvador.message.ConnectServer.State.STATE_DISCONNECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.socket.emitter.Emitter;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageServerTest {
    @ClassRule
    public static final StubServer server = new StubServer();
    private final MessageServer link = new MessageServer();
    private final StubServer.Events events = new StubServer.Events(link);

    /**
     * Sets the token before connecting, then waits for both states in order.
     */
    private static void connect(MessageServer link, StubServer.Events events, String token)
            throws Exception {
        link.setToken(token);
        link.connect(server.messageUrl);
        events.expect(STATE_CONNECTIONG, STATE_CONNECTED);
    }

    private static JSONObject room(String name) throws Exception {
        return new JSONObject().put("room", name);
    }

    @Test
    public void connectNeedsTokenAndUrlAndHappensOnce() throws Exception {
        link.connect(server.messageUrl);
        link.setToken("ann");
        link.connect("");
        // A connect with no token yet, and one with an empty URL, both return without any
        // callback.
        assertTrue(events.states.isEmpty());
        connect(link, events, "ann");
        assertEquals(STATE_CONNECTED, link.getState());
        assertEquals(server.messageUrl, link.getUrl());
        assertEquals("ann", link.getToken());
        link.connect(server.messageUrl);
        // Calling connect while already connected queues no new state.
        assertTrue(events.states.isEmpty());
        link.disconnect();

        // A second connect() while connecting replaces the first socket, which then stays silent.
        link.setToken("ann");
        link.connect(server.messageUrl);
        link.connect(server.messageUrl);
        events.expect(STATE_CONNECTIONG, STATE_CONNECTIONG, STATE_CONNECTED);
        link.sendMsg("say", "once");
        // The say arrives only once and no further state follows, showing the replaced socket
        // neither connected nor echoed.
        assertEquals("{\"ev\":\"say\",\"user\":\"ann\",\"body\":\"once\"}", events.nextMsg());
        assertTrue(events.states.isEmpty());
        link.disconnect();
    }

    @Test
    public void joinedReachesTheRoomAndLeaveStopsItsMessages() throws Exception {
        MessageServer bob = new MessageServer();
        StubServer.Events bobEvents = new StubServer.Events(bob);
        connect(link, events, "ann");
        connect(bob, bobEvents, "bob");
        link.join(room("r"));
        // join echoes {"room", "user"} back to the joiner.
        assertEquals("{\"room\":\"r\",\"user\":\"ann\"}", events.nextMsg());
        bob.join(room("r"));
        assertEquals("{\"room\":\"r\",\"user\":\"bob\"}", bobEvents.nextMsg());
        // Bob's join reaches both members, so ann receives bob's joined message too.
        assertEquals("{\"room\":\"r\",\"user\":\"bob\"}", events.nextMsg());

        link.leave(room("r"));
        link.sendMsg("say", "a");
        // After leave, ann still receives her own says, which the stub echoes to the sender.
        assertEquals("{\"ev\":\"say\",\"user\":\"ann\",\"body\":\"a\"}", events.nextMsg());
        bob.sendMsg("say", "b");
        assertEquals("{\"ev\":\"say\",\"user\":\"bob\",\"body\":\"b\"}", bobEvents.nextMsg());
        link.sendMsg("say", "c");
        // Ann's next message is her own "c", so bob's "b" never reached her queue after she left.
        assertEquals("{\"ev\":\"say\",\"user\":\"ann\",\"body\":\"c\"}", events.nextMsg());
        // Bob's queue is empty, so none of ann's says reached him after she left.
        assertTrue(bobEvents.msgs.isEmpty());
        link.disconnect();
        bob.disconnect();
    }

    @Test
    public void sendMsgEmitsTextAndObjectsAndIsDroppedWithoutSocket() throws Exception {
        link.join(room("r"));
        link.leave(room("r"));
        link.sendMsg("say", "dropped");
        // Without a socket, join, leave and sendMsg throw nothing and queue nothing, as the first
        // message after connecting is "text".
        link.sendMsg("say", room("r"));
        connect(link, events, "ann");
        link.sendMsg("say", "text");
        assertEquals("{\"ev\":\"say\",\"user\":\"ann\",\"body\":\"text\"}", events.nextMsg());
        link.sendMsg("card", room("r"));
        // A JSONObject payload is embedded as a nested body object, not as a string.
        assertEquals("{\"ev\":\"card\",\"user\":\"ann\",\"body\":{\"room\":\"r\"}}", events.nextMsg());
        link.disconnect();
    }

    @Test
    public void onAndOffManageOwnListeners() throws Exception {
        final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
        Emitter.Listener listener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                heard.add(args[0]);
            }
        };
        assertNull(link.on("joined", listener));
        // on and off both return null while there is no socket.
        assertNull(link.off("joined", listener));
        connect(link, events, "ann");
        link.on("joined", listener);
        link.join(room("r1"));
        // The extra listener receives the same joined payload that the Events callback gets,
        // compared as strings.
        assertEquals(events.nextMsg(), String.valueOf(heard.poll(10, TimeUnit.SECONDS)));

        link.off("joined", listener);
        // off with a listener removes only that listener, while off with just the event name
        // removes the msg handling, so the Events callback no longer gets says.
        link.off("msg");
        link.sendMsg("say", "unheard");
        link.join(room("r2"));
        // The joined event still reaches the Events callback after both off calls.
        assertEquals("{\"room\":\"r2\",\"user\":\"ann\"}", events.nextMsg());
        assertTrue(heard.isEmpty());
        assertTrue(events.msgs.isEmpty());
        link.disconnect();
    }

    @Test
    public void disconnectAndDisconnectForceClearTokenWithoutCallback() throws Exception {
        connect(link, events, "ann");
        link.disconnect();
        // MessageServer disconnect reports no callback, yet getState reads STATE_DISCONNECT.
        assertEquals(STATE_DISCONNECT, link.getState());
        assertEquals("", link.getToken());
        assertEquals("", link.getUrl());
        link.connect(server.messageUrl);
        // With the token cleared to an empty string, this connect is ignored.
        assertTrue(events.states.isEmpty());

        // A listener that never answers keeps the link connecting.
        try (ServerSocket silent = new ServerSocket(0)) {
            link.setToken("ann");
            link.connect("http://localhost:" + silent.getLocalPort());
            events.expect(STATE_CONNECTIONG);
            // disconnectForce works even while the link is still connecting.
            link.disconnectForce();
        }
        assertEquals(STATE_DISCONNECT, link.getState());
        assertEquals("", link.getToken());
        assertEquals("", link.getUrl());
        assertTrue(events.states.isEmpty());
    }

    @Test
    public void unreachableServerEndsDisconnected() throws Exception {
        link.setToken("ann");
        link.connect("http://localhost:" + StubServer.freePort());
        // Nothing listens on the free port, so the attempt ends in STATE_DISCONNECT with a
        // callback.
        events.expect(STATE_CONNECTIONG, STATE_DISCONNECT);
        assertEquals(STATE_DISCONNECT, link.getState());
    }
}
