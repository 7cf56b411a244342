/*
 * Tests the network code against servers started on the local machine. One test sends a resource
 * request through Loader and Audio.get, answered by a separate server process. Another runs
 * HttpFetcher against the JDK's built-in HttpServer through a refused connection, a 200 and a 404.
 * The last has two threads call SocketClient.send together while a ServerSocket reads and counts
 * the packets. Each test first starts HeadlessHost, and the first two put the static settings they
 * change back in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ResourceServerTest {

    // The request (UTF "30003.dat") and the reply go through ResourceManager and ThreadUtil.
    @Test
    public void aResourceAskedOfTheCacheArrivesFromTheStandInServer() throws Exception {
        HeadlessHost.start();
        // Starts a second JVM with the same java binary and class path, running the single source
        // file ResourceServer.java. Its errors go to this test's error output.
        Process server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "stubs/server/ResourceServer.java", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            // The server's first line of standard output is read as the port to connect to.
            String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            Loader.init("socket://127.0.0.1:" + port, 10, 1000000);
            Loader.release();
            Resource res = null;
            // The reply arrives asynchronously, so Audio.get is asked up to 100 times, 50 ms apart
            // (about 5 s), until it stops returning null.
            for (int i = 0; i < 100 && res == null; i++) {
                res = Audio.get(30003, false);
                Thread.sleep(50);
            }
            assertTrue(res instanceof PngSprite);
            assertEquals(30003, res.resId);
        } finally {
            // Points the loader at no server again before the process is destroyed, so later tests
            // do not use it.
            Loader.init(null, 10, 1000000);
            server.destroy();
        }
    }

    @Test
    public void httpFetcherReturnsTheBodyAndLogsAnotherCode() throws Exception {
        HeadlessHost.start();
        // Binds to the loopback address with port 0 so the system picks a free port. The handler
        // answers /ok with 200 and any other path with 404, both with the 5-byte body "hello".
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                boolean ok = exchange.getRequestURI().getPath().equals("/ok");
                exchange.sendResponseHeaders(ok ? 200 : 404, 5);
                OutputStream body = exchange.getResponseBody();
                body.write("hello".getBytes());
                body.close();
            }
        });
        http.start();
        HttpFetcher.useProxy = false;
        // Logging is switched on so the 404 below leaves a log line to check.
        Logger.enabled = true;
        HttpFetcher fetcher = new HttpFetcher(1024);
        try {
            // A port nobody listens on: the request fails and is dropped, and the next one goes.
            ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            closed.close();
            fetch(fetcher, "http://127.0.0.1:" + closed.getLocalPort() + "/ok");
            assertFalse(fetcher.isPending());
            assertNull(fetcher.takeResponse());
            String url = "http://127.0.0.1:" + http.getAddress().getPort();
            fetch(fetcher, url + "/ok");
            assertEquals("hello", new String(fetcher.takeResponse()));
            fetch(fetcher, url + "/gone");
            // A 404 body is not handed out: takeResponse gives null, and the last log line names
            // the code and the URL.
            assertNull(fetcher.takeResponse());
            assertTrue(((String) Logger.logLines.lastElement()).indexOf("404 | " + url + "/gone") > 0);
        } finally {
            // Setting the fetcher's running flag to false, turning logging off and stopping the
            // server undo this test's setup for the tests that follow.
            fetcher.running = false;
            Logger.enabled = false;
            http.stop(0);
        }
    }

    // Two threads sending at once: the second waits for the first's packet to be written, so the
    // other end reads every packet whole.
    @Test
    public void packetsSentFromTwoThreadsArriveWhole() throws Exception {
        HeadlessHost.start();
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // A one-element array, so the anonymous reader thread can count the packets whose id and
        // UTF payload match exactly.
        final int[] whole = new int[1];
        Thread reader = new Thread() {
            public void run() {
                try {
                    Socket socket = server.accept();
                    DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                    while (true) {
                        Packet packet = Packet.readPacket(in, true);
                        if (packet.id == 256 && "30003.dat".equals(new DataInputStream(new ByteArrayInputStream(packet.data)).readUTF())) {
                            whole[0]++;
                        }
                    }
                } catch (Exception e) {
                    // the client closed, or a packet came in pieces
                }
            }
        };
        // A daemon thread, so a reader still blocked in accept or read does not keep the JVM
        // alive.
        reader.setDaemon(true);
        reader.start();
        final SocketClient client = new SocketClient();
        client.url = "socket://127.0.0.1:" + server.getLocalPort();
        client.connect();
        Thread[] senders = new Thread[2];
        for (int t = 0; t < senders.length; t++) {
            senders[t] = new Thread() {
                public void run() {
                    // Two senders with 200 packets each, so 400 whole packets are expected.
                    for (int i = 0; i < 200; i++) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        try {
                            new DataOutputStream(bytes).writeUTF("30003.dat");
                        } catch (java.io.IOException e) {
                        }
                        client.send(new Packet((short) 256, bytes.toByteArray()));
                    }
                }
            };
            senders[t].start();
        }
        for (int t = 0; t < senders.length; t++) {
            senders[t].join();
        }
        // Polls up to 100 times, 50 ms apart, for all 400 packets to be counted before checking.
        for (int i = 0; i < 100 && whole[0] < 400; i++) {
            Thread.sleep(50);
        }
        client.disconnect();
        server.close();
        assertEquals(400, whole[0]);
    }

    /**
     * The request must be accepted at once (true). The fetch then runs in the background, so this
     * polls isPending up to 100 times, 50 ms apart.
     */
    private static void fetch(HttpFetcher fetcher, String url) throws InterruptedException {
        assertTrue(fetcher.request(url));
        for (int i = 0; i < 100 && fetcher.isPending(); i++) {
            Thread.sleep(50);
        }
    }
}
