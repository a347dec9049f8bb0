/*
 * Robolectric tests of ChatServer's state callbacks and message delivery against the shared Node
 * stub. Each test drives the link, then polls the Events queues, which wait at most ten seconds
 * per expected item, so a missing callback fails as a null mismatch instead of hanging.
 */
package com.pelvador.message;

import static com.pelvador.message.ConnectServer.State.STATE_CONNECTED;
import static com.pelvador.message.ConnectServer.State.STATE_CONNECTIONG;
import static com.pelvador.message.ConnectServer.State.STATE_DISCONNECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatServerTest {
    @ClassRule
    public static final StubServer server = new StubServer();
    private final ChatServer chat = new ChatServer();
    private final StubServer.Events events = new StubServer.Events(chat);

    /**
     * Requires STATE_CONNECTIONG and then STATE_CONNECTED in that order, and getState must agree
     * afterwards.
     */
    private void connect() throws Exception {
        chat.connect(server.chatUrl);
        events.expect(STATE_CONNECTIONG, STATE_CONNECTED);
        assertEquals(STATE_CONNECTED, chat.getState());
    }

    @Test
    public void connectReportsConnectingThenConnected() throws Exception {
        // A new ChatServer starts disconnected, before any callback.
        assertEquals(STATE_DISCONNECT, chat.getState());
        connect();
        chat.disconnect();
    }

    @Test
    public void textFramesReachOnMsg() throws Exception {
        connect();
        MessageServer sender = new MessageServer();
        StubServer.Events senderEvents = new StubServer.Events(sender);
        sender.setToken("bob");
        sender.connect(server.messageUrl);
        senderEvents.expect(STATE_CONNECTIONG, STATE_CONNECTED);
        sender.sendMsg("say", "hi");
        // A say sent by a MessageServer with token bob reaches the chat link as one JSON frame
        // with ev, user set to the token, and body, compared with exact key order.
        assertEquals("{\"ev\":\"say\",\"user\":\"bob\",\"body\":\"hi\"}", events.nextMsg());
        sender.disconnect();
        chat.disconnect();
    }

    @Test
    public void disconnectAndDisconnectForceCloseAndConnectOpensAgain() throws Exception {
        connect();
        chat.disconnect();
        // Unlike MessageServer, ChatServer reports STATE_DISCONNECT on disconnect.
        events.expect(STATE_DISCONNECT);
        assertEquals(STATE_DISCONNECT, chat.getState());
        connect();
        // The replaced link's late failure must not overwrite the new link's state.
        chat.connect(server.chatUrl);
        // The old link reports STATE_DISCONNECT first, then the new one reports connecting and
        // connected.
        events.expect(STATE_DISCONNECT, STATE_CONNECTIONG, STATE_CONNECTED);
        chat.disconnectForce();
        events.expect(STATE_DISCONNECT);
        assertEquals(STATE_DISCONNECT, chat.getState());
        // No extra state is queued, so the replaced link's close produced nothing after the new
        // link's states.
        assertTrue(events.states.isEmpty());
    }

    @Test
    public void emptyUrlIsIgnoredAndUnreachableServerEndsDisconnected() throws Exception {
        chat.connect("");
        // The empty URL is rejected at once, with no callback.
        assertTrue(events.states.isEmpty());
        chat.connect("ws://localhost:" + StubServer.freePort());
        // Nothing listens on the free port, so the attempt fails and reports connecting, then
        // disconnected.
        events.expect(STATE_CONNECTIONG, STATE_DISCONNECT);
        assertEquals(STATE_DISCONNECT, chat.getState());
    }
}
