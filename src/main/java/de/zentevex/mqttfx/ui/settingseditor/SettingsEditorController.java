/*
 * Connects the settings dialog's controls to the application model, mostly through bidirectional
 * property bindings, so each edit reaches the model at once and there is no separate save step.
 * Theme selection runs in both directions: the toggle group listener pushes the chosen Style into
 * the model, and a listener on the model's style calls handleSelectedStyle to reselect the
 * matching radio button. The custom stylesheet path gates the CUSTOM style, which is applied only
 * once isCustomCssFileValid accepts the path. The remaining handlers pick, create or open that
 * stylesheet, reset the font size and close the window.
 */
package de.zentevex.mqttfx.ui.settingseditor;

import de.jensd.shichimifx.dialog.Dialogs;
import de.jensd.shichimifx.utils.Desktop;
import de.jensd.shichimifx.utils.Shell;
import de.zentevex.mqttfx.configuration.OS;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.ui.theme.Style;
import de.zentevex.mqttfx.ui.theme.ThemeManager;
import de.zentevex.mqttfx.util.IOUtil;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.util.converter.NumberStringConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SettingsEditorController {

    private static final Logger LOGGER = LogManager.getLogger(SettingsEditorController.class);

    /**
     * FXMLLoader injects the bundle the view was loaded with; it supplies the file chooser title
     * and the alert header.
     */
    @FXML
    private ResourceBundle resources;

    @FXML
    private VBox rootPane;

    @FXML
    private TitledPane dynamicMessageFontSizeTitledPane;

    @FXML
    private Label fixedMessageFontSizePreviewLabel;

    @FXML
    private Slider fixedMessageFontSizeSlider;

    @FXML
    private RadioButton dynamicMessageFontSizeRadioButton;

    @FXML
    private RadioButton fixedMessageFontSizeRadioButton;

    @FXML
    private RadioButton useDefaultEditorRadioButton;

    @FXML
    private RadioButton useCustomScriptEditorRadioButton;

    @FXML
    private TitledPane fixedMessageFontSizeTitledPane;

    @FXML
    private TitledPane customScriptEditorTitledPane;

    @FXML
    private TextField customScriptEditorCommandTextField;

    @FXML
    private CheckBox detachedTabsAlwaysOnTopCheckBox;

    @FXML
    private CheckBox checkForUpdateOnAppCheckBox;

    @FXML
    private CheckBox sysTopicsSubscriptionsEnabledCheckBox;

    @FXML
    private CheckBox clearMessageBufferOnDisconnectCheckBox;

    @FXML
    private CheckBox clearMessageBufferOnUnsubscribeCheckBox;

    @FXML
    private TextField loggingConsoleMaxCharsTextField;

    @FXML
    private TextField scriptingConsoleMaxCharsTextField;

    @FXML
    private TextField receivedMessagesBufferSizeTextField;

    @FXML
    private TextField topicMessagesBufferSizeTextField;

    @FXML
    private TitledPane lightThemeTitledPane;

    @FXML
    private TitledPane darkThemeTitledPane;

    @FXML
    private TitledPane customThemeTitledPane;

    @FXML
    private RadioButton lightThemeRadioButton;

    @FXML
    private RadioButton darkThemeRadioButton;

    @FXML
    private RadioButton customThemeRadioButton;

    /**
     * Holds the three theme radio buttons; the selected toggle's user data is the Style written to
     * the model.
     */
    @FXML
    private ToggleGroup themeSelectionGroup;

    @FXML
    private TextField customStyleCssFileTextField;

    @FXML
    private Button editCustomCssButton;

    /**
     * Every bound setting is read from and written to this model; initialize dereferences it, so
     * it must be injected before FXMLLoader calls initialize.
     */
    @Inject
    private MqttFXAppModel mqttFXAppModel;

    @Inject
    private MqttFXClientModel mqttFXClientModel;

    @FXML
    public void initialize() {

        // General

        detachedTabsAlwaysOnTopCheckBox.selectedProperty().bindBidirectional(mqttFXAppModel.detachedTabsAlwaysOnTopProperty());

        // Apperanace

        dynamicMessageFontSizeTitledPane.expandedProperty().bind(dynamicMessageFontSizeRadioButton.selectedProperty());
        // One-way binds make each pane's expanded state follow its radio button, so choosing a
        // mode opens only its own pane.
        fixedMessageFontSizeTitledPane.expandedProperty().bind(fixedMessageFontSizeRadioButton.selectedProperty());
        customScriptEditorTitledPane.expandedProperty().bind(useCustomScriptEditorRadioButton.selectedProperty());

        // Only the dynamic radio is bound to the model flag; the fixed radio receives the inverse
        // once here so the pair starts consistent, e.g. a false flag selects the fixed radio.
        dynamicMessageFontSizeRadioButton.selectedProperty().bindBidirectional(mqttFXAppModel.dynamicMessageBodyFontSizeProperty());
        fixedMessageFontSizeRadioButton.setSelected(!mqttFXAppModel.isDynamicMessageBodyFontSize());
        fixedMessageFontSizeSlider.valueProperty().bindBidirectional(mqttFXAppModel.messageBodyFontSizeProperty());

        // The same pattern as the font mode: the custom-editor radio is bound, and the
        // default-editor radio is set once to the inverse.
        useCustomScriptEditorRadioButton.selectedProperty().bindBidirectional(mqttFXAppModel.useCustomScriptEditorProperty());
        useDefaultEditorRadioButton.setSelected(!mqttFXAppModel.isUseCustomScriptEditor());
        customScriptEditorCommandTextField.textProperty().bindBidirectional(mqttFXAppModel.customScriptEditorCommandProperty());

        // Copies the model's font size into the slider whenever the model changes it, in addition
        // to the bidirectional binding above.
        mqttFXAppModel.messageBodyFontSizeProperty().addListener((observable, oldValue, newValue) -> fixedMessageFontSizeSlider.setValue(mqttFXAppModel.getMessageBodyFontSize()));
        // For example, a slider value of 1.5 gives the style "-fx-font-size:1.5em;". The listener
        // fires only on later changes, so the value present at startup is not applied to the label
        // here.
        fixedMessageFontSizeSlider.valueProperty().addListener((observable, oldValue, newValue) -> fixedMessageFontSizePreviewLabel.setStyle("-fx-font-size:" + newValue.doubleValue() + "em;"));

        // Application

        checkForUpdateOnAppCheckBox.selectedProperty().bindBidirectional(mqttFXAppModel.checkForUpdatesOnAppStartProperty());

        // Client defaults

        sysTopicsSubscriptionsEnabledCheckBox.selectedProperty().bindBidirectional(mqttFXAppModel.sysTopicsSubscritionsEnabledProperty());
        clearMessageBufferOnDisconnectCheckBox.selectedProperty().bindBidirectional(mqttFXAppModel.clearMessageBufferOnDisconnectProperty());
        clearMessageBufferOnUnsubscribeCheckBox.selectedProperty().bindBidirectional(mqttFXAppModel.clearMessageBufferOnUnsubscribeProperty());

        // The pattern "#" formats without grouping or fraction digits, so 2500 shows as "2500".
        // Integer-only parsing keeps the whole part, so "2500.7" becomes 2500. One converter
        // serves all four fields.
        NumberFormat format = new DecimalFormat("#");
        format.setParseIntegerOnly(true);
        var numberStringConverter = new NumberStringConverter(format);

        loggingConsoleMaxCharsTextField.textProperty().bindBidirectional(mqttFXAppModel.loggingConsoleMaxCharsProperty(), numberStringConverter);
        scriptingConsoleMaxCharsTextField.textProperty().bindBidirectional(mqttFXAppModel.scriptingConsoleMaxCharsProperty(), numberStringConverter);
        receivedMessagesBufferSizeTextField.textProperty().bindBidirectional(mqttFXAppModel.receivedMessagesBufferSizeProperty(), numberStringConverter);
        topicMessagesBufferSizeTextField.textProperty().bindBidirectional(mqttFXAppModel.topicMessagesBufferSizeProperty(), numberStringConverter);

        // Theme Selection

        lightThemeTitledPane.expandedProperty().bind(lightThemeRadioButton.selectedProperty());
        darkThemeTitledPane.expandedProperty().bind(darkThemeRadioButton.selectedProperty());
        customThemeTitledPane.expandedProperty().bind(customThemeRadioButton.selectedProperty());

        lightThemeTitledPane.expandedProperty().bind(lightThemeRadioButton.selectedProperty());
        darkThemeTitledPane.expandedProperty().bind(darkThemeRadioButton.selectedProperty());
        customThemeTitledPane.expandedProperty().bind(customThemeRadioButton.selectedProperty());

        // Each theme radio button carries its style as user data
        customThemeRadioButton.setUserData(Style.CUSTOM);
        // These three values are the only user data in the group, which the cast in the listener
        // below relies on.
        lightThemeRadioButton.setUserData(Style.LIGHT);
        darkThemeRadioButton.setUserData(Style.DARK);

        // A null toggle means nothing is selected, and the model is left unchanged. If CUSTOM is
        // chosen while the stored CSS path is blank or missing, the radio stays selected but the
        // model keeps its previous style until a valid path arrives through the listener further
        // down.
        themeSelectionGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {

            if (newToggle == null) {
                return;
            }

            Style selectedStyle = (Style) newToggle.getUserData();

            // If the custom style is selected, we also make sure that there is a stylesheet file prepared
            if (selectedStyle == Style.CUSTOM && !isCustomCssFileValid(mqttFXAppModel.getCustomStyleCssFile())) {
                return;
            }

            // This triggers the style listener, which selects the same toggle again; that causes
            // no further selection change, so the two listeners do not loop.
            mqttFXAppModel.setStyle(selectedStyle);
        });

        // The externally bindable style property changed member. This might be used from outside this class, so we need to keep the
        // GUI elements updated.
        mqttFXAppModel.styleProperty().addListener((observable, oldValue, newValue) -> handleSelectedStyle());

        // Handle the style once during initialization
        handleSelectedStyle();

        // This binding is set after the initial handleSelectedStyle call, and a path set later is
        // picked up by the listener below.
        customStyleCssFileTextField.textProperty().bindBidirectional(mqttFXAppModel.customStyleCssFileProperty());

        // Disable edit button in case of an not set css file name
        editCustomCssButton.disableProperty().bind(customStyleCssFileTextField.textProperty().isEmpty());

        // In case a new file is assigned to the css file name, set it as select style directly, if selected.
        mqttFXAppModel.customStyleCssFileProperty().addListener((observable, oldValue, newValue) -> {
            // Applies CUSTOM once a valid file is assigned while the custom radio is already
            // selected, which completes a selection that was held back earlier for lack of a file.
            if (customThemeRadioButton.isSelected() && isCustomCssFileValid(newValue)) {
                mqttFXAppModel.setStyle(Style.CUSTOM);
            }
        });
    }

    /**
     * Validates the given file-path to a custom css file.
     *
     * @param path The full file name for validation.
     * @return true it the checked custom css file is valid, otherwise false.
     */
    private boolean isCustomCssFileValid(String path) {
        // Rejects null, empty or whitespace-only paths such as "   ", and paths that do not exist.
        // An existing directory also passes.
        return path != null && !path.isBlank() && new File(path).exists();
    }

    /**
     * Maps the model's style onto the radio buttons, with any other Style value falling back to
     * light. A null style would throw NullPointerException at the switch. Selecting a toggle fires
     * the group listener, which writes the same style back.
     */
    private void handleSelectedStyle() {

        switch (mqttFXAppModel.getStyle()) {

            case LIGHT:
                themeSelectionGroup.selectToggle(lightThemeRadioButton);
                break;
            case DARK:
                themeSelectionGroup.selectToggle(darkThemeRadioButton);
                break;
            case CUSTOM:
                themeSelectionGroup.selectToggle(customThemeRadioButton);
                break;
            default:
                themeSelectionGroup.selectToggle(lightThemeRadioButton);
                break;
        }

    }

    @FXML
    public void onSelectCustomCssFilePath() {

        LOGGER.info("onSelectCustomCssFilePath(): Attempt to select customCssFilePath.");

        Path initialPath = Paths.get(mqttFXAppModel.getLastChoosenDirectory());

        // With NOFOLLOW_LINKS a symbolic link is checked itself, so a link whose target is gone
        // still counts as existing. Only a truly absent path falls back to the home directory.
        if (Files.notExists(initialPath, LinkOption.NOFOLLOW_LINKS)) {
            initialPath = Paths.get(System.getProperty("user.home"));
        }

        // The result is empty when the user cancels the chooser.
        Optional<File> selectedFile = IOUtil.selectOpenLocation(resources.getString("importassistant.profiles.filechooser.title"), rootPane.getScene().getWindow(), initialPath);

        if (selectedFile.isPresent()) {

            String absolutePath = selectedFile.get().getAbsolutePath();

            // Cuts at the last separator to get the parent directory, e.g. "/home/u/styles/my.css"
            // gives "/home/u/styles". The next chooser then opens there.
            String filePath = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));

            mqttFXAppModel.setLastChoosenDirectory(filePath);

            // Setting the path also updates the bound text field and fires the listener that may
            // apply CUSTOM.
            mqttFXAppModel.setCustomStyleCssFile(absolutePath);
        } else {
            LOGGER.info("onSelectCustomCssFilePath(): cancelled.");
        }

    }

    @FXML
    public void onEditCustomCssTemplate() {
        LOGGER.info("onOpenCustomCssTemplate()");

        Path customCss = Paths.get(mqttFXAppModel.getCustomStyleCssFile());

        if (customCss != null) {
            // Only an existing file is opened. The custom-editor setting decides between running
            // the user's command through the shell and the desktop's default editor.
            if (customCss.toFile().exists()) {
                if (mqttFXAppModel.isUseCustomScriptEditor()) {
                    try {
                        LOGGER.info(String.format("Attempt to edit: %s with custom editor command: %s", customCss.toFile(), mqttFXAppModel.getCustomScriptEditorCommand()));
                        // The command line is built from the configured editor command and the
                        // file's absolute path. An IOException from launching it is logged and
                        // shown in an exception dialog.
                        Shell.execute(
                                Shell.prepareOpenFileLine(mqttFXAppModel.getCustomScriptEditorCommand(),
                                        customCss.toFile().getAbsolutePath()));
                    } catch (IOException ex) {
                        LOGGER.error("File doesn't exist", ex.getMessage());
                        Dialogs.showException(ex);
                    }
                } else {
                    LOGGER.info("Attempt to edit with default editor: " + customCss.toFile());
                    Desktop.edit(customCss.toFile().getAbsolutePath());
                }
            } else {
                LOGGER.error("File doesn't exist: " + customCss.toFile());
            }
        }
    }

    @FXML
    public void onCreateCustomCssTemplate() {

        LOGGER.info("onCreateCustomCssTemplate()");

        // The template goes into a fixed "MQTT-FX/styles" folder under the system's local
        // application data path.
        String targetDir = Paths.get(OS.getSystemLocalAppDataPath(), "MQTT-FX", "styles").toString();

        LOGGER.info("onCreateCustomCssTemplate(): creating custom css template at: " + targetDir);

        ThemeManager.get().createCustomCssResourceTemplate(targetDir);

        // The alert reports the folder, not a file name, after the template has been written.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(editCustomCssButton.getScene().getWindow());
        alert.setHeaderText(resources.getString("settings.editor.dialog.header.CustomCSSCreated"));
        alert.setContentText(targetDir);
        alert.initOwner(mqttFXAppModel.getPrimaryStage());
        alert.showAndWait();

        // Makes the next custom CSS file chooser start in the template folder.
        mqttFXAppModel.setLastChoosenDirectory(targetDir);

    }

    @FXML
    public void onDefaultMessageFontSize() {
        LOGGER.info("onDefaultMessageFontSize()");
        // Through the slider's binding this also sets the model's font size to 1.0 and the preview
        // to "1.0em".
        fixedMessageFontSizeSlider.setValue(1.0d);
    }

    // Actions

    @FXML
    public void onOk() {
        // Changes have already reached the model through the bindings, so OK has nothing to commit
        // and just closes like Cancel.
        onCancel();
    }

    @FXML
    public void onCancel() {
        // Cancel only hides the window and does not revert edits already written to the model.
        rootPane.getScene().getWindow().hide();
    }

    @FXML
    public void onClearMessagesHistory() {
        // Delegates to the client model, which holds the message history.
        mqttFXClientModel.clearMessagesHistory();
    }
}
