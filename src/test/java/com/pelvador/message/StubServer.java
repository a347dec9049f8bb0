/*
 * JUnit class rule that starts the Node stub with a message port and a chat port before a test
 * class and destroys the process after it. It blocks until the stub writes its first stdout line,
 * then exposes an http URL for the message endpoint and a ws URL for the chat endpoint. Events
 * registers itself as a link's callback and queues the states and messages it reports, so tests
 * can poll them from their own thread.
 */
package com.pelvador.message;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

/** Runs stubs/server.js on ports of its own for a test class. */
final class StubServer extends ExternalResource {
    String messageUrl;
    String chatUrl;
    private Process process;

    @Override
    protected void before() throws IOException {
        int messagePort = freePort();
        int chatPort = freePort();
        // Port order matters: the message port comes first, then the chat port, and stderr goes to
        // the test output.
        process = new ProcessBuilder("node", "stubs/server.js", "" + messagePort, "" + chatPort)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the stub prints a line, and null means stdout closed before any
        // line, so the stub is treated as not started.
        if (new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() == null)
            throw new IOException("stubs/server.js did not start; run npm ci --prefix stubs");
        messageUrl = "http://localhost:" + messagePort;
        chatUrl = "ws://localhost:" + chatPort;
    }

    @Override
    protected void after() {
        process.destroy();
    }

    /** A port that nothing listens on once this returns. */
    static int freePort() throws IOException {
        // Port 0 lets the operating system choose, and the socket is closed before the number is
        // returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Records a link's callbacks, which arrive on library threads, for the tests to wait on. */
    static final class Events implements ConnectServer.EventCallback {
        final BlockingQueue<ConnectServer.State> states = new LinkedBlockingQueue<>();
        final BlockingQueue<String> msgs = new LinkedBlockingQueue<>();

        Events(ConnectServer link) {
            link.setEventCallback(this);
        }

        @Override
        public void onStateChanged(ConnectServer.State state) {
            states.add(state);
        }

        @Override
        public void onMsg(String msg) {
            msgs.add(msg);
        }

        @Override
        public void onMsg(String ev, String msg) {
            // Both callback forms feed one queue, so tests see every message in arrival order, the
            // two-argument form as "ev msg".
            msgs.add(ev + " " + msg);
        }

        /**
         * Each expected state is polled in order, and a ten-second timeout yields null, which
         * fails the assertion. Extra states stay queued for later isEmpty checks.
         */
        void expect(ConnectServer.State... expected) throws InterruptedException {
            for (ConnectServer.State state : expected)
                assertEquals(state, states.poll(10, TimeUnit.SECONDS));
        }

        String nextMsg() throws InterruptedException {
            // Returns null if nothing arrives within ten seconds.
            return msgs.poll(10, TimeUnit.SECONDS);
        }
    }
}
