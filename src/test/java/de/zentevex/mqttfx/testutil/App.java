package de.zentevex.mqttfx.testutil;

import de.zentevex.mqttfx.Run;
import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.ui.Stages;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;

/**
 * The whole program as a user starts it: a fresh home, Try at the demo-session gate, then an ad hoc
 * connect to a local broker through the connector's fields.
 */
public final class App {

    private App() {
    }

    public static AppContext start() throws Exception {
        Fx.freshHome();
        // Run.main runs on its own thread so this method can go on while the program runs; as a
        // daemon thread it does not keep the test JVM alive.
        Thread app = new Thread(() -> Run.main(new String[0]));
        app.setDaemon(true);
        app.start();
        // The stage getter can fail or return null until the program has built it; showing()
        // counts that as not yet shown and the wait keeps polling.
        Fx.waitFor(60, () -> showing(() -> AppContext.current().get(Stages.class).getDemoSessionDialogStage()));
        Fx.call(() -> {
            // Try is pressed by calling the controller on the FX thread, not through the button.
            AppContext.current().get(Stages.class).getDemoSessionDialogController().onTry();
            return null;
        });
        // The main window appears only after Try; the context returned is the one the program
        // itself created.
        Fx.waitFor(60, () -> showing(() -> AppContext.current().get(MqttFXAppModel.class).getPrimaryStage()));
        return AppContext.current();
    }

    public static void connect(int port) throws Exception {
        Fx.call(() -> {
            ((ToggleButton) scene("#adHocConnectionToggle")).setSelected(true);
            ((TextField) scene("#adHocBrokerAddressField")).setText("127.0.0.1");
            ((TextField) scene("#adHocBrokerPortField")).setText(String.valueOf(port));
            ((ButtonBase) scene("#adHocConnectButton")).fire();
            return null;
        });
        // Firing the button only starts the connect; the wait ends once the model reports the
        // broker connected.
        Fx.waitFor(30, () -> AppContext.current().get(MqttFXClientModel.class).isBrokerConnected());
    }

    /**
     * Waits until the broker has answered every subscribe the program sent: a topic is shown as
     * subscribed as soon as it is sent, so its retained messages find it.
     */
    public static void subscribed() throws Exception {
        // Reads the client's private set of subscribes still waiting for an answer, so the field
        // name must match the one in MqttFXClient.
        java.lang.reflect.Field field = MqttFXClient.class.getDeclaredField("inFlightSubscriptions");
        field.setAccessible(true);
        java.util.Set<?> inFlight = (java.util.Set<?>) field.get(AppContext.current().get(MqttFXClient.class));
        Fx.waitFor(10, inFlight::isEmpty);
    }

    /** A node of the main window outside the tabs (call on the FX thread). */
    public static Node scene(String selector) {
        return AppContext.current().get(MqttFXAppModel.class).getPrimaryStage().getScene().lookup(selector);
    }

    /** A node inside the main tab with the given resource key, e.g. "Scripts" (call on the FX thread). */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(String tabKey, String selector) {
        // The tab is matched by its shown, localized title. An unknown key throws
        // MissingResourceException, and no tab with that title throws NoSuchElementException.
        String text = AppResources.RESOURCE_BUNDLE.getString("maintabpane.tab." + tabKey);
        return (T) ((TabPane) scene(".tab-pane")).getTabs().stream().filter(tab -> text.equals(tab.getText()))
                .findFirst().orElseThrow().getContent().lookup(selector);
    }

    /**
     * Any exception, such as a context or stage not yet there, counts as not showing.
     */
    private static boolean showing(java.util.function.Supplier<Stage> stage) {
        try {
            return Fx.call(() -> stage.get().isShowing());
        } catch (Exception e) {
            return false;
        }
    }
}
