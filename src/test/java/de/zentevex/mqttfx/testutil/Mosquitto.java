/*
 * Runs a mosquitto broker process for a test on a loopback port, after writing a temporary
 * configuration file for it. The constructor returns only once the port accepts TCP connections.
 * The port comes from a briefly bound ServerSocket unless a fixed one is passed, so a test can
 * start a broker again on the port of one it closed. close() destroys the process and blocks until
 * it has exited, so a try-with-resources block ends with the broker gone.
 */
package de.zentevex.mqttfx.testutil;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts Debian's mosquitto on a free loopback port for one test class, and stops it.
 */
public class Mosquitto implements AutoCloseable {

    private final Process process;
    private final int port;

    private Mosquitto(int fixedPort, String extraConfig) throws IOException, InterruptedException {
        try (ServerSocket socket = new ServerSocket(0)) {
            // Port 0 lets the operating system pick a free port; the socket closes at the end of
            // this block so mosquitto can bind the port itself.
            port = fixedPort > 0 ? fixedPort : socket.getLocalPort();
        }
        Path config = Files.createTempFile("mosquitto", ".conf");
        Files.writeString(config, "listener " + port + " 127.0.0.1\nallow_anonymous true\nsys_interval 1\n" + extraConfig);
        File mosquitto = new File("/usr/sbin/mosquitto");
        // The fixed path is used when it exists, otherwise the name is looked up on the PATH;
        // output is discarded, so the broker never blocks on a full pipe.
        process = new ProcessBuilder(mosquitto.exists() ? mosquitto.getPath() : "mosquitto", "-c", config.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls up to 100 times with 100 ms pauses, about 10 s in all; each probe socket is closed
        // at once.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IOException("mosquitto did not start on port " + port);
    }

    public static Mosquitto start() throws IOException, InterruptedException {
        return new Mosquitto(0, "");
    }

    public static Mosquitto start(String extraConfig) throws IOException, InterruptedException {
        return new Mosquitto(0, extraConfig);
    }

    /** On the given port, e.g. again on the port of one that was closed. */
    public static Mosquitto start(int port, String extraConfig) throws IOException, InterruptedException {
        return new Mosquitto(port, extraConfig);
    }

    public int port() {
        return port;
    }

    @Override
    public void close() {
        process.destroy();
        // Waiting for the exit frees the port before a following start(port, ...) tries to bind
        // it.
        process.onExit().join();
    }
}
