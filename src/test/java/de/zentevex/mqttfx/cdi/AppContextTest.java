package de.zentevex.mqttfx.cdi;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.testutil.Fx;
import de.zentevex.mqttfx.ui.Stages;
import de.zentevex.mqttfx.ui.StartApp;

/**
 * The injection context as the program uses it: one shared instance of each singleton, and a view
 * of its own at each injection point (Stages shows two demo-session dialogs).
 */
class AppContextTest {

    @Test
    void singletonsSharedAndViewsPerInjectionPoint() throws Exception {
        Fx.freshHome();
        Fx.start();
        AppContext context = new AppContext();
        StartApp startApp = context.get(StartApp.class);
        assertSame(context.get(MqttFXAppModel.class), context.get(MqttFXAppModel.class));
        Stages stages = context.get(Stages.class);
        // Stages is shared as well, while its two dialog controllers are separate objects.
        assertSame(stages, context.get(Stages.class));
        assertNotSame(Fx.call(stages::getDemoSessionDialogController),
                Fx.call(stages::getDemoSessionWarningDialogController));
        // StartApp is not a singleton: each get builds a new one.
        assertNotSame(startApp, context.get(StartApp.class));
    }
}
