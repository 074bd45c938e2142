/*
 * Drives the license dialog around one text area that holds the license key, whether it is typed,
 * pasted, dropped as a .lic file or passed to setLicense. Every text change runs validateLicense,
 * which parses the key, verifies its certificate against the CA public key and fills the detail
 * labels and a coloured status label. Apply and OK run the same validation, store the text in the
 * app model whether or not it is valid, and may then end a trial session. Cancel clears both text
 * and labels before hiding the window.
 */
package de.zentevex.mqttfx.ui.license;

import de.zentevex.mqttfx.configuration.AppInfo;
import de.zentevex.mqttfx.license.MqttFXLicense;
import de.zentevex.mqttfx.license.ZentevexCA;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.trial.TrialSession;

import jakarta.inject.Inject;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseDialogController {
    private final static Logger LOGGER = LogManager.getLogger(LicenseDialogController.class);

    @FXML
    private ResourceBundle resources;

    @FXML
    private Button pasteFromClipboardButton;

    @FXML
    private Button clearButton;

    @FXML
    private Button okButton;

    @FXML
    private Button cancelButton;

    @FXML
    private Button applyButton;

    @FXML
    private Button validateButton;

    @FXML
    private Button getLicenseButton;

    @FXML
    private Label nameLabel;

    @FXML
    private Label companyLabel;

    @FXML
    private Label licenseTypeLabel;

    @FXML
    private Label validUntilLabel;

    @FXML
    private Label licenseStatusLabel;

    @FXML
    private TextArea licenseKeyTextArea;

    @Inject
    private MqttFXAppModel mqttFXAppModel;

    @Inject
    private TrialSession trialSession;

    @FXML
    public void initialize() {
        // Starts with empty labels, since no key has been checked yet.
        resetForm();
        // Disabled only while the text is empty; whitespace-only text enables them even though
        // validateLicense reports it invalid.
        validateButton.disableProperty().bind(licenseKeyTextArea.textProperty().isEmpty());
        clearButton.disableProperty().bind(licenseKeyTextArea.textProperty().isEmpty());
        // Validates on every change, so the labels follow the text live; setText calls from paste,
        // drop and setLicense also pass through here.
        licenseKeyTextArea.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                validateLicense();
            }
        });
        licenseKeyTextArea.setPromptText(resources.getString("license.dialog.texarea.prompt"));

        enableLicenseFileDrop();
    }

    private void enableLicenseFileDrop() {
        licenseKeyTextArea.setOnDragOver(event -> {
            Dragboard db = event.getDragboard();
            // Copy is accepted only for file drags; other content is consumed without accepting,
            // so no drop is offered.
            if (db.hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY);
            } else {
                event.consume();
            }
        });

        licenseKeyTextArea.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;

            if (db.hasFiles()) {
                try {
                    // Only the first dropped file is read; any others are ignored.
                    File file = db.getFiles().get(0);

                    // Check if file has .lic extension
                    if (file.getName().endsWith(".lic")) {
                        String content = Files.readString(file.toPath());
                        // The text is trimmed before it is set, and setting it triggers validation
                        // through the text listener.
                        licenseKeyTextArea.setText(content.trim());
                        success = true;
                    } else {
                        System.out.println("Only text files are accepted");
                    }
                } catch (IOException ex) {
                    // A read failure is rethrown unchecked, so setDropCompleted below is not
                    // reached for it.
                    throw new RuntimeException(ex);
                }
            }

            // A false value tells the drag source the drop did not complete.
            event.setDropCompleted(success);
            event.consume();
        });
    }

    /**
     * Resets all labels; the license text stays.
     */
    private void resetForm() {
        nameLabel.setText("");
        companyLabel.setText("");
        licenseTypeLabel.setText("");
        validUntilLabel.setText("");
        licenseStatusLabel.setText("");
    }

    /**
     * Sets the license text of the license text area.
     *
     * @param license Set to <code>null</code> to clear the license text area.
     */
    public void setLicense(String license) {
        // The text listener validates the new value; null falls into validateLicense's
        // null-or-blank branch.
        licenseKeyTextArea.setText(license);
    }

    @FXML
    public void onGetLicense() {
        try {
            // Desktop.getDesktop throws on platforms without desktop support; every failure here
            // is only logged.
            Desktop.getDesktop().browse(new URI("https://www.vendor.example"));
        } catch (Exception ex) {
            LOGGER.error("Could not open license page: {}", ex.toString());
        }
    }

    @FXML
    public void onCancel() {
        // Clearing triggers validation, which writes an invalid status; resetForm then blanks that
        // text.
        licenseKeyTextArea.clear();
        resetForm();
        // The window is reached through cancelButton's scene, so that button must stay in the
        // dialog scene.
        cancelButton.getScene().getWindow().hide();
    }

    @FXML
    public void onOk() {
        apply();
        cancelButton.getScene().getWindow().hide();
    }

    @FXML
    public void onApply() {
        apply();
    }

    /**
     * Validates the license and saves it.
     */
    private void apply() {
        // Validation here only updates the display; the text is saved next even if it failed.
        validateLicense();
        mqttFXAppModel.setLicense(licenseKeyTextArea.getText());

        endDemoSessionIfLicensed();
    }

    /**
     * If a valid license was applied, cancels an active or armed demo
     * session and resets the window title.
     */
    private void endDemoSessionIfLicensed() {
        // Nothing to end when no trial is active or armed.
        if (!trialSession.isActive() && !trialSession.isArmed()) {
            return;
        }
        // Checks the value stored in the model, not the text area.
        if (!isValidLicense(mqttFXAppModel.getLicense())) {
            return;
        }

        trialSession.cancel();
        LOGGER.info("Valid license activated, demo session ended.");

        // Without a primary stage the title is left unchanged.
        if (mqttFXAppModel.getPrimaryStage() != null) {
            mqttFXAppModel.getPrimaryStage().setTitle("MQTT.fx - " + AppInfo.APPLICATION_VERSION);
        }
    }

    /**
     * Any exception, including parse or signature failure, gives false; true needs a verified
     * certificate and isValid, so an expired license also gives false.
     */
    private boolean isValidLicense(String licenseText) {
        try {
            MqttFXLicense license = MqttFXLicense.of(licenseText);
            license.getLicenseCertificate().verify(ZentevexCA.get().getPublicKey());
            return license.isValid();
        } catch (Exception e) {
            return false;
        }
    }

    @FXML
    public void onValidate() {
        validateLicense();
    }

    /**
     * Validates the license and displays its content.
     */
    public void validateLicense() {
        // Null, empty and whitespace-only text such as "   " all count as no license.
        if (licenseKeyTextArea.getText() == null || licenseKeyTextArea.getText().isBlank()) {
            // Clears the labels before setting the status, so the status text stays readable.
            // The key text stays, so a typed key can be completed.
            resetForm();
            licenseStatusLabel.setText("INVALID LICENSE");
            // Red at 40% opacity, with corners rounded by 5.
            licenseStatusLabel.setBackground(new Background(new BackgroundFill(Color.color(Color.RED.getRed(), Color.RED.getGreen(),
                    Color.RED.getBlue(), 0.4), new CornerRadii(5), null)));
            return;
        }

        MqttFXLicense mqttfxLicense = null;
        try {
            mqttfxLicense = MqttFXLicense.of(licenseKeyTextArea.getText());
            // Throws if the certificate was not signed by the CA key, so a signature failure ends
            // in the invalid branch below.
            mqttfxLicense.getLicenseCertificate().verify(ZentevexCA.get().getPublicKey());
        } catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException e) {
            // Clears the details of any earlier license so they don't sit next to the failure
            // message.
            resetForm();
            licenseStatusLabel.setText("INVALID LICENSE: " + e.getMessage());
            licenseStatusLabel.setBackground(new Background(new BackgroundFill(Color.color(Color.RED.getRed(), Color.RED.getGreen(),
                    Color.RED.getBlue(), 0.4), new CornerRadii(5), null)));
            return;
        }

        nameLabel.setText(mqttfxLicense.getEmailAddress());
        licenseTypeLabel.setText(mqttfxLicense.getLicenseType());
        companyLabel.setText(mqttfxLicense.getCompany());
        validUntilLabel.setText(mqttfxLicense.validUntil().toString());

        // For example, 30 days left gives "(30 days remaining)"; the same text is used for the
        // valid and the expired status.
        String validityText = String.format("(%d days remaining)", mqttfxLicense.daysRemaining());

        // This styling is set only on this path; the invalid branches change only the text and
        // background.
        licenseStatusLabel.setTextFill(Color.WHITE);
        licenseStatusLabel.setWrapText(true);
        licenseStatusLabel.setPrefWidth(200);
        licenseStatusLabel.setPadding(new Insets(5.0, 5.0, 5.0, 5.0));

        // isValid chooses between a green VALID and an orange EXPIRED status.
        if (mqttfxLicense.isValid()) {
            licenseStatusLabel.setText("VALID - " + validityText);
            licenseStatusLabel.setBackground(new Background(new BackgroundFill(Color.color(Color.GREEN.getRed(), Color.GREEN.getGreen(),
                    Color.GREEN.getBlue(), 0.4), new CornerRadii(5), null)));
        } else {
            licenseStatusLabel.setText("EXPIRED - " + validityText);
            licenseStatusLabel.setBackground(new Background(new BackgroundFill(Color.color(Color.ORANGE.getRed(), Color.ORANGE.getGreen(),
                    Color.ORANGE.getBlue(), 0.4), new CornerRadii(5), null)));
        }
    }

    @FXML
    public void onPasteFromClipboard() {
        // Clearing first leaves the area empty when the clipboard has no plain text.
        licenseKeyTextArea.clear();
        Clipboard clipboard = Clipboard.getSystemClipboard();
        if (clipboard.hasContent(DataFormat.PLAIN_TEXT)) {
            licenseKeyTextArea.setText(clipboard.getString());
        }
    }

    @FXML
    public void onClear() {
        // Clearing the text re-validates; resetForm then empties the labels.
        licenseKeyTextArea.clear();
        resetForm();
    }
}
