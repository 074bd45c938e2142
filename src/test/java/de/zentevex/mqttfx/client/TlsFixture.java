package de.zentevex.mqttfx.client;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.testutil.Fx;
import de.zentevex.mqttfx.trial.DemoSessions;
import de.zentevex.mqttfx.trial.TrialSession;

/**
 * Test support: a CA, server and client certificates, key stores and signing keys made with
 * openssl and keytool in a temp folder; the program's client behind an armed demo session.
 */
final class TlsFixture {

    private TlsFixture() {
    }

    /**
     * ca.pem; server.pem/.key (127.0.0.1); client.pem/.key; trust.jks, trust.p12 (password
     * trustpw); client.jks (store storepw, key keypairpw), client.p12 (storepw); rsa.der/rsa.pub.der and
     * ec.der/ec.pub.der (PKCS#8 / X.509 DER).
     */
    static Path certificates() throws Exception {
        Path dir = Files.createTempDirectory("mqttfx-tls");
        // With "sh -e" the script stops at the first failing command, and the exception then
        // carries openssl's or keytool's output. The server certificate gets a subjectAltName IP
        // entry because Java checks an IP host only against those entries, not against the CN. All
        // certificates expire after two days.
        String script = String.join("\n",
                "openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 2 -subj /CN=TestCA",
                "openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj /CN=127.0.0.1",
                "echo subjectAltName=IP:127.0.0.1,DNS:localhost > ext",
                "openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -out server.pem -days 2 -extfile ext",
                "openssl req -newkey rsa:2048 -nodes -keyout client.key -out client.csr -subj /CN=client",
                "openssl x509 -req -in client.csr -CA ca.pem -CAkey ca.key -CAcreateserial -out client.pem -days 2",
                "openssl pkcs12 -export -in client.pem -inkey client.key -name client -out client.p12 -passout pass:storepw",
                "keytool -importkeystore -noprompt -srckeystore client.p12 -srcstoretype PKCS12 -srcstorepass storepw"
                        + " -srcalias client -destkeystore client.jks -deststoretype JKS -deststorepass storepw -destkeypass keypairpw",
                "keytool -importcert -noprompt -file ca.pem -alias ca -keystore trust.jks -storetype JKS -storepass trustpw",
                "keytool -importcert -noprompt -file ca.pem -alias ca -keystore trust.p12 -storetype PKCS12 -storepass trustpw",
                "openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out rsa.pem",
                "openssl genpkey -algorithm EC -pkeyopt ec_paramgen_curve:P-256 -out ec.pem",
                "for k in rsa ec; do openssl pkcs8 -topk8 -nocrypt -in $k.pem -outform DER -out $k.der;"
                        + " openssl pkey -in $k.pem -pubout -outform DER -out $k.pub.der; done",
                "chmod -R a+rX .");
        // Merging stderr into stdout means one read drains both. Reading before waitFor keeps a
        // full pipe from blocking the process.
        Process process = new ProcessBuilder("sh", "-ec", script).directory(dir.toFile()).redirectErrorStream(true)
                .start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException(output);
        }
        return dir;
    }

    /** A mosquitto TLS listener on the port with the server certificate of the folder. */
    static String tlsListener(Path dir, int port, boolean requireCertificate) {
        return "listener " + port + " 127.0.0.1\ncafile " + dir.resolve("ca.pem") + "\ncertfile "
                + dir.resolve("server.pem") + "\nkeyfile " + dir.resolve("server.key") + "\nrequire_certificate "
                + requireCertificate + "\n";
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket is closed on return, so the port is only known to be free at this moment;
            // mosquitto binds it later.
            return socket.getLocalPort();
        }
    }

    /**
     * A fresh program context; its demo session armed as the demo gate's Try arms it (the first
     * connect starts it and counts it).
     */
    static AppContext armedContext() throws Exception {
        Fx.freshHome();
        Fx.start();
        AppContext context = new AppContext();
        DemoSessions demoSessions = context.get(DemoSessions.class);
        // The first callback spends one demo session. The two empty ones give the test no other
        // reaction.
        context.get(TrialSession.class).arm(demoSessions::consumeOne, () -> { }, () -> { });
        return context;
    }

    /** Makes the profile the client's current one, as the connector's profile combo box does. */
    static void use(AppContext context, ConnectionProfile profile) throws Exception {
        Fx.call(() -> {
            context.get(MqttFXClientModel.class).setConnectionProfile(profile);
            return null;
        });
    }
}
