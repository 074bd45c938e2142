/*
 * Runs a local mosquitto broker and a small HTTP CONNECT proxy on a free loopback port, then
 * connects the client once per MQTT version with the profile's proxy options pointing at that
 * proxy. The proxy thread writes each request line into a shared list, answers 200, and pipes
 * bytes both ways through two daemon threads per connection. After both connects the test checks
 * the list, so a client that went straight to the broker would fail even if it connected.
 */
package de.zentevex.mqttfx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.configuration.ConnectionOptions;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.testutil.Mosquitto;

/**
 * B8: a profile with a proxy reaches the broker through that HTTP CONNECT proxy (a small one run
 * by the test on loopback), in MQTT 3.1.1 and 5.
 */
class ProxyConnectTest {

    /**
     * Written by the proxy thread and read by the test thread, so it uses a list that is safe to
     * share between threads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Test
    void connectsThroughTheProfilesProxy() throws Exception {
        // Port 0 makes the OS pick a free port. Closing the proxy socket at the end makes the
        // blocked accept throw, which ends the serve loop.
        try (Mosquitto mosquitto = Mosquitto.start(); ServerSocket proxy = new ServerSocket(0)) {
            Thread proxyThread = new Thread(() -> serve(proxy));
            // A daemon thread still blocked in accept does not keep the JVM alive.
            proxyThread.setDaemon(true);
            proxyThread.start();
            AppContext context = TlsFixture.armedContext();
            // One shared context; each version gets a fresh profile that is made current before
            // connecting.
            for (String version : new String[] {"3.1.1", "5.0"}) {
                ConnectionProfile profile = new ConnectionProfile();
                profile.setBrokerAddress("127.0.0.1");
                profile.setBrokerPort(Integer.toString(mosquitto.port()));
                ConnectionOptions options = profile.getConnectionOptions();
                options.setMqttVersionUseDefault(false);
                options.setMqttVersion(version);
                options.setUseProxy(true);
                options.setHttpProxyHost("127.0.0.1");
                options.setHttpProxyPort(Integer.toString(proxy.getLocalPort()));
                TlsFixture.use(context, profile);
                MqttFXClient client = context.get(MqttFXClient.class);
                client.connect();
                assertTrue(context.get(MqttFXClientModel.class).getMqttClient().getState().isConnected());
                client.disconnect();
            }
            // The list must hold exactly two entries, one per version, each naming the broker's
            // port rather than the proxy's.
            assertEquals(List.of("CONNECT 127.0.0.1:" + mosquitto.port(), "CONNECT 127.0.0.1:" + mosquitto.port()),
                    requests);
        }
    }

    /** Answers each CONNECT with 200 and then relays bytes both ways. */
    private void serve(ServerSocket proxy) {
        // accept throws once the socket is closed, and the catch returns, so the loop ends with
        // the test.
        while (!proxy.isClosed()) {
            try {
                Socket downstream = proxy.accept();
                InputStream in = downstream.getInputStream();
                String head = readHead(in);
                String[] target = head.split(" ")[1].split(":");
                requests.add(head.substring(0, head.indexOf(" HTTP/")));
                Socket upstream = new Socket(target[0], Integer.parseInt(target[1]));
                downstream.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                // One relay per direction. Both run on their own threads, so the loop goes
                // straight back to accept the next connection.
                relay(in, upstream.getOutputStream());
                relay(upstream.getInputStream(), downstream.getOutputStream());
            } catch (IOException closed) {
                return;
            }
        }
    }

    /**
     * Reads the request header one byte at a time up to the blank line. Any bytes the client sends
     * after the header stay in the stream for the relay.
     */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // ISO-8859-1 maps each byte to one char, so the end marker is found exactly.
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            // If the stream ends before a full header arrives, the exception reaches serve, which
            // returns and stops the proxy.
            if (b < 0) {
                throw new IOException("closed");
            }
            head.write(b);
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    /**
     * Copies until end of stream, then closes the target so the other side also sees the end. Any
     * IOException just ends the thread.
     */
    private static void relay(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> {
            try {
                in.transferTo(out);
                out.close();
            } catch (IOException done) {
                // connection closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
