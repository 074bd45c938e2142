/*
 * Drives the connection profile editor window: it lists the stored profiles, loads one into a
 * large form, tracks whether the form differs from the stored profile, and writes the form back on
 * Apply. Selecting a profile, in the list or through the client model, runs setConnectionProfile.
 * That method keeps the stored instance as the original and a duplicate as the working copy that
 * holds topic history edits. Every watched control feeds one listener that calls checkDirty, which
 * rebuilds a profile with getConnectionProfile and compares it with the original by equals.
 * onApply writes the form straight into the original instance, saves the configuration through the
 * app model and hands the profile back to the client model. initialize must run first, as it
 * builds the bindings, validators and listeners the other methods rely on.
 */
package de.zentevex.mqttfx.ui.profileeditor;

import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.utils.FontAwesomeIconFactory;
import de.jensd.shichimifx.utils.SimpleInputConstraints;
import de.zentevex.mqttfx.client.MqttVersion;
import de.zentevex.mqttfx.configuration.AppInfo;
import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.configuration.ConnectionOptions;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.configuration.GoogleCloudIotOptions;
import de.zentevex.mqttfx.configuration.HiveMQCloudSettings;
import de.zentevex.mqttfx.configuration.KeyStoreType;
import de.zentevex.mqttfx.configuration.ProfileType;
import de.zentevex.mqttfx.entities.ConnectionProfileNameComparator;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.util.GoogleCloudIotUtils;
import de.zentevex.mqttfx.util.IOUtil;
import de.zentevex.mqttfx.util.Interval;
import de.zentevex.mqttfx.validators.NotEmptyIfTrueValidatorFX;

import jakarta.inject.Inject;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import javax.validation.ConstraintViolation;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;

public class ConnectionProfilesEditorController {


    /**
     * The logos are loaded once from classpath resources when the controller is built. The profile
     * type listener in initialize swaps them into the two image views.
     */
    private final Image gcpLogo = new Image("/images/gcp_logo.png");
    private final Image mqttLogo = new Image("/images/mqttorg_logo.png");
    private final Image hivemqCloudLogo = new Image("/images/hivemq_cloud_logo.png");
    @FXML
    private VBox rootPane;
    /**
     * Injected by the FXML loader; the file chooser titles are looked up in it by key.
     */
    @FXML
    private ResourceBundle resources;
    @FXML
    private ListView<ConnectionProfile> connectionProfilesListView;
    @FXML
    private TextField clientIdField;
    @FXML
    private TextField connectionTimeoutField;
    @FXML
    private TextField keepAliveIntervalField;
    @FXML
    private CheckBox cleanSessionCheckBox;
    @FXML
    private CheckBox cleanStartCheckBox;
    @FXML
    private TextField sessionExpiryIntervalField;
    /**
     * Offers preset Interval values. Picking one writes its seconds into
     * sessionExpiryIntervalField, and that field is what onApply and getConnectionProfile read, so
     * the combo box itself is never saved.
     */
    @FXML
    private ComboBox<Interval> sessionExpiryIntervalComboBox;
    @FXML
    private CheckBox useSimpleAuthCheckBox;
    @FXML
    private CheckBox trustAllHostnamesCheckBox;
    @FXML
    private GridPane simpleAuthPane;
    @FXML
    private TextField userNameField;
    @FXML
    private PasswordField passwordField;
    @FXML
    private CheckBox useLWTCheckBox;
    @FXML
    private GridPane lwtPane;
    /**
     * Holds QoS values as strings. onApply and getConnectionProfile turn the selection into an int
     * with Integer.parseInt, and setConnectionProfile sets it back with String.valueOf.
     */
    @FXML
    private ChoiceBox<String> lwtQosChoiceBox;
    @FXML
    private CheckBox lwtRetainedCheckBox;
    @FXML
    private TextField lastWillField;
    @FXML
    private CheckBox useProxyCheckBox;
    @FXML
    private TextField httpProxyHostField;
    @FXML
    private TextField httpProxyPortField;
    @FXML
    private TextField httpsProxyHostField;
    @FXML
    private TextField httpsProxyPortField;
    @FXML
    private TextField proxyUserField;
    @FXML
    private TextField proxyPasswordField;
    @FXML
    private TextField httpProxyHeaderUserAgentField;
    @FXML
    private TextArea testamentArea;
    @FXML
    private GridPane certificatesPane;
    @FXML
    private VBox proxySettingsPane;
    /**
     * The five TLS mode radio buttons from here on get the indices 0 to 4 as user data in
     * initialize, and each index picks the tab of tlsSettingsTabPane to show.
     */
    @FXML
    private RadioButton serverSignedRadioButton;
    @FXML
    private RadioButton selfCreatedCARadioButton;
    @FXML
    private RadioButton trustedKeystoreRadioButton;
    @FXML
    private RadioButton certificatesRadioButton;
    @FXML
    private RadioButton keystoresRadioButton;
    /**
     * Its selection expands httpsProxyTitledPane through a binding in initialize and is saved as
     * the use-HTTPS-proxy flag.
     */
    @FXML
    private RadioButton httpsProxyRadioButton;


    @FXML
    private TextField caFileTextField;

    @FXML
    private TextField selfCreatedCAFileField;

    @FXML
    private TextField clientKeyFileTextField;
    @FXML
    private TextField clientCertificateFileTextField;
    @FXML
    private PasswordField clientKeyPasswordField;
    @FXML
    private CheckBox certificateFilesPemFormatCheckbox;

    /**
     * Belongs to the trusted keystore TLS mode and is filled by onSelectTrustedKeystore.
     * trustedKeystoreFileField below belongs to the keystores mode and is filled by
     * onSelectTrustManagerKeystore.
     */
    @FXML
    private TextField trustedKeystoreOnlyFileField;
    @FXML
    private PasswordField trustedKeystoreOnlyPasswordField;
    @FXML
    private TextField trustedKeystoreFileField;
    @FXML
    private PasswordField trustedKeystorePasswordField;
    @FXML
    private TextField clientKeystoreFileField;
    @FXML
    private PasswordField clientKeystorePasswordField;
    @FXML
    private PasswordField clientKeyPairPasswordField;
    @FXML
    private TextField profileNameField;
    @FXML
    private TextField brokerPortField;
    @FXML
    private TextField brokerAddressField;
    @FXML
    private Pane connectionProfilePane;
    @FXML
    private CheckBox enableSSLTLSCheckBox;
    @FXML
    private VBox ssltlsSettingsPane;
    @FXML
    private TitledPane httpsProxyTitledPane;
    @FXML
    private Button newProfileButton;
    @FXML
    private Button deleteProfileButton;
    @FXML
    private Button applyButton;
    @FXML
    private Button okButton;
    @FXML
    private Button revertButton;
    @FXML
    private Button clearSubscriptionTopicsHistoryButton;
    @FXML
    private Button clearPublishTopicsHistoryButton;
    @FXML
    private ComboBox<String> mqttVersionComboBox;
    @FXML
    private CheckBox mqttVersionUseDefaultCheckBox;
    @FXML
    private ComboBox<String> ssltlsProtocolComboBox;
    @FXML
    private ComboBox<String> keyAlgorithmComboBox;
    @FXML
    private CheckBox autoReconnectCheckBox;
    @FXML
    private TextField maxInflightTextField;
    @FXML
    private TextField gcpProjectIdField;
    @FXML
    private TextField gciotRegistryIdField;
    @FXML
    private TextField gciotDeviceIdField;
    @FXML
    private TextField gciotPrivateKeyFileField;
    @FXML
    private ComboBox<String> gciotAlgorithmComboBox;
    @FXML
    private ComboBox<String> gcpCloudRegionComboBox;
    @FXML
    private TextField gciotMqttBridgeHostnameField;
    @FXML
    private ComboBox<Integer> gciotMqttBridgePortComboBox;
    @FXML
    private ComboBox<ProfileType> profileTypeComboBox;
    @FXML
    private VBox gcpSettingsPane;
    @FXML
    private TabPane profileSettingsTabPane;
    @FXML
    private Tab googleCloudIoTSettingsTab;
    @FXML
    private Tab mqttBrokerSettingTab;
    @FXML
    private Tab hiveMQSettingTab;
    @FXML
    private TextField hivemqCloudBrokerAddressField;
    @FXML
    private TextField hivemqCloudUsernameField;
    @FXML
    private TextField hivemqCloudPasswordField;
    @FXML
    private TextField hivemqCloudClientIdField;
    @FXML
    private ImageView profileTypeLogoImageView;
    @FXML
    private ImageView hivemqCloudLogoImageView;
    @FXML
    private ComboBox<String> hivemqCloudMqttVersionComboBox;
    @FXML
    private CheckBox hivemqCloudMqttVersionUseDefaultCheckBox;
    @FXML
    private CheckBox sessionExpiryIntervalCheckBox;
    @FXML
    private TabPane tlsSettingsTabPane;
    @FXML
    private ToggleGroup tlsTypeGroup;
    @FXML
    private ToggleGroup caCertificateKeyStoreTypeGroup;
    @FXML
    private RadioButton caCertificateKeyStoreTypeJKSRadioButton;
    @FXML
    private RadioButton caCertificateKeyStoreTypePKCS12RadioButton;
    @FXML
    private ToggleGroup certificatesKeyStoreTypeGroup;
    @FXML
    private RadioButton certificatesKeyStoreTypeJKSRadioButton;
    @FXML
    private RadioButton certificatesKeyStoreTypePKCS12RadioButton;
    @FXML
    private TabPane mqttSettingsTabPane;
    @FXML
    private Tab mqttGeneralSettingsTab;
    @FXML
    private Tab mqttUserCredentialsTab;
    @FXML
    private Tab mqttTlsSettingsTab;
    @FXML
    private Tab mqttLwtTab;
    @FXML
    private Tab mqttProxySettingsTab;

    /**
     * The working copy made by dublicate in setConnectionProfile; topic history edits go here.
     * onClear sets it to null, which disables connectionProfilePane through the binding in
     * initialize. It is created lazily by connectionProfileProperty().
     */
    private ObjectProperty<ConnectionProfile> connectionProfileProperty;
    /**
     * The profile instance held in the app model's list. onApply writes the form values into this
     * very object before saving, and onRevert reloads the form from it.
     */
    private ObjectProperty<ConnectionProfile> originalConnectionProfileProperty;
    /**
     * True while the form differs from the original profile, as computed by checkDirty;
     * revertButton is enabled only while it is true.
     */
    private BooleanProperty dirtyProperty;
    /**
     * Shared application state used here: the profile list, the choice lists for the combo boxes,
     * the last chosen directory and saving of the configuration.
     */
    @Inject
    private MqttFXAppModel appModel;
    /**
     * Holds the profile the client side works with. Its profile property and this editor's list
     * selection drive each other, and it performs the clearing of the subscription topic history.
     */
    @Inject
    private MqttFXClientModel clientModel;
    /**
     * Decorates fields that fail validation; the validators themselves are registered in
     * installValidationSupport.
     */
    private ValidationSupport validationSupport;

    @FXML
    public void initialize() {

        // In the community edition, the TLS, last will and proxy tabs and the two cloud profile
        // tabs are taken out of their tab panes, leaving only the broker and basic MQTT settings.
        if (AppInfo.isCommunityEdition()) {
            mqttSettingsTabPane.getTabs().remove(this.mqttTlsSettingsTab);
            mqttSettingsTabPane.getTabs().remove(this.mqttLwtTab);
            mqttSettingsTabPane.getTabs().remove(this.mqttProxySettingsTab);
            profileSettingsTabPane.getTabs().remove(this.googleCloudIoTSettingsTab);
            profileSettingsTabPane.getTabs().remove(this.hiveMQSettingTab);

        }


        // The key store type toggles carry the enum constant, so saving can read the type from the
        // selected toggle without checking which button it is.
        caCertificateKeyStoreTypeJKSRadioButton.setUserData(KeyStoreType.JKS);
        caCertificateKeyStoreTypePKCS12RadioButton.setUserData(KeyStoreType.PKCS12);
        certificatesKeyStoreTypeJKSRadioButton.setUserData(KeyStoreType.JKS);
        certificatesKeyStoreTypePKCS12RadioButton.setUserData(KeyStoreType.PKCS12);

        // These indices are tab positions in tlsSettingsTabPane. For example, selecting
        // certificatesRadioButton (user data 3) selects the fourth tab, so reordering those tabs
        // requires changing these numbers.
        serverSignedRadioButton.setUserData(0);
        selfCreatedCARadioButton.setUserData(1);
        trustedKeystoreRadioButton.setUserData(2);
        certificatesRadioButton.setUserData(3);
        keystoresRadioButton.setUserData(4);
        // The null check skips the moment the group has no selected toggle, for example when
        // onClear sets the selected button to false before selecting another.
        tlsTypeGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                tlsSettingsTabPane.getSelectionModel().select((int) newValue.getUserData());
            }
        });

        // The community edition fixes the type to MQTT_BROKER and disables the choice. This select
        // runs before the type listener is added below, so it does not rebuild the settings tabs.
        if (AppInfo.isCommunityEdition()) {
            profileTypeComboBox.getItems().setAll(ProfileType.MQTT_BROKER);
            profileTypeComboBox.getSelectionModel().select(ProfileType.MQTT_BROKER);
            profileTypeComboBox.setDisable(true);
        } else {
            profileTypeComboBox.getItems().setAll(ProfileType.values());
        }

        // Rebuilds profileSettingsTabPane so it holds only the tab for the chosen type, and sets
        // the matching logo. For HIVEMQ_CLOUD the main logo is cleared and the logo goes into that
        // tab's own image view. The switch needs a non-null type; onClear always selects
        // MQTT_BROKER.
        profileTypeComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            profileSettingsTabPane.getTabs().clear();
            switch (newValue) {
                case MQTT_BROKER:
                    profileSettingsTabPane.getTabs().add(mqttBrokerSettingTab);
                    profileTypeLogoImageView.setImage(mqttLogo);
                    break;
                case GOOGLE_CLOUD_IOT:
                    profileSettingsTabPane.getTabs().add(googleCloudIoTSettingsTab);
                    profileTypeLogoImageView.setImage(gcpLogo);
                    break;
                case HIVEMQ_CLOUD:
                    profileSettingsTabPane.getTabs().add(hiveMQSettingTab);
                    profileTypeLogoImageView.setImage(null);
                    hivemqCloudLogoImageView.setImage(hivemqCloudLogo);
                    break;
            }

        });


        validationSupport = new ValidationSupport();

        // The text is emptied so the buttons show only the icons set below.
        newProfileButton.setText("");
        deleteProfileButton.setText("");

        // get the glyphs factory
        GlyphsFactory gf = FontAwesomeIconFactory.get();

        // new profile / delete profile buttons
        gf.setIcon(newProfileButton, FontAwesomeIcon.PLUS, "1.5em");
        gf.setIcon(deleteProfileButton, FontAwesomeIcon.MINUS, "1.5em");

        // association of model combo boxes to the available lists in the model
        ssltlsProtocolComboBox.setItems(this.appModel.getSslTlsProtocols());
        keyAlgorithmComboBox.setItems(this.appModel.getKeyAlgorithms());
        mqttVersionComboBox.setItems(this.appModel.getMQTTVersions());

        // MQTT 3.1 and 3.1.1 enable the clean session flag; any other version string enables clean
        // start and the session expiry field instead. A null selection, as left by onClear,
        // changes nothing. sessionExpiryIntervalCheckBox and setConnectionProfile also set the
        // expiry field's disabled state, so whichever runs last decides it.
        mqttVersionComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                if (newValue.equals(MqttVersion.MQTT_3_1.toString())
                        || newValue.equals(MqttVersion.MQTT_3_1_1.toString())) {
                    cleanSessionCheckBox.setDisable(false);
                    cleanStartCheckBox.setDisable(true);
                    sessionExpiryIntervalField.setDisable(true);
                } else {
                    cleanSessionCheckBox.setDisable(true);
                    cleanStartCheckBox.setDisable(false);
                    sessionExpiryIntervalField.setDisable(false);
                }
            }
        });

        // Selecting the default after the listener is in place makes the clean session and expiry
        // controls match the default version from the start.
        mqttVersionComboBox.getSelectionModel().select(AppResources.DEFAULT_MQTT_VERSION.toString());
        // While the use-default box is ticked, the version combo box is disabled and, through the
        // listener below, set back to the default version. Unticking leaves the current choice as
        // it is.
        mqttVersionComboBox.disableProperty().bind(mqttVersionUseDefaultCheckBox.selectedProperty());
        mqttVersionUseDefaultCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                if (newValue.equals(true)) {
                    mqttVersionComboBox.getSelectionModel().select(AppResources.DEFAULT_MQTT_VERSION.toString());
                }
            }
        });

        // Ticked means a custom expiry typed into the field; unticked means a preset picked from
        // the combo box. Going back to presets copies the current preset's seconds into the field,
        // since the field is what gets saved.
        sessionExpiryIntervalCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                sessionExpiryIntervalField.setDisable(!newValue);
                sessionExpiryIntervalComboBox.setDisable(newValue);
                if (newValue.equals(false) && sessionExpiryIntervalComboBox.getValue() != null) {
                    sessionExpiryIntervalField.setText(Long.toString(sessionExpiryIntervalComboBox.getValue().getSeconds()));
                }
            }
        });
        // Starts in preset mode, which matches the unticked custom box.
        sessionExpiryIntervalField.setDisable(true);
        sessionExpiryIntervalComboBox.setDisable(false);
        sessionExpiryIntervalComboBox.getItems().addAll(Interval.values());
        // ComboBox fires its action when its value changes, so setConnectionProfile's setValue
        // also runs this and writes the preset's seconds, which equal the stored value the preset
        // was found from. A null interval, set when no preset matches, leaves the field alone.
        sessionExpiryIntervalComboBox.setOnAction((event) -> {
            Interval interval = sessionExpiryIntervalComboBox.getValue();
            if (interval != null) {
                sessionExpiryIntervalField.setText(Long.toString(interval.getSeconds()));
            }
        });

        sessionExpiryIntervalField.textProperty().addListener((observable, oldValue, newValue) -> {
        });

        // The cloud version box shares the app model's version list and, like the broker one, is
        // disabled while its use-default box is ticked. Unlike the broker one, ticking does not
        // reselect a version here.
        hivemqCloudMqttVersionComboBox.setItems(this.appModel.getMQTTVersions());
        hivemqCloudMqttVersionComboBox.disableProperty().bind(hivemqCloudMqttVersionUseDefaultCheckBox.selectedProperty());

        // disable the profile pane if no profile is being edited
        connectionProfilePane.disableProperty().bind(connectionProfileProperty().isNull());

        // bind the items of the profile list view to the profile collection in the application model
        FilteredList<ConnectionProfile> filteredConnectionProfiles = new FilteredList<>(appModel.getConnectionProfiles(), profile -> true);
        // The filter accepts every profile, and the sorted view orders them with
        // ConnectionProfileNameComparator. Because both are views over the app model list, adding
        // or removing a profile there updates the list view without further code.
        SortedList<ConnectionProfile> sortedConnectionProfiles = new SortedList<>(filteredConnectionProfiles, new ConnectionProfileNameComparator());
        // The items-property listener added further down reacts only when setItems replaces the
        // list, not when profiles are added or removed. It is added after this call, so it does
        // not run for this call.
        connectionProfilesListView.setItems(sortedConnectionProfiles);
        // Cells are built by the inner ConnectionProfileCell, which shows each profile by its
        // name.
        connectionProfilesListView.setCellFactory((ListView<ConnectionProfile> listView) -> new ConnectionProfileCell());

        // display the profile clicked in the list view
        connectionProfilesListView.setOnMouseClicked((MouseEvent event) -> setConnectionProfile(connectionProfilesListView.getSelectionModel().getSelectedItem()));
        // Every selection change, including a clear to null, is handed to the client model, whose
        // profile listener then calls setConnectionProfile. setConnectionProfile itself clears and
        // then reselects the list, so this listener also runs while a profile is loading. The
        // mouse click handler above loads the selected item directly, so a click that leaves
        // nothing selected passes null and clears the form.
        connectionProfilesListView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ConnectionProfile>() {
            @Override
            public void changed(ObservableValue<? extends ConnectionProfile> observable, ConnectionProfile oldValue, ConnectionProfile newValue) {
                ConnectionProfilesEditorController.this.clientModel.setConnectionProfile(newValue);
            }
        });

        // select the first profile in the list view whenever its items are replaced
        connectionProfilesListView.itemsProperty().addListener(observable -> connectionProfilesListView.getSelectionModel().selectFirst());

        // display the profile selected in the client model for editing
        clientModel.connectionProfileProperty().addListener((observable, oldValue, newValue) -> setConnectionProfile(newValue));

        // listener for when the list of recently published topics is changed so the 'clear publish topics' button is only active if there are any topics
        clientModel.getRecentPublishTopics().addListener((ListChangeListener) c -> clearPublishTopicsHistoryButton.setDisable(c.getList().isEmpty()));

        // listener for when the list of recently subscribed topics is changed so the 'clear subscription topics' button is only active if there are any topics
        clientModel.getRecentSubscribedTopics().addListener((ListChangeListener) c -> clearSubscriptionTopicsHistoryButton.setDisable(c.getList().isEmpty()));

        // bind the simple authentication pane to the respective check box so it is only enabled if the check box is selected
        simpleAuthPane.disableProperty().bind(useSimpleAuthCheckBox.selectedProperty().not());

        // bind the last will and testament pane to the respective check box so it is only enabled if the check box is selected
        lwtPane.disableProperty().bind(useLWTCheckBox.selectedProperty().not());

        // bind the SSL / TLS settings pane to the respective check box so it is only enabled if the check box is selected
        ssltlsSettingsPane.disableProperty().bind(enableSSLTLSCheckBox.selectedProperty().not());

        // bind the HTTPS proxy settings title pane to the respective radio button so it is only expanded if the radio button is selected
        httpsProxyTitledPane.expandedProperty().bind(httpsProxyRadioButton.selectedProperty());

        // bind the proxy settings pane to the respective check box so it is only enabled if the check box is selected
        proxySettingsPane.disableProperty().bind(useProxyCheckBox.selectedProperty().not());

        // bind the delete button to whether a profile is selected in the list of profiles
        deleteProfileButton.disableProperty().bind(connectionProfilesListView.getSelectionModel().selectedItemProperty().isNull());

        // Google Cloud IoT settings pane

        gciotAlgorithmComboBox.setItems(GoogleCloudIotUtils.algorithms());
        // The algorithm and region choices come from GoogleCloudIotUtils and are shared by every
        // profile type.
        gcpCloudRegionComboBox.setItems(GoogleCloudIotUtils.cloudRegions());

        // These are the initial texts of the Google Cloud IoT fields. onClear and
        // setConnectionProfile replace them as soon as a profile is cleared or loaded.
        gcpProjectIdField.setText("ENTER-YOUR-IOT-PROJECT-ID");
        gciotRegistryIdField.setText("ENTER-YOUR-REGISTRY-ID");
        gciotDeviceIdField.setText("ENTER-YOUR-DEVICE-ID");
        gciotPrivateKeyFileField.setText("rsa_private_pkcs8");

        gciotAlgorithmComboBox.getSelectionModel().select("RS256");
        gcpCloudRegionComboBox.getSelectionModel().select("us-central1");
        gciotMqttBridgeHostnameField.setText("mqtt.googleapis.com");
        gciotMqttBridgePortComboBox.getItems().addAll(GoogleCloudIotUtils.mqttBridgePorts());
        // The first port from GoogleCloudIotUtils.mqttBridgePorts() is the initial choice, while
        // onClear selects GoogleCloudIotUtils.DEFAULT_MQTT_BRIDGE_PORT.
        gciotMqttBridgePortComboBox.getSelectionModel().selectFirst();

        // Revert can be used only while the form differs from the stored profile.
        revertButton.disableProperty().bind(dirtyProperty().not());

        // The port and number fields accept only digits, so onApply and getConnectionProfile can
        // parse them once empty text is handled. A digit string beyond the int or long range still
        // makes the parse throw NumberFormatException.
        SimpleInputConstraints.numbersOnly(brokerPortField);
        SimpleInputConstraints.numbersOnly(httpProxyPortField);
        SimpleInputConstraints.numbersOnly(httpsProxyPortField);
        SimpleInputConstraints.numbersOnly(connectionTimeoutField);
        SimpleInputConstraints.numbersOnly(keepAliveIntervalField);
        SimpleInputConstraints.numbersOnly(maxInflightTextField);
        SimpleInputConstraints.numbersOnly(sessionExpiryIntervalField);
        // The dirty listener goes on after all the initial values above are set, so the setup does
        // not run checkDirty. The validators come last, when the fields hold their starting text.
        installDirtyListener();

        installValidationSupport();

    }

    /**
     * The required fields get plain not-empty checks. The TLS file fields get a
     * NotEmptyIfTrueValidatorFX built around the radio button of their TLS mode.
     * trustedKeystoreOnlyFileField is registered under both the trusted keystore mode and the
     * keystores mode.
     */
    private void installValidationSupport() {

        // StyleClassValidationDecoration marks invalid controls by adding style classes, so their
        // look comes from the CSS.
        validationSupport.setValidationDecorator(new StyleClassValidationDecoration());
        validationSupport.setErrorDecorationEnabled(true);

        registerNotEmptyValidator(profileNameField, brokerAddressField, brokerPortField, clientIdField);
        registerNotEmptyIfTrueValidator(trustedKeystoreRadioButton, trustedKeystoreOnlyFileField);
        registerNotEmptyIfTrueValidator(certificatesRadioButton, caFileTextField, clientCertificateFileTextField, clientKeyFileTextField);
        registerNotEmptyIfTrueValidator(keystoresRadioButton, trustedKeystoreFileField, clientKeystoreFileField, clientKeystorePasswordField, trustedKeystoreOnlyFileField);

    }

    /**
     * Registers an empty-value validator with the message "Must not be empty" on each control;
     * with no controls, nothing happens.
     */
    private void registerNotEmptyValidator(Control... controls) {
        for (Control control : controls) {
            validationSupport.registerValidator(control, Validator.createEmptyValidator("Must not be empty"));
        }

    }

    /**
     * Each text field gets its own validator tied to triggerButton and its own listener from
     * installForceValidationHack. A field listed under two buttons therefore gets a listener for
     * each.
     */
    private void registerNotEmptyIfTrueValidator(ToggleButton triggerButton, TextInputControl... textFields) {

        for (TextInputControl textField : textFields) {
            this.validationSupport.registerValidator(textField, new NotEmptyIfTrueValidatorFX(triggerButton));
            installForceValidationHack(triggerButton, textField);
        }

    }

    /**
     * Forces the text fields to be revalidated when the trigger button gets deselected.
     *
     * @param triggerButton the button whose deselection triggers the revalidation
     * @param textFields the fields to revalidate
     */
    private void installForceValidationHack(ToggleButton triggerButton, TextInputControl... textFields) {
        // Reacts only to a change from selected to unselected; gaining the selection triggers
        // nothing here.
        triggerButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue && !newValue) {
                for (TextInputControl textField : textFields) {
                    // Force revalidation
                    String text = textField.getText();
                    // Setting the same text again would not change the text property, so a
                    // throwaway "-" comes first. The two changes make ValidationSupport run the
                    // field's validator again, and the field ends with its old text. The field's
                    // dirty listener also runs twice, ending in the same state.
                    textField.setText("-");
                    textField.setText(text);
                }
            }
        });
    }

    /**
     * Created on first use, so the binding in initialize and early calls to isDirty both work; it
     * starts as false.
     */
    public BooleanProperty dirtyProperty() {
        if (dirtyProperty == null) {
            dirtyProperty = new SimpleBooleanProperty(Boolean.FALSE);
        }
        return dirtyProperty;
    }

    public boolean isDirty() {
        return dirtyProperty().get();
    }

    /**
     * Takes a boxed Boolean and passes it to setValue; a boolean property stores a null as false.
     */
    public void setDirty(Boolean dirty) {
        dirtyProperty().setValue(dirty);
    }

    /**
     * Apply first writes the form into the original profile, so the revert inside onCancel reloads
     * the just-saved values before the window closes.
     */
    @FXML
    public void onOk() {
        onApply();
        onCancel();
    }

    /**
     * A random UUID has 36 characters including four hyphens; removing them leaves 32 hex
     * characters. For example, 123e4567-e89b-12d3-a456-426614174000 becomes
     * 123e4567e89b12d3a456426614174000.
     */
    @FXML
    public void onGenerateClientId() {
        String clientId = java.util.UUID.randomUUID().toString().replaceAll("-", "");
        clientIdField.setText(clientId);
    }

    /**
     * Generates an id the same way as onGenerateClientId, but writes it into the cloud tab's
     * client id field.
     */
    @FXML
    public void onGenerateHiveMQClientId() {
        String clientId = java.util.UUID.randomUUID().toString().replaceAll("-", "");
        hivemqCloudClientIdField.setText(clientId);
    }

    /**
     * Reloads every field from the original profile. With no original yet, setConnectionProfile
     * receives null and only clears the form.
     */
    @FXML
    public void onRevert() {
        setConnectionProfile(originalConnectionProfileProperty().get());
    }

    /**
     * Drops unapplied edits by reverting before hiding the window, so the stored values are what
     * the form holds afterwards. The root pane must be in a showing scene, as getScene and
     * getWindow are dereferenced.
     */
    @FXML
    public void onCancel() {
        onRevert();
        rootPane.getScene().getWindow().hide();
    }

    /**
     * The number is the list size plus one, so with three profiles listed the new one is named
     * "New Profile 4". Adding it to the app model list makes it appear in the sorted list view.
     * Passing it to the client model loads it into the form through the client model listener in
     * initialize.
     */
    @FXML
    public void onNewProfile() {
        int profileNumber = connectionProfilesListView.getItems().size() + 1;
        ConnectionProfile connectionProfile = new ConnectionProfile();
        connectionProfile.setProfileName("New Profile " + profileNumber);
        appModel.getConnectionProfiles().add(connectionProfile);
        clientModel.setConnectionProfile(connectionProfile);
    }

    /**
     * Removes the stored instance rather than the working copy, since the stored instance is the
     * object in the app model list. After the form is cleared, a fresh profile is created if none
     * remain, so the list is never left empty. The last entry of the sorted list is then selected
     * and loaded into both the client model and the form.
     */
    @FXML
    public void onDeleteProfile() {
        appModel.getConnectionProfiles().remove(originalConnectionProfileProperty().get());
        clientModel.clearConnectionProfile();
        onClear();
        if (connectionProfilesListView.getItems().isEmpty()) {
            onNewProfile();
        }
        // select last profile in the profiles list
        connectionProfilesListView.getSelectionModel().selectLast();

        // display the selected profile
        ConnectionProfile connectionProfile = connectionProfilesListView.getSelectionModel().getSelectedItem();
        clientModel.setConnectionProfile(connectionProfile);
        setConnectionProfile(connectionProfile);
    }

    /**
     * Created lazily, like dirtyProperty. initialize binds the disabled state of
     * connectionProfilePane to this property being null.
     */
    public ObjectProperty<ConnectionProfile> connectionProfileProperty() {
        if (connectionProfileProperty == null) {
            connectionProfileProperty = new SimpleObjectProperty<>();
        }
        return connectionProfileProperty;
    }

    /**
     * Created lazily; its value stays null until the first profile is loaded, and onClear does not
     * reset it.
     */
    public ObjectProperty<ConnectionProfile> originalConnectionProfileProperty() {
        if (originalConnectionProfileProperty == null) {
            originalConnectionProfileProperty = new SimpleObjectProperty<>();
        }
        return originalConnectionProfileProperty;
    }

    /**
     * Does nothing unless a profile is loaded, that is, unless the working copy is non-null.
     * Values go straight into the original instance from the app model list rather than into a new
     * profile, so every holder of that object sees them at once. Most text values are trimmed
     * before they are stored.
     */
    @FXML
    public void onApply() {
        if (connectionProfileProperty().get() != null) {
            originalConnectionProfileProperty().get().setProfileName(profileNameField.getText().trim());
            originalConnectionProfileProperty().get().setProfileType(profileTypeComboBox.getSelectionModel().getSelectedItem());
            // Address and port come from the tab of the chosen type. Broker and Google Cloud IoT
            // profiles share the broker fields, while HIVEMQ_CLOUD profiles use their own address
            // field and the fixed port string "8883".
            switch (profileTypeComboBox.getSelectionModel().getSelectedItem()) {
                case MQTT_BROKER:
                case GOOGLE_CLOUD_IOT:
                    originalConnectionProfileProperty().get().setBrokerAddress(brokerAddressField.getText().trim());
                    originalConnectionProfileProperty().get().setBrokerPort(brokerPortField.getText().trim());
                    break;
                case HIVEMQ_CLOUD:
                    originalConnectionProfileProperty().get().setBrokerAddress(hivemqCloudBrokerAddressField.getText().trim());
                    originalConnectionProfileProperty().get().setBrokerPort("8883");
                    break;

            }

            // Topic history lives in the working copy, where the clear buttons change it, so Apply
            // copies it over to the original here.
            originalConnectionProfileProperty().get().setLastPublishTopic(connectionProfileProperty().get().getLastPublishTopic());
            originalConnectionProfileProperty().get().setLastSubscriptionTopic(connectionProfileProperty().get().getLastSubscriptionTopic());
            originalConnectionProfileProperty().get().setRecentPublishTopics(connectionProfileProperty().get().getRecentPublishTopics());
            originalConnectionProfileProperty().get().setRecentSubscriptionTopics(connectionProfileProperty().get().getRecentSubscriptionTopics());

            // The Google Cloud IoT options are written for every profile type, not only
            // GOOGLE_CLOUD_IOT.
            GoogleCloudIotOptions googleCloudIotOptions = originalConnectionProfileProperty().get().getGoogleCloudIotOptions();
            googleCloudIotOptions.setProjectId(gcpProjectIdField.getText().trim());
            googleCloudIotOptions.setRegistryId(gciotRegistryIdField.getText().trim());
            googleCloudIotOptions.setDeviceId(gciotDeviceIdField.getText().trim());
            googleCloudIotOptions.setPrivateKeyFile(gciotPrivateKeyFileField.getText().trim());
            googleCloudIotOptions.setAlgorithm(gciotAlgorithmComboBox.getSelectionModel().getSelectedItem());
            googleCloudIotOptions.setCloudRegion(gcpCloudRegionComboBox.getSelectionModel().getSelectedItem());
            googleCloudIotOptions.setMqttBridgeHostname(gciotMqttBridgeHostnameField.getText().trim());
            googleCloudIotOptions.setMqttBridgePort(gciotMqttBridgePortComboBox.getSelectionModel().getSelectedItem());


            // simple settings
            ConnectionOptions connectionOptions = originalConnectionProfileProperty().get().getConnectionOptions();
            // Credentials and client id follow the chosen type's tab. For HIVEMQ_CLOUD, the TLS,
            // server-signed and simple-auth flags are the HiveMQCloudSettings constants instead of
            // the check boxes.
            switch (profileTypeComboBox.getSelectionModel().getSelectedItem()) {

                case MQTT_BROKER:
                case GOOGLE_CLOUD_IOT:
                    connectionOptions.setUserName(userNameField.getText().trim());
                    connectionOptions.setPassword(passwordField.getText().trim());
                    connectionOptions.setClientId(clientIdField.getText().trim());

                    // SSL/TLS settings
                    connectionOptions.setEnableSSLTLS(enableSSLTLSCheckBox.isSelected());
                    connectionOptions.setUseServerSignedCertificate(serverSignedRadioButton.isSelected());

                    // MQTT Version
                    connectionOptions.setUseSimpleAuth(useSimpleAuthCheckBox.isSelected());
                    connectionOptions.setMqttVersionUseDefault(mqttVersionUseDefaultCheckBox.isSelected());
                    connectionOptions.setMqttVersion(mqttVersionComboBox.getSelectionModel().getSelectedItem());
                    break;

                case HIVEMQ_CLOUD:
                    connectionOptions.setUserName(hivemqCloudUsernameField.getText().trim());
                    connectionOptions.setPassword(hivemqCloudPasswordField.getText().trim());
                    connectionOptions.setClientId(hivemqCloudClientIdField.getText().trim());

                    // SSL/TLS settings
                    connectionOptions.setEnableSSLTLS(HiveMQCloudSettings.USE_SSLTLS);
                    connectionOptions.setUseServerSignedCertificate(HiveMQCloudSettings.USE_CA_SIGNED_CERTIFICATE);

                    // MQTT Version
                    connectionOptions.setUseSimpleAuth(HiveMQCloudSettings.USE_SIMPLE_AUTH);
                    connectionOptions.setMqttVersionUseDefault(hivemqCloudMqttVersionUseDefaultCheckBox.isSelected());
                    connectionOptions.setMqttVersion(hivemqCloudMqttVersionComboBox.getSelectionModel().getSelectedItem());
                    break;
            }

            // The numeric fields are limited to digits by the input constraints set in initialize,
            // but they may still be empty. An empty field gets the ConnectionOptions default, as
            // in getConnectionProfile, so the apply is never cut short half way.
            connectionOptions.setConnectionTimeout(connectionTimeoutField.getText().isEmpty() ? ConnectionOptions.CONNECTION_TIMEOUT_DEFAULT : Integer.parseInt(connectionTimeoutField.getText().trim()));
            connectionOptions.setKeepAliveInterval(keepAliveIntervalField.getText().isEmpty() ? ConnectionOptions.KEEP_ALIVE_INTERVAL_DEFAULT : Integer.parseInt(keepAliveIntervalField.getText().trim()));
            connectionOptions.setCleanSession(cleanSessionCheckBox.isSelected());
            connectionOptions.setCleanStart(cleanStartCheckBox.isSelected());
            // The expiry field is parsed without trimming; the digit-only constraint keeps other
            // characters out of it.
            connectionOptions.setSessionExpiryInterval(sessionExpiryIntervalField.getText().isEmpty() ? ConnectionOptions.SESSION_EXPIRY_INTERVAL_DEFAULT : Long.parseLong(sessionExpiryIntervalField.getText()));
            connectionOptions.setAutomaticReconnect(autoReconnectCheckBox.isSelected());
            connectionOptions.setMaxInflight(maxInflightTextField.getText().isEmpty() ? ConnectionOptions.MAX_INFLIGHT_DEFAULT : Integer.parseInt(maxInflightTextField.getText().trim()));


            // LWT options
            connectionOptions.setUseLWT(useLWTCheckBox.isSelected());
            // Parses the selected QoS directly, so a QoS must be selected when Apply runs. onClear
            // clears the selection, and setConnectionProfile sets it from the stored value.
            connectionOptions.setLwtQos(Integer.parseInt(lwtQosChoiceBox.getValue()));
            connectionOptions.setLwtRetained(lwtRetainedCheckBox.isSelected());
            connectionOptions.setLastWillDestination(lastWillField.getText().trim());
            connectionOptions.setTestament(testamentArea.getText().trim());

            // HTTP Proxy
            connectionOptions.setUseProxy(useProxyCheckBox.isSelected());
            connectionOptions.setUseHttpsProxy(httpsProxyRadioButton.isSelected());
            connectionOptions.setHttpProxyHost(httpProxyHostField.getText().trim());
            connectionOptions.setHttpProxyPort(httpProxyPortField.getText().trim());
            connectionOptions.setHttpsProxyHost(httpsProxyHostField.getText().trim());
            connectionOptions.setHttpsProxyPort(httpsProxyPortField.getText().trim());
            connectionOptions.setHttpProxyUser(proxyUserField.getText().trim());
            connectionOptions.setHttpProxyPassword(proxyPasswordField.getText().trim());
            connectionOptions.setHttpProxyHeaderUserAgent(httpProxyHeaderUserAgentField.getText().trim());

            // SSL / TLS options
            connectionOptions.setSslTlsProtocol(ssltlsProtocolComboBox.getSelectionModel().getSelectedItem());
            connectionOptions.setKeyAlgorithm(keyAlgorithmComboBox.getSelectionModel().getSelectedItem());

            // The self-created CA file, the client key password and the trusted-keystore-only
            // fields are stored untrimmed, so any surrounding spaces are kept.
            connectionOptions.setUseSelfCreatedCA(selfCreatedCARadioButton.isSelected());
            connectionOptions.setSelfCreatedCaFile(selfCreatedCAFileField.getText());

            connectionOptions.setUseTrustedKeystoreFile(trustedKeystoreRadioButton.isSelected());

            // Certificates options
            connectionOptions.setUseCertificateFiles(certificatesRadioButton.isSelected());
            // The custom-CA flag for certificate files is always saved as false; no control in
            // this form sets it.
            connectionOptions.setUseCertificateFilesCustomCA(false);
            connectionOptions.setUseKeystoreFiles(keystoresRadioButton.isSelected());
            connectionOptions.setCaFile(caFileTextField.getText().trim());
            connectionOptions.setClientCertificateFile(clientCertificateFileTextField.getText().trim());
            connectionOptions.setClientKeyFile(clientKeyFileTextField.getText().trim());
            connectionOptions.setClientKeyPassword(clientKeyPasswordField.getText());
            connectionOptions.setCertificateFilesPemFormat(certificateFilesPemFormatCheckbox.isSelected());

            // keystore file options
            connectionOptions.setClientKeystoreFilesPemFormat(true);
            connectionOptions.setTrustedKeystoreFile(trustedKeystoreFileField.getText().trim());
            // the alias fields are always left empty
            connectionOptions.setTrustedKeystoreAlias("");
            connectionOptions.setTrustedKeystorePassword(trustedKeystorePasswordField.getText().trim());
            connectionOptions.setClientKeystoreFile(clientKeystoreFileField.getText().trim());
            connectionOptions.setClientKeystorePassword(clientKeystorePasswordField.getText().trim());
            connectionOptions.setClientKeyPairAlias("");
            connectionOptions.setClientKeyPairPassword(clientKeyPairPasswordField.getText().trim());


            connectionOptions.setTrustedKeystoreOnlyFile(trustedKeystoreOnlyFileField.getText());
            connectionOptions.setTrustedKeystoreOnlyPassword(trustedKeystoreOnlyPasswordField.getText());

            // Each key store type group must have a selected toggle here. setConnectionProfile
            // always selects one of the two buttons in each group.
            connectionOptions.setCaCertificateKeyStoreType(caCertificateKeyStoreTypeGroup.getSelectedToggle().getUserData().toString());
            connectionOptions.setCertificatesKeyStoreType(certificatesKeyStoreTypeGroup.getSelectedToggle().getUserData().toString());

            connectionOptions.setTrustAllHostnames(trustAllHostnamesCheckBox.isSelected());

            Set<ConstraintViolation<ConnectionOptions>> constraintViolations = Collections.emptySet();
            if (constraintViolations.isEmpty()) {
                // Persists the whole configuration held by the app model, which now includes the
                // updated original profile.
                appModel.saveConfiguration();

                // Installing a fresh cell factory makes the list view rebuild its cells, so a
                // renamed profile shows its new name.
                connectionProfilesListView.setCellFactory((ListView<ConnectionProfile> listView) -> new ConnectionProfileCell());

                // client model update
                clientModel.setConnectionProfile(originalConnectionProfileProperty().get());
                // The same profile is not loaded again, so the form is compared with it here.
                checkDirty();
            } else {
                setDirty(true);
            }
        }
    }

    /**
     * Builds a new profile from the current form without touching the stored one; checkDirty
     * compares this result with the original through equals. Several text fields are taken
     * untrimmed here. Empty or missing input falls back to the defaults of
     * ConnectionOptions.create(), to MQTT 3.1.1 for a cleared broker version box, and to
     * "defaultClient" for an empty user agent.
     */
    public ConnectionProfile getConnectionProfile() {
        ConnectionProfile profile = new ConnectionProfile();
        profile.setProfileName(profileNameField.getText());
        profile.setProfileType(profileTypeComboBox.getSelectionModel().getSelectedItem());
        switch (profileTypeComboBox.getSelectionModel().getSelectedItem()) {
            case MQTT_BROKER:
            case GOOGLE_CLOUD_IOT:
                profile.setBrokerAddress(brokerAddressField.getText().trim());
                profile.setBrokerPort(brokerPortField.getText().trim());
                break;
            case HIVEMQ_CLOUD:
                profile.setBrokerAddress(hivemqCloudBrokerAddressField.getText().trim());
                profile.setBrokerPort("8883");
                break;

        }

        // Topic history comes from the working copy when one is loaded. After a clear in the form,
        // the result therefore differs from the original until Apply copies the lists across.
        if (connectionProfileProperty.get() != null) {

            profile.setLastPublishTopic(connectionProfileProperty().get().getLastPublishTopic());
            profile.setLastSubscriptionTopic(connectionProfileProperty().get().getLastSubscriptionTopic());

            profile.setRecentPublishTopics(connectionProfileProperty().get().getRecentPublishTopics());

            profile.setRecentSubscriptionTopics(connectionProfileProperty().get().getRecentSubscriptionTopics());

        }
        // Fresh Google Cloud IoT options are built from the form and attached for every profile
        // type, as in onApply.
        GoogleCloudIotOptions googleCloudIotOptions = GoogleCloudIotOptions.create();
        googleCloudIotOptions.setProjectId(gcpProjectIdField.getText());
        googleCloudIotOptions.setRegistryId(gciotRegistryIdField.getText());
        googleCloudIotOptions.setDeviceId(gciotDeviceIdField.getText());
        googleCloudIotOptions.setPrivateKeyFile(gciotPrivateKeyFileField.getText());
        googleCloudIotOptions.setAlgorithm(gciotAlgorithmComboBox.getSelectionModel().getSelectedItem());
        googleCloudIotOptions.setCloudRegion(gcpCloudRegionComboBox.getSelectionModel().getSelectedItem());
        googleCloudIotOptions.setMqttBridgeHostname(gciotMqttBridgeHostnameField.getText());
        googleCloudIotOptions.setMqttBridgePort(gciotMqttBridgePortComboBox.getSelectionModel().getSelectedItem());

        profile.setGoogleCloudIotOptions(googleCloudIotOptions);

        // create the new connection options
        ConnectionOptions connectionOptions = ConnectionOptions.create();
        // The options start from ConnectionOptions.create(), so any field that the code below
        // skips on empty input keeps the value create() gave it.
        profile.setConnectionOptions(connectionOptions);


        // simple settings
        switch (profileTypeComboBox.getSelectionModel().getSelectedItem()) {
            case MQTT_BROKER:
            case GOOGLE_CLOUD_IOT:
                connectionOptions.setClientId(clientIdField.getText().trim());
                connectionOptions.setUserName(userNameField.getText().trim());
                connectionOptions.setPassword(passwordField.getText().trim());
                // SSL/TLS settings
                connectionOptions.setEnableSSLTLS(enableSSLTLSCheckBox.isSelected());
                connectionOptions.setUseSelfCreatedCA(selfCreatedCARadioButton.isSelected());
                // MQTT Version
                connectionOptions.setMqttVersionUseDefault(mqttVersionUseDefaultCheckBox.isSelected());
                // After onClear the version box has no selection, which falls back to the MQTT
                // 3.1.1 version string.
                if (mqttVersionComboBox.getSelectionModel().getSelectedItem() != null) {
                    connectionOptions.setMqttVersion(mqttVersionComboBox.getSelectionModel().getSelectedItem());
                } else {
                    connectionOptions.setMqttVersion(MqttVersion.MQTT_3_1_1.getVersionString());
                }
                // SSL / TLS options
                connectionOptions.setSslTlsProtocol(ssltlsProtocolComboBox.getSelectionModel().getSelectedItem());
                connectionOptions.setKeyAlgorithm(keyAlgorithmComboBox.getSelectionModel().getSelectedItem());

                break;
            case HIVEMQ_CLOUD:
                connectionOptions.setClientId(hivemqCloudClientIdField.getText().trim());
                connectionOptions.setUserName(hivemqCloudUsernameField.getText().trim());
                connectionOptions.setPassword(hivemqCloudPasswordField.getText().trim());
                // SSL/TLS settings
                connectionOptions.setEnableSSLTLS(HiveMQCloudSettings.USE_SSLTLS);
                connectionOptions.setUseServerSignedCertificate(HiveMQCloudSettings.USE_CA_SIGNED_CERTIFICATE);
                // MQTT Version
                connectionOptions.setMqttVersionUseDefault(false);
                connectionOptions.setMqttVersion(MqttVersion.MQTT_3_1_1.getVersionString());
                if (hivemqCloudMqttVersionUseDefaultCheckBox.isSelected()) {
                    connectionOptions.setMqttVersion(MqttVersion.MQTT_5_0.getVersionString());
                } else {
                    connectionOptions.setMqttVersion(hivemqCloudMqttVersionComboBox.getSelectionModel().getSelectedItem());
                }

                // SSL / TLS options
                connectionOptions.setUseSimpleAuth(HiveMQCloudSettings.USE_SIMPLE_AUTH);
                // The cloud type uses the fixed protocol and key algorithm strings, the same ones
                // setConnectionProfile selects for that type.
                connectionOptions.setSslTlsProtocol("TLSv1.2");
                connectionOptions.setKeyAlgorithm("RSA");
                break;
        }


        // Empty timeout and keep-alive fields leave the create() defaults in place.
        if (!connectionTimeoutField.getText().isEmpty()) {
            connectionOptions.setConnectionTimeout(Integer.parseInt(connectionTimeoutField.getText().trim()));
        }
        if (!keepAliveIntervalField.getText().isEmpty()) {
            connectionOptions.setKeepAliveInterval(Integer.parseInt(keepAliveIntervalField.getText().trim()));
        }
        connectionOptions.setCleanSession(cleanSessionCheckBox.isSelected());
        connectionOptions.setCleanStart(cleanStartCheckBox.isSelected());
        // onClear fills this one with the default interval, so it is only empty if the user has
        // erased it; then the default from ConnectionOptions.create() stays too.
        if (!sessionExpiryIntervalField.getText().isEmpty()) {
            connectionOptions.setSessionExpiryInterval(Long.parseLong(sessionExpiryIntervalField.getText()));
        }
        connectionOptions.setAutomaticReconnect(autoReconnectCheckBox.isSelected());
        // An empty max inflight field gets MAX_INFLIGHT_DEFAULT explicitly.
        if (!maxInflightTextField.getText().isEmpty()) {
            connectionOptions.setMaxInflight(Integer.parseInt(maxInflightTextField.getText().trim()));
        } else {
            connectionOptions.setMaxInflight(ConnectionOptions.MAX_INFLIGHT_DEFAULT);
        }

        // Last Will and Testament
        if (lwtQosChoiceBox.getValue() != null && !lwtQosChoiceBox.getValue().isEmpty()) {

            // QoS is set only when a value is selected, so a cleared choice box leaves the
            // create() default.
            connectionOptions.setLwtQos(Integer.parseInt(lwtQosChoiceBox.getValue()));
        }
        connectionOptions.setLwtRetained(lwtRetainedCheckBox.isSelected());
        connectionOptions.setLastWillDestination(lastWillField.getText());
        connectionOptions.setTestament(testamentArea.getText());
        // simple authentication
        connectionOptions.setUseSimpleAuth(useSimpleAuthCheckBox.isSelected());

        // use last will and testament
        connectionOptions.setUseLWT(useLWTCheckBox.isSelected());

        // HTTP Proxy
        connectionOptions.setUseProxy(useProxyCheckBox.isSelected());
        connectionOptions.setUseHttpsProxy(httpsProxyRadioButton.isSelected());
        connectionOptions.setHttpProxyHost(httpProxyHostField.getText());
        connectionOptions.setHttpProxyPort(httpProxyPortField.getText());
        connectionOptions.setHttpsProxyHost(httpsProxyHostField.getText());
        connectionOptions.setHttpsProxyPort(httpsProxyPortField.getText());
        connectionOptions.setHttpProxyUser(proxyUserField.getText());
        connectionOptions.setHttpProxyPassword(proxyPasswordField.getText());
        // An empty user agent becomes "defaultClient", the same text that onClear and
        // setConnectionProfile put into the field.
        connectionOptions.setHttpProxyHeaderUserAgent(httpProxyHeaderUserAgentField.getText().isEmpty() ? "defaultClient" : httpProxyHeaderUserAgentField.getText());

        // authentication transport options
        connectionOptions.setUseServerSignedCertificate(serverSignedRadioButton.isSelected());
        connectionOptions.setUseTrustedKeystoreFile(trustedKeystoreRadioButton.isSelected());
        // Certificates options
        connectionOptions.setUseCertificateFiles(certificatesRadioButton.isSelected());
        connectionOptions.setUseKeystoreFiles(keystoresRadioButton.isSelected());
        connectionOptions.setSelfCreatedCaFile(selfCreatedCAFileField.getText());
        connectionOptions.setCaFile(caFileTextField.getText());
        connectionOptions.setClientCertificateFile(clientCertificateFileTextField.getText());
        connectionOptions.setClientKeyFile(clientKeyFileTextField.getText());
        connectionOptions.setClientKeyPassword(clientKeyPasswordField.getText());
        connectionOptions.setCertificateFilesPemFormat(certificateFilesPemFormatCheckbox.isSelected());

        // keystore file options
        connectionOptions.setClientKeystoreFilesPemFormat(true);
        connectionOptions.setTrustedKeystoreFile(trustedKeystoreFileField.getText());
        // the alias fields are always left empty
        connectionOptions.setTrustedKeystoreAlias("");
        connectionOptions.setTrustedKeystorePassword(trustedKeystorePasswordField.getText());
        connectionOptions.setClientKeystoreFile(clientKeystoreFileField.getText());
        connectionOptions.setClientKeystorePassword(clientKeystorePasswordField.getText());
        connectionOptions.setClientKeyPairAlias("");
        connectionOptions.setClientKeyPairPassword(clientKeyPairPasswordField.getText());


        connectionOptions.setTrustedKeystoreOnlyFile(trustedKeystoreOnlyFileField.getText());
        connectionOptions.setTrustedKeystoreOnlyPassword(trustedKeystoreOnlyPasswordField.getText());
        // As in onApply, each key store type group needs a selected toggle, whose user data
        // supplies the saved type string.
        connectionOptions.setCaCertificateKeyStoreType(caCertificateKeyStoreTypeGroup.getSelectedToggle().getUserData().toString());
        connectionOptions.setCertificatesKeyStoreType(certificatesKeyStoreTypeGroup.getSelectedToggle().getUserData().toString());

        connectionOptions.setTrustAllHostnames(trustAllHostnamesCheckBox.isSelected());

        return profile;
    }

    /**
     * Loads a profile into the form. onClear first resets every control; then the stored instance
     * becomes the original and a duplicate becomes the working copy. Filling the controls fires
     * the dirty listener many times, so dirty is forced to false at the end. A null profile leaves
     * the form cleared and keeps the previous original.
     */
    public void setConnectionProfile(ConnectionProfile connectionProfile) {
        onClear();
        if (connectionProfile == null) {
            return;
        }

        originalConnectionProfileProperty().set(connectionProfile);
        // dublicate gives a separate working copy, so clearing topic history changes only the copy
        // until Apply.
        ConnectionProfile copy = connectionProfile.dublicate();

        this.connectionProfileProperty().set(copy);
        // host, port and profile name
        profileNameField.setText(connectionProfile.getProfileName());
        // Selecting the type fires the type listener, which swaps the settings tab and the logo
        // before the fields are filled.
        profileTypeComboBox.getSelectionModel().select(connectionProfile.getProfileType());
        // The address, client id, user name and password go into both the broker tab and the cloud
        // tab, so the values are still there if the user switches the profile type.
        brokerAddressField.setText(connectionProfile.getBrokerAddress());
        hivemqCloudBrokerAddressField.setText(connectionProfile.getBrokerAddress());
        brokerPortField.setText(connectionProfile.getBrokerPort());

        // google cloud iot options settings
        GoogleCloudIotOptions googleCloudIotOptions = connectionProfile.getGoogleCloudIotOptions();
        gcpProjectIdField.setText(googleCloudIotOptions.getProjectId());
        gciotRegistryIdField.setText(googleCloudIotOptions.getRegistryId());
        gciotDeviceIdField.setText(googleCloudIotOptions.getDeviceId());
        gciotPrivateKeyFileField.setText(googleCloudIotOptions.getPrivateKeyFile());
        gciotAlgorithmComboBox.getSelectionModel().select(googleCloudIotOptions.getAlgorithm());
        gcpCloudRegionComboBox.getSelectionModel().select(googleCloudIotOptions.getCloudRegion());
        gciotMqttBridgeHostnameField.setText(googleCloudIotOptions.getMqttBridgeHostname());
        gciotMqttBridgePortComboBox.getSelectionModel().select(googleCloudIotOptions.getMqttBridgePort());

        // simple settings
        ConnectionOptions connectionOptions = connectionProfile.getConnectionOptions();
        clientIdField.setText(connectionOptions.getClientId());
        userNameField.setText(connectionOptions.getUserName());
        passwordField.setText(connectionOptions.getPassword());


        hivemqCloudClientIdField.setText(connectionOptions.getClientId());
        hivemqCloudUsernameField.setText(connectionOptions.getUserName());
        hivemqCloudPasswordField.setText(connectionOptions.getPassword());


        // Broker and Google Cloud IoT profiles take the TLS flag, the server-signed choice, the
        // version settings and the simple-auth box from the stored options. A HIVEMQ_CLOUD profile
        // gets the HiveMQCloudSettings constants for those flags and its version settings in the
        // cloud tab.
        switch (connectionProfile.getProfileType()) {
            case MQTT_BROKER:
            case GOOGLE_CLOUD_IOT:
                enableSSLTLSCheckBox.setSelected(connectionOptions.isEnableSSLTLS());
                serverSignedRadioButton.setSelected(connectionOptions.isUseServerSignedCertificate());
                // MQTT Version
                mqttVersionUseDefaultCheckBox.setSelected(connectionOptions.isMqttVersionUseDefault());
                mqttVersionComboBox.getSelectionModel().select(connectionOptions.getMqttVersion());
                useSimpleAuthCheckBox.setSelected(connectionOptions.isUseSimpleAuth());

                break;
            case HIVEMQ_CLOUD:
                enableSSLTLSCheckBox.setSelected(HiveMQCloudSettings.USE_SSLTLS);
                serverSignedRadioButton.setSelected(HiveMQCloudSettings.USE_CA_SIGNED_CERTIFICATE);

                // MQTT Version
                hivemqCloudMqttVersionUseDefaultCheckBox.setSelected(connectionOptions.isMqttVersionUseDefault());
                hivemqCloudMqttVersionComboBox.getSelectionModel().select(connectionOptions.getMqttVersion());
                useSimpleAuthCheckBox.setSelected(HiveMQCloudSettings.USE_SIMPLE_AUTH);
                ssltlsProtocolComboBox.getSelectionModel().select("TLSv1.2");
                keyAlgorithmComboBox.getSelectionModel().select("RSA");


                break;
        }
        // The numbers are written back as plain decimal text, which the digit-only fields accept.
        connectionTimeoutField.setText(Integer.toString(connectionOptions.getConnectionTimeout()));
        keepAliveIntervalField.setText(Integer.toString(connectionOptions.getKeepAliveInterval()));
        cleanSessionCheckBox.setSelected(connectionOptions.isCleanSession());
        cleanStartCheckBox.setSelected(connectionOptions.isCleanStart());
        sessionExpiryIntervalField.setText(Long.toString(connectionOptions.getSessionExpiryInterval()));
        // Interval.fromSeconds gives null when the stored seconds match no preset; the form then
        // switches to custom mode with the field enabled. Otherwise the preset shows in the combo
        // box and the field is disabled. The check box is set first so its listener runs, and the
        // explicit disable calls after it fix the final state.
        Interval interval = Interval.fromSeconds(connectionOptions.getSessionExpiryInterval());
        sessionExpiryIntervalComboBox.setValue(interval);
        if (interval != null) {
            sessionExpiryIntervalCheckBox.setSelected(false);
            sessionExpiryIntervalField.setDisable(true);
            sessionExpiryIntervalComboBox.setDisable(false);
        } else {
            sessionExpiryIntervalCheckBox.setSelected(true);
            sessionExpiryIntervalField.setDisable(false);
            sessionExpiryIntervalComboBox.setDisable(true);
        }
        autoReconnectCheckBox.setSelected(connectionOptions.isAutomaticReconnect());
        maxInflightTextField.setText(Integer.toString(connectionOptions.getMaxInflight()));
        useLWTCheckBox.setSelected(connectionOptions.isUseLWT());
        // QoS is shown as its decimal string, matching the string items that onApply parses.
        lwtQosChoiceBox.setValue(String.valueOf(connectionOptions.getLwtQos()));
        lwtRetainedCheckBox.setSelected(connectionOptions.isLwtRetained());
        lastWillField.setText(connectionOptions.getLastWillDestination());
        testamentArea.setText(connectionOptions.getTestament());

        useProxyCheckBox.setSelected(connectionOptions.isUseProxy());
        httpsProxyRadioButton.setSelected(connectionOptions.isUseHttpsProxy());
        httpProxyHostField.setText(connectionOptions.getHttpProxyHost());
        httpProxyPortField.setText(connectionOptions.getHttpProxyPort());
        httpsProxyHostField.setText(connectionOptions.getHttpsProxyHost());
        httpsProxyPortField.setText(connectionOptions.getHttpsProxyPort());
        proxyUserField.setText(connectionOptions.getHttpProxyUser());
        proxyPasswordField.setText(connectionOptions.getHttpProxyPassword());

        // An empty stored user agent is shown as "defaultClient".
        httpProxyHeaderUserAgentField.setText(connectionOptions.getHttpProxyHeaderUserAgent().isEmpty() ? "defaultClient" : connectionOptions.getHttpProxyHeaderUserAgent());

        ssltlsProtocolComboBox.getSelectionModel().select(connectionOptions.getSslTlsProtocol());
        keyAlgorithmComboBox.getSelectionModel().select(connectionOptions.getKeyAlgorithm());

        // setSelected(true) on a radio in tlsTypeGroup deselects the others and switches the TLS
        // tab, so of the mode buttons set in this method, the last one set to true is the one that
        // stays selected.
        trustedKeystoreRadioButton.setSelected(connectionOptions.isUseTrustedKeystoreFile());

        certificatesRadioButton.setSelected(connectionOptions.isUseCertificateFiles());
        certificateFilesPemFormatCheckbox.setSelected(connectionOptions.isUseKeystoreFiles());
        selfCreatedCARadioButton.setSelected(connectionOptions.isUseSelfCreatedCA());
        selfCreatedCAFileField.setText(connectionOptions.getSelfCreatedCaFile());
        caFileTextField.setText(connectionOptions.getCaFile());
        clientCertificateFileTextField.setText(connectionOptions.getClientCertificateFile());
        clientKeyFileTextField.setText(connectionOptions.getClientKeyFile());
        clientKeyPasswordField.setText(connectionOptions.getClientKeyPassword());
        certificateFilesPemFormatCheckbox.setSelected(connectionOptions.isCertificateFilesPemFormat());

        keystoresRadioButton.setSelected(connectionOptions.isUseKeystoreFiles());
        trustedKeystoreFileField.setText(connectionOptions.getTrustedKeystoreFile());
        trustedKeystorePasswordField.setText(connectionOptions.getTrustedKeystorePassword());
        clientKeystoreFileField.setText(connectionOptions.getClientKeystoreFile());
        clientKeystorePasswordField.setText(connectionOptions.getClientKeystorePassword());
        clientKeyPairPasswordField.setText(connectionOptions.getClientKeyPairPassword());

        // Reselects the loaded profile in the list, which onClear had cleared. This fires the
        // selection listener, which passes the profile to the client model.
        connectionProfilesListView.getSelectionModel().select(connectionProfile);

        // The history buttons reflect the working copy, where the clear actions work.
        clearPublishTopicsHistoryButton.setDisable(copy.getRecentPublishTopics().isEmpty());
        clearSubscriptionTopicsHistoryButton.setDisable(copy.getRecentSubscriptionTopics().isEmpty());

        trustedKeystoreOnlyFileField.setText(connectionOptions.getTrustedKeystoreOnlyFile());
        trustedKeystoreOnlyPasswordField.setText(connectionOptions.getTrustedKeystoreOnlyPassword());

        trustAllHostnamesCheckBox.setSelected(connectionOptions.isTrustAllHostnames());

        // The stored type strings are turned back into KeyStoreType. Any other constant falls back
        // to JKS for the CA certificate group and to PKCS12 for the certificates group.
        switch (KeyStoreType.valueOf(connectionOptions.getCaCertificateKeyStoreType())) {
            case JKS:
                caCertificateKeyStoreTypeJKSRadioButton.setSelected(true);
                break;
            case PKCS12:
                caCertificateKeyStoreTypePKCS12RadioButton.setSelected(true);
                break;
            default:
                caCertificateKeyStoreTypeJKSRadioButton.setSelected(true);
                break;
        }

        switch (KeyStoreType.valueOf(connectionOptions.getCertificatesKeyStoreType())) {
            case JKS:
                certificatesKeyStoreTypeJKSRadioButton.setSelected(true);
                break;
            case PKCS12:
                certificatesKeyStoreTypePKCS12RadioButton.setSelected(true);
                break;
            default:
                certificatesKeyStoreTypePKCS12RadioButton.setSelected(true);
                break;
        }


        // once all fields are set, the form holds no edit yet: the stored profile may keep blanks
        // (key algorithm, key store types) that the fields show as their defaults
        setDirty(false);
    }

    /**
     * Resets every control to its empty or default state and drops the working copy, which
     * disables the profile pane through the binding; the original profile is left as it is.
     * Clearing the list selection also hands null to the client model through the selection
     * listener.
     */
    @FXML
    public void onClear() {
        // host, port and profile name
        profileNameField.setText("");
        profileTypeComboBox.getSelectionModel().select(ProfileType.MQTT_BROKER);
        brokerAddressField.setText("");
        brokerPortField.setText("");

        gcpProjectIdField.setText("");
        gciotRegistryIdField.setText("");
        gciotDeviceIdField.setText("");
        gciotPrivateKeyFileField.setText("");
        gciotAlgorithmComboBox.getSelectionModel().select("RS256");
        gcpCloudRegionComboBox.getSelectionModel().select("us-central1");
        gciotMqttBridgeHostnameField.setText("mqtt.googleapis.com");
        gciotMqttBridgePortComboBox.getSelectionModel().select(Integer.valueOf(GoogleCloudIotUtils.DEFAULT_MQTT_BRIDGE_PORT));


        clientIdField.setText("");
        connectionTimeoutField.setText("");
        keepAliveIntervalField.setText("");
        cleanSessionCheckBox.setSelected(false);
        cleanStartCheckBox.setSelected(false);
        // The expiry field gets the default interval rather than empty text, unlike the other
        // number fields.
        sessionExpiryIntervalField.setText(Long.toString(ConnectionOptions.SESSION_EXPIRY_INTERVAL_DEFAULT));
        autoReconnectCheckBox.setSelected(false);
        maxInflightTextField.setText("");
        mqttVersionUseDefaultCheckBox.setSelected(false);
        mqttVersionComboBox.getSelectionModel().clearSelection();
        useSimpleAuthCheckBox.setSelected(false);
        userNameField.setText("");
        passwordField.setText("");
        useLWTCheckBox.setSelected(false);
        lwtQosChoiceBox.getSelectionModel().clearSelection();
        lwtRetainedCheckBox.setSelected(false);
        lastWillField.setText("");
        testamentArea.setText("");

        useProxyCheckBox.setSelected(false);
        httpProxyHostField.setText("");
        httpProxyPortField.setText("");
        httpsProxyHostField.setText("");
        httpsProxyPortField.setText("");
        httpProxyHeaderUserAgentField.setText("defaultClient");
        proxyUserField.setText("");
        proxyPasswordField.setText("");

        ssltlsProtocolComboBox.getSelectionModel().clearSelection();
        keyAlgorithmComboBox.getSelectionModel().clearSelection();
        enableSSLTLSCheckBox.setSelected(false);
        serverSignedRadioButton.setSelected(false);
        trustedKeystoreRadioButton.setSelected(false);
        trustedKeystoreOnlyFileField.setText("");
        trustedKeystoreOnlyPasswordField.setText("");
        selfCreatedCARadioButton.setSelected(false);
        // Certificates is the TLS mode preselected after a clear, together with the PEM format
        // box.
        certificatesRadioButton.setSelected(true);
        keystoresRadioButton.setSelected(false);
        certificateFilesPemFormatCheckbox.setSelected(true);
        selfCreatedCAFileField.setText("");
        caFileTextField.setText("");
        clientCertificateFileTextField.setText("");
        clientKeyFileTextField.setText("");
        clientKeyPasswordField.setText("");
        trustedKeystoreFileField.setText("");
        trustedKeystorePasswordField.setText("");
        clientKeystoreFileField.setText("");
        clientKeystorePasswordField.setText("");
        clientKeyPairPasswordField.setText("");

        connectionProfilesListView.getSelectionModel().clearSelection();

        hivemqCloudBrokerAddressField.setText("");
        hivemqCloudClientIdField.setText("");
        hivemqCloudUsernameField.setText("");
        hivemqCloudPasswordField.setText("");
        // The cloud tab starts with its use-default box ticked and its combo box on the
        // HiveMQCloudSettings default version.
        hivemqCloudMqttVersionUseDefaultCheckBox.setSelected(true);
        hivemqCloudMqttVersionComboBox.getSelectionModel().select(HiveMQCloudSettings.DEFAULT_MQTT_VERSION.getVersionString());
        // The working copy is set to null near the end, which disables the profile pane. onApply
        // and the history clear actions need setConnectionProfile to set it again.
        connectionProfileProperty().set(null);

        trustAllHostnamesCheckBox.setSelected(false);
    }

    /**
     * Picks the CA certificate file of the certificates mode and shows its absolute path; a
     * cancelled dialog leaves the field unchanged. The select handlers below follow the same
     * pattern for their own fields.
     */
    @FXML
    public void onSelectCaCertificate() {
        // Each title key must exist in the bundle, as ResourceBundle.getString throws
        // MissingResourceException otherwise. The certificates pane's window owns the dialog.
        File file = selectFile(resources.getString("connectoptions.editor.filechoosertitle.SelectCACertificateFile"), certificatesPane.getScene().getWindow());
        if (file != null) {
            caFileTextField.setText(file.getAbsolutePath());
        }
    }

    /**
     * Fills the file field of the self-created CA mode.
     */
    @FXML
    public void onSelectSelfCreatedCA() {
        File file = selectFile(resources.getString("connectoptions.editor.filechoosertitle.SelectSelfCreatedCAFile"), certificatesPane.getScene().getWindow());
        if (file != null) {
            selfCreatedCAFileField.setText(file.getAbsolutePath());
        }
    }

    /**
     * Fills the client certificate field of the certificates mode.
     */
    @FXML
    public void onSelectClientCertificate() {
        File file = selectFile(resources.getString("connectoptions.editor.filechoosertitle.SelectClientCertificateFile"), certificatesPane.getScene().getWindow());
        if (file != null) {
            clientCertificateFileTextField.setText(file.getAbsolutePath());
        }
    }

    /**
     * Fills the client key field of the certificates mode.
     */
    @FXML
    public void onSelectClientKey() {
        File file = selectFile(resources.getString("connectoptions.editor.filechoosertitle.SelectClientKeyFile"), certificatesPane.getScene().getWindow());
        if (file != null) {
            clientKeyFileTextField.setText(file.getAbsolutePath());
        }
    }
    /**
     * Fills trustedKeystoreOnlyFileField, the file of the trusted keystore mode.
     */
    @FXML
    public void onSelectTrustedKeystore() {
        File file = selectFile(resources.getString("connectoptions.editor.filechoosertitle.SelectTrustedKeystoreFile"), certificatesPane.getScene().getWindow());
        if (file != null) {
            trustedKeystoreOnlyFileField.setText(file.getAbsolutePath());
        }
    }

    /**
     * Fills trustedKeystoreFileField, the trusted keystore of the keystores mode.
     */
    @FXML
    public void onSelectTrustManagerKeystore() {
        File file = selectFile(resources.getString("connectoptions.editor.filechoosertitle.SelectTrustManagerKeystoreFile"), certificatesPane.getScene().getWindow());
        if (file != null) {
            trustedKeystoreFileField.setText(file.getAbsolutePath());
        }
    }

    /**
     * Fills the client keystore field of the keystores mode.
     */
    @FXML
    public void onSelectClientKeystore() {
        File file = selectFile(resources.getString("connectoptions.editor.filechoosertitle.SelectClientKeystoreFile"), certificatesPane.getScene().getWindow());
        if (file != null) {
            clientKeystoreFileField.setText(file.getAbsolutePath());
        }
    }


    /**
     * Uses the Google Cloud IoT pane's window as owner and puts the chosen path into the private
     * key file field.
     */
    @FXML
    public void onSelectGciotPrivateKeyFileField() {
        File file = selectFile(resources.getString("connectoptions.editor.filechoosertitle.SelectPrivateKeyFile"), gcpSettingsPane.getScene().getWindow());
        if (file != null) {
            gciotPrivateKeyFileField.setText(file.getAbsolutePath());
        }
    }

    /**
     * Opens a file dialog in the last chosen directory, after passing it through
     * IOUtil.validatePath. On success it stores the chosen file's directory back in the app model:
     * the path up to the last separator, so /home/u/certs/ca.pem gives /home/u/certs. It returns
     * null when the dialog is cancelled, and the stored directory then stays as it was.
     */
    private File selectFile(String chooserTitle, Window ownerWindow) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(chooserTitle);
        Path initialPath = IOUtil.validatePath(appModel.getLastChoosenDirectory());
        fileChooser.setInitialDirectory(initialPath.toFile());
        File choosenFile = fileChooser.showOpenDialog(ownerWindow);
        if (choosenFile != null) {
            String absolutePath = choosenFile.getAbsolutePath();
            String filePath = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));
            appModel.setLastChoosenDirectory(filePath);
        }
        return choosenFile;
    }

    /**
     * Compares the original with a profile freshly built from the form, so the result depends on
     * ConnectionProfile.equals over the values getConnectionProfile sets. Before the first profile
     * is loaded there is no original, and the flag is left as it is.
     */
    private void checkDirty() {
        if (originalConnectionProfileProperty().get() != null) {
            boolean changed = !originalConnectionProfileProperty().get().equals(getConnectionProfile());
            setDirty(changed);
        }
    }

    /**
     * The client model clears the subscription history. The button state and the dirty check then
     * read the working copy.
     */
    @FXML
    public void onClearSubscribedTopicsHistory() {
        clientModel.clearProfileSubscriptionTopicsHistory();
        clearSubscriptionTopicsHistoryButton.setDisable(connectionProfileProperty().get().getRecentSubscriptionTopics().isEmpty());
        checkDirty();
    }

    /**
     * Publish history is cleared on the working copy itself, including the last topic. The
     * original keeps its history until Apply copies the lists across, which is the difference
     * checkDirty can find in the meantime.
     */
    @FXML
    public void onClearPublishTopicsHistory() {
        connectionProfileProperty().get().setLastPublishTopic("");
        connectionProfileProperty().get().getRecentPublishTopics().clear();
        clearPublishTopicsHistoryButton.setDisable(connectionProfileProperty().get().getRecentPublishTopics().isEmpty());
        checkDirty();
    }

    /**
     * One shared listener calls checkDirty on every change of the watched text, selection and
     * toggle properties; a control left out of this list can change without updating the dirty
     * flag. sessionExpiryIntervalComboBox is covered indirectly, since picking a preset rewrites
     * the watched expiry field.
     */
    private void installDirtyListener() {

        // A raw ChangeListener is used so that one instance fits properties of different value
        // types.
        ChangeListener changeListener = (ChangeListener<Object>) (observable, oldValue, newValue) -> checkDirty();

        profileNameField.textProperty().addListener(changeListener);
        profileTypeComboBox.getSelectionModel().selectedItemProperty().addListener(changeListener);
        brokerAddressField.textProperty().addListener(changeListener);
        brokerPortField.textProperty().addListener(changeListener);

        gcpProjectIdField.textProperty().addListener(changeListener);
        gciotRegistryIdField.textProperty().addListener(changeListener);
        gciotDeviceIdField.textProperty().addListener(changeListener);
        gciotPrivateKeyFileField.textProperty().addListener(changeListener);
        gciotAlgorithmComboBox.getSelectionModel().selectedItemProperty().addListener(changeListener);
        gcpCloudRegionComboBox.getSelectionModel().selectedItemProperty().addListener(changeListener);
        gciotMqttBridgePortComboBox.getSelectionModel().selectedItemProperty().addListener(changeListener);
        gciotMqttBridgeHostnameField.textProperty().addListener(changeListener);

        clientIdField.textProperty().addListener(changeListener);
        connectionTimeoutField.textProperty().addListener(changeListener);
        keepAliveIntervalField.textProperty().addListener(changeListener);
        cleanSessionCheckBox.selectedProperty().addListener(changeListener);
        cleanStartCheckBox.selectedProperty().addListener(changeListener);
        sessionExpiryIntervalField.textProperty().addListener(changeListener);
        autoReconnectCheckBox.selectedProperty().addListener(changeListener);
        maxInflightTextField.textProperty().addListener(changeListener);

        useSimpleAuthCheckBox.selectedProperty().addListener(changeListener);
        userNameField.textProperty().addListener(changeListener);
        passwordField.textProperty().addListener(changeListener);
        mqttVersionUseDefaultCheckBox.selectedProperty().addListener(changeListener);
        mqttVersionComboBox.getSelectionModel().selectedItemProperty().addListener(changeListener);

        useLWTCheckBox.selectedProperty().addListener(changeListener);
        lwtQosChoiceBox.getSelectionModel().selectedItemProperty().addListener(changeListener);
        lwtRetainedCheckBox.selectedProperty().addListener(changeListener);
        lastWillField.textProperty().addListener(changeListener);
        testamentArea.textProperty().addListener(changeListener);

        useProxyCheckBox.selectedProperty().addListener(changeListener);
        httpsProxyRadioButton.selectedProperty().addListener(changeListener);
        httpProxyHostField.textProperty().addListener(changeListener);
        httpProxyPortField.textProperty().addListener(changeListener);
        httpsProxyHostField.textProperty().addListener(changeListener);
        httpsProxyPortField.textProperty().addListener(changeListener);
        httpProxyHeaderUserAgentField.textProperty().addListener(changeListener);
        proxyUserField.textProperty().addListener(changeListener);
        proxyPasswordField.textProperty().addListener(changeListener);

        enableSSLTLSCheckBox.selectedProperty().addListener(changeListener);
        ssltlsProtocolComboBox.getSelectionModel().selectedItemProperty().addListener(changeListener);
        keyAlgorithmComboBox.getSelectionModel().selectedItemProperty().addListener(changeListener);

        serverSignedRadioButton.selectedProperty().addListener(changeListener);
        trustedKeystoreRadioButton.selectedProperty().addListener(changeListener);
        trustedKeystoreOnlyFileField.textProperty().addListener(changeListener);
        trustedKeystoreOnlyPasswordField.textProperty().addListener(changeListener);
        certificatesRadioButton.selectedProperty().addListener(changeListener);
        keystoresRadioButton.selectedProperty().addListener(changeListener);
        certificateFilesPemFormatCheckbox.selectedProperty().addListener(changeListener);
        selfCreatedCAFileField.textProperty().addListener(changeListener);
        caFileTextField.textProperty().addListener(changeListener);
        clientCertificateFileTextField.textProperty().addListener(changeListener);
        clientKeyFileTextField.textProperty().addListener(changeListener);
        clientKeyPasswordField.textProperty().addListener(changeListener);

        trustedKeystoreFileField.textProperty().addListener(changeListener);
        trustedKeystorePasswordField.textProperty().addListener(changeListener);
        clientKeystoreFileField.textProperty().addListener(changeListener);
        clientKeystorePasswordField.textProperty().addListener(changeListener);
        clientKeyPairPasswordField.textProperty().addListener(changeListener);

        // hivemq cloud
        hivemqCloudBrokerAddressField.textProperty().addListener(changeListener);
        hivemqCloudClientIdField.textProperty().addListener(changeListener);
        hivemqCloudUsernameField.textProperty().addListener(changeListener);
        hivemqCloudPasswordField.textProperty().addListener(changeListener);
        hivemqCloudMqttVersionUseDefaultCheckBox.selectedProperty().addListener(changeListener);
        hivemqCloudMqttVersionComboBox.getSelectionModel().selectedItemProperty().addListener(changeListener);


        // The key store type groups are watched through their selected toggle rather than through
        // each radio button.
        caCertificateKeyStoreTypeGroup.selectedToggleProperty().addListener(changeListener);
        certificatesKeyStoreTypeGroup.selectedToggleProperty().addListener(changeListener);

        trustAllHostnamesCheckBox.selectedProperty().addListener(changeListener);
    }

    /**
     * A list cell that shows a profile by its name and clears the list's selection when an empty
     * cell is clicked.
     */
    private class ConnectionProfileCell extends ListCell<ConnectionProfile> {

        /**
         * The click test uses the cell's text, which updateItem sets to null for empty cells; a
         * profile whose name is null shows null text too and is handled the same way. As an event
         * filter it runs before the list view's click handler, which then loads the now empty
         * selection and clears the form.
         */
        public ConnectionProfileCell() {
            // clicking an empty cell clears the selection
            this.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
                if (((ConnectionProfileCell) event.getSource()).getText() == null) {
                    connectionProfilesListView.getSelectionModel().clearSelection();
                }
            });
            // Style class for the CSS styling of profile rows.
            this.getStyleClass().add("profiles-list-cell");
        }

        /**
         * The text must be reset to null for empty cells, because cells are reused for other items
         * and would otherwise keep an old name.
         */
        @Override
        protected void updateItem(ConnectionProfile connectionProfile, boolean empty) {
            super.updateItem(connectionProfile, empty);
            if (!empty) {
                setText(connectionProfile.getProfileName());
            } else {
                setText(null);
            }
        }
    }
}
