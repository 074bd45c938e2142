package de.zentevex.mqttfx.ui.scripts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.configuration.ConfigurationManager;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.testutil.App;
import de.zentevex.mqttfx.testutil.Fx;
import de.zentevex.mqttfx.testutil.Mosquitto;
import de.zentevex.mqttfx.ui.controls.OutputConsole;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.layout.StackPane;

/**
 * A script of the user's, found by Reload, runs through graal.js: it subscribes and publishes
 * through MqttManager, prints to the console, and Cancel stops it. While disconnected a script
 * does not run.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScriptsTest {

    private static final String SCRIPT = "function execute(action) {\n"
            + "  mqttManager.subscribe('script/echo');\n"
            + "  output.print('script started');\n"
            + "  for (var i = 0; i < 600; i++) { mqttManager.publish('script/test', 'hello ' + i); action.sleep(100); }\n"
            + "  return action;\n"
            + "}\n";

    @Test
    @Order(1)
    void scriptPublishesSubscribesAndStops() throws Exception {
        try (Mosquitto broker = Mosquitto.start()) {
            AppContext ctx = App.start();
            App.connect(broker.port());
            List<String> received = new CopyOnWriteArrayList<>();
            Mqtt3AsyncClient subscriber = MqttClient.builder().useMqttVersion3().serverHost("127.0.0.1")
                    .serverPort(broker.port()).buildAsync();
            subscriber.publishes(MqttGlobalPublishFilter.ALL, p -> received.add(new String(p.getPayloadAsBytes())));
            subscriber.connect().get();
            subscriber.subscribeWith().topicFilter("script/test").send().get();

            Files.writeString(Path.of(ctx.get(ConfigurationManager.class).getWorkingDir(), "scripts", "00__Mine.js"), SCRIPT);
            fire("#reloadScriptsButton");
            fire("#executeScriptButton");
            Fx.waitFor(20, () -> received.contains("hello 1") && console().contains("script started"));
            assertTrue(Fx.call(() -> ctx.get(MqttFXClientModel.class).getSubscribedTopicsMap().containsKey("script/echo")));

            fire("#cancelScriptExecutionButton");
            Fx.waitFor(10, () -> !visible("#cancelScriptExecutionButton"));
            Thread.sleep(300);
            int count = received.size();
            Thread.sleep(700);
            assertEquals(count, received.size());

            fire("#brokerDisconnectButton");
            Fx.waitFor(20, () -> !ctx.get(MqttFXClientModel.class).isBrokerConnected());
            Scripts view = ctx.get(Scripts.class);
            OutputConsole out = Fx.call(() -> {
                ScriptsController controller = (ScriptsController) view.getController();
                ctx.get(MqttFXClientModel.class).loadScriptActions();
                controller.onExecute();
                return (OutputConsole) ((StackPane) view.getView().lookup("#consolePane")).getChildren().get(0);
            });
            Fx.waitFor(10, () -> out.getText().contains("Error executing script"));
            assertFalse(out.getText().contains("script started"));
            subscriber.disconnect();
        }
    }

    /** The console counts its lines where the platform separates lines with CR LF as well. */
    @Test
    @Order(2)
    void consoleCountsItsLinesWithAnyLineSeparator() {
        Fx.start(); // already started by the program in the first test
        String separator = System.getProperty("line.separator");
        System.setProperty("line.separator", "\r\n");
        try {
            OutputConsole console = new OutputConsole();
            console.setText("one\r\ntwo\r\nthree");
            assertEquals(3, console.lineCount());
        } finally {
            System.setProperty("line.separator", separator);
        }
    }

    private static void fire(String id) throws Exception {
        Fx.call(() -> {
            Node node = id.startsWith("#broker") ? App.scene(id) : App.node("Scripts", id);
            ((ButtonBase) node).fire();
            return null;
        });
    }

    private static boolean visible(String id) {
        try {
            return Fx.call(() -> App.node("Scripts", id).isVisible());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String console() {
        try {
            return Fx.call(() -> ((OutputConsole) App.<StackPane>node("Scripts", "#consolePane").getChildren().get(0)).getText());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
