/*
 * Holds application-wide settings and UI state as lazily created JavaFX properties and observable
 * lists, and copies them to and from the stored UI configuration and connection profiles.
 * loadConfiguration fills the properties from the ConfigurationManager's data. saveConfiguration
 * writes them back, records the main window geometry from the primary stage, and asks the manager
 * to persist everything. Four integer limits are copied into public static fields whenever they
 * are set, so code without a model reference can read them. Two listeners added at construction
 * push font-size changes into the UI configuration held by ConfigurationTransferManager.
 */
package de.zentevex.mqttfx.model;

import de.zentevex.mqttfx.configuration.ConfigurationManager;
import de.zentevex.mqttfx.configuration.ConfigurationTransferManager;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.configuration.Edition;
import de.zentevex.mqttfx.configuration.ProfileType;
import de.zentevex.mqttfx.configuration.UIConfiguration;
import de.zentevex.mqttfx.entities.PublishedMessage;
import de.zentevex.mqttfx.ui.theme.Style;
import de.zentevex.mqttfx.util.ObservableLimitedList;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Marked as a singleton, so every injection point shares one instance, and the property values set
 * here are visible to all of them.
 */
@Singleton public class MqttFXAppModel {

  private static final Logger LOGGER = LogManager.getLogger(MqttFXAppModel.class);
  /**
   * Passed as the capacity of the ObservableLimitedList returned by getPublishedMessages; unlike
   * the limits below it is fixed and not loaded from the configuration.
   */
  private static final int PUBLISHED_MESSAGES_BUFFER_SIZE = 500;
  /**
   * These statics start at 0 and change only through the matching instance setters, so they stay 0
   * until loadConfiguration or a setter has run.
   */
  public static int TOPIC_MESSAGES_BUFFER_SIZE;
  public static int RECEIVED_MESSAGES_BUFFER_SIZE;
  public static int LOGGING_CONSOLE_MAX_CHARS;
  public static int SCRIPTING_CONSOLE_MAX_CHARS;

  /**
   * Field injection happens after the constructor returns, so the constructor and init must not
   * use this field; getUIConfiguration and both configuration methods need the injected instance.
   */
  @Inject private ConfigurationManager configurationManager;
  private StringProperty licenseProperty;
  private ObservableList<String> sslTlsProtocols;
  private ObservableList<String> keyAlgorithms;
  private ObservableList<String> mqttVersions;
  private ObjectProperty<ProfileType> profileTypeProperty;
  private ObjectProperty<ConnectionProfile> adHocConnectionProfileProperty;
  private ObjectProperty<ConnectionProfile> lastConnectionProfileProperty;
  private ObservableList<ConnectionProfile> connectionProfiles;
  private BooleanProperty dynamicMessageBodyFontSizeProperty;
  private DoubleProperty messageBodyFontSizeProperty;
  private BooleanProperty messagesPayloadExpandedProperty;
  private StringProperty lastChoosenDirectoryProperty;
  private BooleanProperty detachedTabsAlwaysOnTopProperty;
  private StringProperty customScriptEditorCommandProperty;
  private BooleanProperty useCustomScriptEditorProperty;
  private BooleanProperty checkForUpdatesOnAppStartProperty;
  private BooleanProperty adHocConnectionProperty;
  private BooleanProperty sysTopicsSubscritionsEnabledProperty;
  private BooleanProperty clearMessageBufferOnDisconnectProperty;
  private BooleanProperty clearMessageBufferOnUnsubscribeProperty;
  private IntegerProperty topicMessagesBufferSizeProperty;
  private IntegerProperty receivedMessagesBufferSizeProperty;
  private IntegerProperty loggingConsoleMaxCharsProperty;
  private IntegerProperty scriptingConsoleMaxCharsProperty;
  private ObjectProperty<Style> styleProperty;
  private StringProperty customStyleCssFileProperty;
  private Stage primaryStage;
  private ObjectProperty<Edition> editionProperty;

  private ObservableList<PublishedMessage> publishedMessages;

  /**
   * Construction only registers listeners; no stored values are read until loadConfiguration is
   * called.
   */
  public MqttFXAppModel() {
    init();
  }

  private void init() {
    // The accessor creates the property here, so the listener is attached before any other code
    // can get the property. ConfigurationTransferManager.get() is called on each change, so the
    // target is whatever UI configuration the transfer manager holds at that moment.
    dynamicMessageBodyFontSizeProperty()
        .addListener(
            (observable, oldValue, newValue) ->
                ConfigurationTransferManager.get()
                    .getUiConfiguration()
                    .setDynamicMessageBodyFontSize(newValue));

    // The listener receives a Number, so it converts with doubleValue before storing; like any
    // JavaFX change listener, it fires only when the value actually changes.
    messageBodyFontSizeProperty()
        .addListener(
            (observable, oldValue, newValue) ->
                ConfigurationTransferManager.get()
                    .getUiConfiguration()
                    .setMessageBodyFontSize(newValue.doubleValue()));
  }

  public ObjectProperty<Edition> editionProperty() {
    // The field is assigned before setEdition runs, and setEdition calls editionProperty() again,
    // so the null check prevents endless recursion and the default becomes STANDARD.
    if (editionProperty == null) {
      editionProperty = new SimpleObjectProperty<>();
      setEdition(Edition.STANDARD);
    }
    return editionProperty;
  }

  /**
   * Despite its name, it returns the current Edition value, not the property.
   */
  public Edition getEditionProperty() {
    return editionProperty().getValue();
  }

  public void setEdition(Edition edition) {
    editionProperty().setValue(edition);
  }

  public StringProperty licenseProperty() {
    if (licenseProperty == null) {
      licenseProperty = new SimpleStringProperty();
    }
    return licenseProperty;
  }

  public String getLicense() {
    return licenseProperty().getValue();
  }

  public void setLicense(String licenseStr) {
    licenseProperty().setValue(licenseStr);
  }

  public ObjectProperty<ProfileType> profileTypeProperty() {
    if (profileTypeProperty == null) {
      profileTypeProperty = new SimpleObjectProperty<>();
    }
    return profileTypeProperty;
  }

  public ProfileType getProfileType() {
    return profileTypeProperty().getValue();
  }

  public void setProfileType(ProfileType profileType) {
    profileTypeProperty().setValue(profileType);
  }

  /**
   * Must be set before saveConfiguration, because saveUIState reads this stage's size and position
   * without a null check.
   */
  public Stage getPrimaryStage() {
    return this.primaryStage;
  }

  public void setPrimaryStage(Stage primaryStage) {
    this.primaryStage = primaryStage;
  }

  /**
   * Delegates on every call, so after loading and saving this always reflects the manager's
   * current UIConfiguration object.
   */
  public UIConfiguration getUIConfiguration() {
    return configurationManager.getUiConfiguration();
  }

  public StringProperty customStyleCssFileProperty() {
    if (customStyleCssFileProperty == null) {
      // Starts as an empty string rather than null, so a saved configuration that never set a CSS
      // file stores "".
      customStyleCssFileProperty = new SimpleStringProperty("");
    }
    return customStyleCssFileProperty;
  }

  public String getCustomStyleCssFile() {
    return customStyleCssFileProperty().getValue();
  }

  public void setCustomStyleCssFile(String customStyleCssFile) {
    customStyleCssFileProperty().setValue(customStyleCssFile);
  }

  public ObjectProperty<Style> styleProperty() {
    if (styleProperty == null) {
      // LIGHT is the default here and also the fallback used in loadConfiguration when a stored
      // style name is not recognized.
      styleProperty = new SimpleObjectProperty<>(Style.LIGHT);
    }
    return styleProperty;
  }

  public Style getStyle() {
    return styleProperty().getValue();
  }

  public void setStyle(Style style) {
    styleProperty().setValue(style);
  }

  public IntegerProperty loggingConsoleMaxCharsProperty() {
    if (loggingConsoleMaxCharsProperty == null) {
      loggingConsoleMaxCharsProperty = new SimpleIntegerProperty(0);
    }
    return loggingConsoleMaxCharsProperty;
  }

  public Integer getLoggingConsoleMaxChars() {
    return loggingConsoleMaxCharsProperty().get();
  }

  /**
   * The Integer is unboxed, so null throws NullPointerException. Listeners on the property run
   * inside set, before the static field is updated, so a listener reading
   * LOGGING_CONSOLE_MAX_CHARS still sees the old value.
   */
  public void setLoggingConsoleMaxChars(Integer loggingConsoleMaxChars) {
    loggingConsoleMaxCharsProperty().set(loggingConsoleMaxChars);
    LOGGING_CONSOLE_MAX_CHARS = loggingConsoleMaxChars;
  }

  public IntegerProperty scriptingConsoleMaxCharsProperty() {
    if (scriptingConsoleMaxCharsProperty == null) {
      scriptingConsoleMaxCharsProperty = new SimpleIntegerProperty(0);
    }
    return scriptingConsoleMaxCharsProperty;
  }

  public Integer getScriptingConsoleMaxChars() {
    return scriptingConsoleMaxCharsProperty().get();
  }

  /**
   * Same order as the logging limit: property first, static mirror second.
   */
  public void setScriptingConsoleMaxChars(Integer scriptingConsoleMaxChars) {
    scriptingConsoleMaxCharsProperty().set(scriptingConsoleMaxChars);
    SCRIPTING_CONSOLE_MAX_CHARS = scriptingConsoleMaxChars;
  }

  public IntegerProperty topicMessagesBufferSizeProperty() {
    if (topicMessagesBufferSizeProperty == null) {
      topicMessagesBufferSizeProperty = new SimpleIntegerProperty(0);
    }
    return topicMessagesBufferSizeProperty;
  }

  public Integer getTopicMessagesBufferSize() {
    return topicMessagesBufferSizeProperty().get();
  }

  /**
   * For example, setTopicMessagesBufferSize(200) makes the property and TOPIC_MESSAGES_BUFFER_SIZE
   * both 200, but the static changes only after the property's listeners have run.
   */
  public void setTopicMessagesBufferSize(Integer topicMessagesBufferSize) {
    topicMessagesBufferSizeProperty().set(topicMessagesBufferSize);
    TOPIC_MESSAGES_BUFFER_SIZE = topicMessagesBufferSize;
  }

  public IntegerProperty receivedMessagesBufferSizeProperty() {
    if (receivedMessagesBufferSizeProperty == null) {
      receivedMessagesBufferSizeProperty = new SimpleIntegerProperty(0);
    }
    return receivedMessagesBufferSizeProperty;
  }

  public Integer getReceivedMessagesBufferSize() {
    return receivedMessagesBufferSizeProperty().get();
  }

  /**
   * Unboxes its argument as well, so a null from the stored configuration would throw here and end
   * loadConfiguration through its catch block.
   */
  public void setReceivedMessagesBufferSize(Integer receivedMessagesBufferSize) {
    receivedMessagesBufferSizeProperty().set(receivedMessagesBufferSize);
    RECEIVED_MESSAGES_BUFFER_SIZE = receivedMessagesBufferSize;
  }

  public BooleanProperty clearMessageBufferOnUnsubscribeProperty() {
    if (clearMessageBufferOnUnsubscribeProperty == null) {
      // Both clear-buffer options default to false until a stored value is loaded.
      clearMessageBufferOnUnsubscribeProperty = new SimpleBooleanProperty(Boolean.FALSE);
    }
    return clearMessageBufferOnUnsubscribeProperty;
  }

  public Boolean isClearMessageBufferOnUnsubscribeEnabled() {
    return clearMessageBufferOnUnsubscribeProperty().get();
  }

  public void setClearMessageBufferOnUnsubscribeEnabled(
      Boolean clearMessageBufferOnUnsubscribe) {
    clearMessageBufferOnUnsubscribeProperty().set(clearMessageBufferOnUnsubscribe);
  }

  public BooleanProperty clearMessageBufferOnDisconnectProperty() {
    if (clearMessageBufferOnDisconnectProperty == null) {
      clearMessageBufferOnDisconnectProperty = new SimpleBooleanProperty(Boolean.FALSE);
    }
    return clearMessageBufferOnDisconnectProperty;
  }

  public Boolean isClearMessageBufferOnDisconnectEnabled() {
    return clearMessageBufferOnDisconnectProperty().get();
  }

  public void setClearMessageBufferOnDisconnectEnabled(Boolean clearMessageBufferOnDisconnect) {
    clearMessageBufferOnDisconnectProperty().set(clearMessageBufferOnDisconnect);
  }

  public BooleanProperty sysTopicsSubscritionsEnabledProperty() {
    if (sysTopicsSubscritionsEnabledProperty == null) {
      sysTopicsSubscritionsEnabledProperty = new SimpleBooleanProperty(Boolean.FALSE);
    }
    return sysTopicsSubscritionsEnabledProperty;
  }

  public Boolean isSysTopicsSubscritionsEnabled() {
    return sysTopicsSubscritionsEnabledProperty().get();
  }

  /**
   * Uses setValue, which in JavaFX turns a null Boolean into false, while the other boolean
   * setters that call set unbox and throw on null.
   */
  public void setSysTopicsSubscritionsEnabled(Boolean sysTopicsSubscritionsEnabled) {
    sysTopicsSubscritionsEnabledProperty().setValue(sysTopicsSubscritionsEnabled);
  }

  public ObjectProperty<ConnectionProfile> adHocConnectionProfileProperty() {
    if (adHocConnectionProfileProperty == null) {
      adHocConnectionProfileProperty = new SimpleObjectProperty<>();
    }
    return adHocConnectionProfileProperty;
  }

  public ConnectionProfile getAdHocConnectionProfile() {
    return adHocConnectionProfileProperty().getValue();
  }

  public void setAdHocConnectionProfile(ConnectionProfile adHocProfile) {
    adHocConnectionProfileProperty().setValue(adHocProfile);
  }

  public BooleanProperty adHocConnectionProperty() {
    if (adHocConnectionProperty == null) {
      // Defaults to true, unlike most other flags here, which default to false.
      adHocConnectionProperty = new SimpleBooleanProperty(Boolean.TRUE);
    }
    return adHocConnectionProperty;
  }

  public Boolean isAdHocConnection() {
    return adHocConnectionProperty().getValue();
  }

  public void setAdHocConnection(Boolean adHocConnection) {
    adHocConnectionProperty().setValue(adHocConnection);
  }

  public BooleanProperty checkForUpdatesOnAppStartProperty() {
    if (checkForUpdatesOnAppStartProperty == null) {
      // Defaults to true when no stored value has been applied.
      checkForUpdatesOnAppStartProperty = new SimpleBooleanProperty(Boolean.TRUE);
    }
    return checkForUpdatesOnAppStartProperty;
  }

  public Boolean isCheckForUpdatesOnAppStart() {
    return checkForUpdatesOnAppStartProperty().getValue();
  }

  public void setCheckForUpdatesOnAppStart(Boolean checkForUpdatesOnAppStart) {
    checkForUpdatesOnAppStartProperty().setValue(checkForUpdatesOnAppStart);
  }

  public StringProperty customScriptEditorCommandProperty() {
    if (customScriptEditorCommandProperty == null) {
      customScriptEditorCommandProperty = new SimpleStringProperty("");
    }
    return customScriptEditorCommandProperty;
  }

  public String getCustomScriptEditorCommand() {
    return customScriptEditorCommandProperty().getValue();
  }

  public void setCustomScriptEditorCommand(String customScriptEditorCommand) {
    customScriptEditorCommandProperty().setValue(customScriptEditorCommand);
  }

  public BooleanProperty useCustomScriptEditorProperty() {
    if (useCustomScriptEditorProperty == null) {
      useCustomScriptEditorProperty = new SimpleBooleanProperty(Boolean.FALSE);
    }
    return useCustomScriptEditorProperty;
  }

  public Boolean isUseCustomScriptEditor() {
    return useCustomScriptEditorProperty().getValue();
  }

  public void setUseCustomScriptEditor(Boolean useCustomScriptEditor) {
    useCustomScriptEditorProperty().setValue(useCustomScriptEditor);
  }

  public BooleanProperty detachedTabsAlwaysOnTopProperty() {
    if (detachedTabsAlwaysOnTopProperty == null) {
      // The no-argument constructor starts the flag at false, and the same holds for
      // messagesPayloadExpanded below.
      detachedTabsAlwaysOnTopProperty = new SimpleBooleanProperty();
    }
    return detachedTabsAlwaysOnTopProperty;
  }

  public void setDetachedTabsAlwaysOnTop(Boolean detachedTabsAlwaysOnTop) {
    detachedTabsAlwaysOnTopProperty().set(detachedTabsAlwaysOnTop);
  }

  public Boolean isDetachedTabsAlwaysOnTop() {
    return detachedTabsAlwaysOnTopProperty().get();
  }

  public BooleanProperty messagesPayloadExpandedProperty() {
    if (messagesPayloadExpandedProperty == null) {
      messagesPayloadExpandedProperty = new SimpleBooleanProperty();
    }
    return messagesPayloadExpandedProperty;
  }

  public Boolean isMessagesPayloadExpanded() {
    return messagesPayloadExpandedProperty().get();
  }

  public void setMessagesPayloadExpanded(Boolean messagesPayloadExpanded) {
    messagesPayloadExpandedProperty().set(messagesPayloadExpanded);
  }

  public BooleanProperty dynamicMessageBodyFontSizeProperty() {
    if (dynamicMessageBodyFontSizeProperty == null) {
      dynamicMessageBodyFontSizeProperty = new SimpleBooleanProperty(Boolean.FALSE);
    }
    return dynamicMessageBodyFontSizeProperty;
  }

  public Boolean isDynamicMessageBodyFontSize() {
    return dynamicMessageBodyFontSizeProperty().get();
  }

  public void setDynamicMessageBodyFontSize(Boolean dynamicMessageBodyFontSize) {
    dynamicMessageBodyFontSizeProperty().set(dynamicMessageBodyFontSize);
  }

  public DoubleProperty messageBodyFontSizeProperty() {
    if (messageBodyFontSizeProperty == null) {
      // Starts at 0.0, and init has already attached the listener, so the first non-zero load
      // writes the size into the transfer manager's UI configuration.
      messageBodyFontSizeProperty = new SimpleDoubleProperty();
    }
    return messageBodyFontSizeProperty;
  }

  public Double getMessageBodyFontSize() {
    return messageBodyFontSizeProperty().get();
  }

  /**
   * The Double is unboxed by set, so null throws NullPointerException.
   */
  public void setMessageBodyFontSize(Double size) {
    messageBodyFontSizeProperty().set(size);
  }

  public ObservableList<String> getSslTlsProtocols() {
    // Filled once on first call, and the same mutable list is returned afterwards, so a caller's
    // additions or removals are seen by every later caller.
    if (this.sslTlsProtocols == null) {
      this.sslTlsProtocols = FXCollections.observableArrayList();
      this.sslTlsProtocols.addAll("SSLv1",
          "SSLv2",
          "SSLv3",
          "TLSv1",
          "TLSv1.1",
          "TLSv1.2",
          "TLSv1.3",
          "SSL_TLS");
    }
    return this.sslTlsProtocols;
  }

  public ObservableList<String> getKeyAlgorithms() {
    if (this.keyAlgorithms == null) {
      this.keyAlgorithms = FXCollections.observableArrayList();
      // A fixed choice of two names, created on first use like the protocol list.
      this.keyAlgorithms.addAll("RSA", "EC");
    }
    return this.keyAlgorithms;
  }

  public ObservableList<PublishedMessage> getPublishedMessages() {
    if (this.publishedMessages == null) {
      // Capacity is PUBLISHED_MESSAGES_BUFFER_SIZE, which is 500; how overflow is handled is up to
      // ObservableLimitedList.
      this.publishedMessages = new ObservableLimitedList<>(PUBLISHED_MESSAGES_BUFFER_SIZE);
    }
    return this.publishedMessages;
  }

  public ObservableList<String> getMQTTVersions() {
    if (this.mqttVersions == null) {
      this.mqttVersions = FXCollections.observableArrayList();
      // Entries are plain strings in the order they will be listed: "3.1", "3.1.1", "5.0".
      this.mqttVersions.addAll("3.1", "3.1.1", "5.0");
    }
    return this.mqttVersions;
  }

  public ObjectProperty<ConnectionProfile> lastConnectionProfileProperty() {
    if (lastConnectionProfileProperty == null) {
      lastConnectionProfileProperty = new SimpleObjectProperty<>();
    }
    return lastConnectionProfileProperty;
  }

  public ConnectionProfile getLastConnectionProfile() {
    return lastConnectionProfileProperty().get();
  }

  public void setLastConnectionProfile(ConnectionProfile connectionProfile) {
    // The argument must not be null, because its profile type is read right away; this keeps
    // profileTypeProperty matching the last profile.
    lastConnectionProfileProperty().set(connectionProfile);
    setProfileType(connectionProfile.getProfileType());
  }

  /**
   * Scans the profiles in a linear pass and compares names with equals on each profile's name. A
   * null argument finds nothing and returns null. A profile whose name is null throws
   * NullPointerException. With duplicate names, findAny may return any match.
   */
  public ConnectionProfile findConnectionProfileByName(String profileName) {
    return getConnectionProfiles().stream()
        .filter(p -> p.getProfileName().equals(profileName))
        .findAny()
        .orElse(null);
  }

  public ObservableList<ConnectionProfile> getConnectionProfiles() {
    if (connectionProfiles == null) {
      // The extractor makes the list send update events when the observables it names change
      // inside a profile, not only when profiles are added or removed.
      connectionProfiles = FXCollections.observableArrayList(ConnectionProfile.extractor());
    }
    return connectionProfiles;
  }

  public void setConnectionProfiles(List<ConnectionProfile> connectionProfiles) {
    // setAll replaces the contents but keeps the same list instance, so views already bound to
    // getConnectionProfiles stay attached.
    getConnectionProfiles().setAll(connectionProfiles);
  }

  public StringProperty lastChoosenDirectoryProperty() {
    if (lastChoosenDirectoryProperty == null) {
      lastChoosenDirectoryProperty = new SimpleStringProperty();
    }
    return lastChoosenDirectoryProperty;
  }

  public String getLastChoosenDirectory() {
    return lastChoosenDirectoryProperty().get();
  }

  public void setLastChoosenDirectory(String lastChoosenDirectory) {
    lastChoosenDirectoryProperty().set(lastChoosenDirectory);
  }

  private void saveUIState() {
    // Each value is checked before storing, so a minimized, off-screen or oversized window does
    // not restore to an unusable geometry.
    getUIConfiguration().setMainWindowWidth(checkWindowWidthAndHeight(getPrimaryStage().getWidth()));
    getUIConfiguration().setMainWindowHeight(checkWindowWidthAndHeight(getPrimaryStage().getHeight()));
    getUIConfiguration().setMainWindowPosX(checkWindowPos(getPrimaryStage().getX()));
    getUIConfiguration().setMainWindowPosY(checkWindowPos(getPrimaryStage().getY()));
  }

  /**
   * Any coordinate outside 0 to 6000 becomes 10. For example, -8 gives 10, 6500 gives 10, and 300
   * stays 300.
   */
  private double checkWindowPos(double posValue) {
    if ((posValue < 0) || (posValue > 6000)) {
      posValue = 10;
    }
    return posValue;
  }

  /**
   * Any size below 100 or above 2000 becomes 700. For example, 50 gives 700, 2500 gives 700, and
   * 1200 stays 1200.
   */
  private double checkWindowWidthAndHeight(double sizeValue) {
    if (sizeValue < 100) {
      sizeValue = 700;
    }
    if (sizeValue > 2000) {
      sizeValue = 700;
    }
    return sizeValue;
  }

  /**
   * Fills the UI configuration first, then the window geometry, then the profiles, and persists
   * last, so the single save includes every value set here.
   */
  public void saveConfiguration() {

    UIConfiguration uiConfiguration = getUIConfiguration();

    // Marks the configuration as no longer a first start before it is written.
    uiConfiguration.setFirstStart(false);

    uiConfiguration.setLastChoosenDirectory(getLastChoosenDirectory());
    uiConfiguration.setDynamicMessageBodyFontSize(isDynamicMessageBodyFontSize());
    uiConfiguration.setMessageBodyFontSize(getMessageBodyFontSize());
    uiConfiguration.setMessagesPayloadExpanded(isMessagesPayloadExpanded());
    uiConfiguration.setDetachedTabsAlwaysOnTop(isDetachedTabsAlwaysOnTop());
    uiConfiguration.setUseCustomScriptEditor(isUseCustomScriptEditor());
    uiConfiguration.setCustomScriptEditorCommand(getCustomScriptEditorCommand());
    uiConfiguration.setCheckForUpdatesOnAppStart(isCheckForUpdatesOnAppStart());
    uiConfiguration.setSysTopicsSubscriptionsEnabled(isSysTopicsSubscritionsEnabled());
    uiConfiguration.setClearMessageBufferOnDisconnect(isClearMessageBufferOnDisconnectEnabled());
    uiConfiguration.setClearMessageBufferOnUnsubscribe(isClearMessageBufferOnUnsubscribeEnabled());
    uiConfiguration.setReceivedMessagesBufferSize(getReceivedMessagesBufferSize());
    uiConfiguration.setTopicMessagesBufferSize(getTopicMessagesBufferSize());
    uiConfiguration.setLoggingConsoleMaxChars(getLoggingConsoleMaxChars());
    uiConfiguration.setScriptingConsoleMaxChars(getScriptingConsoleMaxChars());
    // getStyle must not be null here, because name() is called on it.
    uiConfiguration.setStyleName(getStyle().name());
    uiConfiguration.setCustomStyleCssFile(getCustomStyleCssFile());
    uiConfiguration.setLicenseCertificate(getLicense());

    // When no last profile has been chosen, the previously stored name is left unchanged.
    if (getLastConnectionProfile() != null) {
      uiConfiguration.setLastConnectionProfileName(getLastConnectionProfile().getProfileName());
    }

    // Needs primaryStage set, because the window size and position are read from it.
    saveUIState();

    // The manager receives the live observable list itself; its setter decides whether to copy it.
    this.configurationManager.setConnectionProfiles(getConnectionProfiles());
    this.configurationManager.setAdHocConnectionProfile(getAdHocConnectionProfile());
    this.configurationManager.saveConfiguration();
  }

  /**
   * Returns true when all values are applied. Any exception is logged and gives false, and
   * properties set before the failure keep their new values, so a failed load can leave a mix of
   * stored and default values.
   */
  public boolean loadConfiguration() {

    try {

      UIConfiguration uiConfiguration = getUIConfiguration();
      setLastChoosenDirectory(uiConfiguration.getLastChoosenDirectory());
      // Profiles are loaded before the last-profile lookup below, because
      // findConnectionProfileByName searches this list.
      setConnectionProfiles(this.configurationManager.getConnectionProfiles());
      setDynamicMessageBodyFontSize(uiConfiguration.isDynamicMessageBodyFontSize());
      setMessageBodyFontSize(uiConfiguration.getMessageBodyFontSize());
      setMessagesPayloadExpanded(uiConfiguration.isMessagesPayloadExpanded());
      setDetachedTabsAlwaysOnTop(uiConfiguration.isDetachedTabsAlwaysOnTop());
      setUseCustomScriptEditor(uiConfiguration.isUseCustomScriptEditor());
      setCustomScriptEditorCommand(uiConfiguration.getCustomScriptEditorCommand());
      setCheckForUpdatesOnAppStart(uiConfiguration.isCheckForUpdatesOnAppStart());
      setAdHocConnectionProfile(this.configurationManager.getAdHocConnectionProfile());
      setSysTopicsSubscritionsEnabled(uiConfiguration.isSysTopicsSubscriptionsEnabled());
      setClearMessageBufferOnDisconnectEnabled(uiConfiguration.isClearMessageBufferOnDisconnect());
      setClearMessageBufferOnUnsubscribeEnabled(uiConfiguration.isClearMessageBufferOnUnsubscribe());
      setReceivedMessagesBufferSize(uiConfiguration.getReceivedMessagesBufferSize());
      setTopicMessagesBufferSize(uiConfiguration.getTopicMessagesBufferSize());
      setLoggingConsoleMaxChars(uiConfiguration.getLoggingConsoleMaxChars());
      setScriptingConsoleMaxChars(uiConfiguration.getScriptingConsoleMaxChars());
      // Style.get returns an Optional; an unknown or missing name falls back to LIGHT.
      setStyle(Style.get(uiConfiguration.getStyleName()).orElse(Style.LIGHT));
      setCustomStyleCssFile(uiConfiguration.getCustomStyleCssFile());
      // After this, the two font-size listeners write into this same UI configuration. The font
      // values set earlier in this method went to whatever configuration the transfer manager held
      // before.
      ConfigurationTransferManager.get().setUiConfiguration(uiConfiguration);
      setLicense(uiConfiguration.getLicenseCertificate());

      // If the stored name is null or matches no loaded profile, the lookup returns null and the
      // last profile and profile type keep their previous values.
      ConnectionProfile lastConnectionProfile = findConnectionProfileByName(uiConfiguration
          .getLastConnectionProfileName());
      if (lastConnectionProfile != null) {
        setLastConnectionProfile(lastConnectionProfile);
      }

      return true;
    } catch (Exception e) {
      // The exception is logged with its stack trace and not rethrown; callers learn about the
      // failure only from the false return.
      LOGGER.error(e.getMessage(), e);
      return false;
    }
  }

}
