/*
 * Opens the licence dialog against a fresh home directory and checks how it handles a typed key
 * and invalid keys. The configuration is loaded before the view is built, both in one Fx.call.
 * Controls are found by id in the dialog's root, and the resulting licence is read back from the
 * app model.
 */
package de.zentevex.mqttfx.ui.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.CertificateException;

import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.license.MqttFXLicense;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.testutil.Fx;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

/**
 * The licence dialog: a key typed in stays while it is incomplete (B22); an invalid key applied
 * does not become a valid licence, and an invalid or empty key leaves a readable status.
 */
class LicenseDialogTest {

    @Test
    void typedKeyStaysAndAnInvalidKeyIsRefused() throws Exception {
        Fx.freshHome();
        Fx.start();
        AppContext context = new AppContext();
        MqttFXAppModel appModel = context.get(MqttFXAppModel.class);
        LicenseDialog view = context.get(LicenseDialog.class);
        Parent root = Fx.call(() -> {
            appModel.loadConfiguration();
            return view.getView();
        });
        TextArea keyArea = (TextArea) root.lookup("#licenseKeyTextArea");

        String text = Fx.call(() -> {
            // The key is typed in two appends, so the check shows that the first fragment, which
            // is not a complete key, is not dropped before the second arrives.
            keyArea.appendText("-----BEGIN");
            keyArea.appendText(" CERTIFICATE-----");
            return keyArea.getText();
        });
        assertEquals("-----BEGIN CERTIFICATE-----", text);

        Fx.call(() -> {
            ((Button) root.lookup("#applyButton")).fire();
            return null;
        });
        // Applying the fragment must not leave a licence that parses as valid.
        assertFalse(isValid(appModel.getLicense()));
        Label status = (Label) root.lookup("#licenseStatusLabel");
        // The second argument puts the actual status text into the failure message.
        assertTrue(Fx.call(status::getText).startsWith("INVALID LICENSE: "), Fx.call(status::getText));

        Fx.call(() -> {
            keyArea.clear();
            ((Button) root.lookup("#applyButton")).fire();
            return null;
        });
        // An empty key gives the bare status, with nothing after the prefix.
        assertEquals("INVALID LICENSE", Fx.call(status::getText));
    }

    private static boolean isValid(String license) {
        try {
            // A key that cannot be parsed, whether it throws a CertificateException or an
            // unchecked exception, counts as not valid.
            return MqttFXLicense.of(license).isValid();
        } catch (CertificateException | RuntimeException e) {
            return false;
        }
    }
}
