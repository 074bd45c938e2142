package de.zentevex.mqttfx.ui.about;

import de.jensd.addon.decoder.PayloadDecoder;
import de.zentevex.mqttfx.addon.payload.decoders.PayloadDecodersRegistry;
import de.zentevex.mqttfx.addon.payload.editors.PayloadEditor;
import de.zentevex.mqttfx.addon.payload.editors.PayloadEditorsRegistry;
import de.zentevex.mqttfx.configuration.AppInfo;

import jakarta.inject.Inject;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AboutController {

    private static final Logger LOGGER = LogManager.getLogger(AboutController.class);

    @FXML
    private ResourceBundle resources;

    @FXML
    private Label appCopyrightLabel;

    @FXML
    private Label appNameLabel;

    @FXML
    private Label appVersionLabel;

    @FXML
    private Label javaVersionLabel;

    @FXML
    private WebView licenseArea;

    @FXML
    private WebView releaseNotesWebView;

    @FXML
    private TextArea thirdPartyLicensesArea;

    @FXML
    private TableView<PayloadDecoder> payloadDecodersTable;

    @FXML
    private TableColumn<PayloadDecoder, String> decoderNameColumn;

    @FXML
    private TableColumn<PayloadDecoder, String> decoderVersionColumn;

    @FXML
    private TableColumn<PayloadDecoder, String> decoderContentTypeColumn;

    @FXML
    private TableColumn<PayloadDecoder, String> decoderDescriptionColumn;

    @FXML
    private TableView<PayloadEditor> payloadEditorsTable;

    @FXML
    private TableColumn<PayloadDecoder, String> editorNameColumn;

    @FXML
    private TableColumn<PayloadDecoder, String> editorVersionColumn;

    @FXML
    private TableColumn<PayloadDecoder, String> editorDescriptionColumn;

    private final PayloadDecodersRegistry decodersAddOnRegistry;

    private final PayloadEditorsRegistry editorsAddOnRegistry;

    @Inject
    public AboutController(PayloadDecodersRegistry decodersAddOnRegistry, PayloadEditorsRegistry editorsAddOnRegistry) {
        this.decodersAddOnRegistry = decodersAddOnRegistry;
        this.editorsAddOnRegistry = editorsAddOnRegistry;
    }

    @FXML
    public void initialize() {
        // Editors are shown in the order that sorted() yields, not in the order they were
        // registered.
        payloadEditorsTable.setItems(editorsAddOnRegistry.getPayloadEditors()
                .sorted());
        // PropertyValueFactory looks up, by reflection on each row item, a nameProperty() method
        // or else a getName() getter; if neither exists the cells stay empty.
        editorNameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        editorVersionColumn.setCellValueFactory(new PropertyValueFactory<>("version"));
        editorDescriptionColumn.setCellValueFactory(new PropertyValueFactory<>("description"));
        // Widths are fractions of the table width: 0.4, 0.1 and 0.3 sum to 0.8, so a 500 px table
        // gives 200, 50 and 150 px and leaves 100 px unassigned.
        editorNameColumn.prefWidthProperty()
                .bind(payloadEditorsTable.widthProperty()
                        .multiply(0.4));
        editorVersionColumn.prefWidthProperty()
                .bind(payloadEditorsTable.widthProperty()
                        .multiply(0.1));
        editorDescriptionColumn.prefWidthProperty()
                .bind(payloadEditorsTable.widthProperty()
                        .multiply(0.3));

        if (AppInfo.isCommunityEdition()) {
        }

        payloadDecodersTable.setItems(decodersAddOnRegistry.getPayloadConverters()
                .sorted());
        decoderNameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        decoderVersionColumn.setCellValueFactory(new PropertyValueFactory<>("version"));
        decoderContentTypeColumn.setCellValueFactory(new PropertyValueFactory<>("contentType"));
        decoderDescriptionColumn.setCellValueFactory(new PropertyValueFactory<>("description"));
        // These four fractions sum to 1.05, so a 400 px table asks for 100, 40, 80 and 200 px,
        // which is 420 px in all.
        decoderNameColumn.prefWidthProperty()
                .bind(payloadDecodersTable.widthProperty()
                        .multiply(0.25));
        decoderVersionColumn.prefWidthProperty()
                .bind(payloadDecodersTable.widthProperty()
                        .multiply(0.1));
        decoderContentTypeColumn.prefWidthProperty()
                .bind(payloadDecodersTable.widthProperty()
                        .multiply(0.2));
        decoderDescriptionColumn.prefWidthProperty()
                .bind(payloadDecodersTable.widthProperty()
                        .multiply(0.5));

        appNameLabel.setText("MQTT.fx");
        appVersionLabel.setText(AppInfo.APPLICATION_VERSION);
        appCopyrightLabel.setText("(c) copyright 2014-2026 Example Company");
        // Both values are JVM system properties; if one is absent, %s prints it as null.
        javaVersionLabel.setText(
                String.format(
                        "Java Runtime Version %s (%sbit)",
                        System.getProperty("java.runtime.version"), System.getProperty("sun.arch.data.model")
                ));
        // Runs last, after the labels are set; the two web loads proceed asynchronously after
        // initialize returns.
        loadReleaseNotesToWebView();
        loadLicenseFileToTextArea();
        loadThirdPartyLicensesFileToTextArea();
    }

    private void loadReleaseNotesToWebView() {
        WebEngine engine = releaseNotesWebView.getEngine();
        // A null user data directory leaves WebEngine to pick its default location.
        engine.setUserDataDirectory(null);
        URL url = this.getClass()
                .getResource("/RELEASE_NOTES.html");
        // getResource returns null when the resource is not on the classpath; the view then stays
        // blank instead of failing.
        if (url != null) {
            engine.load(url.toExternalForm());
        }
    }

    /**
     * Loads the terms HTML into the licenseArea web view, using the same steps as the release
     * notes.
     */
    private void loadLicenseFileToTextArea() {
        WebEngine engine = licenseArea.getEngine();
        engine.setUserDataDirectory(null);
        URL url = this.getClass()
                .getResource("/licenses/zentevex_terms_and_conditions.html");
        if (url != null) {
            engine.load(url.toExternalForm());
        }
    }

    private void loadThirdPartyLicensesFileToTextArea() {
        // Try-with-resources closes the stream. The whole file is read as text in the platform
        // default charset, and on an IOException the error is logged and the area keeps its
        // previous text.
        try (InputStream in = this.getClass()
                    .getResourceAsStream("/licenses/THIRD-PARTY-NOTICES.txt")) {
            thirdPartyLicensesArea.setText(IOUtils.toString(in, Charset.defaultCharset()));
        } catch (IOException ex) {
            LOGGER.error(ex);
        }
    }

    @FXML
    public void onClose() {
        // The window is found through a node of this view, so this hides whichever window the view
        // is shown in.
        appCopyrightLabel.getScene()
                .getWindow()
                .hide();
    }

    @FXML
    public void onDonate() {
        try {
            // Desktop.browse hands the URI to the system's default browser; URI syntax and I/O
            // errors are only logged, so the user sees no message.
            Desktop.getDesktop()
                    .browse(new URI(
                            "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID"));
        } catch (URISyntaxException | IOException ex) {
            LOGGER.error(ex);
        }
    }

    @FXML
    public void openHomepage() {
        try {
            // Same pattern as onDonate, with the vendor homepage as the target.
            Desktop.getDesktop()
                    .browse(new URI("http://www.vendor.example"));
        } catch (URISyntaxException | IOException ex) {
            LOGGER.error(ex);
        }
    }

}
