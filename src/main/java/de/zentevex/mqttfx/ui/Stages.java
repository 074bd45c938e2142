/*
 * Builds, caches and opens the application's secondary windows, such as the license and trial
 * dialogs, the profile and settings editors, the about box and the import and export assistants.
 * Each get*Stage method wraps an injected view in a Scene, adds the theme's application
 * stylesheets, makes the primary stage its owner and stores the Stage in a field. Later calls
 * return that same Stage, so the init* calls run only once, which JavaFX requires because
 * modality, style and owner cannot change after a stage is first shown. The show and hide methods
 * go through these getters, so either one builds the stage on demand. The import assistant view is
 * shared between its cached stage and a fresh Alert, and two methods hand it back and forth.
 */
package de.zentevex.mqttfx.ui;

import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.ui.about.About;
import de.zentevex.mqttfx.ui.exportprofiles.ExportProfilesAssistant;
import de.zentevex.mqttfx.ui.exporttopics.ExportAssistant;
import de.zentevex.mqttfx.ui.importprofiles.ImportProfilesAssistant;
import de.zentevex.mqttfx.ui.importtopics.ImportAssistant;
import de.zentevex.mqttfx.ui.license.LicenseDialog;
import de.zentevex.mqttfx.ui.license.LicenseDialogController;
import de.zentevex.mqttfx.ui.profileeditor.ConnectionProfilesEditor;
import de.zentevex.mqttfx.ui.settingseditor.SettingsEditor;
import de.zentevex.mqttfx.ui.theme.ThemeManager;
import de.zentevex.mqttfx.ui.trial.DemoSessionDialog;
import de.zentevex.mqttfx.ui.trial.DemoSessionDialogController;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * As a singleton, every injection point shares one set of cached stages, so a window opened from
 * one place is the same window hidden from another.
 */
@Singleton
public class Stages {
    
    @Inject
    private LicenseDialog licenseDialog;

    /**
     * Stays null until getLicenseDialogStage first runs. The other stage fields below follow the
     * same lazy rule with their own getters.
     */
    private Stage licenseDialogStage;

    @Inject
    private DemoSessionDialog demoSessionDialog;

    private Stage demoSessionDialogStage;

    /**
     * Has the same type as demoSessionDialog but gets its own stage, which is built non-modal
     * further down.
     */
    @Inject
    private DemoSessionDialog demoSessionWarningDialog;

    private Stage demoSessionWarningDialogStage;

    @Inject 
    private ConnectionProfilesEditor connectionProfilesEditor;

    private Stage connectionProfilesEditorStage;

    @Inject
    private SettingsEditor settingsEditor;
    
    private Stage settingsEditorStage;

    @Inject
    private About about;

    private Stage aboutStage;

    @Inject
    private ImportAssistant importAssistant;

    private Stage importAssistantStage;

    @Inject
    private ExportAssistant exportAssistant;

    private Stage exportAssistantStage;

    @Inject
    private ImportProfilesAssistant importProfilesAssistant;

    private Stage importProfilesAssistantStage;

    @Inject
    private ExportProfilesAssistant exportProfilesAssistant;

    private Stage exportProfilesAssistantStage;

    @Inject
    private MqttFXAppModel mqttFXAppModel;

    /**
     * The cast assumes the view was loaded with a LicenseDialogController. Any other controller
     * type throws ClassCastException here.
     */
    public LicenseDialogController getLicenseDialogController() {
        return (LicenseDialogController) licenseDialog.getController();
    }

    public DemoSessionDialogController getDemoSessionDialogController() {
        return (DemoSessionDialogController) demoSessionDialog.getController();
    }

    public Stage getDemoSessionDialogStage() {
        if (demoSessionDialogStage == null) {
            final Pane pane = (Pane) demoSessionDialog.getView();
            // Sizes the scene to the pane's preferred size, uses no depth buffer (false) and uses
            // balanced antialiasing. The license and trial warning stages use the same settings.
            final Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight(),false, SceneAntialiasing.BALANCED);
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
           
            demoSessionDialogStage = new Stage();
            demoSessionDialogStage.setScene(scene);
            demoSessionDialogStage.setTitle(AppResources.RESOURCE_BUNDLE.getString("trial.dialog.window.title"));
            // APPLICATION_MODAL blocks input to every other window of the application while the
            // trial dialog is open.
            demoSessionDialogStage.initModality(Modality.APPLICATION_MODAL);
            demoSessionDialogStage.initStyle(StageStyle.DECORATED);
            demoSessionDialogStage.initOwner(mqttFXAppModel.getPrimaryStage());
            // With resizing off, the window keeps the pane's preferred size.
            demoSessionDialogStage.setResizable(false);
        }
        return demoSessionDialogStage;
    }

    /**
     * showAndWait blocks the caller until this modal stage is hidden, so code after the call sees
     * the dialog's outcome.
     */
    public void showAndWaitDemoSessionDialog() {
        getDemoSessionDialogStage().showAndWait();
    }

    /**
     * Returns the controller of the warning dialog's view, which is a separate object from the one
     * getDemoSessionDialogController returns.
     */
    public DemoSessionDialogController getDemoSessionWarningDialogController() {
        return (DemoSessionDialogController) demoSessionWarningDialog.getController();
    }

    public Stage getDemoSessionWarningDialogStage() {
        if (demoSessionWarningDialogStage == null) {
            final Pane pane = (Pane) demoSessionWarningDialog.getView();
            final Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight(),false, SceneAntialiasing.BALANCED);
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
           
            demoSessionWarningDialogStage = new Stage();
            demoSessionWarningDialogStage.setScene(scene);
            demoSessionWarningDialogStage.setTitle(AppResources.RESOURCE_BUNDLE.getString("trial.dialog.window.title"));
            // Modality.NONE leaves the rest of the application usable while the warning is
            // showing. It uses the same title key as the blocking trial dialog.
            demoSessionWarningDialogStage.initModality(Modality.NONE);
            demoSessionWarningDialogStage.initStyle(StageStyle.DECORATED);
            demoSessionWarningDialogStage.initOwner(mqttFXAppModel.getPrimaryStage());
            demoSessionWarningDialogStage.setResizable(false);
        }
        return demoSessionWarningDialogStage;
    }

    /**
     * Unlike the trial stages, this one stays resizable.
     */
    public Stage getLicenseDialogStage() {
        if (licenseDialogStage == null) {
            final Pane pane = (Pane) licenseDialog.getView();
            final Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight(),false, SceneAntialiasing.BALANCED);
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
           
            licenseDialogStage = new Stage();
            licenseDialogStage.setScene(scene);
            licenseDialogStage.setTitle(AppResources.RESOURCE_BUNDLE.getString("license.dialog.window.title"));
            licenseDialogStage.initModality(Modality.APPLICATION_MODAL);
            licenseDialogStage.initStyle(StageStyle.DECORATED);
            licenseDialogStage.initOwner(mqttFXAppModel.getPrimaryStage());
            licenseDialogStage.setOnCloseRequest(event -> { 
            });
        }
        return licenseDialogStage;
    }

    public Stage getConnectionProfilesEditorStage() {
        if (connectionProfilesEditorStage == null) {
            connectionProfilesEditorStage = new Stage();
            final Pane pane = (Pane) connectionProfilesEditor.getView();
            // Opens at a fixed 1024 by 750, which matches the minimum size set on every call
            // below.
            final Scene scene = new Scene(pane, 1024, 750, false, SceneAntialiasing.BALANCED);
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            
            connectionProfilesEditorStage.setScene(scene);
            connectionProfilesEditorStage.initModality(Modality.APPLICATION_MODAL);
            
            // Clears the editor view's own stylesheets; the scene keeps the application styles.
            connectionProfilesEditor.getView().getStylesheets().clear();
            
            connectionProfilesEditorStage.setTitle(AppResources.RESOURCE_BUNDLE.getString("connectionprofile.editor.window.title"));
            connectionProfilesEditorStage.initStyle(StageStyle.DECORATED);
            connectionProfilesEditorStage.initOwner(mqttFXAppModel.getPrimaryStage());
            // Sends the window's close button through hideConnectionProfilesEditor, so it closes
            // the same way as the FXML handler.
            connectionProfilesEditorStage.setOnCloseRequest((event) -> {
                hideConnectionProfilesEditor();
            });
        }
        // The minimum size is set again on every call, not only when the stage is created.
        connectionProfilesEditorStage.setMinWidth(1024);
        connectionProfilesEditorStage.setMinHeight(750);
        return connectionProfilesEditorStage;
    }

    public Stage getSettingsEditorStage() {
        if (settingsEditorStage == null) {
            settingsEditorStage = new Stage();
            final Pane pane = (Pane) settingsEditor.getView();
            
            // Uses JavaFX's default depth buffer and antialiasing settings, unlike the editor
            // scene above.
            final Scene scene = new Scene(pane, 500, 500);
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            
            settingsEditorStage.setResizable(true);
            settingsEditorStage.setScene(scene);
            settingsEditorStage.setTitle(AppResources.RESOURCE_BUNDLE.getString("settings.editor.window.Title"));
            settingsEditorStage.initModality(Modality.APPLICATION_MODAL);
            settingsEditorStage.initStyle(StageStyle.DECORATED);
            settingsEditorStage.initOwner(mqttFXAppModel.getPrimaryStage());
            settingsEditorStage.setOnCloseRequest(event -> {
                hideSettingsEditor();
            });
        }
        // These minimums are reapplied on every call, like those of the profiles editor.
        settingsEditorStage.setMinWidth(600);
        settingsEditorStage.setMinHeight(500);
        return settingsEditorStage;
    }



	/**
	 * This stage gets no title.
	 */
	public Stage getAboutStage() {
        if (aboutStage == null) {
            final Pane pane = (Pane) about.getView();
            final Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
           
            aboutStage = new Stage();
            aboutStage.setScene(scene);
            aboutStage.initModality(Modality.APPLICATION_MODAL);
            // UNDECORATED gives the window no title bar or border. hideAbout is the shown way to
            // close it.
            aboutStage.initStyle(StageStyle.UNDECORATED);
            aboutStage.initOwner(mqttFXAppModel.getPrimaryStage());
        }
        return aboutStage;
    }

    public Stage getImportAssistantStage() {
        // A node can have only one parent. If the view still sits in a DialogPane from
        // getImportAssistantDialog, it is detached first. JavaFX will not accept a node as a scene
        // root while it is inside another scene graph.
        if (importAssistant.getView().getParent() instanceof DialogPane) {
            // The view comes back from an import assistant dialog.
            ((DialogPane) importAssistant.getView().getParent()).setContent(null);
            // Puts the view back as the root of the cached stage's scene. If no stage exists yet,
            // the creation branch below makes the view the root of a new scene.
            if (importAssistantStage != null) importAssistantStage.getScene().setRoot(importAssistant.getView());
        }
        if(importAssistantStage == null) {
            final Pane pane = (Pane) importAssistant.getView();
            // Uses the view's preferred size. This is safe after a dialog round trip because the
            // view was detached above before reaching this point.
            final Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());

            importAssistantStage = new Stage();
            importAssistantStage.setScene(scene);
            importAssistantStage.initModality(Modality.APPLICATION_MODAL);
            importAssistantStage.setResizable(false);
            importAssistantStage.initStyle(StageStyle.DECORATED);
            importAssistantStage.initOwner(mqttFXAppModel.getPrimaryStage());
        }
        return importAssistantStage;
    }

    /**
     * Builds a new Alert on every call and does not cache it. The import assistant view is also
     * the root of the cached import assistant stage's scene. A node can have only one parent, so
     * the stage's scene gives the view up here and takes it back in getImportAssistantStage.
     */
    public Dialog getImportAssistantDialog() {
        final Alert dialog = new Alert(Alert.AlertType.NONE);
        // Puts a placeholder root in the cached stage's scene so the view is free to move into the
        // dialog pane. If no stage exists yet, the view has no scene parent to leave.
        if (importAssistantStage != null) importAssistantStage.getScene().setRoot(new Pane());
        // AlertType.NONE adds no default buttons, so CANCEL is the only button the dialog offers.
        dialog.getButtonTypes().add(ButtonType.CANCEL);
        dialog.getDialogPane().setContent(importAssistant.getView());
        // The stylesheets go on the dialog pane because the Alert has its own scene, which does
        // not carry the assistant stage's styles.
        dialog.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
        // UTILITY gives the dialog a reduced window frame.
        dialog.initStyle(StageStyle.UTILITY);
        dialog.initOwner(mqttFXAppModel.getPrimaryStage());
        return dialog;
    }

    /**
     * Works like the other assistant stages: modal, not resizable, decorated, sized to the view's
     * preferred size and owned by the primary stage.
     */
    public Stage getExportAssistantStage() {
        if (exportAssistantStage == null) {
            final Pane pane = (Pane) exportAssistant.getView();
            final Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
           
            exportAssistantStage = new Stage();
            exportAssistantStage.setScene(scene);
            exportAssistantStage.initModality(Modality.APPLICATION_MODAL);
            exportAssistantStage.setResizable(false);
            exportAssistantStage.initStyle(StageStyle.DECORATED);
            exportAssistantStage.initOwner(mqttFXAppModel.getPrimaryStage());
        }
        return exportAssistantStage;
    }

	/**
	 * Builds the stage on the first call and returns the cached one afterwards, the same way the
	 * export profiles getter below does.
	 */
	public Stage getImportProfileAssistantStage() {
        if (importProfilesAssistantStage == null) {
            final Pane pane = (Pane) importProfilesAssistant.getView();
            final Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
           
            importProfilesAssistantStage = new Stage();
            importProfilesAssistantStage.setScene(scene);
            importProfilesAssistantStage.initModality(Modality.APPLICATION_MODAL);
            importProfilesAssistantStage.setResizable(false);
            importProfilesAssistantStage.initStyle(StageStyle.DECORATED);
            importProfilesAssistantStage.initOwner(mqttFXAppModel.getPrimaryStage());
        }
        return importProfilesAssistantStage;
    }

    public Stage getExportProfileAssistantStage() {
        if (exportProfilesAssistantStage == null) {
            final Pane pane = (Pane) exportProfilesAssistant.getView();
            final Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
           
            exportProfilesAssistantStage = new Stage();
            exportProfilesAssistantStage.setScene(scene);
            exportProfilesAssistantStage.initModality(Modality.APPLICATION_MODAL);
            exportProfilesAssistantStage.setResizable(false);
            exportProfilesAssistantStage.initStyle(StageStyle.DECORATED);
            exportProfilesAssistantStage.initOwner(mqttFXAppModel.getPrimaryStage());
        }
        return exportProfilesAssistantStage;
    }
    
    @FXML
    public void showAndWaitLicenseDialog() {
        // Blocks until the license stage is hidden, for example through hideLicenseDialog or the
        // window's close button.
        getLicenseDialogStage().showAndWait();
    }
    
    @FXML
    public void showConnectionProfilesEditor() {
        // Uses show rather than showAndWait, so the caller continues at once while the modal
        // editor stays open.
        getConnectionProfilesEditorStage().show();
    }
    
    @FXML
    public void hideConnectionProfilesEditor() {
        // Window.close hides the stage in the same way that hide does. The cached stage stays
        // usable, so a later show reopens the same window.
        getConnectionProfilesEditorStage().close();
    }
    
    @FXML
    public void showSettingsEditor() {
        getSettingsEditorStage().show();
    }

    @FXML
    public void hideSettingsEditor() {
        // Hiding keeps the cached stage and its view, so the settings editor reopens in the state
        // it had when it was hidden.
        getSettingsEditorStage().hide();
    }

    @FXML
    public void hideLicenseDialog() {
        getLicenseDialogStage().hide();
    }

	@FXML
	public void showAbout() {
		// Each call returns the same cached about stage, so showing it again while it is open only
		// brings it forward.
		getAboutStage().show();
	}

	@FXML
	public void hideAbout() {
		getAboutStage().hide();
	}

    @FXML
    public void showImportAssistant() {
        // Unlike the other assistants, the import assistant opens with showAndWait, which blocks
        // the caller until the window is hidden. The getter first reclaims the view from any
        // earlier dialog.
        getImportAssistantStage().showAndWait();
    }

    @FXML
    public void hideImportAssistant() {
        // Calls the getter, which may again reclaim the view from a dialog pane before hiding. If
        // the stage was never shown, this builds it without showing it.
        getImportAssistantStage().hide();
    }
    
    @FXML
    public void showExportAssistant() {
        getExportAssistantStage().show();
    }
    
    @FXML
    public void hideExportAssistant() {
        getExportAssistantStage().hide();
    }

    @FXML
    public void showImportConnectionProfilesAssistant() {
        // Opens without blocking. The stage comes from the getter whose name is singular
        // ("Profile"), which backs the importProfilesAssistantStage field.
        getImportProfileAssistantStage().show();
    }

    @FXML
    public void hideImportProfilesAssistant() {
        getImportProfileAssistantStage().hide();
    }

    @FXML
    public void showExportConnectionProfilesAssistant() {
        // Opens without blocking. The modality set in getExportProfileAssistantStage still blocks
        // input to the owner window.
        getExportProfileAssistantStage().show();
    }

    @FXML
    public void hideExportProfilesAssistant() {
        // Hides the cached stage without releasing it, so the assistant view keeps its state for
        // the next show.
        getExportProfileAssistantStage().hide();
    }
}
