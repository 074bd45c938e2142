/*
 * Drives the subscribe panel: a topic combo box fed by the client model's recent topics, QoS
 * toggles, MQTT 5 subscription options, subscribe and unsubscribe buttons, and an options menu for
 * clearing history. initialize wires listeners that keep button and menu states in step with the
 * model's subscribed, recent and received-message lists and with the broker connection. On
 * subscribe, the typed text and the selected options are copied onto a Topic, reused or newly
 * created, which is handed to MqttFXClient. The confirmation dialogs clear history in the model
 * and then save the application configuration.
 */
package de.zentevex.mqttfx.ui.subscribe;

import com.hivemq.client.mqtt.mqtt5.message.subscribe.Mqtt5RetainHandling;

import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.utils.FontAwesomeIconFactory;
import de.jensd.shichimifx.utils.SimpleInputConstraints;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.configuration.AppInfo;
import de.zentevex.mqttfx.configuration.OS;
import de.zentevex.mqttfx.entities.MQTT5FxRetainHandling;
import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.ui.theme.ThemeManager;
import de.zentevex.mqttfx.util.JavaFXUtil;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.Notifications;

public class SubscribeController extends VBox {

	private static final Logger LOGGER = LogManager.getLogger(SubscribeController.class);


	@FXML
	private ResourceBundle resources;


	@FXML
	private ComboBox<Topic> subscribeTopicComboBox;

	@FXML
	private Button subscribeButton;

	@FXML
	private Button unsubscribeButton;

	@FXML
	private MenuButton optionsButton;

	@FXML
	private VBox subscriptionBox;

	@FXML
	private CheckMenuItem notificationsEnabledCheckMenuItem;

	@FXML
	private ToggleButton autoscrollToggle;

	@FXML
	private MenuItem clearTopicsMenuItem;

	@FXML
	private MenuItem clearMessagesMenuItem;

	@FXML
	private MenuItem clearNotSubscribedTopicsMenuItem;

	@FXML
	private ToggleButton qos0Button;

	@FXML
	private ToggleButton qos1Button;

	@FXML
	private ToggleButton qos2Button;

	@FXML
	private ToggleGroup qosToggleGroup;

	@FXML
	private HBox buttonsHBox;

	@FXML
	private VBox qosButtonsVBox;

	@FXML
	private Label msgIncomingPerSecondLabel;

	@FXML
	private HBox subscribeOptionsBox;

	@FXML
	private VBox mqtt5OptionsVBox;

	@FXML
	private CheckBox noLocalCheckBox;

	@FXML
	private CheckBox retainAsPublishedCheckBox;

	@FXML
	private ComboBox<MQTT5FxRetainHandling> retainHandlingComboBox;

	/**
	 * The app model holds preferences, the primary stage and configuration saving, while the
	 * client model holds subscription and message state for the connection.
	 */
	@Inject
	private MqttFXAppModel mqttFXappModel;

	@Inject
	private MqttFXClientModel mqttFXclientModel;

	@Inject
	private MqttFXClient mqttClient;

	@FXML
	public void initialize() {

		// In the community edition the MQTT 5 option box is taken out of the layout, so the
		// version listener below only toggles a detached node.
		if (AppInfo.isCommunityEdition()) {
			subscribeOptionsBox.getChildren().remove(mqtt5OptionsVBox);
		}

		// Zero decimals round the client's rate, so 12.6 is shown as "13 msg/s".
		msgIncomingPerSecondLabel.textProperty().bind(mqttClient.msgsPerSecProperty().asString("%.0f msg/s"));

		// This reacts only to later version changes; a null version counts as not MQTT 5 and
		// disables the options.
		mqttFXclientModel.mqttVersionProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				mqtt5OptionsVBox.setDisable(!newValue.isMqtt5());
			}
			else {
				mqtt5OptionsVBox.setDisable(true);
			}
		});

		mqttFXclientModel.getSubscribedTopics().addListener(new ListChangeListener<Topic>() {

			@Override
			public void onChanged(ListChangeListener.Change<? extends Topic> c) {
				// A change may hold several batches, so next() is looped; each removed or added
				// topic is only logged.
				while (c.next()) {
					if (c.wasRemoved()) {
						for (Topic topic : c.getRemoved()) {
							LOGGER.info("SUB REMOVED:" + topic);
						}
					}
					if (c.wasAdded()) {
						for (Topic topic : c.getAddedSubList()) {
							LOGGER.info("SUB ADDED:" + topic);
						}
					}
				}

			}
		});

		// Every retain-handling value is offered with SEND preselected; the converter maps by
		// toString text and returns null for text that matches no value.
		retainHandlingComboBox.getItems().addAll(MQTT5FxRetainHandling.values());
		retainHandlingComboBox.getSelectionModel().select(MQTT5FxRetainHandling.SEND);
		retainHandlingComboBox.setConverter(new StringConverter<>() {

			@Override
			public String toString(MQTT5FxRetainHandling retainHandling) {
				return retainHandling != null ? retainHandling.toString() : "";
			}

			@Override
			public MQTT5FxRetainHandling fromString(String string) {
				for (MQTT5FxRetainHandling retainHandling : MQTT5FxRetainHandling.values()) {
					if (retainHandling.toString().equals(string)) {
						return retainHandling;
					}
				}
				return null;
			}

		});

		// The QoS integers stored as user data are cast back to int in onSubscribe and
		// onSubscribeToAllRecent, so a toggle must be selected when they run.
		JavaFXUtil.get().addAlwaysOneSelectedSupport(qosToggleGroup);
		qos0Button.setUserData(0);
		qos1Button.setUserData(1);
		qos2Button.setUserData(2);
		GlyphsFactory gf = FontAwesomeIconFactory.get();
		gf.setIcon(optionsButton, FontAwesomeIcon.GEARS, "0.8em");
		optionsButton.setText("");

		// The model's recent-topics list is the combo's own item list, so changes in the model
		// show directly in the dropdown.
		subscribeTopicComboBox.setItems(mqttFXclientModel.getRecentSubscribedTopics());
		subscribeTopicComboBox.setCellFactory(listView -> new TopicListCell());
		subscribeTopicComboBox.setConverter(new TopicComboBoxConverter());
		subscribeTopicComboBox.getSelectionModel().selectFirst();
		// The whole subscription box stays disabled while the broker is not connected.
		subscriptionBox.disableProperty().bind(mqttFXclientModel.brokerConnectedProperty().not());

		mqttFXclientModel.mqttClientProperty().addListener(observable -> {
			checkButtonStates();
		});

		mqttFXclientModel.getSubscribedTopics().addListener((InvalidationListener) observable -> {
			checkButtonStates();
		});

		// The initial state is set here because the listener below only fires on later changes.
		clearMessagesMenuItem.setDisable(mqttFXclientModel.getReceivedMessages().isEmpty());

		mqttFXclientModel.getReceivedMessages().addListener((InvalidationListener) observable -> {
			clearMessagesMenuItem.setDisable(mqttFXclientModel.getReceivedMessages().isEmpty());
		});

		clearTopicsMenuItem.setDisable(mqttFXclientModel.getRecentSubscribedTopics().isEmpty());
		// Clearing non-subscribed topics needs both a recent topic and a subscribed one, so either
		// list being empty disables it.
		mqttFXclientModel.getRecentSubscribedTopics().addListener((InvalidationListener) observable -> {
			clearTopicsMenuItem.setDisable(mqttFXclientModel.getRecentSubscribedTopics().isEmpty());
			clearNotSubscribedTopicsMenuItem.setDisable(mqttFXclientModel.getRecentSubscribedTopics().isEmpty()
					|| mqttFXclientModel.getSubscribedTopics().isEmpty());
		});

		// Disabled when every recent subscription topic is subscribed.
		mqttFXclientModel.getSubscribedTopics().addListener((InvalidationListener) observable -> {
			// The recent-list listener above sets this item with a weaker test, so the state comes
			// from whichever of the two listeners ran last.
			clearNotSubscribedTopicsMenuItem.setDisable(mqttFXclientModel.getSubscribedTopics().isEmpty()
					|| mqttFXclientModel.getRecentSubscribedTopics().stream().allMatch(t -> mqttFXclientModel.isTopicSubscribed(t.getName())));
		});

		// The model's last selected topic drives the combo selection, and the value listener below
		// writes the combo value back as the last subscription topic.
		mqttFXclientModel.lastSelectedTopicProperty().addListener((observable, oldValue, newValue) -> {
			subscribeTopicComboBox.getSelectionModel().select(newValue);
		});

		subscribeTopicComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
			mqttFXclientModel.setLastSubscriptionTopic(subscribeTopicComboBox.getValue());
		});

		// Any change to the item list reselects the model's last subscription topic, so replacing
		// the recent list does not leave the selection on a stale entry.
		subscribeTopicComboBox.getItems().addListener((ListChangeListener) c -> {
			subscribeTopicComboBox.getSelectionModel().select(mqttFXclientModel.getLastSubscriptionTopic());
		});

		// Typed text is checked against the subscribed-topics map by name: with "a/b" subscribed,
		// typing "a/b" enables only Unsubscribe, and empty text disables both.
		subscribeTopicComboBox.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
			final boolean isTopicAlreadySubscribed = mqttFXclientModel.getSubscribedTopicsMap().containsKey(newValue);
			final boolean isTopicComboBoxEmpty = newValue == null || newValue.isEmpty();
			subscribeButton.setDisable(isTopicComboBoxEmpty || isTopicAlreadySubscribed);
			unsubscribeButton.setDisable(isTopicComboBoxEmpty || !isTopicAlreadySubscribed);
		});

		// The same rule is applied to a picked value through its name, and a null value disables
		// both buttons.
		subscribeTopicComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
			boolean isTopicAlreadySubscribed = false;
			if (subscribeTopicComboBox.getValue() != null) {
				isTopicAlreadySubscribed = mqttFXclientModel.getSubscribedTopicsMap().containsKey(subscribeTopicComboBox.getValue().getName());
			}
			final boolean isTopicComboBoxEmpty = newValue == null || newValue.getName().isEmpty();
			subscribeButton.setDisable(isTopicComboBoxEmpty || isTopicAlreadySubscribed);
			unsubscribeButton.setDisable(isTopicComboBoxEmpty || !isTopicAlreadySubscribed);
		});

		subscribeTopicComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			checkButtonStates();
		});

		// The items are the recent-topics list set above, so this repeats the earlier emptiness
		// check.
		clearTopicsMenuItem.setDisable(subscribeTopicComboBox.getItems().isEmpty());

		// The filter sees every key event before the editor handles it, so button states are
		// rechecked before the text update; pressing ENTER subscribes directly.
		subscribeTopicComboBox.addEventFilter(KeyEvent.ANY, event -> {
			checkButtonStates();
			// Only KEY_PRESSED triggers a subscribe, so a single ENTER stroke does not also
			// subscribe on its KEY_RELEASED or KEY_TYPED events.
			if (event.getCode().equals(KeyCode.ENTER) && event.getEventType() == KeyEvent.KEY_PRESSED) {
				onSubscribe();
			}
		});

		// Each new last-received message raises a desktop notification while notifications are
		// enabled.
		mqttFXclientModel.lastReceivedMessageProperty().addListener((observable, oldValue, newValue) -> {
			if (mqttFXclientModel.isNotificationsEnabled()) {
				showNotification(newValue);
			}
		});

		SimpleInputConstraints.noLeadingBlanks(subscribeTopicComboBox.getEditor());
		// Bidirectional bindings keep the menu item and toggle in step with the model in both
		// directions.
		notificationsEnabledCheckMenuItem.selectedProperty().bindBidirectional(mqttFXclientModel.notificationsEnabledProperty());
		autoscrollToggle.selectedProperty().bindBidirectional(mqttFXclientModel.messagesViewAutoscrollProperty());
		// Sets the starting button states from the editor text before any event has fired.
		checkButtonStates();
	}

	/**
	 * Everything is derived from the editor text, not the combo value, so it matches what the user
	 * typed: empty text disables all five controls, and a subscribed name locks the QoS toggles
	 * and Subscribe while enabling Unsubscribe.
	 */
	private void checkButtonStates() {
		final boolean isTopicAlreadySubscribed = mqttFXclientModel.getSubscribedTopicsMap().containsKey(subscribeTopicComboBox.editorProperty().get().getText());
		final boolean isTopicComboBoxEmpty = subscribeTopicComboBox.editorProperty().get().getText().isEmpty();
		subscribeButton.setDisable(isTopicComboBoxEmpty || isTopicAlreadySubscribed);
		unsubscribeButton.setDisable(isTopicComboBoxEmpty || !isTopicAlreadySubscribed);

		qos0Button.setDisable(isTopicComboBoxEmpty || isTopicAlreadySubscribed);
		qos1Button.setDisable(isTopicComboBoxEmpty || isTopicAlreadySubscribed);
		qos2Button.setDisable(isTopicComboBoxEmpty || isTopicAlreadySubscribed);
	}

	@FXML
	public void onSubscribe() {
		LOGGER.info("onSubscribe");
		if (mqttFXclientModel.isBrokerConnected()) {
			subscribeTopicComboBox.getEditor().cancelEdit();
			// The combo value can lag behind the typed text, so the editor text decides the topic
			// name below.
			Topic topic = subscribeTopicComboBox.getValue();
			int qos = (int) qosToggleGroup.getSelectedToggle().getUserData();
			String name = subscribeTopicComboBox.getEditor().getText();
			boolean noLocal = noLocalCheckBox.isSelected();
			boolean retainAsPublished = retainAsPublishedCheckBox.isSelected();
			MQTT5FxRetainHandling retainHandling = retainHandlingComboBox.getSelectionModel().getSelectedItem();
			Mqtt5RetainHandling mqtt5RetainHandling = Mqtt5RetainHandling.valueOf(retainHandlingComboBox.getSelectionModel().getSelectedItem().name());

			// An existing Topic is reused only when its name equals the typed text; with "a/b"
			// selected but "a/c" typed, a new "a/c" topic with the model's next color is made.
			if (topic == null || !name.equals(topic.getName())) {
				topic = Topic.from(name, mqttFXclientModel.getNextColor());
			}
			topic.setQos(qos);
			topic.setNoLocal(noLocal);
			topic.setRetainAsPublished(retainAsPublished);
			topic.setRetainHandling(retainHandling);
			topic.setMqttVersion(mqttFXclientModel.getMqttVersion());
			// $SYS topics are skipped when the preference disables them, after the options above
			// have already been set on the topic.
			if (topic.isSysTopic() && !mqttFXappModel.isSysTopicsSubscritionsEnabled()) {
				LOGGER.info("Subscription to '$SYS'-topics is disabled. Check your MQTT.fx Preferences.");
				return;
			}
			// The client gets the topic and also each option separately, with retain handling
			// given as the HiveMQ enum of the same constant name.
			mqttClient.subscribe(topic, qos, noLocal, retainAsPublished, mqtt5RetainHandling);
			checkButtonStates();
			// Selecting the subscribed topic makes the combo show the exact instance that was
			// subscribed.
			subscribeTopicComboBox.getSelectionModel().select(topic);
		}
	}

	@FXML
	public void onSubscribeToAllRecent() {
		LOGGER.info("onSubscribeToAllRecent");
		// All recent topics are subscribed with the currently selected QoS, and the MQTT 5 options
		// are not passed.
		int qos = (int) qosToggleGroup.getSelectedToggle().getUserData();
		mqttClient.subscribeToAllRecentTopics(qos);
	}

	@FXML
	public void onUnsubscribeAllTopics() {
		LOGGER.info("onUnsubscribeAllTopics");
		mqttClient.unsubscribeAllTopics();
	}

	@FXML
	public void onUnsubscribe() {
		LOGGER.info("onUnsubscribe");
		// Lookup goes by typed name first, then falls back to the selected item, and nothing is
		// sent when both are null.
		String name = subscribeTopicComboBox.getEditor().getText();
		Topic topic = mqttFXclientModel.getSubscribedTopicsMap().get(name);
		if (topic == null) {
			topic = subscribeTopicComboBox.getSelectionModel().getSelectedItem();
		}
		if (topic != null) {
			mqttClient.unsubscribe(topic);
		}
		checkButtonStates();
	}

	@FXML
	public void onClearUnsubscribedTopicsHistory() {
		LOGGER.info("onClearUnsubscribedTopicsHistory");
		// Each confirmation dialog uses the application's theme styles, is owned by the primary
		// stage and blocks until closed; only OK clears and saves the configuration.
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
		alert.setHeaderText("");
		alert.setContentText(resources.getString("subscribe.message.ClearNotSubscribedTopicsHistory"));
		alert.initOwner(mqttFXappModel.getPrimaryStage());
		Optional<ButtonType> result = alert.showAndWait();
		if (result.get() == ButtonType.OK) {
			mqttFXclientModel.clearProfileNotSubscripedTopicsHistory();
			mqttFXappModel.saveConfiguration();
		}
	}

	@FXML
	public void onClearTopicsHistory() {
		LOGGER.info("onClearTopicsHistory");
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
		alert.setHeaderText("");
		alert.setContentText(resources.getString("connectoptions.editor.message.ClearSubscriptionHistory"));
		alert.initOwner(mqttFXappModel.getPrimaryStage());
		Optional<ButtonType> result = alert.showAndWait();
		if (result.get() == ButtonType.OK) {
			// The editor is cleared so the typed text does not outlive the cleared history.
			subscribeTopicComboBox.getEditor().clear();
			mqttFXclientModel.clearProfileSubscriptionTopicsHistory();
			mqttFXappModel.saveConfiguration();
		}
	}

	@FXML
	public void onClearMessagesBuffer() {
		LOGGER.info("onClearMessagesBuffer");
		// Clearing the buffer asks for no confirmation and saves no configuration, unlike the
		// history actions.
		mqttClient.clearMessageQueue();
	}

	@FXML
	public void onClearMessagesHistory() {
		LOGGER.info("onClearMessagesHistory");
		// Same confirm-then-clear-then-save flow as the topic history dialogs.
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
		alert.setHeaderText("");
		alert.setContentText(resources.getString("settings.editor.dialog.confirm.ClearMessagesHistory"));
		alert.initOwner(mqttFXappModel.getPrimaryStage());
		Optional<ButtonType> result = alert.showAndWait();
		if (result.get() == ButtonType.OK) {
			mqttFXclientModel.clearMessagesHistory();
			mqttFXappModel.saveConfiguration();
		}
	}

	private void showNotification(Message receivedMessage) {
		if (receivedMessage != null) {
			// Notifications go to the top right on macOS and to the baseline right elsewhere, and
			// runLater shows them on the JavaFX application thread whichever thread set the
			// message.
			final Pos position = OS.isMac() ? Pos.TOP_RIGHT : Pos.BASELINE_RIGHT;
			Platform.runLater(() -> Notifications.create()
					.title(receivedMessage.getTopic().getName())
					.text(receivedMessage.getPayloadAsString())
					.position(position)
					.showInformation());
		}
	}

	/**
	 * Cells are reused, so empty cells clear both text and graphic to avoid showing a previous
	 * topic's name.
	 */
	public class TopicListCell extends ListCell<Topic> {

		@Override
		public void updateItem(Topic topic, boolean empty) {
			super.updateItem(topic, empty);
			if (!empty && topic != null) {
				setText(topic.getName());
				setGraphic(null);
			}
			else {
				setGraphic(null);
				setText(null);
			}
		}
	}

	/**
	 * Converts between the editor text and Topic objects for the editable combo box.
	 */
	public class TopicComboBoxConverter extends StringConverter<Topic> {

		@Override
		public String toString(Topic topic) {
			if (topic == null) {
				return null;
			}
			return topic.getName();
		}

		@Override
		public Topic fromString(String name) {
			// A known recent name returns the stored Topic so its settings are kept; any other
			// name gets a new Topic with the model's next color.
			if (mqttFXclientModel.getRecentSubscribedTopicsMap().containsKey(name)) {
				return mqttFXclientModel.getRecentSubscribedTopicsMap().get(name);
			}
			else {
				Topic topic = new Topic(name);
				topic.setColor(mqttFXclientModel.getNextColor());
				return topic;
			}
		}
	}
}
