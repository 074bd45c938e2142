/*
 * Builds the About view in a new context after loading the configuration and requires its decoder
 * table to list at least three decoders. It then waits until no WebView in the view is loading,
 * polling through loaded().
 */
package de.zentevex.mqttfx.ui.about;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.testutil.Fx;
import javafx.concurrent.Worker;
import javafx.scene.Parent;
import javafx.scene.control.TableView;
import javafx.scene.web.WebView;

/**
 * The About window lists the payload decoders the program finds.
 */
class AboutTest {

    @Test
    void showsTheDecoders() throws Exception {
        Fx.freshHome();
        Fx.start();
        AppContext context = new AppContext();
        // The configuration is loaded first and the view built afterwards, both on the FX thread.
        Parent about = Fx.call(() -> {
            context.get(MqttFXAppModel.class).loadConfiguration();
            return context.get(About.class).getView();
        });
        int decoders = Fx.call(() -> ((TableView<?>) about.lookup("#payloadDecodersTable")).getItems().size());
        assertTrue(decoders >= 3, "decoders shown: " + decoders);
        // WebKit must not be loading the release notes while the JVM ends.
        Fx.waitFor(30, () -> loaded(about));
    }

    /**
     * True when every web view's load worker is neither RUNNING nor SCHEDULED, and also when there
     * are none; an exception counts as false so waitFor keeps polling.
     */
    private static boolean loaded(Parent about) {
        try {
            return Fx.call(() -> about.lookupAll(".web-view").stream().allMatch(view -> ((WebView) view).getEngine()
                    .getLoadWorker().getState() != Worker.State.RUNNING
                    && ((WebView) view).getEngine().getLoadWorker().getState() != Worker.State.SCHEDULED));
        } catch (Exception e) {
            return false;
        }
    }
}
