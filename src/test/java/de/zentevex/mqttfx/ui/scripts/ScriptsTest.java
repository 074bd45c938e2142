/*
 * Runs user scripts three ways: the full program against a local broker, the output console alone,
 * and ScriptLoader with ScriptAction without any UI. In the first test a script file is written
 * into the working dir, picked up by Reload and run from the Scripts tab. An MQTT 3 client,
 * subscriber, collects what the script publishes, so that Cancel can be checked by its count
 * standing still. The first two tests are ordered because the second calls Fx.start after the
 * program has already started in the first.
 */
package de.zentevex.mqttfx.ui.scripts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.layout.PatternLayout;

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
import de.zentevex.mqttfx.scripts.Script;
import de.zentevex.mqttfx.scripts.ScriptAction;
import de.zentevex.mqttfx.scripts.ScriptLoader;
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
 * does not run. A script loaded while another one loads leaves that one its own code, and a run
 * is logged with the action's name, path, exit code and result.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScriptsTest {

    /**
     * Up to 600 publishes 100 ms apart, about a minute, so the script is still running when Cancel
     * fires; the subscription to script/echo shows up in the model.
     */
    private static final String SCRIPT = "function execute(action) {\n"
            + "  mqttManager.subscribe('script/echo');\n"
            + "  output.print('script started');\n"
            + "  for (var i = 0; i < 600; i++) { mqttManager.publish('script/test', 'hello ' + i); action.sleep(100); }\n"
            + "  return action;\n"
            + "}\n";

    @Test
    @Order(1)
    void scriptPublishesSubscribesAndStops() throws Exception {
        // The broker is closed when the try block ends, also on failure.
        try (Mosquitto broker = Mosquitto.start()) {
            AppContext ctx = App.start();
            App.connect(broker.port());
            // The callback adds from the client's threads while the test reads, so the list must
            // tolerate concurrent access.
            List<String> received = new CopyOnWriteArrayList<>();
            Mqtt3AsyncClient subscriber = MqttClient.builder().useMqttVersion3().serverHost("127.0.0.1")
                    .serverPort(broker.port()).buildAsync();
            // Registered before connect, so that no publish arrives without a handler.
            subscriber.publishes(MqttGlobalPublishFilter.ALL, p -> received.add(new String(p.getPayloadAsBytes())));
            subscriber.connect().get();
            subscriber.subscribeWith().topicFilter("script/test").send().get();

            Files.writeString(Path.of(ctx.get(ConfigurationManager.class).getWorkingDir(), "scripts", "00__Mine.js"), SCRIPT);
            fire("#reloadScriptsButton");
            fire("#executeScriptButton");
            Fx.waitFor(20, () -> received.contains("hello 1") && console().contains("script started"));
            assertTrue(Fx.call(() -> ctx.get(MqttFXClientModel.class).getSubscribedTopicsMap().containsKey("script/echo")));

            fire("#cancelScriptExecutionButton");
            // Once the cancel button hides, 300 ms lets in-flight messages land; after that the
            // count must stay fixed for 700 ms, seven of the script's publish intervals.
            Fx.waitFor(10, () -> !visible("#cancelScriptExecutionButton"));
            Thread.sleep(300);
            int count = received.size();
            Thread.sleep(700);
            assertEquals(count, received.size());

            fire("#brokerDisconnectButton");
            // The model is read off the FX thread here, unlike the other checks.
            Fx.waitFor(20, () -> !ctx.get(MqttFXClientModel.class).isBrokerConnected());
            Scripts view = ctx.get(Scripts.class);
            OutputConsole out = Fx.call(() -> {
                ScriptsController controller = (ScriptsController) view.getController();
                // Script actions are reloaded and onExecute is called directly while disconnected;
                // the console must report the error and never show the script's first print.
                ctx.get(MqttFXClientModel.class).loadScriptActions();
                controller.onExecute();
                // The console is the first child of the console pane.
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
        // Set before the console is built, and restored in finally so that other code sees the
        // platform's own separator again.
        System.setProperty("line.separator", "\r\n");
        try {
            OutputConsole console = new OutputConsole();
            console.setText("one\r\ntwo\r\nthree");
            // Two CR LF separators give three lines.
            assertEquals(3, console.lineCount());
        } finally {
            System.setProperty("line.separator", separator);
        }
    }

    @Test
    void eachLoadedScriptRunsItsOwnCodeAndIsLogged() throws Exception {
        Path dir = Files.createTempDirectory("scripts");
        // Top-level code that sleeps one second, so slow is still loading when fast loads 300 ms
        // later; the result must still be slow, not fast.
        Path slow = Files.writeString(dir.resolve("slow.js"), "Java.type('java.lang.Thread').sleep(1000);\n"
                + "function execute(action) { action.setResultText('slow'); return action; }");
        Path fast = Files.writeString(dir.resolve("fast.js"), "function execute(action) { action.setResultText('fast'); return action; }");
        ScriptLoader loader = new ScriptLoader();
        loader.init();
        CompletableFuture<Script> first = CompletableFuture.supplyAsync(() -> loader.load(slow, Map.of()));
        Thread.sleep(300);
        loader.load(fast, Map.of());
        // Wraps the Script loaded from slow under the name Slow.
        ScriptAction action = new ScriptAction("Slow", slow, first.get());

        StringWriter log = new StringWriter();
        // The pattern %m%n keeps only the message text, so the assert can match the line exactly.
        Appender appender = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%m%n").build(), null, log, "log", false, true);
        appender.start();
        // INFO makes sure the result line is not filtered out by the configured level.
        Configurator.setLevel(ScriptAction.class.getName(), Level.INFO);
        ((org.apache.logging.log4j.core.Logger) LogManager.getLogger(ScriptAction.class)).addAppender(appender);
        action.execute();
        assertEquals("slow", action.getResultText());
        // Expected form: name Slow, the script's path, exit code -1 in parentheses, then the
        // result text; the whole log is the failure message.
        assertTrue(log.toString().contains("Result of script 'Slow' (" + slow + ") was: (-1) slow"), log.toString());
    }

    private static void fire(String id) throws Exception {
        Fx.call(() -> {
            // Ids beginning with #broker are looked up in the whole scene, all others inside the
            // Scripts tab.
            Node node = id.startsWith("#broker") ? App.scene(id) : App.node("Scripts", id);
            ((ButtonBase) node).fire();
            return null;
        });
    }

    /**
     * Wraps Fx.call so that it can be used in a wait condition; failures become
     * IllegalStateException.
     */
    private static boolean visible(String id) {
        try {
            return Fx.call(() -> App.node("Scripts", id).isVisible());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String console() {
        try {
            // The console is the first child of the console pane, as in the first test.
            return Fx.call(() -> ((OutputConsole) App.<StackPane>node("Scripts", "#consolePane").getChildren().get(0)).getText());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
