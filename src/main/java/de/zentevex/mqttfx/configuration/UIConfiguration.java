/*
 * Holds the persisted user-interface settings as a JAXB-mappable bean: a mutable object whose
 * no-argument constructor fills every property with a default and whose getter/setter pairs expose
 * each setting. Callers read and write properties one at a time, with no ordering requirement
 * between calls. The main-window width and height are the only values with a rule: both the setter
 * and the getter raise anything below 100.0 to 100.0. All other setters store their argument
 * unchanged, including null strings and negative numbers.
 */
package de.zentevex.mqttfx.configuration;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

/**
 * JAXB takes the property names from the public getter/setter pairs, and propOrder fixes the order
 * of the child elements when marshalling. Each mapped property must appear here exactly once, and
 * each name here must match a property. If a getter is renamed, added or removed without updating
 * this list, creating the JAXB context fails with an illegal-annotation error.
 */
@XmlType(
  propOrder = {"runSetup", "firstStart", "notificatonsEnabled", "lastChoosenDirectory",
      "lastConnectionProfileName",
      "dontAskOnExit", "messageBodyFontSize", "dynamicMessageBodyFontSize",
      "preDefinedMessagesPaneVisible", "messagesPayloadExpanded",
      "detachedTabsAlwaysOnTop", "useCustomScriptEditor", "customScriptEditorCommand",
      "checkForUpdatesOnAppStart", "sysTopicsSubscriptionsEnabled", "clearMessageBufferOnDisconnect",
      "clearMessageBufferOnUnsubscribe", "topicMessagesBufferSize", "receivedMessagesBufferSize",
      "loggingConsoleMaxChars", "scriptingConsoleMaxChars", "styleName", "customStyleCssFile",
      "mainWindowWidth", "mainWindowHeight", "mainWindowPosX", "mainWindowPosY", "licenseCertificate",
      "messageColorColumnWidth", "messageSeqenceNumberColumnWidth", "receivedTimeColumnWidth", "topicsColumnWidth",
      "retainedColumnWidth", "qosColumnWidth",
      "subsriptionMessagesMaxBufferSize", "subsriptionMessageProcessingInterval",
      "explorerMessagesMaxBufferSize", "explorerMessageProcessingInterval"
  })
public class UIConfiguration implements Serializable {

  // Fixed so that standard Java serialization of saved instances stays compatible while this value
  // is unchanged. It must be changed by hand if a field change should make old streams unreadable.
  private static final long serialVersionUID = 1L;

  // Starting geometry applied by the constructor only; none of the setters or getters fall back to
  // these values.
  private static final double DEFAULT_MAIN_WINDOW_WIDTH = 1200.0;
  private static final double DEFAULT_MAIN_WINDOW_HEIGHT = 740.0;
  // Lower bounds enforced by both the getter and the setter of width and height, so a value like
  // 40.0 is stored or returned as 100.0.
  private static final double MIN_MAIN_WINDOW_WIDTH = 100.0;
  private static final double MIN_MAIN_WINDOW_HEIGHT = 100.0;
  private static final double DEFAULT_MAIN_WINDOW_POSX = 40.0;
  private static final double DEFAULT_MAIN_WINDOW_POSY = 40.0;
  // Defaults copied into the four queue and interval properties by the constructor; nothing else
  // in this class reads them.
  private static final int EXPLORER_MESSAGE_PROCESSING_INTERVAL = 10;
  private static final int EXPLORER_MAX_QUEUE_SIZE = 1000;
  private static final int SUBSCRiPTION_MESSAGE_PROCESSING_INTERVAL = 30;
  private static final int SUBSCRiPTION_MAX_QUEUE_SIZE = 1000;


  // Starts as the JVM's user.home property, so a fresh instance points at the home directory until
  // a caller stores a different path.
  private String lastChoosenDirectory;
  private String lastConnectionProfileName;
  private boolean runSetup;
  // Set by its field initializer rather than in the constructor. Initializers run before the
  // constructor body, so a new instance still starts with true.
  private boolean firstStart = true;
  private boolean notificatonsEnabled;
  private boolean dontAskOnExit;
  // Defaults to 1.0 in the constructor. Neither its setter nor dynamicMessageBodyFontSize enforces
  // any range on it.
  private double messageBodyFontSize;
  private boolean dynamicMessageBodyFontSize;
  private boolean preDefinedMessagesPaneVisible;
  private boolean messagesPayloadExpanded;
  private boolean detachedTabsAlwaysOnTop;
  private String customScriptEditorCommand;
  private boolean useCustomScriptEditor;
  private boolean checkForUpdatesOnAppStart;
  private boolean sysTopicsSubscriptionsEnabled;
  private boolean clearMessageBufferOnDisconnect;
  private boolean clearMessageBufferOnUnsubscribe;
  // Counts with no bounds checking; zero or negative values are stored exactly as given.
  private int topicMessagesBufferSize;
  private int receivedMessagesBufferSize;
  private int loggingConsoleMaxChars;
  private int scriptingConsoleMaxChars;
  private String styleName;
  private String customStyleCssFile;
  // Width and height are the only doubles in the class that are clamped. The X and Y position
  // fields accept any value, including negatives.
  private double mainWindowWidth;
  private double mainWindowHeight;
  private double mainWindowPosX;
  private double mainWindowPosY;
  private String licenseCertificate;
  // Per-column widths with constructor defaults between 40.0 and 400.0 and no minimum enforced by
  // their setters.
  private double messageColorColumnWidth;
  private double messageSeqenceNumberColumnWidth;
  private double receivedTimeColumnWidth;
  private double topicsColumnWidth;
  private double retainedColumnWidth;
  private double qosColumnWidth;


  // Initialized from the class constants; like the other ints, their setters do not validate the
  // value.
  private int subsriptionMessagesMaxBufferSize;
  private int subsriptionMessageProcessingInterval;
  private int explorerMessagesMaxBufferSize;
  private int explorerMessageProcessingInterval;

  // Runs both for direct construction and for JAXB unmarshalling, which creates the object this
  // way and then calls setters only for the elements present in the XML. Any setting missing from
  // a saved file therefore keeps the default assigned here.
  public UIConfiguration() {
    this.runSetup = true;
    this.lastChoosenDirectory = System.getProperty("user.home");
    this.lastConnectionProfileName = "";
    this.notificatonsEnabled = false;
    this.dontAskOnExit = false;
    this.messageBodyFontSize = 1.0;
    this.dynamicMessageBodyFontSize = false;
    this.preDefinedMessagesPaneVisible = false;
    this.messagesPayloadExpanded = false;
    this.detachedTabsAlwaysOnTop = false;
    this.customScriptEditorCommand = "";
    this.useCustomScriptEditor = false;
    this.checkForUpdatesOnAppStart = true;
    this.sysTopicsSubscriptionsEnabled = false;
    this.clearMessageBufferOnDisconnect = true;
    this.clearMessageBufferOnUnsubscribe = false;
    this.topicMessagesBufferSize = 2000;
    this.receivedMessagesBufferSize = 2000;
    this.loggingConsoleMaxChars = 20000;
    this.scriptingConsoleMaxChars = 10000;
    // Stored as a plain string; this class does not check it against any fixed set of names.
    this.styleName = "LIGHT";
    this.customStyleCssFile = "";
    this.mainWindowWidth = DEFAULT_MAIN_WINDOW_WIDTH;
    this.mainWindowHeight = DEFAULT_MAIN_WINDOW_HEIGHT;
    this.mainWindowPosX = DEFAULT_MAIN_WINDOW_POSX;
    this.mainWindowPosY = DEFAULT_MAIN_WINDOW_POSY;
    this.licenseCertificate = "";
    this.messageColorColumnWidth = 40.0;
    this.messageSeqenceNumberColumnWidth = 80.0;
    this.receivedTimeColumnWidth = 120.0;
    this.topicsColumnWidth = 400.0;
    this.retainedColumnWidth = 80.0;
    this.qosColumnWidth = 50.0;
    // Copies the class constants so that each instance can later be changed through its setters
    // without affecting the defaults.
    this.subsriptionMessagesMaxBufferSize = SUBSCRiPTION_MAX_QUEUE_SIZE;
    this.subsriptionMessageProcessingInterval = SUBSCRiPTION_MESSAGE_PROCESSING_INTERVAL;
    this.explorerMessagesMaxBufferSize = EXPLORER_MAX_QUEUE_SIZE;
    this.explorerMessageProcessingInterval = EXPLORER_MESSAGE_PROCESSING_INTERVAL;
  }

  public int getSubsriptionMessagesMaxBufferSize() {
    return subsriptionMessagesMaxBufferSize;
  }

  public void setSubsriptionMessagesMaxBufferSize(int subsriptionMessagesMaxBufferSize) {
    this.subsriptionMessagesMaxBufferSize = subsriptionMessagesMaxBufferSize;
  }

  public int getSubsriptionMessageProcessingInterval() {
    return subsriptionMessageProcessingInterval;
  }

  public void setSubsriptionMessageProcessingInterval(int subsriptionMessageProcessingInterval) {
    this.subsriptionMessageProcessingInterval = subsriptionMessageProcessingInterval;
  }

  public int getExplorerMessagesMaxBufferSize() {
    return explorerMessagesMaxBufferSize;
  }

  public void setExplorerMessagesMaxBufferSize(int explorerMessagesMaxBufferSize) {
    this.explorerMessagesMaxBufferSize = explorerMessagesMaxBufferSize;
  }

  public int getExplorerMessageProcessingInterval() {
    return explorerMessageProcessingInterval;
  }

  public void setExplorerMessageProcessingInterval(int explorerMessageProcessingInterval) {
    this.explorerMessageProcessingInterval = explorerMessageProcessingInterval;
  }

  // Empty by default and stored verbatim; this class does not parse or validate its content.
  public String getLicenseCertificate() {
    return licenseCertificate;
  }

  public void setLicenseCertificate(String licenseCertificate) {
    this.licenseCertificate = licenseCertificate;
  }

  // Neither the position getters nor their setters clamp, so off-screen or negative coordinates
  // round-trip unchanged.
  public double getMainWindowPosX() {
    return mainWindowPosX;
  }

  public void setMainWindowPosX(double mainWindowPosX) {
    this.mainWindowPosX = mainWindowPosX;
  }

  public double getMainWindowPosY() {
    return mainWindowPosY;
  }

  public void setMainWindowPosY(double mainWindowPosY) {
    this.mainWindowPosY = mainWindowPosY;
  }

  // Clamps on read as well as on write, because a value could reach the field without this class's
  // setter seeing it. The read also writes the clamped value back, so a stored 50.0 is returned as
  // 100.0 and stays 100.0 afterwards. Exactly 100.0 is kept, since the test is strict. NaN fails
  // the comparison and is returned unchanged.
  public double getMainWindowHeight() {
    if (mainWindowHeight < MIN_MAIN_WINDOW_HEIGHT) {
      mainWindowHeight = MIN_MAIN_WINDOW_HEIGHT;
    }
    return mainWindowHeight;
  }

  // Raises the argument to the minimum before storing it: 80.0 is stored as 100.0, while 740.0 is
  // stored as given.
  public void setMainWindowHeight(double mainWindowHeight) {
    if (mainWindowHeight < MIN_MAIN_WINDOW_HEIGHT) {
      mainWindowHeight = MIN_MAIN_WINDOW_HEIGHT;
    }
    this.mainWindowHeight = mainWindowHeight;
  }

  // Same clamp-and-write-back rule as the height getter, using the minimum width: a stored 0.0 is
  // returned and kept as 100.0.
  public double getMainWindowWidth() {
    if (mainWindowWidth < MIN_MAIN_WINDOW_WIDTH) {
      mainWindowWidth = MIN_MAIN_WINDOW_WIDTH;
    }
    return mainWindowWidth;
  }

  // Same clamp as the height setter: a width of 99.9 becomes 100.0, and 1200.0 passes through.
  public void setMainWindowWidth(double mainWindowWidth) {
    if (mainWindowWidth < MIN_MAIN_WINDOW_WIDTH) {
      mainWindowWidth = MIN_MAIN_WINDOW_WIDTH;
    }
    this.mainWindowWidth = mainWindowWidth;
  }

  public boolean isClearMessageBufferOnDisconnect() {
    return clearMessageBufferOnDisconnect;
  }

  public void setClearMessageBufferOnDisconnect(boolean clearMessageBufferOnDisconnect) {
    this.clearMessageBufferOnDisconnect = clearMessageBufferOnDisconnect;
  }

  // Defaults to an empty string rather than null, so callers can test for "no custom file" with
  // isEmpty after a default construction.
  public String getCustomStyleCssFile() {
    return customStyleCssFile;
  }

  public void setCustomStyleCssFile(String customStyleCssFile) {
    this.customStyleCssFile = customStyleCssFile;
  }

  public String getStyleName() {
    return styleName;
  }

  public void setStyleName(String styleName) {
    this.styleName = styleName;
  }

  // Constructor defaults are 20000 for the logging console and 10000 for the scripting console.
  // There is no lower bound, so 0 is accepted.
  public int getLoggingConsoleMaxChars() {
    return loggingConsoleMaxChars;
  }

  public void setLoggingConsoleMaxChars(int loggingConsoleMaxChars) {
    this.loggingConsoleMaxChars = loggingConsoleMaxChars;
  }

  public int getScriptingConsoleMaxChars() {
    return scriptingConsoleMaxChars;
  }

  public void setScriptingConsoleMaxChars(int scriptingConsoleMaxChars) {
    this.scriptingConsoleMaxChars = scriptingConsoleMaxChars;
  }

  public int getReceivedMessagesBufferSize() {
    return receivedMessagesBufferSize;
  }

  public void setReceivedMessagesBufferSize(int receivedMessagesBufferSize) {
    this.receivedMessagesBufferSize = receivedMessagesBufferSize;
  }

  public int getTopicMessagesBufferSize() {
    return topicMessagesBufferSize;
  }

  public void setTopicMessagesBufferSize(int topicMessagesBufferSize) {
    this.topicMessagesBufferSize = topicMessagesBufferSize;
  }

  public boolean isClearMessageBufferOnUnsubscribe() {
    return clearMessageBufferOnUnsubscribe;
  }

  public void setClearMessageBufferOnUnsubscribe(boolean clearMessageBufferOnUnsubscribe) {
    this.clearMessageBufferOnUnsubscribe = clearMessageBufferOnUnsubscribe;
  }

  public boolean isSysTopicsSubscriptionsEnabled() {
    return sysTopicsSubscriptionsEnabled;
  }

  public void setSysTopicsSubscriptionsEnabled(boolean sysTopicsSubscriptionsEnabled) {
    this.sysTopicsSubscriptionsEnabled = sysTopicsSubscriptionsEnabled;
  }

  public boolean isCheckForUpdatesOnAppStart() {
    return checkForUpdatesOnAppStart;
  }

  public void setCheckForUpdatesOnAppStart(boolean checkForUpdatesOnAppStart) {
    this.checkForUpdatesOnAppStart = checkForUpdatesOnAppStart;
  }

  // Kept independent of useCustomScriptEditor. Setting either one does not change the other, so a
  // command can be stored while the flag is false.
  public String getCustomScriptEditorCommand() {
    return customScriptEditorCommand;
  }

  public void setCustomScriptEditorCommand(String customScriptEditorCommand) {
    this.customScriptEditorCommand = customScriptEditorCommand;
  }

  public boolean isUseCustomScriptEditor() {
    return useCustomScriptEditor;
  }

  public void setUseCustomScriptEditor(boolean useCustomScriptEditor) {
    this.useCustomScriptEditor = useCustomScriptEditor;
  }

  public boolean isDetachedTabsAlwaysOnTop() {
    return detachedTabsAlwaysOnTop;
  }

  public void setDetachedTabsAlwaysOnTop(boolean detachedTabsAlwaysOnTop) {
    this.detachedTabsAlwaysOnTop = detachedTabsAlwaysOnTop;
  }

  public boolean isMessagesPayloadExpanded() {
    return messagesPayloadExpanded;
  }

  public void setMessagesPayloadExpanded(boolean messagesPayloadExpanded) {
    this.messagesPayloadExpanded = messagesPayloadExpanded;
  }

  public boolean isDynamicMessageBodyFontSize() {
    return dynamicMessageBodyFontSize;
  }

  public void setDynamicMessageBodyFontSize(boolean dynamicMessageBodyFontSize) {
    this.dynamicMessageBodyFontSize = dynamicMessageBodyFontSize;
  }

  public double getMessageBodyFontSize() {
    return messageBodyFontSize;
  }

  public void setMessageBodyFontSize(double messageBodyFontSize) {
    this.messageBodyFontSize = messageBodyFontSize;
  }

  public boolean isDontAskOnExit() {
    return dontAskOnExit;
  }

  public void setDontAskOnExit(boolean dontAskOnExit) {
    this.dontAskOnExit = dontAskOnExit;
  }

  public String getLastConnectionProfileName() {
    return lastConnectionProfileName;
  }

  public void setLastConnectionProfileName(String lastConnectionProfileName) {
    this.lastConnectionProfileName = lastConnectionProfileName;
  }

  public boolean isNotificatonsEnabled() {
    return notificatonsEnabled;
  }

  public void setNotificatonsEnabled(boolean notificatonsEnabled) {
    this.notificatonsEnabled = notificatonsEnabled;
  }

  public String getLastChoosenDirectory() {
    return lastChoosenDirectory;
  }

  public void setLastChoosenDirectory(String lastChoosenDirectory) {
    this.lastChoosenDirectory = lastChoosenDirectory;
  }

  // Independent of runSetup, which the constructor also sets to true. Clearing one does not clear
  // the other.
  public boolean isFirstStart() {
    return firstStart;
  }

  public void setFirstStart(boolean firstStart) {
    this.firstStart = firstStart;
  }

  // Its true default comes from the constructor body, unlike firstStart, whose default comes from
  // its field initializer.
  public boolean isRunSetup() {
    return runSetup;
  }

  public void setRunSetup(boolean runSetup) {
    this.runSetup = runSetup;
  }

  public boolean isPreDefinedMessagesPaneVisible() {
    return preDefinedMessagesPaneVisible;
  }

  public void setPreDefinedMessagesPaneVisible(boolean preDefinedMessagesPaneVisible) {
    this.preDefinedMessagesPaneVisible = preDefinedMessagesPaneVisible;
  }

  // The column-width accessors have no clamp, unlike the main-window size accessors, so a stored
  // 0.0 width is returned as 0.0.
  public double getMessageColorColumnWidth() {
    return messageColorColumnWidth;
  }

  public void setMessageColorColumnWidth(double messageColorColumnWidth) {
    this.messageColorColumnWidth = messageColorColumnWidth;
  }

  public double getMessageSeqenceNumberColumnWidth() {
    return messageSeqenceNumberColumnWidth;
  }

  public void setMessageSeqenceNumberColumnWidth(double messageSeqenceNumberColumnWidth) {
    this.messageSeqenceNumberColumnWidth = messageSeqenceNumberColumnWidth;
  }

  public double getReceivedTimeColumnWidth() {
    return receivedTimeColumnWidth;
  }

  public void setReceivedTimeColumnWidth(double receivedTimeColumnWidth) {
    this.receivedTimeColumnWidth = receivedTimeColumnWidth;
  }

  public double getTopicsColumnWidth() {
    return topicsColumnWidth;
  }

  public void setTopicsColumnWidth(double topicsColumnWidth) {
    this.topicsColumnWidth = topicsColumnWidth;
  }

  public double getRetainedColumnWidth() {
    return retainedColumnWidth;
  }

  public void setRetainedColumnWidth(double retainedColumnWidth) {
    this.retainedColumnWidth = retainedColumnWidth;
  }

  public double getQosColumnWidth() {
    return qosColumnWidth;
  }

  // The last property in propOrder is explorerMessageProcessingInterval, not this one. Column
  // widths sit in the middle of the list, so XML element order follows propOrder rather than the
  // order of these methods.
  public void setQosColumnWidth(double qosColumnWidth) {
    this.qosColumnWidth = qosColumnWidth;
  }
}
