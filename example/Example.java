/*
 * Command-line demo that opens a chat link and a token-based message link, waits on latches
 * counted down from their shared callbacks, joins a room, sends the text twice, leaves it, then
 * disconnects both and prints their final states.
 */
import com.pelvador.message.ChatServer;
import com.pelvador.message.ConnectServer;
import com.pelvador.message.MessageServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Connects a ChatServer and a MessageServer, talks once in a room and closes both.
 * Arguments: message URL, chat URL, token, room, text.
 */
public class Example {
    // Both links connected; five messages (joined, two on each link); the chat link closed.
    static final CountDownLatch connected = new CountDownLatch(2);
    static final CountDownLatch received = new CountDownLatch(5);
    static final CountDownLatch closed = new CountDownLatch(1);

    static ConnectServer.EventCallback printer(final String name) {
        return new ConnectServer.EventCallback() {
            @Override
            public void onStateChanged(ConnectServer.State state) {
                System.out.println(name + " state: " + state);
                // Both links share this latch, so it opens only once each has reported
                // STATE_CONNECTED.
                if (state == ConnectServer.State.STATE_CONNECTED) connected.countDown();
                // Whichever link reports STATE_DISCONNECT first opens this latch, and later
                // countDown calls at zero change nothing.
                if (state == ConnectServer.State.STATE_DISCONNECT) closed.countDown();
            }

            @Override
            public void onMsg(String msg) {
                System.out.println(name + " message: " + msg);
                received.countDown();
            }

            @Override
            public void onMsg(String ev, String msg) {
                // Routes the two-argument form through the one-argument form, so each delivery
                // counts once toward received.
                onMsg(ev + " " + msg);
            }
        };
    }

    public static void main(String[] args) throws Exception {
        ChatServer chat = new ChatServer();
        chat.setEventCallback(printer("chat"));
        chat.connect(args[1]);
        MessageServer message = new MessageServer();
        message.setEventCallback(printer("message"));
        // The token must be set before connect, or the message link ignores the connect call.
        message.setToken(args[2]);
        message.connect(args[0]);
        // A false result means ten seconds passed without both links connecting, so the program
        // exits with status 1.
        if (!connected.await(10, TimeUnit.SECONDS)) {
            System.out.println("not connected");
            System.exit(1);
        }

        JSONObject room = new JSONObject().put("room", args[3]);
        message.join(room);
        message.sendMsg("say", args[4]);
        // The same text is sent as a JSON object, which the server embeds as a nested body instead
        // of a string.
        message.sendMsg("say", new JSONObject().put("text", args[4]));
        message.leave(room);
        // The result is not checked, so shutdown goes ahead after ten seconds even if fewer than
        // five messages arrived.
        received.await(10, TimeUnit.SECONDS);

        message.disconnect();
        chat.disconnect();
        closed.await(10, TimeUnit.SECONDS);
        System.out.println("final states: chat " + chat.getState() + ", message " + message.getState());
        System.exit(0);
    }
}
