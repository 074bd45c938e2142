/*
 * Writes text that is not a configuration into the config file of a fresh home, then calls the
 * configuration-setup controller's createNewConfiguration on the FX thread. Reading the file back
 * with a separate handler must yield at least one connection profile.
 */
package de.zentevex.mqttfx.ui.configuration;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.configuration.ConfigurationManager;
import de.zentevex.mqttfx.configuration.JAXBConfigurationHandler;
import de.zentevex.mqttfx.testutil.Fx;

/**
 * The configuration-problem screen: "create new configuration" writes a new, readable
 * configuration in place of the unreadable one (B18).
 */
class ConfigurationSetupTest {

    @Test
    void createNewWritesAReadableConfiguration() throws Exception {
        Fx.freshHome();
        Fx.start();
        AppContext context = new AppContext();
        File configFile = context.get(ConfigurationManager.class).getConfigFile();
        // The fresh home has no program folder yet, so it is created before the unreadable file is
        // written.
        configFile.getParentFile().mkdirs();
        Files.writeString(configFile.toPath(), "not a configuration");

        // The view is built through the context on the FX thread, and its controller is taken from
        // it.
        ConfigurationSetupController controller = Fx.call(
                () -> (ConfigurationSetupController) context.get(ConfigurationSetup.class).getController());
        Fx.call(() -> {
            controller.createNewConfiguration();
            return null;
        });

        // A new handler loads the file from disk; a load failure or an empty profile list fails
        // the test.
        assertFalse(new JAXBConfigurationHandler().load(configFile).get().getConnectionProfiles().isEmpty());
    }
}
