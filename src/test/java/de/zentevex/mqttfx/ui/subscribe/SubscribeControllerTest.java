package de.zentevex.mqttfx.ui.subscribe;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.testutil.Fx;
import javafx.scene.Parent;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;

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
            model.setConnectionProfile(appModel.getConnectionProfiles().get(0));
            model.clearConnectionProfile();
            Parent view = context.get(Subscribe.class).getView();
            return view.lookupAll(".menu-button").stream().flatMap(b -> ((MenuButton) b).getItems().stream())
                    .filter(i -> "clearNotSubscribedTopicsMenuItem".equals(i.getId())).findFirst().orElseThrow();
        });

        Fx.call(() -> {
            model.addRecentPublishTopic("published/only");
            model.addSubscribedTopic(new Topic("a"));
            return null;
        });
        assertTrue(Fx.call(clearNotSubscribed::isDisable));

        Fx.call(() -> {
            model.addRecentSubscriptionTopic(new Topic("b"));
            return null;
        });
        assertFalse(Fx.call(clearNotSubscribed::isDisable));
    }
}
