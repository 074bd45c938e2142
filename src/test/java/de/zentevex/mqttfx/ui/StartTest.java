package de.zentevex.mqttfx.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.Run;
import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.testutil.Fx;
import de.zentevex.mqttfx.trial.DemoSessions;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

/**
 * The start as a user sees it: without a licence the demo-session gate opens; Try opens the main
 * window with all its tabs, and no session is counted before a connect.
 */
class StartTest {

    @Test
    void demoGateThenMainWindowWithAllTabs() throws Exception {
        Fx.freshHome();
        Thread app = new Thread(() -> Run.main(new String[0]));
        app.setDaemon(true);
        app.start();

        Fx.waitFor(60, () -> primaryStage() != null);
        Fx.waitFor(60, () -> showing(() -> stages().getDemoSessionDialogStage()));
        Fx.call(() -> {
            stages().getDemoSessionDialogController().onTry();
            return null;
        });

        Fx.waitFor(60, () -> showing(StartTest::primaryStage));
        List<String> tabs = Fx.call(() -> ((TabPane) primaryStage().getScene().getRoot().lookup(".tab-pane"))
                .getTabs().stream().map(tab -> tab.getText()).collect(Collectors.toList()));
        assertEquals(List.of("Explorer", "Publish", "Messages", "SparkplugExplorer", "SparkplugEditor", "PrimaryApplication",
                "Scripts", "BrokerStatus", "Log").stream().map(key -> AppResources.RESOURCE_BUNDLE.getString("maintabpane.tab." + key))
                .collect(Collectors.toList()), tabs);
        assertEquals(5, AppContext.current().get(DemoSessions.class).remaining());
    }

    private static Stages stages() {
        return AppContext.current().get(Stages.class);
    }

    private static Stage primaryStage() {
        try {
            return AppContext.current().get(MqttFXAppModel.class).getPrimaryStage();
        } catch (IllegalStateException notYet) {
            return null;
        }
    }

    private static boolean showing(java.util.function.Supplier<Stage> stage) {
        try {
            return Fx.call(() -> stage.get().isShowing());
        } catch (Exception e) {
            return false;
        }
    }
}
