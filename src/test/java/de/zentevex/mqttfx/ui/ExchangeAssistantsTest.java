/*
 * Drives the profile and topic import and export assistants through their views as a user would.
 * Each test shows a view in a new Stage, sets fields and combo selections on the FX thread,
 * presses a button and answers the result alert with OK. All tests share one context, app model
 * and temp folder made once in @BeforeAll, so profiles and files added by one test remain for the
 * others. profile(1) requires the configuration loaded from the fresh home to hold at least two
 * profiles.
 */
package de.zentevex.mqttfx.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.cdi.FXMLView;
import de.zentevex.mqttfx.configuration.ConfigurationManager;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.configuration.JAXBConfigurationHandler;
import de.zentevex.mqttfx.exchange.AppDataExchangeUtil;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.testutil.Fx;
import de.zentevex.mqttfx.ui.exportprofiles.ExportProfilesAssistant;
import de.zentevex.mqttfx.ui.exporttopics.ExportAssistant;
import de.zentevex.mqttfx.ui.importprofiles.ImportProfilesAssistant;
import de.zentevex.mqttfx.ui.importtopics.ImportAssistant;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The import and export assistants as a user drives them: a profile exported and imported again,
 * and topics and clipboard messages exported from one profile and imported into another; export waits
 * for a profile, and an unreadable file read after a good one leaves nothing to import.
 */
class ExchangeAssistantsTest {

    /**
     * Shared by every test; the methods have no fixed order, so each test measures changes against
     * what it reads at its own start.
     */
    private static AppContext context;
    private static MqttFXAppModel appModel;
    private static Path folder;

    @BeforeAll
    static void start() throws Exception {
        Fx.freshHome();
        Fx.start();
        // A bare context with no call to Run.main, so no demo-session gate is shown.
        context = new AppContext();
        appModel = context.get(MqttFXAppModel.class);
        folder = Files.createTempDirectory("exchange");
        Fx.call(() -> {
            appModel.loadConfiguration();
            // The primary stage serves as the owner window of the views; it has no scene until the
            // dialog test gives it one.
            appModel.setPrimaryStage(new Stage());
            return null;
        });
    }

    @Test
    void exportedProfileIsImportedAgain() throws Exception {
        ConnectionProfile local = profile(0);
        // Taken before the import, so the check below is relative and holds whatever earlier tests
        // added.
        int count = appModel.getConnectionProfiles().size();
        Parent export = show(ExportProfilesAssistant.class);
        Fx.call(() -> {
            ((ComboBox<ConnectionProfile>) export.lookup("#connectionProfileComboBox")).getSelectionModel().select(local);
            ((TextField) export.lookup("#exportFileNameTextField")).setText(folder.resolve("profile.json").toString());
            return null;
        });
        fireAndConfirm(export, "#exportButton");

        Parent importer = show(ImportProfilesAssistant.class);
        Fx.call(() -> {
            ((TextField) importer.lookup("#importFileTextField")).setText(folder.resolve("profile.json").toString());
            ((TextField) importer.lookup("#importFileTextField")).fireEvent(new javafx.event.ActionEvent());
            return null;
        });
        fireAndConfirm(importer, "#importButton");

        assertEquals(count + 1, appModel.getConnectionProfiles().size());
        // The imported profile is appended, so it sits at the old size as index: with 2 profiles
        // before, it is profile(2).
        ConnectionProfile imported = profile(count);
        assertEquals(local.getProfileName(), imported.getProfileName());
        assertEquals(local.getBrokerAddress(), imported.getBrokerAddress());
    }

    @Test
    void topicsExportedFromOneProfileAreImportedIntoAnother() throws Exception {
        MqttFXClientModel clientModel = context.get(MqttFXClientModel.class);
        ConnectionProfile from = profile(0);
        ConnectionProfile into = profile(1);
        Parent export = show(ExportAssistant.class);
        Fx.call(() -> {
            ((ComboBox<ConnectionProfile>) export.lookup("#connectionProfileComboBox")).getSelectionModel().select(from);
            // Both edits are made on the client model after from is selected; the final asserts
            // check that the topic and QoS 2 reach into.
            clientModel.addRecentPublishTopic("garden/pump");
            clientModel.getPreDefinedMessages().get(0).setQos(2);
            ((TextField) export.lookup("#exportFileNameTextField")).setText(folder.resolve("topics.json").toString());
            // All three categories are ticked, so publish topics, subscribe topics and clipboard
            // messages are all written to the file.
            for (String box : new String[] {"#exportPublishTopicsCheckBox", "#exportSubscribeTopicsCheckBox", "#exportClipboardMessagesCheckBox"}) {
                ((ToggleButton) export.lookup(box)).setSelected(true);
            }
            return null;
        });
        fireAndConfirm(export, "#exportButton");

        Parent importer = show(ImportAssistant.class);
        Fx.call(() -> {
            ((ComboBox<ConnectionProfile>) importer.lookup("#connectionProfileComboBox")).getSelectionModel().select(into);
            ((TextField) importer.lookup("#importFileTextField")).setText(folder.resolve("topics.json").toString());
            ((TextField) importer.lookup("#importFileTextField")).fireEvent(new javafx.event.ActionEvent());
            return null;
        });
        fireAndConfirm(importer, "#importButton");

        assertTrue(into.getRecentPublishTopics().contains("garden/pump"));
        // A new handler reads the configuration file from disk, which proves the import was saved
        // and not only held in memory; index 1 is into.
        assertTrue(new JAXBConfigurationHandler().load(context.get(ConfigurationManager.class).getConfigFile()).get()
                .getConnectionProfiles().get(1).getRecentPublishTopics().contains("garden/pump"));
        assertEquals(2, into.getPreDefinedMessages().get(0).getQos());
    }

    /** The import assistant opens as a dialog and as its window in turn, the same view in each. */
    @Test
    void importAssistantOpensAsDialogAndAsWindowInTurn() throws Exception {
        Stages stages = context.get(Stages.class);
        assertEquals(List.of(true, true, true), Fx.call(() -> {
            // Without a scene on the owner the dialog cannot be built, hence this first step.
            appModel.getPrimaryStage().setScene(new Scene(new Pane())); // a dialog's owner has a scene
            Node view = stages.getImportAssistantDialog().getDialogPane().getContent();
            // Stage, dialog, stage again: the same Node object must be the content each time, so
            // the view moves between them instead of being rebuilt; the expected result is three
            // trues.
            return List.of(stages.getImportAssistantStage().getScene().getRoot() == view,
                    stages.getImportAssistantDialog().getDialogPane().getContent() == view,
                    stages.getImportAssistantStage().getScene().getRoot() == view);
        }));
    }

    @Test
    void exportWaitsForAProfileAndAnUnreadableFileEndsTheImport() throws Exception {
        Path valid = folder.resolve("valid.json");
        // Text with no profiles, so reading this file fails.
        Path broken = Files.writeString(folder.resolve("broken.json"), "no profiles here");
        // The valid file is written directly through the exchange utility, without the export
        // assistant.
        context.get(AppDataExchangeUtil.class).saveConnectionProfile(profile(0), valid, true);
        Parent export = show(ExportProfilesAssistant.class);
        Parent importer = show(ImportProfilesAssistant.class);
        Fx.call(() -> {
            ((ComboBox<ConnectionProfile>) export.lookup("#connectionProfileComboBox")).getSelectionModel().clearSelection();
            ((TextField) export.lookup("#exportFileNameTextField")).setText(folder.resolve("none.json").toString());
            // An assertion that fails here throws inside the FutureTask, and Fx.call rethrows it
            // wrapped, which fails the test.
            assertTrue(export.lookup("#exportButton").isDisabled(), "export without a profile is enabled");

            TextField file = (TextField) importer.lookup("#importFileTextField");
            // The good file is read first and the broken one second, so the import button must
            // turn disabled again instead of keeping the state from the good file.
            for (Path path : new Path[] {valid, broken}) {
                file.setText(path.toString());
                file.fireEvent(new javafx.event.ActionEvent());
            }
            assertTrue(importer.lookup("#importButton").isDisabled(), "the earlier file can still be imported");
            return null;
        });
    }

    private static ConnectionProfile profile(int index) {
        return appModel.getConnectionProfiles().get(index);
    }

    /**
     * Each call builds the view through the context, puts it in its own new Stage and shows it,
     * then returns the root for lookups.
     */
    private static Parent show(Class<? extends FXMLView> viewClass) throws Exception {
        return Fx.call(() -> {
            Parent root = context.get(viewClass).getView();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return root;
        });
    }

    /** Presses the button, then OK in the result alert it shows and waits for. */
    private static void fireAndConfirm(Parent root, String buttonId) throws Exception {
        // runLater, not Fx.call: if the handler waits on its alert, Fx.call would block until the
        // alert closed, and only this method closes it.
        Platform.runLater(((Button) root.lookup(buttonId))::fire);
        // Polls every 100 ms; an exception from Fx.call counts as no alert yet.
        Fx.waitFor(30, () -> {
            try {
                return Fx.call(ExchangeAssistantsTest::alert) != null;
            } catch (Exception e) {
                return false;
            }
        });
        Fx.call(() -> {
            ((Button) alert().lookupButton(ButtonType.OK)).fire();
            return null;
        });
    }

    /**
     * The first window whose scene root is a DialogPane, or null when none is open.
     */
    private static DialogPane alert() {
        return Window.getWindows().stream().filter(window -> window.getScene().getRoot() instanceof DialogPane)
                .map(window -> (DialogPane) window.getScene().getRoot()).findFirst().orElse(null);
    }
}
