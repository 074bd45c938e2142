/*
 * Drives the broker connection bar: a profile selector or ad-hoc address and port fields, connect,
 * disconnect and cancel buttons, a status indicator and badges. initialize wires everything once:
 * it takes the connect and disconnect services from the injected client and listens to their
 * states and to the client model's connected and connection-lost flags. It also binds button
 * enablement to whether a service is running or a broker is connected. Selecting a profile writes
 * it into both the app model and the client model, and the connect handlers then restart the
 * connect service. After setup, the indicator and the version, auth and last-will badges change
 * only in these listeners, while the handlers also write the feedback label.
 */
package de.zentevex.mqttfx.ui.connector;

import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.utils.FontAwesomeIconFactory;
import de.jensd.shichimifx.control.Indicator;
import de.jensd.shichimifx.utils.SimpleInputConstraints;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.entities.ConnectionProfileNameComparator;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.services.BrokerConnectService;
import de.zentevex.mqttfx.services.BrokerDisconnectService;
import de.zentevex.mqttfx.ui.Stages;
import de.zentevex.mqttfx.ui.cells.ConnectionProfileComboBoxCell;
import de.zentevex.mqttfx.util.ConnectionProfileDebugUtil;

import jakarta.inject.Inject;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableValue;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BrokerConnectorController {

	private static final Logger LOGGER = LogManager.getLogger(BrokerConnectorController.class);
	/**
	 * Size for the toggle and profile-editor button icons; the status badges use their own sizes.
	 */
	private static final String ICON_SIZE = "1.8em"; 
	private final Image hivemqCloudLogo = new Image("/images/hivemq_cloud_logo.png");
	/**
	 * Header logo, put into logoImageView by initialize.
	 */
	private final Image mqttfxLogo = new Image("/images/mqttfx_header_logo.png");

	@FXML
	private ResourceBundle resources;
	@FXML
	private VBox connectionStatusIndicatorBox;
	@FXML
	private ComboBox<ConnectionProfile> connectionProfileComboBox;
	@FXML
	private Button brokerConnectButton;
	@FXML
	private Button brokerDisconnectButton;
	@FXML
	private Button brokerConnectCancelButton;
	@FXML
	private Button editConnectionProfilesButton;
	@FXML
	private Label feedbackLabel;
	@FXML
	private ProgressIndicator connectionProgress;
	@FXML 
	private Label secureStatusLabel;
	@FXML
	private ToggleButton adHocConnectionToggle;
	@FXML
	private HBox profileConnectionBox;
	@FXML
	private HBox adHocConnectionBox;
	@FXML
	private Button adHocConnectButton;
	@FXML
	private TextField adHocBrokerAddressField;
	@FXML
	private TextField adHocBrokerPortField;
	@FXML
	private Label mqttVersionLabel;
	@FXML
	private Label useSimpleAuthLabel;
	@FXML
	private Label useLWTLabel;
	@FXML
	private ImageView logoImageView;
	@FXML
	private HBox mainBox;
	
	/**
	 * Built in code rather than by FXML; initialize adds it to connectionStatusIndicatorBox.
	 */
	private Indicator connectionStatusIndicator;
	@Inject
	private MqttFXAppModel appModel;
	@Inject
	private MqttFXClientModel clientModel;
	@Inject
	private MqttFXClient mqttClient;
	@Inject
	private Stages stages;
    
	/**
	 * Both services come from mqttClient in initialize; their state listeners drive the feedback
	 * and indicator, and their running flags drive the busy bindings.
	 */
	private BrokerConnectService connectService;
    private BrokerDisconnectService disconnectService;
	
	@FXML
	public void initialize() {
		logoImageView.setImage(mqttfxLogo);
		
		GlyphsFactory gf = FontAwesomeIconFactory.get();
    	gf.setIcon(adHocConnectionToggle, FontAwesomeIcon.FILE, ICON_SIZE, ContentDisplay.TOP);
    	adHocConnectionToggle.setText("");
    	// Switching the toggle on swaps the icon to a bolt and loads the stored ad-hoc profile
    	// into the client model and fields; switching it off restores the last selected profile.
    	// The bidirectional binding further down also fires this when the app model's flag
    	// changes.
    	adHocConnectionToggle.selectedProperty().addListener((observable, oldValue, newValue) -> {
        	if(newValue) {
        		gf.setIcon(adHocConnectionToggle, FontAwesomeIcon.BOLT, ICON_SIZE, ContentDisplay.TOP);
        		showAdHocConnectionProfile();
        	}
        	else {
        		gf.setIcon(adHocConnectionToggle, FontAwesomeIcon.FILE, ICON_SIZE, ContentDisplay.TOP);
        		showLastConnectionProfile();
         	}
    	});
		gf.setIcon(editConnectionProfilesButton, FontAwesomeIcon.GEAR, ICON_SIZE, ContentDisplay.TOP);
		editConnectionProfilesButton.setText("");
		
		connectService = mqttClient.getBrokerConnectService();
        // A failed connect shows the service feedback and a FAIL result; READY, SCHEDULED and
        // RUNNING leave the connecting message and the indicator as they are, and so does the
        // CANCELLED that a restart after a finished connect passes through.
        connectService.stateProperty().addListener((ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) -> {
        	switch (newValue) {
				case SUCCEEDED:
					feedbackLabel.setText("");
					connectionStatusIndicator.setResult(Indicator.Result.PASS); 
					break;
				case CANCELLED:
					if (oldValue == Worker.State.SUCCEEDED || oldValue == Worker.State.FAILED) break;
		        	feedbackLabel.setText("");
		        	connectionStatusIndicator.setResult(Indicator.Result.INDETERMINDED); 
					break;
				case FAILED:
		        	// The service's own feedback text replaces the connecting message.
		        	feedbackLabel.setText(connectService.getFeedback());
		        	connectionStatusIndicator.setResult(Indicator.Result.FAIL); 
					break;
			}
        });
        disconnectService = mqttClient.getBrokerDisconnectService();
        // A disconnect that succeeds saves the configuration; one that is cancelled or fails
        // resets the client model instead. A disconnect still in progress changes nothing here,
        // nor does the CANCELLED that a restart after a finished disconnect passes through.
        disconnectService.stateProperty().addListener((ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) -> {
        	switch (newValue) {
				case SUCCEEDED:
					feedbackLabel.setText("");
		        	// The configuration is saved only after a disconnect that succeeded.
		        	appModel.saveConfiguration();
		        	connectionStatusIndicator.setResult(Indicator.Result.INDETERMINDED); 
					break;
				case CANCELLED:
					if (oldValue == Worker.State.SUCCEEDED || oldValue == Worker.State.FAILED) break;
		        	feedbackLabel.setText("");
		        	connectionStatusIndicator.setResult(Indicator.Result.INDETERMINDED); 
		        	clientModel.reset();
					break;
				case FAILED:
		        	feedbackLabel.setText(disconnectService.getFeedback());
		        	connectionStatusIndicator.setResult(Indicator.Result.FAIL);
		        	clientModel.reset();
					break;
			}        	
        });
        // Only a change to true writes a message; the text depends on whether the current options
        // use automatic reconnect, and it stays until another listener or handler overwrites it.
        clientModel.brokerConnectionLostProperty().addListener((observable, oldValue, newValue) -> {
        	if(newValue) {
        		if(clientModel.getConnectionOptions().isAutomaticReconnect())
        			feedbackLabel.setText(resources.getString("connection.message.ConnectionLost.Resting"));
        		else
        			feedbackLabel.setText(resources.getString("connection.message.ConnectionLost"));
        	}
        });

        // True while either service runs: it shows the progress spinner and cancel button and, in
        // the bindings further down, locks the profile and connect controls.
        BooleanBinding serviceRunning = connectService.runningProperty().or(disconnectService.runningProperty());
		connectionProgress.visibleProperty().bind(serviceRunning);
		brokerConnectCancelButton.visibleProperty().bind(serviceRunning);

		// Badges start hidden until a connection fills them in.
		mqttVersionLabel.setText("");
        mqttVersionLabel.setVisible(false);
        useSimpleAuthLabel.setVisible(false);
        useLWTLabel.setVisible(false);
		gf.setIcon(useSimpleAuthLabel, FontAwesomeIcon.USER_SECRET, "1.2em", ContentDisplay.TOP);
		gf.setIcon(useLWTLabel, FontAwesomeIcon.FILE, "1.1em", ContentDisplay.TOP);
		
		// The lock badge is visible only while connected; its icon and style are picked in the
		// listener below.
		secureStatusLabel.visibleProperty().bind(clientModel.brokerConnectedProperty());
		gf.setIcon(secureStatusLabel, FontAwesomeIcon.UNLOCK, "1.4em", ContentDisplay.TOP);
        
    	clientModel.brokerConnectedProperty().addListener((observable, oldValue, newValue) -> {
        	if(newValue) {
        		// Icon and style class both follow the SSL/TLS flag, e.g. a profile with TLS gets
        		// LOCK and "secure"; setAll replaces every earlier style class, so the two never
        		// mix.
        		FontAwesomeIcon icon = clientModel.getConnectionProfile().getConnectionOptions().isEnableSSLTLS() ? FontAwesomeIcon.LOCK : FontAwesomeIcon.UNLOCK;
        		String styleClass = clientModel.getConnectionProfile().getConnectionOptions().isEnableSSLTLS() ? "secure" : "unsecure";
            	secureStatusLabel.getStyleClass().setAll(styleClass);
            	gf.setIcon(secureStatusLabel, icon, "1.5em", ContentDisplay.TOP);            	

            	useSimpleAuthLabel.setVisible(clientModel.getConnectionProfile().getConnectionOptions().isUseSimpleAuth());
            	// Tooltips show the configured user name and last-will destination; the labels
            	// themselves appear only when the matching option is on.
            	useSimpleAuthLabel.setTooltip(new Tooltip("Username: ".concat(clientModel.getConnectionProfile().getConnectionOptions().getUserName())));
                useLWTLabel.setVisible(clientModel.getConnectionProfile().getConnectionOptions().isUseLWT());
               	useLWTLabel.setTooltip(new Tooltip("Last Will Topic: ".concat(clientModel.getConnectionProfile().getConnectionOptions().getLastWillDestination())));
            	// MQTT 3.1 and 3.1.1 share the "MQTT 3" badge; any other version besides 5.0 hides
            	// it.
            	switch (clientModel.getConnectionProfile().getConnectionOptions().mqttVersion()) {
        			case MQTT_3_1:
           			case MQTT_3_1_1: {
        				mqttVersionLabel.setText("MQTT 3");
        				mqttVersionLabel.setVisible(true);
        				break;
        			}
        			case MQTT_5_0: {
        				mqttVersionLabel.setText("MQTT 5");
        				mqttVersionLabel.setVisible(true);
        				break;
        			}
        			default: {
        				mqttVersionLabel.setText("");
        				mqttVersionLabel.setVisible(false);        				
        				break;
        			}
        		}
            	connectionStatusIndicator.setResult(Indicator.Result.PASS); 
            }
            else {
            	// On disconnect, a lost connection shows FAIL and any other disconnect returns to
            	// INDETERMINDED; both hide the badges.
            	if(clientModel.isBrokerConnectionLost()) {
            		connectionStatusIndicator.setResult(Indicator.Result.FAIL); 
            		useSimpleAuthLabel.setVisible(false);
                    useLWTLabel.setVisible(false);
                    mqttVersionLabel.setText("");
            		mqttVersionLabel.setVisible(false);
            	}
            	else {
                	connectionStatusIndicator.setResult(Indicator.Result.INDETERMINDED);
                	useSimpleAuthLabel.setVisible(false);
                    useLWTLabel.setVisible(false);
                    mqttVersionLabel.setText("");
                	mqttVersionLabel.setVisible(false);
            	}
            }
        });

        // Listeners registered above use this indicator only when they fire, so it must exist
        // before either service is started.
        connectionStatusIndicator = new Indicator();
    	connectionStatusIndicator.setResult(Indicator.Result.INDETERMINDED);
    	connectionStatusIndicator.setPrefSize(20, 20);
    	connectionStatusIndicatorBox.getChildren().add(connectionStatusIndicator);

    	// Keeps the combo box in step when the app model's last profile is changed from elsewhere.
    	appModel.lastConnectionProfileProperty().addListener((observable, oldValue, newValue) -> {
			connectionProfileComboBox.getSelectionModel().select(newValue);
		});

    	// Mirrors the client model's profile into the combo box, except in ad-hoc mode, when there
    	// is no profile, or for a profile named "Ad-Hoc Profile", such as the one onAdHocConnect
    	// builds.
    	clientModel.connectionProfileProperty().addListener(observable -> {
    		if(!appModel.isAdHocConnection()) {
        		if(clientModel.getConnectionProfile() == null)
        			return;
        		if(clientModel.getConnectionProfile().getProfileName().equals("Ad-Hoc Profile"))
        			return;
        		connectionProfileComboBox.getSelectionModel().select(clientModel.getConnectionProfile());
        	}
    	});
        
        // The always-true filter passes every profile; the sorted view orders them by name and
        // follows changes to the app model's list, so the combo box needs no refresh.
        FilteredList<ConnectionProfile> filteredConnectionProfiles = new FilteredList<>(appModel.getConnectionProfiles(), p -> true);//Pass the data to a filtered list
		SortedList<ConnectionProfile> sortedConnectionProfiles = new SortedList<>(filteredConnectionProfiles, new ConnectionProfileNameComparator());
		connectionProfileComboBox.setItems(sortedConnectionProfiles);
		connectionProfileComboBox.setButtonCell(new ConnectionProfileComboBoxCell());
		connectionProfileComboBox.setCellFactory(param -> new ConnectionProfileComboBoxCell());
		// A null selection is ignored; otherwise the choice becomes both the remembered last
		// profile and the client's active profile.
		connectionProfileComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				appModel.setLastConnectionProfile(newValue);
				clientModel.setConnectionProfile(newValue);
			}
		});
		// Selecting after the listener is in place pushes the remembered profile into the client
		// model at start-up.
		connectionProfileComboBox.getSelectionModel().select(appModel.getLastConnectionProfile());
		// Profiles and editing are locked while connected or busy; Connect also needs a selection,
		// ad-hoc Connect needs a non-empty address and port, and Disconnect needs a live
		// connection with no service running.
		connectionProfileComboBox.disableProperty().bind(clientModel.brokerConnectedProperty().or(serviceRunning));
		brokerConnectButton.disableProperty().bind(
				clientModel.brokerConnectedProperty()
				.or(connectionProfileComboBox.getSelectionModel().selectedItemProperty().isNull())
				.or(serviceRunning));
		adHocConnectButton.disableProperty().bind(
				clientModel.brokerConnectedProperty()
				.or(adHocBrokerAddressField.textProperty().isEmpty())
				.or(adHocBrokerPortField.textProperty().isEmpty())
				.or(serviceRunning));
		editConnectionProfilesButton.disableProperty().bind(clientModel.brokerConnectedProperty().or(serviceRunning));
		brokerDisconnectButton.disableProperty().bind(clientModel.brokerConnectedProperty().not().or(serviceRunning));
		
		// bindBidirectional first copies the toggle's current state into the app model, then keeps
		// the two in step; the two boxes swap visibility with it.
		appModel.adHocConnectionProperty().bindBidirectional(adHocConnectionToggle.selectedProperty());
		profileConnectionBox.visibleProperty().bind(adHocConnectionToggle.selectedProperty().not());
		adHocConnectionBox.visibleProperty().bind(adHocConnectionToggle.selectedProperty());
		
		// Keeps the port field to numbers.
		SimpleInputConstraints.numbersOnly(adHocBrokerPortField);
		adHocBrokerAddressField.setOnKeyPressed(event -> {
			if (event.getCode().equals(KeyCode.ENTER)) {
				// Enter connects only when the ad-hoc Connect button could be pressed.
				if(!adHocConnectButton.isDisabled()) onAdHocConnect();
			}
		});
		adHocBrokerPortField.setOnKeyPressed(event -> {
			if (event.getCode().equals(KeyCode.ENTER)) {
				if(!adHocConnectButton.isDisabled()) onAdHocConnect();
			}
		});
		
		// Replacing the stored ad-hoc profile pushes it into the client model and fields, whatever
		// the toggle shows; onAdHocConnect's first call triggers this when it stores its new
		// profile.
		appModel.adHocConnectionProfileProperty().addListener((observable, oldValue, newValue) -> showAdHocConnectionProfile());
	}

	/**
	 * With no stored ad-hoc profile nothing changes, so the fields keep their text and the client
	 * keeps its profile.
	 */
	private void showAdHocConnectionProfile() {
		ConnectionProfile profile = appModel.getAdHocConnectionProfile();
		if(profile != null) { 
			clientModel.setConnectionProfile(profile);
			adHocBrokerAddressField.setText(profile.getBrokerAddress());
			adHocBrokerPortField.setText(profile.getBrokerPort());
		}
	}
	
	/**
	 * With no remembered profile, the client model keeps whatever profile it had, which may be the
	 * ad-hoc one.
	 */
	private void showLastConnectionProfile() {
		ConnectionProfile profile = appModel.getLastConnectionProfile();
		if(profile != null) { 
			clientModel.setConnectionProfile(profile);
		}
	}	
	
	@FXML
    public void onShowConnectionProfilesEditor() {
    	stages.showConnectionProfilesEditor();
    }

	@FXML
    public void onConnectCancel() {
		LOGGER.info("onConnectCancel");
		// Only the connect service is cancelled; a running disconnect is not touched here.
		connectService.cancel();
    }

	/**
	 * Reuses the stored ad-hoc profile or creates and stores one, then overwrites its address,
	 * port and name from the fields on every call, so the current field text always wins.
	 */
	@FXML
    public void onAdHocConnect() {
		LOGGER.info("onAdHocConnect");
    	feedbackLabel.setText(resources.getString("connection.message.Connecting"));
    	ConnectionProfile adHocProfile = appModel.getAdHocConnectionProfile();
    	if(adHocProfile == null) {
    		adHocProfile = new ConnectionProfile();
        	adHocProfile.setBrokerAddress(adHocBrokerAddressField.getText());
        	adHocProfile.setBrokerPort(adHocBrokerPortField.getText());   
        	adHocProfile.setProfileName("Ad-Hoc Profile");
        	appModel.setAdHocConnectionProfile(adHocProfile);
    	}
    	adHocProfile.setBrokerAddress(adHocBrokerAddressField.getText());
    	adHocProfile.setBrokerPort(adHocBrokerPortField.getText());   
    	adHocProfile.setProfileName("Ad-Hoc Profile");
    	// A fresh client id for each connect: the 36-character UUID minus its four hyphens leaves
    	// 32 hex digits.
    	String clientId = UUID.randomUUID().toString().replaceAll("-", ""); 
    	adHocProfile.getConnectionOptions().setClientId(clientId);
    	clientModel.setConnectionProfile(adHocProfile);
    	LOGGER.info("connecting to " + adHocProfile.getBrokerAddress() + " port " + adHocProfile.getBrokerPort());
		// Restarts at once on the FX thread; unlike onConnect, it applies no proxy settings first.
		connectService.restart();		
    }

    /**
     * Connects with the profile already in the client model, as set by the combo box selection.
     */
    @FXML 
    public void onConnect() {
    	LOGGER.info("onConnect");
    	feedbackLabel.setText(resources.getString("connection.message.Connecting"));
    	// Proxy system properties and the authenticator must be in place before the connect
    	// service runs.
    	updateHttpProxyProperties();
    	
    	ConnectionProfileDebugUtil.get(clientModel.getConnectionProfile()).printConnectOptions();
    	LOGGER.info(ConnectionProfileDebugUtil.get(clientModel.getConnectionProfile()).connectionOptionsAsString());
    	
		// The restart is queued with runLater instead of running inside this handler.
		Platform.runLater(() -> connectService.restart());
    }

    /**
     * The result is handled by the disconnect-state listener in initialize, which saves the
     * configuration on success.
     */
    @FXML
    public void onDisconnect() {
    	LOGGER.info("onDisconnect");
    	feedbackLabel.setText(resources.getString("connection.message.Disconnecting"));
    	disconnectService.restart();
    }

    /**
     * Reads all proxy values before checking useProxy; when the flag is off it returns without
     * touching settings, so values from an earlier proxied connect stay in the JVM.
     */
    private void updateHttpProxyProperties() {
		String httpProxyUser = clientModel.getConnectionOptions().getHttpProxyUser();
		String httpProxyPassword = clientModel.getConnectionOptions().getHttpProxyPassword();
		String httpProxyHost = clientModel.getConnectionOptions().getHttpProxyHost();
		String httpProxyPort = clientModel.getConnectionOptions().getHttpProxyPort();
		String httpsProxyHost = clientModel.getConnectionOptions().getHttpsProxyHost();
		String httpsProxyPort = clientModel.getConnectionOptions().getHttpsProxyPort();
		if (!clientModel.getConnectionOptions().isUseProxy()) {
			return;
		}
		// System.setProperty rejects null, so every proxy value must be non-null when the proxy is
		// on; these settings apply to the whole JVM.
		System.setProperty("https.proxyHost", httpsProxyHost);
		System.setProperty("https.proxyPort", httpsProxyPort);
		System.setProperty("http.proxyHost", httpProxyHost);
		System.setProperty("http.proxyPort", httpProxyPort);
		System.setProperty("http.proxyUser", httpProxyUser);
		System.setProperty("http.proxyPassword", httpProxyPassword);
		// Answers proxy authentication requests with the configured proxy credentials
		Authenticator.setDefault(new Authenticator(){
			@Override
		    protected PasswordAuthentication getPasswordAuthentication() {
		        // Credentials go only to proxy challenges while the current options still have the
		        // proxy on, and are read from the system properties at request time, defaulting to
		        // empty strings; returning null gives no credentials.
		        if (getRequestorType() == Authenticator.RequestorType.PROXY && clientModel.getConnectionOptions().isUseProxy()) {
		        	String user = System.getProperty("http.proxyUser", "");
		        	String password = System.getProperty("http.proxyPassword", "");
		        	return new PasswordAuthentication(user, password.toCharArray());
		        }
				return null;
		    }
		});
    }
}
