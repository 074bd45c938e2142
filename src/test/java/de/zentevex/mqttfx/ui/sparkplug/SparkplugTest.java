package de.zentevex.mqttfx.ui.sparkplug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.controlsfx.control.ToggleSwitch;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.MetricDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.entities.SparkplugEoN;
import de.zentevex.mqttfx.entities.SparkplugMetric;
import de.zentevex.mqttfx.entities.SparkplugPayload;
import de.zentevex.mqttfx.exchange.AppDataExchangeUtil;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.model.SparkplugMessagesModel;
import de.zentevex.mqttfx.testutil.Fx;
import de.zentevex.mqttfx.testutil.Mosquitto;
import de.zentevex.mqttfx.trial.DemoSessions;
import de.zentevex.mqttfx.trial.TrialSession;
import javafx.collections.FXCollections;
import javafx.scene.Parent;
import javafx.scene.Scene;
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
 * message.
 */
class SparkplugTest {

    private static Mosquitto broker;
    private static AppContext context;

    @BeforeAll
    static void connectMainClient() throws Exception {
        Fx.freshHome();
        Fx.start();
        broker = Mosquitto.start();
        context = new AppContext();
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
        Fx.waitFor(30, model::isBrokerConnected);
    }

    @AfterAll
    static void stopBroker() {
        broker.close();
    }

    @Test
    void connectedEoNIsBornIntoTheExplorerTreeAndHistory() throws Exception {
        SparkplugExplorer explorer = context.get(SparkplugExplorer.class);
        SparkplugEditor editor = context.get(SparkplugEditor.class);
        Fx.call(() -> {
            ((ToggleSwitch) shown(explorer.getView()).lookup(".toggle-switch")).setSelected(true);
            SparkplugEditorController controller = (SparkplugEditorController) editor.getController();
            controller.onSetDemoValues();
            controller.onConnect();
            return null;
        });
        String topic = "spBv1.0/sampleroad/NBIRTH/livingroom";
        List<?> history = context.get(SparkplugMessagesModel.class).history(topic);
        Fx.waitFor(30, () -> !history.isEmpty());

        TreeItem<?> root = Fx.call(() -> ((TreeView<?>) explorer.getView().lookup("#sparkplugTreeView")).getRoot());
        List<String> path = Fx.call(() -> {
            List<String> names = new java.util.ArrayList<>();
            for (TreeItem<?> item = root; !item.isLeaf(); item = item.getChildren().get(0)) {
                names.add(item.getChildren().get(0).getValue().toString());
            }
            return names;
        });
        assertEquals(List.of(topic.split("/")), path);
        assertEquals(1, Fx.call(() -> ((TableView<?>) explorer.getView().lookup("#historyTableView")).getItems().size()));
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
            client.subscribe("spBv1.0/plant/#");
            return null;
        });
        Thread.sleep(500);
        client.publish("spBv1.0/plant/NDATA/press", ndata.getSparkplugBPayload(7)).get();

        Label edgeNode = Fx.call(() -> (Label) view.lookup("#edgeNodeIdLabel"));
        Fx.waitFor(30, () -> "press".equals(edgeNode.getText()));
        assertEquals("NDATA", Fx.call(() -> ((Label) view.lookup("#messageTypeLabel")).getText()));
        assertTrue(Fx.call(() -> ((TextArea) view.lookup("#payloadTextArea")).getText()).contains("pressure"));
    }

    /** Puts the view into a scene, so that its controls have their skins and lookup finds them. */
    private static Parent shown(Parent view) {
        new Scene(view);
        view.applyCss();
        view.layout();
        return view;
    }
}
