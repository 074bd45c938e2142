/*
 * Tests two behaviours of the subscribe view, each starting from a fresh home and its own
 * AppContext. The first finds the "clear not-subscribed topics" menu item and feeds topics into
 * the client model. It then reads the item's disable state after each step. The second starts a
 * local Mosquitto broker and points the first stored connection profile at it. After restarting
 * the connect service and waiting for the connection, it fires synthetic ENTER key events at the
 * topic combo box. It then reads which topics ended up subscribed.
 */
package de.zentevex.mqttfx.ui.subscribe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.testutil.Fx;
import de.zentevex.mqttfx.testutil.Mosquitto;
import de.zentevex.mqttfx.trial.DemoSessions;
import de.zentevex.mqttfx.trial.TrialSession;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * "Clear not-subscribed topics" follows the recent subscription topics: off while each of them is
 * subscribed, on once one of them is not.
 */
class SubscribeControllerTest {

    @Test
    void clearNotSubscribedTopicsFollowsTheSubscriptionHistory() throws Exception {
        Fx.freshHome();
        Fx.start();
        AppContext context = new AppContext();
        MqttFXAppModel appModel = context.get(MqttFXAppModel.class);
        MqttFXClientModel model = context.get(MqttFXClientModel.class);
        MenuItem clearNotSubscribed = Fx.call(() -> {
            appModel.loadConfiguration();
            // The first stored profile is set and then cleared before the view is built.
            model.setConnectionProfile(appModel.getConnectionProfiles().get(0));
            model.clearConnectionProfile();
            Parent view = context.get(Subscribe.class).getView();
            // Menu items are not scene-graph nodes, so lookup cannot find them by id; the search
            // goes through the items of every menu button and matches the id instead.
            return view.lookupAll(".menu-button").stream().flatMap(b -> ((MenuButton) b).getItems().stream())
                    .filter(i -> "clearNotSubscribedTopicsMenuItem".equals(i.getId())).findFirst().orElseThrow();
        });

        Fx.call(() -> {
            // A recent publish topic does not count, and "a" is subscribed, so the item must still
            // be disabled.
            model.addRecentPublishTopic("published/only");
            model.addSubscribedTopic(new Topic("a"));
            return null;
        });
        assertTrue(Fx.call(clearNotSubscribed::isDisable));

        Fx.call(() -> {
            // "b" is a recent subscription topic that was never subscribed, which is the case that
            // enables the item.
            model.addRecentSubscriptionTopic(new Topic("b"));
            return null;
        });
        assertFalse(Fx.call(clearNotSubscribed::isDisable));
    }

    /** ENTER subscribes as it is pressed; its release (after Enter closed a dialog, say) does not. */
    @Test
    void enterSubscribesOnPressOnly() throws Exception {
        Fx.freshHome();
        Fx.start();
        AppContext context = new AppContext();
        MqttFXAppModel appModel = context.get(MqttFXAppModel.class);
        MqttFXClientModel model = context.get(MqttFXClientModel.class);
        try (Mosquitto broker = Mosquitto.start()) {
            ComboBox<?> topics = Fx.call(() -> {
                appModel.loadConfiguration();
                // The trial session is armed with DemoSessions::consumeOne and empty callbacks
                // before the connect service is started.
                context.get(TrialSession.class).arm(context.get(DemoSessions.class)::consumeOne, () -> { }, () -> { });
                ConnectionProfile profile = appModel.getConnectionProfiles().get(0);
                profile.setBrokerAddress("127.0.0.1");
                profile.setBrokerPort(String.valueOf(broker.port()));
                model.setConnectionProfile(profile);
                // restart is used, so the connect service runs whatever state it was in.
                context.get(MqttFXClient.class).getBrokerConnectService().restart();
                // The view is put into a Scene so that lookup by id can find the combo box.
                return (ComboBox<?>) new Scene(context.get(Subscribe.class).getView()).lookup("#subscribeTopicComboBox");
            });
            Fx.waitFor(15, model::isBrokerConnected);
            // The release is fired before the press. Each event first writes its own type name
            // into the editor, so the subscribed topic shows which event triggered the
            // subscription.
            for (EventType<KeyEvent> type : List.of(KeyEvent.KEY_RELEASED, KeyEvent.KEY_PRESSED)) {
                Fx.call(() -> {
                    topics.getEditor().setText("enter/" + type.getName());
                    Event.fireEvent(topics, new KeyEvent(type, "", "", KeyCode.ENTER, false, false, false, false));
                    return null;
                });
            }
            // Only "enter/KEY_PRESSED" may be subscribed; a topic from the release event would
            // show up here as a second key.
            assertEquals(List.of("enter/KEY_PRESSED"), Fx.call(() -> List.copyOf(model.getSubscribedTopicsMap().keySet())));
        }
    }
}
