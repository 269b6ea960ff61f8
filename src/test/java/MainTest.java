/*
 * Starts a local HTTP server that records the method, Content-Type and body of the request it
 * gets, then runs Main.main with that server's port while capturing System.out and System.err.
 * Each test sets the reply status and checks the captured streams for a timing line such as "3:120
 * ms". A refused connection is expected to print a message on stderr instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;

public class MainTest {

    /**
     * Multiline mode lets ^ and $ match at each line break, so any single output line of the form
     * digits, colon, digits, " ms" counts.
     */
    private static final Pattern MS_LINE = Pattern.compile("(?m)^\\d+:\\d+ ms$");

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private HttpServer server;
    /**
     * These three fields are written on the server's handler thread and read on the test thread,
     * hence volatile.
     */
    private volatile String method;
    private volatile String contentType;
    private volatile byte[] body;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private int serve(int status) throws Exception {
        // Port 0 asks the OS for a free port, and the real port is read back at the end of this
        // method.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            body = exchange.getRequestBody().readAllBytes();
            byte[] reply = "<reply/>".getBytes("UTF-8");
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    private void runMain(int port) throws Exception {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            Main.main(new String[] {String.valueOf(port)});
            // Joining every live SimpleThread before the finally block restores the streams means
            // output those threads print late still lands in the captured buffers.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof SimpleThread) {
                    t.join();
                }
            }
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
    }

    @Test
    public void postsTestXmlAndPrintsElapsedTime() throws Exception {
        runMain(serve(200));
        assertEquals("POST", method);
        assertTrue(contentType, contentType.startsWith("text/xml"));
        assertEquals(new String(Files.readAllBytes(Paths.get("test.xml")), "UTF-8"), new String(body, "UTF-8"));
        assertTrue(out.toString(), MS_LINE.matcher(out.toString()).find());
        assertEquals("", err.toString());
    }

    @Test
    public void refusedConnectionPrintsMessageOnStderr() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port that was free a moment ago,
        // so nothing should be listening when Main connects.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        runMain(port);
        // (?s) lets .* span line breaks, so the stderr text must start with digits followed by
        // ":Connection refused".
        assertTrue(err.toString(), err.toString().matches("(?s)\\d+:Connection refused.*"));
        assertFalse(out.toString(), MS_LINE.matcher(out.toString()).find());
    }

    @Test
    public void errorReplyIsReadFromErrorStreamAndTimed() throws Exception {
        // A 500 reply must still produce the timing line, with stderr left empty.
        runMain(serve(500));
        assertTrue(out.toString(), MS_LINE.matcher(out.toString()).find());
        assertEquals("", err.toString());
    }

    @Test
    public void otherSuccessReplyIsReadAndTimed() throws Exception {
        runMain(serve(201));
        assertTrue(out.toString(), MS_LINE.matcher(out.toString()).find());
        assertEquals("", err.toString());
    }

}
