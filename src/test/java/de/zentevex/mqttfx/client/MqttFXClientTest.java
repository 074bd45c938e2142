/*
 * Runs one password-protected mosquitto for the whole class and drives the program's own
 * MqttFXClient and client model against it, in the order set by @Order, because the tests share
 * the broker, client, model, profile and its connection options. Later tests rely on what earlier
 * ones leave behind, such as the connection state, the broker port and automatic reconnect.
 * Actions and state reads go to the JavaFX thread through Fx.call, and waits poll with Fx.waitFor.
 * Plain MQTT 3 clients with the same credentials serve as outside publishers, as a will watcher
 * and as a second client that takes over a session.
 */
package de.zentevex.mqttfx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttClientState;
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.configuration.ConnectionOptions;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.testutil.App;
import de.zentevex.mqttfx.testutil.Fx;
import de.zentevex.mqttfx.testutil.Mosquitto;
import de.zentevex.mqttfx.trial.DemoSessions;
import de.zentevex.mqttfx.trial.TrialSession;
import javafx.concurrent.Service;
import javafx.concurrent.Worker;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Connect, publish, receive, last will, reconnect and automatic reconnect against a mosquitto
 * that wants a user name and password, through the client and models of the program's context,
 * after a demo session was armed as the start's "Try" does.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MqttFXClientTest {

    /**
     * Replaced whenever a test restarts the broker; config is kept so a restart uses the same
     * password file.
     */
    private static Mosquitto broker;
    private static MqttFXClient client;
    private static MqttFXClientModel model;
    private static ConnectionProfile profile;
    private static String config;

    @BeforeAll
    static void start() throws Exception {
        Fx.freshHome();
        Fx.start();
        Path passwords = Files.createTempFile("mosquitto", ".pw");
        // Creates the password file (-c) with one user and password given on the command line
        // (-b); waitFor makes sure the file is written before the broker starts.
        new ProcessBuilder("mosquitto_passwd", "-b", "-c", passwords.toString(), "user", "pw").start().waitFor();
        // readable for the broker after it drops root privileges
        Files.setPosixFilePermissions(passwords, PosixFilePermissions.fromString("rw-r--r--"));
        // Anonymous clients are refused, so every connection here must send user and pw.
        config = "password_file " + passwords + "\nallow_anonymous false\n";
        broker = Mosquitto.start(config);
        AppContext context = new AppContext();
        MqttFXAppModel appModel = context.get(MqttFXAppModel.class);
        client = context.get(MqttFXClient.class);
        model = context.get(MqttFXClientModel.class);
        TrialSession trialSession = context.get(TrialSession.class);
        DemoSessions demoSessions = context.get(DemoSessions.class);
        Fx.call(() -> {
            appModel.loadConfiguration();
            // Received messages stay in the model across the disconnects below, which received()
            // relies on.
            appModel.setClearMessageBufferOnDisconnectEnabled(false);
            trialSession.arm(demoSessions::consumeOne, () -> { }, () -> { });
            // The first stored profile of the fresh configuration is pointed at the local broker
            // and becomes the client's profile.
            profile = appModel.getConnectionProfiles().get(0);
            profile.setBrokerAddress("127.0.0.1");
            profile.setBrokerPort(String.valueOf(broker.port()));
            model.setConnectionProfile(profile);
            return null;
        });
        ConnectionOptions options = profile.getConnectionOptions();
        options.setUseSimpleAuth(true);
        options.setUserName("user");
        options.setPassword("pw");
        // Automatic reconnect stays off until the fourth test; with the default version switched
        // off, setMqttVersion in each test picks the protocol.
        options.setAutomaticReconnect(false);
        options.setMqttVersionUseDefault(false);
    }

    @AfterAll
    static void stop() {
        broker.close();
    }

    @ParameterizedTest
    @ValueSource(strings = {"3.1.1", "5.0"})
    @Order(1)
    void connectWithPasswordPublishReceiveLastWillAndUnexpectedDisconnect(String version) throws Exception {
        ConnectionOptions options = profile.getConnectionOptions();
        options.setMqttVersion(version);
        options.setClientId("fx-" + version);
        options.setUseLWT(true);
        options.setLastWillDestination("will/" + version);
        options.setTestament("gone " + version);
        connect();
        assertTrue(AppContext.current().get(TrialSession.class).isActive());
        // Turns the model's version name into the parameter form: MQTT_3_1_1 gives "3.1.1" and
        // MQTT_5_0 gives "5.0".
        assertEquals(version, model.getMqttVersion().toString().replace("MQTT_", "").replace('_', '.'));

        client.subscribe("t/" + version + "/#", 1);
        App.subscribed();
        // QoS 2 and not retained, so the message can arrive only through the subscription made
        // just above.
        client.publish("t/" + version + "/a", "hello".getBytes(StandardCharsets.UTF_8), 2, false);
        Fx.waitFor(10, () -> received("hello", "t/" + version + "/a"));

        Mqtt3BlockingClient watcher = plainClient("watcher-" + version);
        CompletableFuture<String> will = new CompletableFuture<>();
        // The watcher's subscription is acknowledged before the takeover, so the will cannot be
        // sent before anyone listens for it.
        watcher.toAsync().subscribeWith().topicFilter("will/" + version)
                .callback(p -> will.complete(new String(p.getPayloadAsBytes(), StandardCharsets.UTF_8))).send().get();
        // A second client with the same id takes the session over: the broker drops the
        // program's connection without a DISCONNECT and sends its last will.
        plainClient("fx-" + version);
        assertEquals("gone " + version, will.get(10, TimeUnit.SECONDS));
        Fx.waitFor(10, () -> !model.isBrokerConnected());
        // The program shows a dialog with the title searched for in disconnectedDialog; closing it
        // keeps it from lingering into later tests.
        Fx.waitFor(10, () -> disconnectedDialog() != null);
        Stage dialog = disconnectedDialog();
        fx(dialog::close);
        // Later connects carry no last will.
        options.setUseLWT(false);
    }

    @Test
    @Order(2)
    void reconnectSubscribesTheKeptTopicsAgain() throws Exception {
        profile.getConnectionOptions().setClientId("fx-reconnect");
        connect();
        client.subscribe("r/1", 1);
        App.subscribed();
        // Disconnects through the service; the wait covers both the model state and the service
        // having finished.
        fx(() -> client.getBrokerDisconnectService().restart());
        Fx.waitFor(10, () -> !model.isBrokerConnected() && !running(client.getBrokerDisconnectService()));
        // The subscription stays in the model after the disconnect; after reconnecting, a new
        // message on r/1 arrives and the model still lists r/1 only once.
        assertTrue(model.isTopicSubscribed("r/1"));

        connect();
        App.subscribed();
        client.publish("r/1", "again".getBytes(StandardCharsets.UTF_8), 1, false);
        Fx.waitFor(10, () -> received("again", "r/1"));
        assertEquals(1, Fx.call(() -> model.getSubscribedTopics().stream().filter(t -> t.getName().equals("r/1")).count()));
    }

    @Test
    @Order(3)
    void cancelWhileConnecting() throws Exception {
        // A loopback socket that nobody reads accepts the TCP connection but never answers the
        // MQTT connect, so the connect service stays running until it is cancelled.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            fx(() -> client.getBrokerDisconnectService().restart());
            Fx.waitFor(10, () -> !model.isBrokerConnected() && !running(client.getBrokerDisconnectService()));
            // The profile keeps this port; the next test points it back at the broker.
            profile.setBrokerPort(String.valueOf(silent.getLocalPort()));
            fx(() -> client.getBrokerConnectService().restart());
            Fx.waitFor(10, () -> running(client.getBrokerConnectService()));
            fx(() -> client.getBrokerConnectService().cancel());
            Fx.waitFor(10, () -> state(client.getBrokerConnectService()) == Worker.State.CANCELLED);
            assertFalse(model.isBrokerConnected());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"3.1.1", "5.0"})
    @Order(4)
    void automaticReconnectAfterTheBrokerRestartsOnItsPort(String version) throws Exception {
        ConnectionOptions options = profile.getConnectionOptions();
        options.setMqttVersion(version);
        options.setClientId("fx-auto-" + version);
        // Stays on for the following tests as well.
        options.setAutomaticReconnect(true);
        profile.setBrokerPort(String.valueOf(broker.port()));
        connect();
        fx(() -> client.subscribe("a/" + version, 1));
        App.subscribed();
        // With automatic reconnect on, the test waits up to 30 seconds for the client to come back
        // by itself after the broker restarts on the same port.
        broker.close();
        Fx.waitFor(10, () -> !model.getMqttClient().getState().isConnected());
        broker = Mosquitto.start(Integer.parseInt(profile.getBrokerPort()), config);
        Fx.waitFor(30, () -> model.getMqttClient().getState().isConnected());
        plainClient("pub-" + version).publishWith().topic("a/" + version).payload("back".getBytes(StandardCharsets.UTF_8))
                .retain(true).send(); // retained: the client may still be subscribing again
        Fx.waitFor(10, () -> received("back", "a/" + version));
        assertTrue(model.isBrokerConnected());
        // Ends disconnected so the next test starts from a clean connect.
        fx(() -> client.getBrokerDisconnectService().restart());
        Fx.waitFor(10, () -> !model.isBrokerConnected() && !running(client.getBrokerDisconnectService()));
    }

    @Test
    @Order(5)
    void disconnectWhileReconnectingStopsTheClient() throws Exception {
        profile.getConnectionOptions().setClientId("fx-stop");
        connect();
        // Automatic reconnect is still on from the fourth test, so the client is reconnecting when
        // the disconnect service runs.
        broker.close();
        Fx.waitFor(10, () -> !model.getMqttClient().getState().isConnected());
        fx(() -> client.getBrokerDisconnectService().restart());
        Fx.waitFor(10, () -> !model.isBrokerConnected() && !running(client.getBrokerDisconnectService()));
        // The broker returns only after the disconnect; the client must stay DISCONNECTED instead
        // of reconnecting to it.
        broker = Mosquitto.start(Integer.parseInt(profile.getBrokerPort()), config);
        // it gives up rather than coming back behind the disconnected view
        Fx.waitFor(10, () -> model.getMqttClient().getState() == MqttClientState.DISCONNECTED);
    }

    @Test
    @Order(6)
    void everyRetainedMessageShowsOnSubscribe() throws Exception {
        connect();
        Mqtt3BlockingClient publisher = plainClient("retainer");
        // Twelve retained messages on separate topics, published before any subscription, so each
        // can only reach the client as a retained message on subscribe.
        IntStream.range(0, 12).forEach(i -> publisher.publishWith().topic("k/" + i).payload(("kept " + i).getBytes(StandardCharsets.UTF_8))
                .retain(true).send());
        fx(() -> IntStream.range(0, 12).forEach(i -> client.subscribe("k/" + i, 1)));
        Fx.waitFor(10, () -> IntStream.range(0, 12).allMatch(i -> received("kept " + i, "k/" + i)));
    }

    @Test
    @Order(7)
    void simpleClientReceivesAfterDisconnectAndConnectAgain() throws Exception {
        // Copies the profile and its options, so the id and version set here leave the shared
        // profile untouched.
        ConnectionProfile copy = profile.dublicate();
        copy.setConnectionOptions(profile.getConnectionOptions().dublicate());
        copy.getConnectionOptions().setClientId("fx-simple");
        copy.getConnectionOptions().setMqttVersion("3.1.1");
        // Retained, so the message waits at the broker whenever the subscription arrives.
        plainClient("pub-simple").publishWith().topic("s/1").payload("again".getBytes(StandardCharsets.UTF_8))
                .retain(true).send();
        SimpleMqttFXClient simple = SimpleMqttFXClient.of(copy);
        simple.connect();
        simple.disconnect();
        simple.connect();
        CompletableFuture<String> received = new CompletableFuture<>();
        // The consumer is added only after the second connect, so the test checks that the
        // reconnected client still delivers.
        simple.addMqtt3Consumer(p -> received.complete(new String(p.getPayloadAsBytes(), StandardCharsets.UTF_8)));
        simple.subscribe(new Topic("s/1"));
        assertEquals("again", received.get(10, TimeUnit.SECONDS));
        simple.disconnect();
    }

    /**
     * Needs no broker: only the factory that builds will and credentials from options is used.
     */
    @Test
    void willAndCredentialsOfAProfileWithoutTestamentOrPassword() {
        ConnectionOptions options = new ConnectionOptions();
        options.setUserName("user");
        options.setPassword(null); // as a profile import with "password": null and "testament": null sets them
        options.setTestament(null);
        MqttConnectOptionsFactory factory = MqttConnectOptionsFactory.get();
        // A null testament gives an empty will payload for both versions, and a null password
        // still leaves the user name in place.
        assertEquals(0, factory.createMqtt3WillPublish(options).getPayloadAsBytes().length);
        assertEquals(0, factory.createMqtt5WillPublish(options).getPayloadAsBytes().length);
        assertEquals("user", factory.createMqtt3SimpleAuth(options).getUsername().toString());
        assertEquals("user", factory.createMqtt5SimpleAuth(options).getUsername().get().toString());
    }

    private static void fx(Runnable action) throws Exception {
        // Wraps a Runnable into the value-returning form Fx.call expects.
        Fx.call(() -> {
            action.run();
            return null;
        });
    }

    private static void connect() throws Exception {
        // restart runs the connect service again even when it has run before; the wait allows 15
        // seconds.
        fx(() -> client.getBrokerConnectService().restart());
        Fx.waitFor(15, () -> model.isBrokerConnected());
    }

    private static boolean running(Service<?> service) {
        // SCHEDULED counts as running because restart passes through it before RUNNING; checking
        // only RUNNING could report "not running" before the service has started.
        return state(service) == Worker.State.RUNNING || state(service) == Worker.State.SCHEDULED;
    }

    private static Worker.State state(Service<?> service) {
        try {
            return Fx.call(service::getState);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean received(String payload, String topic) {
        try {
            // Searches the whole received buffer; an exception counts as not received yet, so
            // waits keep polling.
            return Fx.call(() -> model.getReceivedMessages().stream()
                    .anyMatch(m -> m.getTopic().getName().equals(topic) && m.getPayloadAsString().equals(payload)));
        } catch (Exception e) {
            return false;
        }
    }

    private static Mqtt3BlockingClient plainClient(String id) {
        // Connects before returning, with the same user and password the broker demands.
        Mqtt3BlockingClient plain = MqttClient.builder().identifier(id).serverHost("127.0.0.1").serverPort(broker.port())
                .useMqttVersion3().simpleAuth().username("user").password("pw".getBytes(StandardCharsets.UTF_8))
                .applySimpleAuth().buildBlocking();
        plain.connect();
        return plain;
    }

    private static Stage disconnectedDialog() {
        try {
            // Looks among all showing stages for the one with the disconnected title; null means
            // none is open yet.
            return Fx.call(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing())
                    .map(w -> (Stage) w).filter(s -> "Broker connection is disconnected".equals(s.getTitle()))
                    .findFirst().orElse(null));
        } catch (Exception e) {
            return null;
        }
    }
}
