package de.zentevex.mqttfx.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.testutil.App;
import de.zentevex.mqttfx.testutil.Fx;
import de.zentevex.mqttfx.trial.DemoSessions;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TabPane;

/**
 * The start as a user sees it: without a licence the demo-session gate opens; Try opens the main
 * window with all its tabs and the default profile ready to connect, and no session is counted
 * before a connect.
 */
class StartTest {

    @Test
    @SuppressWarnings("unchecked")
    void demoGateThenMainWindowWithAllTabs() throws Exception {
        AppContext context = App.start();
        List<String> tabs = Fx.call(() -> ((TabPane) App.scene(".tab-pane")).getTabs().stream()
                .map(tab -> tab.getText()).collect(Collectors.toList()));
        assertEquals(List.of("Explorer", "Publish", "Messages", "SparkplugExplorer", "SparkplugEditor", "PrimaryApplication",
                "Scripts", "BrokerStatus", "Log").stream().map(key -> AppResources.RESOURCE_BUNDLE.getString("maintabpane.tab." + key))
                .collect(Collectors.toList()), tabs);
        assertEquals("local broker true", Fx.call(() -> ((ComboBox<ConnectionProfile>) App.scene("#connectionProfileComboBox"))
                .getSelectionModel().getSelectedItem().getProfileName() + " " + !App.scene("#brokerConnectButton").isDisabled()));
        assertEquals(5, context.get(DemoSessions.class).remaining());
    }
}
