package de.zentevex.mqttfx.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Socket factories that reach the broker through an HTTP proxy: each socket connects to the
 * proxy and opens a tunnel with an HTTP CONNECT request. The TLS variant runs TLS over that tunnel.
 */
public class ProxyUtil {

    private static final Logger LOGGER = LogManager.getLogger(ProxyUtil.class);

    private ProxyUtil() {
    }

    /**
     * @param proxyHost proxy host name
     * @param proxyPort proxy port
     * @param user      proxy user; when empty, no Proxy-Authorization header is sent
     * @param password  proxy password
     * @param userAgent User-Agent header value; when empty, no header is sent
     * @param sslSocketFactory the TLS settings (trust and client certificates) to run over the tunnel;
     *                  when null, the default TLS settings
     * @return a factory for TLS sockets tunnelled through the proxy
     */
    public static SSLSocketFactory createProxySSLSocketFactory(String proxyHost, int proxyPort, String user,
            String password, String userAgent, SSLSocketFactory sslSocketFactory) {
        // The tunnel is plain TCP. The given or default TLS factory then runs over it, so the TLS
        // peer is the broker, not the proxy.
        return new ProxySSLSocketFactory(new ProxySocketFactory(proxyHost, proxyPort, user, password, userAgent),
                sslSocketFactory != null ? sslSocketFactory : (SSLSocketFactory) SSLSocketFactory.getDefault());
    }

    /**
     * Same parameters as createProxySSLSocketFactory, without the TLS settings.
     *
     * @return a factory for plain sockets tunnelled through the proxy
     */
    public static SocketFactory createProxySocketFactory(String proxyHost, int proxyPort, String user,
            String password, String userAgent) {
        return new ProxySocketFactory(proxyHost, proxyPort, user, password, userAgent);
    }

    /**
     * Treats null and the empty string alike.
     */
    private static boolean isSet(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * Opens sockets to the proxy and sends CONNECT for the requested host and port. The local
     * address arguments are used for the socket to the proxy.
     */
    private static class ProxySocketFactory extends SocketFactory {

        private final String proxyHost;
        private final int proxyPort;
        private final String user;
        private final String password;
        private final String userAgent;

        ProxySocketFactory(String proxyHost, int proxyPort, String user, String password, String userAgent) {
            this.proxyHost = proxyHost;
            this.proxyPort = proxyPort;
            this.user = user;
            this.password = password;
            this.userAgent = userAgent;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            // The socket connects to the proxy. host and port only name the CONNECT target, so the
            // proxy resolves the broker's name.
            return tunnel(new Socket(proxyHost, proxyPort), host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return tunnel(new Socket(proxyHost, proxyPort, localHost, localPort), host, port);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            // CONNECT needs a name, so the InetAddress forms pass the host name on. getHostName
            // may do a reverse lookup when the address was built without a name.
            return createSocket(host.getHostName(), port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                throws IOException {
            return createSocket(address.getHostName(), port, localAddress, localPort);
        }

        /**
         * Sends the CONNECT request on the proxy socket and reads the response head. Any status
         * other than 2xx closes the socket and throws.
         */
        private Socket tunnel(Socket socket, String host, int port) throws IOException {
            try {
                StringBuilder request = new StringBuilder();
                // Example: host broker and port 8883 give "CONNECT broker:8883 HTTP/1.1" and the
                // Host header "broker:8883".
                request.append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.1\r\n");
                request.append("Host: ").append(host).append(':').append(port).append("\r\n");
                if (isSet(userAgent)) {
                    request.append("User-Agent: ").append(userAgent).append("\r\n");
                }
                if (isSet(user)) {
                    // Basic credentials are user:password in UTF-8, Base64-encoded; user a and
                    // password b give YTpi. A null password counts as empty.
                    String credentials = user + ":" + (password == null ? "" : password);
                    request.append("Proxy-Authorization: Basic ")
                            .append(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                            .append("\r\n");
                }
                // The blank line ends the request head; the proxy answers only after it.
                request.append("\r\n");
                OutputStream out = socket.getOutputStream();
                // ISO-8859-1 writes each char as one byte. The Base64 value is plain ASCII.
                out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
                out.flush();

                InputStream in = socket.getInputStream();
                // Reads the status line, then discards header lines up to the empty line. The
                // stream then sits at the first tunnelled byte.
                String statusLine = readLine(in);
                String line;
                do {
                    line = readLine(in);
                } while (!line.isEmpty());
                // Example: "HTTP/1.1 200 Connection established" splits into the version, 200 and
                // the reason phrase. Any 2xx code is accepted; 403 or 407 is refused.
                String[] status = statusLine.split(" ", 3);
                if (status.length < 2 || !status[1].startsWith("2")) {
                    throw new IOException("Proxy " + proxyHost + ":" + proxyPort + " refused CONNECT to " + host
                            + ":" + port + ": " + statusLine);
                }
                LOGGER.debug("Proxy tunnel to {}:{} via {}:{} established", host, port, proxyHost, proxyPort);
                return socket;
            } catch (IOException e) {
                socket.close();
                throw e;
            }
        }

        /**
         * Reads one CRLF-terminated line byte by byte, so no tunnel data is consumed.
         */
        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            // Every CR is dropped, not only the one before LF. End of stream before LF fails.
            while ((b = in.read()) != '\n') {
                if (b == -1) {
                    throw new IOException("Proxy closed the connection during CONNECT");
                }
                if (b != '\r') {
                    line.write(b);
                }
            }
            return line.toString(StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Opens a tunnel with the plain proxy factory and layers TLS for the target host over it.
     */
    private static class ProxySSLSocketFactory extends SSLSocketFactory {

        /**
         * Cipher suites and the TLS layering are delegated to the wrapped factory.
         */
        private final ProxySocketFactory tunnelFactory;
        private final SSLSocketFactory sslSocketFactory;

        ProxySSLSocketFactory(ProxySocketFactory tunnelFactory, SSLSocketFactory sslSocketFactory) {
            this.tunnelFactory = tunnelFactory;
            this.sslSocketFactory = sslSocketFactory;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return sslSocketFactory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return sslSocketFactory.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return sslSocketFactory.createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            // autoClose is true, so closing the TLS socket also closes the tunnel. host goes to
            // the TLS layer as the peer name, used for SNI and, when enabled, host name checks.
            return createSocket(tunnelFactory.createSocket(host, port), host, port, true);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return createSocket(tunnelFactory.createSocket(host, port, localHost, localPort), host, port, true);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            // Uses the host name for the same reason as the plain factory: CONNECT and the TLS
            // peer need a name.
            return createSocket(host.getHostName(), port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                throws IOException {
            return createSocket(address.getHostName(), port, localAddress, localPort);
        }
    }
}
