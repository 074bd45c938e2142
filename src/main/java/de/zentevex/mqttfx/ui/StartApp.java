/*
 * Drives application startup on the primary stage. It loads the configuration and picks the first
 * scene: either the configuration-issues view or the themed main view. After an optional update
 * prompt, that scene may be swapped for an update download view. Before the window is shown, the
 * code checks for a license, and without one the user must arm a timed demo session, enter a
 * license or quit. Arming the demo registers callbacks that consume a session, warn before expiry
 * and force the expiry dialog. A Timeline keeps the remaining trial time in the window title while
 * the session is active.
 */
package de.zentevex.mqttfx.ui;

import de.dimaki.refuel.updater.boundary.Updater;
import de.dimaki.refuel.updater.entity.ApplicationStatus;
import de.jensd.shichimifx.dialog.OptionCheckBoxDialog;
import de.jensd.shichimifx.refuel.UpdatePane;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.configuration.AppInfo;
import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.license.LicenseIntegrity;
import de.zentevex.mqttfx.license.MqttFXLicense;
import de.zentevex.mqttfx.license.ZentevexCA;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.trial.DemoSessions;
import de.zentevex.mqttfx.trial.TrialSession;
import de.zentevex.mqttfx.ui.configuration.ConfigurationSetup;
import de.zentevex.mqttfx.ui.main.MainPane;
import de.zentevex.mqttfx.ui.main.MainPaneController;
import de.zentevex.mqttfx.ui.theme.Style;
import de.zentevex.mqttfx.ui.theme.ThemeManager;
import de.zentevex.mqttfx.ui.trial.DemoSessionDialogController;

import jakarta.inject.Inject;

import java.awt.Desktop;
import java.awt.SplashScreen;
import java.net.URI;
import java.security.cert.CertificateException;
import java.util.Optional;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Entry point that receives the primary stage; its injected fields are filled before start runs,
 * and every trial callback below reads them.
 */
public class StartApp {

    private static final Logger LOGGER = LogManager.getLogger(StartApp.class);

    /**
     * Expected SHA-256 of the ZentevexCA public key. The license is only
     * checked against the CA if its key matches this value.
     */
    private static final String CA_PUBKEY_SHA256 =
            "ed2bb24abc3b9dc4ce30c3e73082c2cfbbcdcbeee823921a31b7b79d82dd9082";

    @Inject
    private MainPane mainPane;
    @Inject
    private ConfigurationSetup configurationIssues;
    @Inject
    private MqttFXAppModel mqttFXAppModel;
    @Inject
    private MqttFXClientModel mqttFXClientModel;
    @Inject
    private ApplicationMenuHandler applicationMenuHandler;
    @Inject
    private Stages stages;
    /**
     * Holds the demo timer; start, the title updater and the expiry handler all query its active
     * state and remaining time.
     */
    @Inject
    private TrialSession trialSession;
    /**
     * Counts demo sessions left; one is consumed only when a session actually starts, not when the
     * offer dialog is shown.
     */
    @Inject
    private DemoSessions demoSessions;
    @Inject
    private MqttFXClient mqttClient;

    /**
     * Builds and shows the primary window. The license gate runs before the scene is attached, so
     * a blocking trial dialog appears before the main window does.
     */
    public void start(Stage primaryStage, Application.Parameters parameters) {
        // Loaded first because the style, update flag, window geometry and stored license are all
        // read from this model afterwards.
        boolean configurationLoaded = mqttFXAppModel.loadConfiguration();

        mqttFXAppModel.setPrimaryStage(primaryStage);

        // With implicit exit off and the close request consumed below, closing the window never
        // ends the FX runtime by itself; shutdown is left to onCloseApp.
        Platform.setImplicitExit(false);
        primaryStage.setOnCloseRequest((event) -> {
            event.consume();
            applicationMenuHandler.onCloseApp();
        });

        // Closes the AWT launcher splash, if one is showing, before any FX window appears.
        if (SplashScreen.getSplashScreen() != null) {
            SplashScreen.getSplashScreen().close();
        }

        Scene scene;
        // Without a loaded configuration the fixed-size issues view is used, and neither the theme
        // nor the update check is applied.
        if (!configurationLoaded) {
            scene = new Scene(configurationIssues.getView());
            primaryStage.setResizable(false);
        } else {
            // The custom CSS path is set on the CUSTOM style before setStyle, so that selecting
            // CUSTOM resolves the configured file.
            Style.CUSTOM.setCssResource(mqttFXAppModel.getCustomStyleCssFile());
            LOGGER.info("Style: " + mqttFXAppModel.getStyle());
            ThemeManager.get().setStyle(mqttFXAppModel.getStyle());

            scene = new Scene(mainPane.getView());

            if (mqttFXAppModel.isCheckForUpdatesOnAppStart()) {
                Updater updater = new Updater();
                // The status query runs synchronously against the configured update URL, so
                // startup waits for it to return.
                ApplicationStatus applicationStatus = updater.getApplicationStatus(AppInfo.APPLICATION_VERSION, applicationMenuHandler.updateURL().get());

                if (ApplicationStatus.UPDATE_AVAILABLE.equals(applicationStatus)) {
                    LOGGER.info("An update is availabe.");
                    String messageTitle = AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.available.messageTitle");
                    String message = AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.available.message");
                    String optionMessage = AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.available.checkForUpdateOnAppStart");
                    OptionCheckBoxDialog dialog = new OptionCheckBoxDialog(optionMessage);
                    // The checkbox starts checked because this branch runs only when the option is
                    // on; unchecking it turns off future startup checks via the setter after the
                    // dialog closes.
                    dialog.setOptionSeleted(mqttFXAppModel.isCheckForUpdatesOnAppStart());
                    dialog.setHeaderText(messageTitle);
                    dialog.setContentText(message);

                    dialog.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
                    ImageView image = new ImageView("/images/MQTTfx_icon_256.png");
                    image.setFitHeight(128);
                    image.setFitWidth(128);
                    dialog.setGraphic(image);
                    dialog.initOwner(scene.getWindow());
                    dialog.initModality(Modality.APPLICATION_MODAL);

                    Optional<ButtonType> response = dialog.showAndWait();
                    mqttFXAppModel.setCheckForUpdatesOnAppStart(dialog.isOptionSelected());
                    // A YES answer replaces the main scene with the update download pane, styled
                    // with the app sheets plus the shichimifx sheet, so the main pane is not
                    // shown.
                    if (response.get() == ButtonType.YES) {
                        UpdatePane updateDownloadPane = new UpdatePane(AppInfo.APPLICATION_VERSION, applicationStatus.getAppcast());
                        scene = new Scene(updateDownloadPane);
                        scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
                        scene.getStylesheets().add("/styles/shichimifx.css");
                    }
                }
            }
        }

        LOGGER.info("Searching for License...");
        // Outside the community edition a failed check blocks in the offer loop, which returns
        // only with a demo armed or a valid license, or else exits the process.
        if (!validateLicense()) {
            // No valid license: offer a demo session or quit.
            offerTrialOrExit();
        }

        // load script actions
        mqttFXClientModel.loadScriptActions();

        // Apply the active theme to the scene and the detached connection tabs.
        scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
        ((MainPaneController) mainPane.getController()).getTabPaneDetacher().stylesheets(ThemeManager.get().getApplicationStyles());

        // Window size and position are restored from the saved UI configuration before the stage
        // is shown.
        primaryStage.setScene(scene);
        primaryStage.setTitle("MQTT.fx - " + AppInfo.APPLICATION_VERSION);
        primaryStage.getIcons().add(new Image(getClass().getResource("/images/MQTT.fx-icon.png").toExternalForm()));
        primaryStage.setWidth(mqttFXAppModel.getUIConfiguration().getMainWindowWidth());
        primaryStage.setHeight(mqttFXAppModel.getUIConfiguration().getMainWindowHeight());
        primaryStage.setX(mqttFXAppModel.getUIConfiguration().getMainWindowPosX());
        primaryStage.setY(mqttFXAppModel.getUIConfiguration().getMainWindowPosY());
        primaryStage.requestFocus();
        primaryStage.show();

        // Starts the title countdown only if a demo session was armed above; with a license it
        // returns at once.
        startTrialTitleUpdater(primaryStage);
    }

    /**
     * Returns true for the community edition or for a license that parses and reports valid. The
     * CA key hash is compared first, and a mismatch returns false without reading the license. A
     * CertificateException is printed and also yields false.
     */
    private boolean validateLicense() {
        // In a community edition there is no license check here
        if (AppInfo.isCommunityEdition()) {
            System.out.println(AppInfo.MQTTFX_EDITION.toString().concat(" -- no Licence needed."));
            return true;
        }

        MqttFXLicense mqttfxLicense = null;

        try {
            // Integrity: refuse to verify against a trust anchor that was altered.
            if (!CA_PUBKEY_SHA256.equals(LicenseIntegrity.sha256Hex(ZentevexCA.get().getPublicKey().getEncoded()))) {
                LOGGER.warn("License trust anchor integrity check failed.");
                return false;
            }

            // Any CertificateException raised while parsing the stored license text lands in the
            // catch below.
            mqttfxLicense = MqttFXLicense.of(mqttFXAppModel.getLicense());
            System.out.println("License found: " + mqttfxLicense.getLicenseType());
            System.out.println("Days remaining: " + mqttfxLicense.daysRemaining());

            // A license that parses but is expired or otherwise invalid still falls through to
            // false.
            if (mqttfxLicense.isValid()) {
                return true;
            }
        } catch (CertificateException e) {
            System.out.println("No valid License found: " + e.getMessage());
        }

        return false;
    }

    /**
     * Seeds the license dialog with the stored license and blocks until it closes; callers re-run
     * validateLicense afterwards because this method returns no result.
     */
    public void showLicenseDialog() {
        stages.getLicenseDialogController().setLicense(mqttFXAppModel.getLicense());
        stages.showAndWaitLicenseDialog();
    }

    /**
     * Called after the license validation in {@link #start} has failed.
     * Shows the demo session dialog until the user either arms a demo session,
     * enters a valid license, or quits the application.
     */
    private void offerTrialOrExit() {
        // Integer division truncates: a 5,400,000 ms trial gives 90 minutes, while 90,500 ms would
        // give 1.
        long minutes = trialSession.getTrialDurationMillis() / 60_000L;
        // Loops until a return or an exit; REQUEST_TRIAL, a failed license entry and any unknown
        // choice show the dialog again.
        for (;;) {
            DemoSessionDialogController dialog = stages.getDemoSessionDialogController();
            // Uses START mode while sessions remain and EXHAUSTED otherwise, passing the remaining
            // count and the trial length in minutes.
            dialog.configure(
                    demoSessions.hasRemaining()
                            ? DemoSessionDialogController.Mode.START
                            : DemoSessionDialogController.Mode.EXHAUSTED,
                    demoSessions.remaining(),
                    5,
                    minutes);
            stages.showAndWaitDemoSessionDialog();

            switch (dialog.getChoice()) {
                // Hands over three callbacks; the session count is decremented in
                // onDemoSessionStarted, not at this point.
                case TRY:
                    trialSession.arm(
                            this::onDemoSessionStarted,
                            this::onTrialExpired,
                            this::onTrialWarning);
                    return;
                case REQUEST_TRIAL:
                    openUrl("https://www.vendor.example/freetrial/");
                    break;   // loop back to offer dialog
                case ENTER_LICENSE:
                    showLicenseDialog();
                    // Re-checks here because showLicenseDialog reports nothing about what the user
                    // entered.
                    if (validateLicense()) return;
                    break;   // loop back to offer dialog
                case QUIT:
                    // Ends the JVM directly, since implicit exit is off and no main window has
                    // been shown yet.
                    System.exit(0);
                    break;
                default:
                    // any other choice shows the dialog again
                    break;
            }
        }
    }

    /**
     * Called by the trial session when it starts; it uses the stored primary stage because the
     * callback carries no stage argument.
     */
    private void onDemoSessionStarted() {
        demoSessions.consumeOne();
        startTrialTitleUpdater(mqttFXAppModel.getPrimaryStage());
    }

    private void onTrialWarning() {
        // Rounds and then floors the value at 1: 89,999 ms gives 1.49998, which rounds to 1;
        // 10,000 ms rounds to 0 and becomes 1, so the warning never reads zero.
        long minutesLeft = Math.max(1, Math.round(trialSession.remainingMillis() / 60_000.0));
        DemoSessionDialogController dialog = stages.getDemoSessionWarningDialogController();
        dialog.configureWarning(demoSessions.remaining(), 5, minutesLeft);
        Stage stage = stages.getDemoSessionWarningDialogStage();
        // The choice is read when the window hides, because show does not wait; only REQUEST_TRIAL
        // opens the trial page, and other choices just close it.
        stage.setOnHidden(e -> {
            if (dialog.getChoice() == DemoSessionDialogController.Choice.REQUEST_TRIAL) {
                openUrl("https://www.vendor.example/freetrial/");
            }
        });
        stage.show();
    }

    /**
     * Browser failures, including a desktop without browse support, are logged and never propagate
     * into the dialog loops.
     */
    private void openUrl(String url) {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception ex) {
            LOGGER.error("Could not open URL {}: {}", url, ex.toString());
        }
    }

    /**
     * The work is posted to the FX thread because the trial timer may call back from another
     * thread, and showAndWait needs the FX thread.
     */
    private void onTrialExpired() {
        // Trial expired: disconnect and show the EXPIRED dialog until a valid
        // license is entered; any other choice than requesting a trial or
        // entering a license quits the application.
        Platform.runLater(() -> {
            try {
                // A failed disconnect is only logged and does not stop the expiry dialog from
                // appearing.
                mqttClient.disconnect();
            } catch (Exception ex) {
                LOGGER.warn("Disconnect on trial expiry failed: {}", ex.toString());
            }
            long minutes = trialSession.getTrialDurationMillis() / 60_000L;
            for (;;) {
                DemoSessionDialogController dialog = stages.getDemoSessionDialogController();
                dialog.configure(
                        DemoSessionDialogController.Mode.EXPIRED,
                        demoSessions.remaining(),
                        5,
                        minutes);
                stages.showAndWaitDemoSessionDialog();
                // Unlike the startup loop there is no TRY case here, and the default branch exits,
                // so QUIT and any unknown choice end the process.
                switch (dialog.getChoice()) {
                    case REQUEST_TRIAL:
                        openUrl("https://www.vendor.example/freetrial/");
                        break;
                    case ENTER_LICENSE:
                        showLicenseDialog();
                        if (validateLicense()) {
                            // Cancelling makes the session inactive, so the title updater restores
                            // the plain title on its next tick and stops.
                            trialSession.cancel();
                            return;
                        }
                        break;
                    default:
                        System.exit(0);
                        break;
                }
            }
        });
    }

    /**
     * Sets the title at once and then refreshes it every 30 seconds; the timeline stops itself and
     * resets the title once the session is no longer active.
     */
    private void startTrialTitleUpdater(Stage stage) {
        if (!trialSession.isActive()) return;
        final String baseTitle = "MQTT.fx - " + AppInfo.APPLICATION_VERSION;
        final Timeline timeline = new Timeline();
        timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(30), event -> {
            if (!trialSession.isActive()) {
                stage.setTitle(baseTitle);
                timeline.stop();
                return;
            }
            // Remaining time is truncated to whole minutes; 5,400,000 ms gives 90, formatted as
            // 1:30 h.
            long totalMinutes = trialSession.remainingMillis() / 60_000L;
            stage.setTitle(String.format("%s  —  %s %d:%02d h",
                    baseTitle,
                    bundle("trial.title.remaining"),
                    totalMinutes / 60,
                    totalMinutes % 60));
        }));
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
        // Initialer Stand sofort setzen, nicht erst nach 30 s
        long totalMinutes = trialSession.remainingMillis() / 60_000L;
        stage.setTitle(String.format("%s  —  %s %d:%02d h",
                baseTitle,
                bundle("trial.title.remaining"),
                totalMinutes / 60,
                totalMinutes % 60));
    }

    /**
     * Uses ResourceBundle.getString, which throws MissingResourceException when the key is absent.
     */
    private String bundle(String key) {
        return AppResources.RESOURCE_BUNDLE.getString(key);
    }
}
