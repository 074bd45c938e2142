package de.zentevex.mqttfx.ui.sparkplug;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.controlsfx.control.ToggleSwitch;
import org.eclipse.tahu.message.SparkplugBPayloadEncoder;
import org.eclipse.tahu.message.model.Metric.MetricBuilder;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload.SparkplugBPayloadBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.entities.SparkplugEoN;
import de.zentevex.mqttfx.entities.SparkplugMessage;
import de.zentevex.mqttfx.entities.SparkplugMetric;
import de.zentevex.mqttfx.entities.SparkplugPayload;
import de.zentevex.mqttfx.exchange.AppDataExchangeUtil;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.model.SparkplugMessagesModel;
import de.zentevex.mqttfx.testutil.App;
import de.zentevex.mqttfx.testutil.Fx;
import de.zentevex.mqttfx.testutil.Mosquitto;
import de.zentevex.mqttfx.trial.DemoSessions;
import de.zentevex.mqttfx.trial.TrialSession;
import javafx.collections.FXCollections;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * The Sparkplug views against a local broker, with the main client connected through an armed demo
 * session as after "Try": an edge node of the editor is born and shows in the explorer, the
 * editor's edge nodes are saved and loaded back, and the primary application shows a received
 * message. Messages from a device beside the program keep their own payload in the explorer's
 * history, and a burst reaches the explorer and the primary application whole. A payload without a
 * message type shows a placeholder in the editor's topic.
 */
class SparkplugTest {

    /**
     * One broker, context and explorer serve every test, so each test uses its own topic to keep
     * the shared histories apart.
     */
    private static Mosquitto broker;
    private static AppContext context;
    /** The one explorer of the program; each further view would record the messages again. */
    private static SparkplugExplorer explorer;

    @BeforeAll
    static void connectMainClient() throws Exception {
        Fx.freshHome();
        Fx.start();
        broker = Mosquitto.start();
        context = new AppContext();
        explorer = context.get(SparkplugExplorer.class);
        context.get(TrialSession.class).arm(context.get(DemoSessions.class)::consumeOne, () -> { }, () -> { });
        MqttFXClientModel model = context.get(MqttFXClientModel.class);
        ConnectionProfile profile = new ConnectionProfile();
        profile.setBrokerAddress("127.0.0.1");
        profile.setBrokerPort(String.valueOf(broker.port()));
        Fx.call(() -> {
            model.setConnectionProfile(profile);
            context.get(MqttFXClient.class).getBrokerConnectService().start();
            return null;
        });
        // Every test publishes or subscribes through this client, so nothing runs before the
        // connection is up.
        Fx.waitFor(30, model::isBrokerConnected);
    }

    @AfterAll
    static void stopBroker() {
        broker.close();
    }

    @Test
    void connectedEoNIsBornIntoTheExplorerTreeAndHistory() throws Exception {
        SparkplugEditor editor = context.get(SparkplugEditor.class);
        // The explorer subscribes before the edge node connects; the birth message is published on
        // connect and would be missed otherwise.
        receiveInExplorer();
        Fx.call(() -> {
            SparkplugEditorController controller = (SparkplugEditorController) editor.getController();
            controller.onSetDemoValues();
            controller.onConnect();
            return null;
        });
        String topic = "spBv1.0/sampleroad/NBIRTH/livingroom";
        List<?> history = context.get(SparkplugMessagesModel.class).history(topic);
        // The history list is fetched before the message arrives and polled afterwards, so the
        // test relies on it being filled in place.
        Fx.waitFor(30, () -> !history.isEmpty());

        TreeItem<?> root = Fx.call(() -> ((TreeView<?>) explorer.getView().lookup("#sparkplugTreeView")).getRoot());
        List<String> path = Fx.call(() -> {
            List<String> names = new java.util.ArrayList<>();
            // Follows only the first child at each level, so the path equals this topic only while
            // it is the first one in the tree.
            for (TreeItem<?> item = root; !item.isLeaf(); item = item.getChildren().get(0)) {
                names.add(item.getChildren().get(0).getValue().toString());
            }
            return names;
        });
        assertEquals(List.of(topic.split("/")), path);
        assertEquals(1, Fx.call(() -> ((TableView<?>) explorer.getView().lookup("#historyTableView")).getItems().size()));
        // An NBIRTH carries the bdSeq metric, so this shows that the birth payload is what the
        // text area holds.
        assertTrue(Fx.call(() -> ((TextArea) explorer.getView().lookup("#payloadTextArea")).getText()).contains("bdSeq"));
    }

    @Test
    void savedEoNsLoadBackEqual() throws Exception {
        SparkplugEditor editor = context.get(SparkplugEditor.class);
        @SuppressWarnings("unchecked")
        List<SparkplugEoN> eons = Fx.call(() -> {
            ((SparkplugEditorController) editor.getController()).onSetDemoValues();
            return ((ListView<SparkplugEoN>) shown(editor.getView()).lookup("#eonListView")).getItems();
        });
        AppDataExchangeUtil exchange = context.get(AppDataExchangeUtil.class);
        File saved = Files.createTempFile("eons", ".json").toFile();
        File savedAgain = Files.createTempFile("eons-again", ".json").toFile();
        exchange.saveSparkplugEoN(eons, saved, true);
        List<SparkplugEoN> loaded = exchange.loadSparkplugEoNs(saved);
        exchange.saveSparkplugEoN(loaded, savedAgain, true);

        assertEquals(5, loaded.get(0).getPayloads().size());
        // Only the metrics list computed for the file carries the time of writing.
        String now = "\"timestamp\" : \\d+";
        // The pattern expects a space on each side of the colon; a timestamp written without that
        // spacing would stay in and break the comparison.
        assertEquals(Files.readString(saved.toPath()).replaceAll(now, ""),
                Files.readString(savedAgain.toPath()).replaceAll(now, ""));
    }

    @Test
    void primaryApplicationShowsAReceivedMessage() throws Exception {
        Parent view = Fx.call(() -> shown(context.get(PrimaryApplication.class).getView()));
        SparkplugPayload ndata = SparkplugPayload.with("NDATA");
        ndata.setMessageType(MessageType.NDATA);
        ndata.setMetrics(FXCollections.observableArrayList(SparkplugMetric.with("pressure", MetricDataType.Double, "1.5")));
        MqttFXClient client = context.get(MqttFXClient.class);
        Fx.call(() -> {
            // The subscription is not awaited, so the sleep below gives the broker time to take
            // it; a message published earlier would be lost.
            client.subscribe("spBv1.0/plant/#");
            return null;
        });
        Thread.sleep(500);
        // get() waits until the publish has completed.
        client.publish("spBv1.0/plant/NDATA/press", ndata.getSparkplugBPayload(7)).get();

        Label edgeNode = Fx.call(() -> (Label) view.lookup("#edgeNodeIdLabel"));
        Fx.waitFor(30, () -> "press".equals(edgeNode.getText()));
        assertEquals("NDATA", Fx.call(() -> ((Label) view.lookup("#messageTypeLabel")).getText()));
        assertTrue(Fx.call(() -> ((TextArea) view.lookup("#payloadTextArea")).getText()).contains("pressure"));
    }

    @Test
    void eachHistoryRowKeepsThePayloadItArrivedWith() throws Exception {
        String topic = "spBv1.0/line/NDATA/mixer";
        List<SparkplugMessage> history = context.get(SparkplugMessagesModel.class).history(topic);
        Parent view = receiveInExplorer();
        // Each payload is built up front with its own bytes, so each row can be compared with
        // exactly what was sent.
        byte[] seq41 = ndata(41);
        byte[] seq42 = ndata(42);
        Mqtt5BlockingClient device = device();
        send(device, topic, seq41);
        // Waiting between the two sends fixes the order, so row 0 must hold seq 41.
        Fx.waitFor(30, () -> history.size() == 1);
        send(device, topic, seq42);
        Fx.waitFor(30, () -> history.size() == 2);
        device.disconnect();

        assertArrayEquals(seq41, Fx.call(() -> history.get(0).getPayload()));
        assertArrayEquals(seq42, Fx.call(() -> history.get(1).getPayload()));
        // The followed leaf shows its newest message.
        assertTrue(Fx.call(() -> ((TextArea) view.lookup("#payloadTextArea")).getText()).contains("\"seq\":42"));
    }

    @Test
    void aBurstReachesTheExplorerAndThePrimaryApplicationWhole() throws Exception {
        String topic = "spBv1.0/line/NDATA/burst";
        List<SparkplugMessage> history = context.get(SparkplugMessagesModel.class).history(topic);
        receiveInExplorer();
        PrimaryApplicationController primary = (PrimaryApplicationController) context.get(PrimaryApplication.class).getController();
        List<SparkplugMessage> shownByPrimary = new ArrayList<>();
        Mqtt5BlockingClient device = device();
        Fx.call(() -> {
            // The listener is registered inside the held FX call, so it is in place before any
            // message of the burst is applied.
            primary.sparkplugMessageProperty().addListener((observable, oldValue, message) -> shownByPrimary.add(message));
            // The FX thread is held while the burst arrives, so the whole burst is one FX batch.
            for (int seq = 0; seq < 20; seq++) {
                send(device, topic, ndata(seq));
            }
            // One second is taken as enough for 20 acknowledged publishes to reach the program
            // while the FX thread stays held.
            Thread.sleep(1000);
            return null;
        });
        device.disconnect();

        // The batch was queued while the FX thread was held, so it has been applied before this call.
        assertEquals(20, Fx.call(history::size));
        // The count proves the listener saw every message of the batch, not only the last one.
        assertEquals(20, Fx.call(shownByPrimary::size));
    }

    @Test
    void aPayloadWithoutMessageTypeShowsThePlaceholderTopic() throws Exception {
        SparkplugEditor editor = context.get(SparkplugEditor.class);
        String topic = Fx.call(() -> {
            Parent view = shown(editor.getView());
            ((SparkplugEditorController) editor.getController()).onSetDemoValues();
            ((ListView<?>) view.lookup("#payloadListView")).getSelectionModel().selectFirst();
            ((ComboBox<?>) view.lookup("#payloadMessageTypeComboBox")).setValue(null);
            return ((Label) view.lookup("#eonTopicLabel")).getText();
        });
        assertEquals("spBv1.0/sampleroad/<MESSAGE_TYPE>/livingroom/temperature", topic);
    }

    /** Turns the explorer's receive switch on and waits until the broker has taken the subscription. */
    private static Parent receiveInExplorer() throws Exception {
        Parent view = Fx.call(() -> shown(explorer.getView()));
        Fx.call(() -> {
            ((ToggleSwitch) view.lookup(".toggle-switch")).setSelected(true);
            return null;
        });
        App.subscribed();
        return view;
    }

    /** A device of its own, as a plain MQTT client beside the program. */
    private static Mqtt5BlockingClient device() {
        // Each call connects a new client; the caller disconnects it.
        Mqtt5BlockingClient device = Mqtt5Client.builder().serverHost("127.0.0.1").serverPort(broker.port()).buildBlocking();
        device.connect();
        return device;
    }

    private static void send(Mqtt5BlockingClient device, String topic, byte[] payload) {
        // With QoS 1 the blocking send returns only after the broker has acknowledged the message.
        device.publishWith().topic(topic).payload(payload).qos(MqttQos.AT_LEAST_ONCE).send();
    }

    /** A Sparkplug B NDATA payload made with Tahu, with the given sequence number. */
    private static byte[] ndata(long seq) throws Exception {
        // seq is a long, which matches the Int64 data type of the metric.
        return new SparkplugBPayloadEncoder().getBytes(new SparkplugBPayloadBuilder().setSeq(seq).setTimestamp(new Date())
                .addMetric(new MetricBuilder("speed", MetricDataType.Int64, seq).createMetric()).createPayload(), false);
    }

    /** Puts the view into a scene, so that its controls have their skins and lookup finds them. */
    private static Parent shown(Parent view) {
        // A node can be the root of only one scene, so a view that already has a scene is left in
        // it.
        if (view.getScene() == null) new Scene(view);
        view.applyCss();
        view.layout();
        return view;
    }
}
