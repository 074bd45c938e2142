package de.zentevex.mqttfx.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.testutil.App;
import de.zentevex.mqttfx.testutil.Fx;
import de.zentevex.mqttfx.testutil.Mosquitto;
import de.zentevex.mqttfx.trial.DemoSessions;
import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * The start as a user sees it: without a licence the demo-session gate opens; Try opens the main
 * window with all its tabs and the default profile ready to connect, and no session is counted
 * before a connect. The connector shows a connect and a disconnect as they are while they run.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

    /**
     * Shared between the ordered tests. Test 2 uses the context that test 1 started, so it cannot
     * run alone.
     */
    private static AppContext context;

    @Test
    @Order(1)
    @SuppressWarnings("unchecked")
    void demoGateThenMainWindowWithAllTabs() throws Exception {
        context = App.start();
        List<String> tabs = Fx.call(() -> ((TabPane) App.scene(".tab-pane")).getTabs().stream()
                .map(tab -> tab.getText()).collect(Collectors.toList()));
        // The tab order is asserted too, with the titles taken from the bundle.
        assertEquals(List.of("Explorer", "Publish", "Messages", "SparkplugExplorer", "SparkplugEditor", "PrimaryApplication",
                "Scripts", "BrokerStatus", "Log").stream().map(key -> AppResources.RESOURCE_BUNDLE.getString("maintabpane.tab." + key))
                .collect(Collectors.toList()), tabs);
        assertEquals("local broker true", Fx.call(() -> ((ComboBox<ConnectionProfile>) App.scene("#connectionProfileComboBox"))
                .getSelectionModel().getSelectedItem().getProfileName() + " " + !App.scene("#brokerConnectButton").isDisabled()));
        // Try alone counts no session, so a fresh home still has 5.
        assertEquals(5, context.get(DemoSessions.class).remaining());
    }

    /**
     * A refused connect shows the refusal in red. Each later connect keeps "Connecting..." while it
     * runs, and each disconnect leaves the model connected and the lamp green until it is done;
     * Enter in the ad hoc port field while connected connects no second time.
     */
    @Test
    @Order(2)
    void connectorShowsConnectAndDisconnectWhileTheyRun() throws Exception {
        MqttFXClient client = context.get(MqttFXClient.class);
        MqttFXClientModel model = context.get(MqttFXClientModel.class);
        // Listeners add entries on the FX thread while the test thread reads and clears the list.
        List<String> states = new CopyOnWriteArrayList<>();
        // The port comes from a socket already closed, so nothing listens there and the connect is
        // refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (Mosquitto broker = Mosquitto.start()) {
            Fx.call(() -> {
                // Each state change records the state, the feedback text, the lamp colour and the
                // model's connected flag at that moment.
                for (Worker<?> service : List.of(client.getBrokerConnectService(), client.getBrokerDisconnectService())) {
                    service.stateProperty().addListener((o, old, state) -> states.add(state + " " + connector() + " " + model.isBrokerConnected()));
                }
                return null;
            });
            adHocConnect(closedPort);
            Fx.waitFor(10, () -> first(states, "FAILED") != null);
            // Color prints as 0xRRGGBBAA, so 0xff0000ff is opaque red.
            assertEquals(true, Fx.call(StartTest::connector).matches("Connection refused.* 0xff0000ff"));

            // Two rounds, so a connect after a disconnect behaves the same.
            for (int round = 0; round < 2; round++) {
                states.clear();
                adHocConnect(broker.port());
                Fx.waitFor(10, () -> first(states, "SUCCEEDED") != null);
                // While connecting, the label shows "Connecting...", the lamp is light grey and
                // the model is not yet connected.
                assertEquals("RUNNING Connecting... 0xd3d3d3ff false", first(states, "RUNNING"));
                states.clear();
                Fx.call(() -> {
                    // Enter while connected; no state change within 300 ms means no connect
                    // service was started.
                    Event.fireEvent(App.scene("#adHocBrokerPortField"), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
                    return null;
                });
                Thread.sleep(300);
                assertEquals(List.of(), states);

                Fx.call(() -> {
                    ((ButtonBase) App.scene("#brokerDisconnectButton")).fire();
                    return null;
                });
                Fx.waitFor(10, () -> first(states, "SUCCEEDED") != null);
                // While the disconnect runs, the model still reports connected and the lamp is
                // green.
                assertEquals("RUNNING Disconnecting... 0x32cd32ff true", first(states, "RUNNING"));
                // Afterwards the text is empty and the lamp is grey again.
                assertEquals(" 0xd3d3d3ff", Fx.call(StartTest::connector));
            }
        }
    }

    /**
     * The first recorded entry starting with the given state name, or null.
     */
    private static String first(List<String> states, String state) {
        return states.stream().filter(s -> s.startsWith(state)).findFirst().orElse(null);
    }

    private static void adHocConnect(int port) throws Exception {
        Fx.call(() -> {
            ((ToggleButton) App.scene("#adHocConnectionToggle")).setSelected(true);
            ((TextField) App.scene("#adHocBrokerAddressField")).setText("127.0.0.1");
            ((TextField) App.scene("#adHocBrokerPortField")).setText(String.valueOf(port));
            ((ButtonBase) App.scene("#adHocConnectButton")).fire();
            return null;
        });
    }

    /** The feedback text and the colour of the connection lamp (call on the FX thread). */
    private static String connector() {
        // The lamp's circle is the first child of the first child of the indicator box, so this
        // depends on that layout.
        Parent lamp = (Parent) ((Parent) App.scene("#connectionStatusIndicatorBox")).getChildrenUnmodifiable().get(0);
        return ((Label) App.scene("#feedbackLabel")).getText() + " " + (Color) ((Circle) lamp.getChildrenUnmodifiable().get(0)).getFill();
    }
}
