/*
 * Builds the connection profile editor in a shown stage over a fresh home directory and works on
 * its controller directly. Private fields are reached by reflection to type into the editor's
 * fields, and onNewProfile, onApply, setConnectionProfile and isDirty are called in the order a
 * user would cause them. Each test then reads the configuration file again with a new JAXB
 * handler, to show that what was applied was also written to disk. All editor work in a test runs
 * inside one Fx.call.
 */
package de.zentevex.mqttfx.ui.profileeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.configuration.ConfigurationManager;
import de.zentevex.mqttfx.configuration.ConnectionOptions;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.configuration.JAXBConfigurationHandler;
import de.zentevex.mqttfx.configuration.ProfileType;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.testutil.Fx;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * The profile editor: a new profile, changed and applied, is in the saved configuration; only a
 * change marks the profile dirty (B14), also for a HiveMQ Cloud profile (B15); a stored profile just
 * loaded is not dirty, an emptied number field takes its default on apply, and apply ends the dirty
 * state.
 */
class ConnectionProfilesEditorTest {

    @Test
    void appliedProfileIsSavedAndOnlyAChangeMarksItDirty() throws Exception {
        Fx.freshHome();
        Fx.start();
        AppContext context = new AppContext();
        MqttFXAppModel appModel = context.get(MqttFXAppModel.class);
        MqttFXClientModel clientModel = context.get(MqttFXClientModel.class);
        ConnectionProfilesEditor view = context.get(ConnectionProfilesEditor.class);
        ConnectionProfilesEditorController editor = Fx.call(() -> {
            appModel.loadConfiguration();
            Stage stage = new Stage();
            stage.setScene(new Scene(view.getView()));
            stage.show();
            // The stage showing the editor is registered as the primary stage before the editor is
            // used.
            appModel.setPrimaryStage(stage);
            return (ConnectionProfilesEditorController) view.getController();
        });

        Fx.call(() -> {
            editor.onNewProfile();
            this.<TextField>field(editor, "profileNameField").setText("Kitchen");
            this.<TextField>field(editor, "brokerAddressField").setText("127.0.0.1");
            editor.onApply();

            for (ProfileType type : new ProfileType[] {ProfileType.MQTT_BROKER, ProfileType.HIVEMQ_CLOUD}) {
                // The first profile of each type in the app model is used; get() fails the test if
                // no profile of that type exists.
                ConnectionProfile profile = appModel.getConnectionProfiles().stream()
                        .filter(p -> p.getProfileType() == type).findFirst().get();
                // The client model is pointed at the same profile that the editor applies and
                // reloads in this round.
                clientModel.setConnectionProfile(profile);
                // "use default" off: with it on, getConnectionProfile stores another flag (left as it is)
                this.<CheckBox>field(editor, "hivemqCloudMqttVersionUseDefaultCheckBox").setSelected(false);
                editor.onApply();
                // Reloading the profile that was just applied must leave the editor clean, since
                // nothing differs from what is stored.
                editor.setConnectionProfile(profile);
                assertFalse(editor.isDirty(), type + " profile applied and loaded again is dirty");
            }
            // Changing a single field after the clean reload is what must mark the profile dirty.
            this.<TextField>field(editor, "hivemqCloudBrokerAddressField").setText("cloud.example");
            assertTrue(editor.isDirty(), "a changed profile is not dirty");
            return null;
        });

        // load returns a wrapper that is opened with get(). A new handler reads the file from
        // disk, so this sees what was written, not the model in memory.
        assertTrue(new JAXBConfigurationHandler().load(context.get(ConfigurationManager.class).getConfigFile()).get()
                .getConnectionProfiles().stream()
                .anyMatch(p -> p.getProfileName().equals("Kitchen") && p.getBrokerAddress().equals("127.0.0.1")));
    }

    @Test
    void loadedProfileIsCleanAndAnEmptiedNumberIsAppliedWhole() throws Exception {
        Fx.freshHome();
        Fx.start();
        AppContext context = new AppContext();
        MqttFXAppModel appModel = context.get(MqttFXAppModel.class);
        ConnectionProfilesEditor view = context.get(ConnectionProfilesEditor.class);
        Fx.call(() -> {
            appModel.loadConfiguration();
            Stage stage = new Stage();
            stage.setScene(new Scene(view.getView()));
            stage.show();
            appModel.setPrimaryStage(stage);
            ConnectionProfilesEditorController editor = (ConnectionProfilesEditorController) view.getController();
            // the stored profile of a fresh home, loaded with no edit
            ConnectionProfile profile = appModel.getConnectionProfiles().stream()
                    .filter(p -> p.getProfileType() == ProfileType.MQTT_BROKER).findFirst().get();
            // Nothing has been typed before this load, so a dirty state here could only come from
            // loading itself.
            editor.setConnectionProfile(profile);
            assertFalse(editor.isDirty(), "a profile just loaded is dirty");
            this.<TextField>field(editor, "brokerAddressField").setText("10.0.0.7");
            // The timeout field is emptied, not given a number; on apply it must take
            // ConnectionOptions.CONNECTION_TIMEOUT_DEFAULT.
            this.<TextField>field(editor, "connectionTimeoutField").setText("");
            assertTrue(editor.isDirty(), "an edit does not mark the profile dirty");
            editor.onApply();
            // onApply writes the editor's values back into the same profile object that was
            // loaded.
            assertEquals("10.0.0.7", profile.getBrokerAddress());
            assertEquals(ConnectionOptions.CONNECTION_TIMEOUT_DEFAULT, profile.getConnectionOptions().getConnectionTimeout());
            assertFalse(editor.isDirty(), "the applied profile is still dirty");
            return null;
        });
        // Only the address is searched in the reloaded file, since the profile's name was not
        // changed.
        assertTrue(new JAXBConfigurationHandler().load(context.get(ConfigurationManager.class).getConfigFile()).get()
                .getConnectionProfiles().stream().anyMatch(p -> p.getBrokerAddress().equals("10.0.0.7")));
    }

    @SuppressWarnings("unchecked")
    private <T> T field(Object controller, String name) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on the controller's own class, not inherited
        // ones, and throws NoSuchFieldException for a wrong name.
        java.lang.reflect.Field field = controller.getClass().getDeclaredField(name);
        // The fields are private, so access is opened before they are read.
        field.setAccessible(true);
        return (T) field.get(controller);
    }
}
