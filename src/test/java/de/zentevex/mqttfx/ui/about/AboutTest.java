package de.zentevex.mqttfx.ui.about;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.testutil.Fx;
import javafx.scene.control.TableView;

/**
 * The About window lists the payload decoders the program finds.
 */
class AboutTest {

    @Test
    void showsTheDecoders() throws Exception {
        Fx.freshHome();
        Fx.start();
        AppContext context = new AppContext();
        int decoders = Fx.call(() -> {
            context.get(MqttFXAppModel.class).loadConfiguration();
            return ((TableView<?>) context.get(About.class).getView().lookup("#payloadDecodersTable")).getItems().size();
        });
        assertTrue(decoders >= 3, "decoders shown: " + decoders);
    }
}
