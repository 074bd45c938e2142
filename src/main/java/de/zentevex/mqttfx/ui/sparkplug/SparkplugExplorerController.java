/*
 * Builds a live tree of received Sparkplug B messages, grouped by topic level, and shows the
 * history and decoded payload of the topic picked in the tree. The listener on the client model's
 * last received message passes each Sparkplug B message to addSparkplugMessage while the receive
 * switch is on. That method stores the message in SparkplugMessagesModel and walks or extends the
 * tree through getOrCreateChild. Selecting a leaf, or following the message flow, fills the
 * history table with a filtered view of that topic's history. Selecting a history row sets the
 * current message, which updateDetailsView shows with the chosen payload decoder.
 */
package de.zentevex.mqttfx.ui.sparkplug;

import de.jensd.addon.decoder.PayloadDecoder;
import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.utils.FontAwesomeIconFactory;
import de.zentevex.mqttfx.addon.payload.decoders.PayloadDecodersRegistry;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.entities.SparkplugMessage;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.model.SparkplugMessagesModel;
import de.zentevex.mqttfx.util.MessagesDumpUtil;
import de.zentevex.mqttfx.util.PayloadConverterUtil;
import de.zentevex.mqttfx.util.TreeViewUtil;

import jakarta.inject.Inject;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.ToggleSwitch;

/**
 * The Sparkplug explorer is used to group the sparkplug messages according to the
 * topic hierarchy.
 *
 */
public class SparkplugExplorerController extends VBox {

	private static final Logger LOGGER = LogManager.getLogger(SparkplugExplorerController.class);

	private final GlyphsFactory gf = FontAwesomeIconFactory.get();
	/**
	 * Loaded once per controller and shown at 200 px width by initialize.
	 */
	private final Image sparkplugLogo = new Image("/images/sparkplug_logo_trans.png");

	@FXML
	private ResourceBundle resources;
	@FXML
	private VBox rootPane;
	@FXML
	private TreeView<SparkplugNode> sparkplugTreeView;
	@FXML
	private TextArea payloadTextArea;
	@FXML
	private Label namespaceLabel;
	@FXML
	private Label groupIdLabel;
	@FXML
	private Label messageTypeLabel;
	@FXML
	private Label edgeNodeIdLabel;
	@FXML
	private Label deviceIdLabel;
	@FXML
	private VBox detailsBox;
	@FXML
	private VBox treeViewControlsBox;
	@FXML
	private VBox sparkplugMessagesBox;
	@FXML
	private ImageView sparkplugLogoImageView;

	@FXML
	private ComboBox<PayloadDecoder> payloadConverterComboBox;

	// History table: shows every Sparkplug message received for the topic
	// selected in the tree.
	@FXML
	private TableView<SparkplugMessage> historyTableView;
	@FXML
	private TableColumn<SparkplugMessage, LocalDateTime> historyReceivedAtColumn;
	@FXML
	private TableColumn<SparkplugMessage, String> historyMessageTypeColumn;
	@FXML
	private TableColumn<SparkplugMessage, Long> historySeqColumn;
	@FXML
	private TableColumn<SparkplugMessage, Boolean> historyHistoricalColumn;
	@FXML
	private ComboBox<HistoryFilter> historyFilterComboBox;

	@Inject
	private MqttFXAppModel mqttFXAppModel;
	@Inject
	private MqttFXClientModel mqttFXClientModel;
	@Inject
	private PayloadDecodersRegistry addOnRegistry;
	@Inject
	private MqttFXClient mqttClient;
	@Inject
	private SparkplugMessagesModel sparkplugMessagesModel;

	private ObjectProperty<SparkplugMessage> sparkplugMessageProperty; // the currently selected message

	/**
	 * Its node type is NONE, so getName gives it the fixed label "Sparkplug Messages" and it never
	 * holds a message.
	 */
	private TreeItem<SparkplugNode> rootItem;
	/**
	 * Looked up by id in initialize and may be null; it is only used there to pick the initial
	 * combo selection.
	 */
	private PayloadDecoder sparkplugPayloadDecoder;
	/**
	 * Wraps the history list of displayedTopic; it is null whenever no topic is shown, which the
	 * filter listener checks for.
	 */
	private FilteredList<SparkplugMessage> historyFilteredList;
	/**
	 * Compared with each new message's topic so the history list is rebuilt only when the topic
	 * changes.
	 */
	private String displayedTopic;

	/**
	 * These switches are built in code in initialize rather than injected from FXML, then added to
	 * treeViewControlsBox.
	 */
	private ToggleSwitch receiveSparkplugMessagesToggleSwitch;
	private ToggleSwitch followMessageFlowToggleSwitch;
	private ToggleSwitch autoexpandTreeToggleSwitch;

	@FXML
	public void initialize() {
		// This listener and the next one use receiveSparkplugMessagesToggleSwitch, which is
		// assigned further down; they only read it later, when the properties change.
		mqttFXClientModel.sparkplugSubscribedProperty().addListener((observable, oldValue, newValue) -> {
			receiveSparkplugMessagesToggleSwitch.setSelected(newValue);
		});

		// reset the receive sparkplog messages flag if brokerConnected becomes FALSE
		mqttFXClientModel.brokerConnectedProperty().addListener((observable, oldValue, newValue) -> {
			// Turning the switch off fires its own listener below, which sends no unsubscribe
			// while isBrokerConnected() reports false.
			if (newValue.equals(Boolean.FALSE)) {
				receiveSparkplugMessagesToggleSwitch.setSelected(false);
			}
		});

		receiveSparkplugMessagesToggleSwitch = new ToggleSwitch(resources.getString("sparkplug.toggleButton.receiveMessages"));
		followMessageFlowToggleSwitch = new ToggleSwitch(resources.getString("sparkplug.toggleButton.followMessageFlow"));
		// Following the flow and auto-expanding start on; receiving starts off until the
		// subscription state turns it on.
		followMessageFlowToggleSwitch.setSelected(true);
		autoexpandTreeToggleSwitch = new ToggleSwitch(resources.getString("sparkplug.toggleButton.autoexpandTree"));
		autoexpandTreeToggleSwitch.setSelected(true);

		payloadConverterComboBox.setItems(addOnRegistry.getPayloadConverters());

		// select the sparkplug payload decoder add-on
		sparkplugPayloadDecoder = addOnRegistry.getPayloadDecoderById("sparkplug_tahu_decoder_pretty_format");
		// Otherwise the decoder last chosen in the client model is used; if that is null, nothing
		// is selected and updatePayloadTextArea falls back to a plain string conversion.
		if (sparkplugPayloadDecoder != null) {
			payloadConverterComboBox.getSelectionModel().select(sparkplugPayloadDecoder);
		} else {
			payloadConverterComboBox.getSelectionModel().select(mqttFXClientModel.getLastSelectedPayloadDecoder());
		}

		// Added after the initial selection, so the code's own choice above is not written back as
		// the last selected decoder; each user choice is stored and the details are redrawn.
		payloadConverterComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			mqttFXClientModel.setLastSelectedPayloadDecoder(newValue);
			updateDetailsView();
		});
		treeViewControlsBox.getChildren().add(receiveSparkplugMessagesToggleSwitch);
		treeViewControlsBox.getChildren().add(followMessageFlowToggleSwitch);
		treeViewControlsBox.getChildren().add(autoexpandTreeToggleSwitch);

		// Besides clearing the labels, this gives the history table an empty list before any topic
		// is chosen.
		resetDetails();

		sparkplugLogoImageView.setImage(sparkplugLogo);
		sparkplugLogoImageView.setFitWidth(200);

		// disable the Sparkplug messages box if broker is not connected
		sparkplugMessagesBox.disableProperty().bind(mqttFXClientModel.brokerConnectedProperty().not());

		// Subscribe or unsubscribe sparkplug b messages of all namespaces, when the
		// toggle switch "Receive Sparkplug messages" changes
		receiveSparkplugMessagesToggleSwitch.selectedProperty().addListener((observable, oldValue, newValue) -> {
			// A subscribe or unsubscribe is only sent while connected, so toggling offline changes
			// just the switch state.
			if (newValue == Boolean.TRUE) {
				LOGGER.info("SUBCRIBE Sparkplug topics");
				if (mqttFXClientModel.isBrokerConnected()) {
					mqttClient.subscribe(AppResources.SPARKPLUG_B_ALL_TOPIC);
				}
			} else {
				LOGGER.info("UNSUBCRIBE Sparkplug topics");
				if (mqttFXClientModel.isBrokerConnected()) {
					mqttClient.unsubscribe(AppResources.SPARKPLUG_B_ALL_TOPIC);
				}
			}
		});


		// Tree levels below this root follow the order of SparkplugNodeType.
		rootItem = new TreeItem<>(SparkplugNode.from(SparkplugNode.SparkplugNodeType.NONE));
		sparkplugTreeView.setRoot(rootItem);
		sparkplugTreeView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			sparkplugTreeViewSelectionChanged(newValue);
		});
		sparkplugTreeView.setCellFactory(new Callback<TreeView<SparkplugNode>, TreeCell<SparkplugNode>>() {
			@Override
			public TreeCell<SparkplugNode> call(TreeView<SparkplugNode> treeView) {
				return new SparkplugTreeCell();
			}
		});

		// let the Sparkplug Explorer receive all sparkplug messages by adding a last message listener
		mqttFXClientModel.lastReceivedMessageProperty().addListener((observable, oldValue, message) -> {
			if (message != null) {
				if (message.getTopic().isSparkplugBTopic()) {
					if (receiveSparkplugMessagesToggleSwitch.isSelected()) {
						LOGGER.info("RECEIVED SPARKPLUG TOPIC: " + message.getTopic().getName());
						final SparkplugMessage sparkplugMessage = SparkplugMessage.from(message);
						addSparkplugMessage(sparkplugMessage);
					}
				}
			}
		});

		initHistoryTableView();
	}

	/**
	 * Configures the history table: a combo box to filter live vs. historical
	 * messages and the columns of the received Sparkplug messages for the topic
	 * selected in the tree.
	 */
	private void initHistoryTableView() {
		historyFilterComboBox.setItems(FXCollections.observableArrayList(HistoryFilter.values()));
		historyFilterComboBox.setConverter(new StringConverter<HistoryFilter>() {
			@Override
			public String toString(HistoryFilter filter) {
				// A null filter shows an empty string; every other filter shows the text of its
				// resource key.
				return filter == null ? "" : resources.getString(filter.getMessageKey());
			}

			@Override
			public HistoryFilter fromString(String string) {
				// Always returns null, so typed text is never mapped back to a filter.
				return null;
			}
		});
		// Chosen before the listener is added, so no filtering runs at startup;
		// showHistoryForTopic reads this selection when it builds its list.
		historyFilterComboBox.getSelectionModel().select(HistoryFilter.ALL);
		historyFilterComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// No list exists until a topic is shown, so a filter change before then only changes
			// the combo box.
			if (historyFilteredList != null) {
				historyFilteredList.setPredicate(getHistoryFilterPredicate());
				selectNewestHistoryRow();
			}
		});

		// Received times use the app-wide date-time format; empty rows and null times show
		// nothing.
		historyReceivedAtColumn.setCellValueFactory(cellData -> cellData.getValue().receivedAtProperty());
		historyReceivedAtColumn.setCellFactory(column -> new TableCell<SparkplugMessage, LocalDateTime>() {
			@Override
			protected void updateItem(LocalDateTime item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty || item == null ? null : AppResources.RECEIVED_MESSAGES_DATETIME_FORMAT.format(item));
			}
		});
		historyMessageTypeColumn.setCellValueFactory(cellData -> cellData.getValue().messageTypeProperty());
		historySeqColumn.setCellValueFactory(cellData -> cellData.getValue().seqProperty());
		historyHistoricalColumn.setCellValueFactory(cellData -> cellData.getValue().hasHistoricalMetricsProperty());
		historyHistoricalColumn.setCellFactory(column -> new TableCell<SparkplugMessage, Boolean>() {
			@Override
			protected void updateItem(Boolean item, boolean empty) {
				super.updateItem(item, empty);
				// A check mark appears only for TRUE; false and null leave the cell blank.
				setText(empty || !Boolean.TRUE.equals(item) ? null : "\u2713");
			}
		});

		// rows with historical metrics get the style class "sparkplug-historical-row"
		historyTableView.setRowFactory(tableView -> new TableRow<SparkplugMessage>() {
			@Override
			protected void updateItem(SparkplugMessage item, boolean empty) {
				super.updateItem(item, empty);
				// Rows are reused for different messages, so the class is removed first; otherwise
				// a recycled row would keep the style of its previous item.
				getStyleClass().remove("sparkplug-historical-row");
				if (!empty && item != null && item.hasHistoricalMetrics()) {
					getStyleClass().add("sparkplug-historical-row");
				}
			}
		});

		// show the selected history row in the details view
		historyTableView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, selectedMessage) -> {
			// A null selection, from clearing or replacing the items, is ignored, so the details
			// keep showing the last message.
			if (selectedMessage != null) {
				setSparkplugMessage(selectedMessage);
				updateDetailsView();
			}
		});
	}

	/**
	 * Shows the received history of the given topic in the history table.
	 *
	 * @param topic the topic whose received messages shall be displayed
	 */
	private void showHistoryForTopic(String topic) {
		displayedTopic = topic;
		// A FilteredList follows changes of its source list, so messages later added to this
		// topic's history in the model appear without building a new list.
		historyFilteredList = new FilteredList<>(sparkplugMessagesModel.history(topic), getHistoryFilterPredicate());
		historyTableView.setItems(historyFilteredList);
	}

	/**
	 * @return the predicate for the selected history filter
	 */
	private Predicate<SparkplugMessage> getHistoryFilterPredicate() {
		HistoryFilter filter = historyFilterComboBox.getSelectionModel().getSelectedItem();
		// With no selection the filter falls back to ALL, so every message passes.
		if (filter == null) {
			filter = HistoryFilter.ALL;
		}
		switch (filter) {
		case LIVE:
			return message -> !message.hasHistoricalMetrics();
		case HISTORICAL:
			return SparkplugMessage::hasHistoricalMetrics;
		case ALL:
		default:
			return message -> true;
		}
	}

	/**
	 * Selects the last (newest) row of the history table and makes sure the
	 * details view shows the metric values of this message.
	 */
	private void selectNewestHistoryRow() {
		// Also reached when the filter hides every row, for example LIVE when all messages have
		// historical metrics; the labels keep their last text.
		if (historyTableView.getItems().isEmpty()) {
			historyTableView.getSelectionModel().clearSelection();
			payloadTextArea.setText("");
		} else {
			// Selecting the last row fires the table's selection listener, which sets the current
			// message and refreshes the details view.
			historyTableView.getSelectionModel().selectLast();
			historyTableView.scrollTo(historyTableView.getItems().size() - 1);
		}
	}

	public ObjectProperty<SparkplugMessage> sparkplugMessageProperty() {
		// Created on first access, so the getter and setter below never see a null property.
		if (sparkplugMessageProperty == null) {
			sparkplugMessageProperty = new SimpleObjectProperty<>();
		}
		return sparkplugMessageProperty;
	}

	public Optional<SparkplugMessage> getSparkplugMessage() {
		return Optional.ofNullable(sparkplugMessageProperty().get());
	}

	public void setSparkplugMessage(SparkplugMessage sparkplugMessage) {
		sparkplugMessageProperty().set(sparkplugMessage);
	}

	@FXML
	public void onAboutSparkplug() {
		try {
			// Opens the Sparkplug project site in the default browser; any failure is only logged.
			Desktop.getDesktop().browse(new URI("https://sparkplug.eclipse.org"));
		} catch (URISyntaxException | IOException ex) {
			LOGGER.error(ex);
		}
	}

	private TreeItem<SparkplugNode> getOrCreateChild(TreeItem<SparkplugNode> parent,
			SparkplugNode.SparkplugNodeType newChildType, SparkplugMessage newChildValue) {
		// Finds the child of the given type whose name equals the name the new message gives at
		// that level, e.g. a GROUP_ID child named G1 matches a message whose getGroupId() is G1;
		// each child's name comes from its own stored message.
		final Iterator<TreeItem<SparkplugNode>> it = parent.getChildren().iterator();
		while (it.hasNext()) {
			final  TreeItem<SparkplugNode> child = it.next();
			if (child.getValue().getNodetype().equals(newChildType)) {
				String childName = "";
				switch (child.getValue().getNodetype()) {
				case NAMESPACE:
					childName = newChildValue.getNamespace();
					break;
				case GROUP_ID:
					childName = newChildValue.getGroupId();
					break;
				case MESSAGE_TYPE:
					childName = newChildValue.getMessageType();
					break;
				case EDGE_NODE_ID:
					childName = newChildValue.getEdgeNodeId();
					break;
				case DEVICE_ID:
					childName = newChildValue.getDeviceId();
					break;
				default:
					break;
				}
				if (child.getValue().getName().equals(childName)) {
					// Only a leaf takes the new message and may be auto-selected. Inner nodes are
					// matched by name alone and keep the message they were created with.
					if (child.isLeaf()) {
						child.getValue().setSparkplugMessage(newChildValue);
						if (followMessageFlowToggleSwitch.isSelected()) {
							sparkplugTreeView.getSelectionModel().select(child);
						}
					}
					// The count is the matched node's current number of children, e.g. 2 for a
					// group with two message-type nodes.
					child.getValue().setChildCount(child.getChildren().size());
					return child;
				}
			}
		}
		// When nothing matches, a new child is created with this message. It is not selected here
		// even when following the flow; addSparkplugMessage shows its history instead.
		final TreeItem<SparkplugNode> newChild = new TreeItem<>(SparkplugNode.from(newChildType, newChildValue));
		parent.getChildren().add(newChild);
		return newChild;
	}

	public void sparkplugTreeViewSelectionChanged(TreeItem<SparkplugNode> item) {
		// Only a leaf carrying a message shows history; the root, an inner node or a cleared
		// selection resets the details and empties the table.
		if (item != null && item.getValue().getSparkplugMessage() != null && item.isLeaf()) {
			// show the received history of the selected topic
			showHistoryForTopic(item.getValue().getSparkplugMessage().getTopic());
			selectNewestHistoryRow();
		} else {
			resetDetails();
		}
	}

	private Optional<PayloadDecoder> getPayloadDecoder() {
		return Optional.ofNullable(payloadConverterComboBox.getSelectionModel().getSelectedItem());
	}

	private void updateDetailsView() {
		// With no current message nothing changes, so labels and payload keep their previous text.
		if (getSparkplugMessage().isPresent()) {
			final SparkplugMessage message = getSparkplugMessage().get();
			namespaceLabel.setText(message.getNamespace());
			groupIdLabel.setText(message.getGroupId());
			messageTypeLabel.setText(message.getMessageType());
			edgeNodeIdLabel.setText(message.getEdgeNodeId());
			deviceIdLabel.setText(message.getDeviceId());
			updatePayloadTextArea();
		}
	}

	private void updatePayloadTextArea() {
		if (getSparkplugMessage().isPresent()) {
			if (getPayloadDecoder().isPresent()) {
				// The selected decoder renders the payload; with no decoder the raw payload is
				// converted to a string.
				payloadTextArea.setText("");
				payloadTextArea.setText(getPayloadDecoder().get().decode(getSparkplugMessage().get().getPayload()));
			} else {
				payloadTextArea.setText("");
				payloadTextArea.setText(PayloadConverterUtil.getPayloadAsString(getSparkplugMessage().get().getPayload()));
			}
		}
	}

	private void resetDetails() {
		payloadTextArea.setText("");
		namespaceLabel.setText("");
		groupIdLabel.setText("");
		messageTypeLabel.setText("");
		edgeNodeIdLabel.setText("");
		deviceIdLabel.setText("");
		// Also drops the displayed topic and its filtered list, so the next message for any topic
		// rebuilds the history view when following the flow.
		displayedTopic = null;
		historyFilteredList = null;
		historyTableView.setItems(FXCollections.observableArrayList());
	}

	private void addSparkplugMessage(SparkplugMessage sparkplugMessage) {
		// keep every received message in the history model
		sparkplugMessagesModel.add(sparkplugMessage);

		TreeItem<SparkplugNode> current = rootItem;
		// The segments only set the number of levels: "spBv1.0/G1/DDATA/E1/D1" has 5 segments,
		// giving the node types NAMESPACE, GROUP_ID, MESSAGE_TYPE, EDGE_NODE_ID and DEVICE_ID,
		// while each node's name comes from the message's getters.
		final String[] topicSplit = sparkplugMessage.getTopic().split("/");
		for (int i = 0; i < topicSplit.length; i++) {
			current = getOrCreateChild(current, SparkplugNode.SparkplugNodeType.values()[i], sparkplugMessage);
		}
		// When off, new nodes stay collapsed under parents the user has not expanded.
		if (autoexpandTreeToggleSwitch.isSelected()) {
			TreeViewUtil.expandAll(rootItem);
		}
		// Refreshes the child counts of every parent that has leaf children after the walk.
		updateTreeView(rootItem);

		// show the history of the last received message's topic when following the
		// message flow, otherwise select the newest row if the displayed topic has no selection yet
		if (followMessageFlowToggleSwitch.isSelected()) {
			// When following, a new topic replaces the history view; the newest row is then
			// selected, which shows this message in the details.
			if (!sparkplugMessage.getTopic().equals(displayedTopic)) {
				showHistoryForTopic(sparkplugMessage.getTopic());
			}
			selectNewestHistoryRow();
		} else if (sparkplugMessage.getTopic().equals(displayedTopic)
				&& historyTableView.getSelectionModel().isEmpty()) {
			selectNewestHistoryRow();
		}
	}

	private void updateTreeView(TreeItem<SparkplugNode> root) {
		// Recurses depth first; each leaf sets its parent's count to the parent's number of
		// children, e.g. an edge-node node with three device leaves gets 3.
		for (TreeItem<SparkplugNode> child : root.getChildren()) {
			if (child.getChildren().isEmpty()) {
				child.getParent().getValue().setChildCount(child.getParent().getChildren().size());
			} else {
				updateTreeView(child);
			}
		}
	}

	@FXML
	public void onSaveAsRaw() {
		LOGGER.info("onSaveAsRaw()");
		final Optional<File> fileToSave = selectFileToSave();
		// The file dialog is shown first; nothing is written if it is cancelled or no message is
		// current. The other save handlers follow the same pattern and differ only in output
		// format.
		if (fileToSave.isPresent() && getSparkplugMessage().isPresent()) {
			final File selectedFile = fileToSave.get();
			MessagesDumpUtil.get().saveAsRaw(getSparkplugMessage().get().getPayload(), selectedFile);
		}
	}

	@FXML
	public void onSaveAsText() {
		LOGGER.info("onSaveAsText()");
		final Optional<File> fileToSave = selectFileToSave();
		if (fileToSave.isPresent() && getSparkplugMessage().isPresent()) {
			final File selectedFile = fileToSave.get();
			MessagesDumpUtil.get().saveAsText(getSparkplugMessage().get().getPayload(), selectedFile);
		}
	}

	@FXML
	public void onSaveAsJSON() {
		LOGGER.info("onSaveAsJSON()");
		final Optional<File> fileToSave = selectFileToSave();
		if (fileToSave.isPresent() && getSparkplugMessage().isPresent()) {
			final File selectedFile = fileToSave.get();
			MessagesDumpUtil.get().saveAsJSON(getSparkplugMessage().get().getPayload(), selectedFile);
		}
	}

	@FXML
	public void onSaveAsBase64() {
		LOGGER.info("onSaveAsBase64()");
		final Optional<File> fileToSave = selectFileToSave();
		if (fileToSave.isPresent() && getSparkplugMessage().isPresent()) {
			final File selectedFile = fileToSave.get();
			MessagesDumpUtil.get().saveAsBase64(getSparkplugMessage().get().getPayload(), selectedFile);
		}
	}

	@FXML
	public void onSaveAsHex() {
		LOGGER.info("onSaveAsBase64()");
		final Optional<File> fileToSave = selectFileToSave();
		if (fileToSave.isPresent() && getSparkplugMessage().isPresent()) {
			final File selectedFile = fileToSave.get();
			MessagesDumpUtil.get().saveAsHex(getSparkplugMessage().get().getPayload(), selectedFile);
		}
	}


	private Optional<File> selectFileToSave() {
		// The dialog is owned by the window holding this pane, so it needs rootPane to be in a
		// scene.
		return Optional.ofNullable(MessagesDumpUtil.get().showSaveFileDialog(mqttFXAppModel, resources.getString("message.details.filechooser.title.SavePayload"), rootPane.getScene().getWindow()));
	}

	/**
	 * Filter options for the history table of a selected topic.
	 */
	private enum HistoryFilter {
		/**
		 * Each constant carries the resource key of its display text in the filter combo box.
		 */
		ALL("sparkplug.history.filter.all"),
		LIVE("sparkplug.history.filter.live"),
		HISTORICAL("sparkplug.history.filter.historical");

		private final String messageKey;

		HistoryFilter(String messageKey) {
			this.messageKey = messageKey;
		}

		public String getMessageKey() {
			return messageKey;
		}
	}

	/**
	 * This is the tree node value. Each node keeps its level type, the message that created it (a
	 * leaf the latest one) and a badge child count.
	 */
	private static class SparkplugNode {
		/**
		 * The type fixes which message getter supplies the node name; the message is null only for
		 * the root.
		 */
		private final SparkplugNodeType nodetype;
		private SparkplugMessage sparkplugMessage;
		private int childCount;

		private SparkplugNode(SparkplugNodeType nodetype, SparkplugMessage sparkplugMessage) {
			this.nodetype = nodetype;
			this.sparkplugMessage = sparkplugMessage;
			this.childCount = 0;
		}

		public static SparkplugNode from(SparkplugNodeType nodetype) {
			return new SparkplugNode(nodetype, null);
		}

		public static SparkplugNode from(SparkplugNodeType nodetype, SparkplugMessage sparkplugMessage) {
			return new SparkplugNode(nodetype, sparkplugMessage);
		}

		public SparkplugNodeType getNodetype() {
			return nodetype;
		}

		public SparkplugMessage getSparkplugMessage() {
			return sparkplugMessage;
		}

		/**
		 * Inner nodes keep the message they were created with, which gives the same name at their
		 * level for every message that matches them.
		 */
		public String getName() {
			switch (getNodetype()) {
			case NAMESPACE:
				return sparkplugMessage.getNamespace();
			case GROUP_ID:
				return sparkplugMessage.getGroupId();
			case MESSAGE_TYPE:
				return sparkplugMessage.getMessageType();
			case EDGE_NODE_ID:
				return sparkplugMessage.getEdgeNodeId();
			case DEVICE_ID:
				return sparkplugMessage.getDeviceId();
			default:
				return "Sparkplug Messages";
			}
		}

		public void setSparkplugMessage(SparkplugMessage sparkplugMessage) {
			// The leaf points at the newest message; the one before stays as it was in the history.
			this.sparkplugMessage = sparkplugMessage;
		}
		/**
		 * @return the childCount
		 */
		public int getChildCount() {
			return childCount;
		}
		/**
		 * @param childCount the childCount to set
		 */
		public void setChildCount(int childCount) {
			this.childCount = childCount;
		}

		@Override
		public String toString() {
			return getName();
		}

		private enum SparkplugNodeType {
			NAMESPACE,
			GROUP_ID,
			MESSAGE_TYPE,
			EDGE_NODE_ID,
			DEVICE_ID,
			NONE
		}
	}

	/**
	 * Each cell reuses one HBox holding the name label and the count label as its graphic.
	 */
	final private class SparkplugTreeCell extends TreeCell<SparkplugNode> {
		private final Label nameLabel;
		private final Label childCountLabel = new Label();
		private final HBox hBox;

		public SparkplugTreeCell() {
			this.nameLabel = new Label();
			this.hBox = new HBox(nameLabel, childCountLabel);
			hBox.setAlignment(Pos.CENTER_LEFT);
			hBox.setSpacing(4);
			HBox.setHgrow(hBox, Priority.ALWAYS);
		}

		@Override
		protected void updateItem(SparkplugNode item, boolean empty) {
			super.updateItem(item, empty);
			// Empty cells drop their graphic, so recycled cells show no stale name.
			if (empty) {
				setText(null);
				setGraphic(null);
			} else {
				nameLabel.setText(item.getName());
				nameLabel.getStyleClass().setAll("sparkplug-name-label");
				// The count text is filled in, but the label is kept hidden on the next lines.
				childCountLabel.setText(String.valueOf(item.getChildCount()));
				childCountLabel.getStyleClass().setAll("badge-sparkplug-count-label");
				childCountLabel.setVisible(false);
				switch (item.getNodetype()) {
				// Message-type nodes get their own label style; every other level keeps the plain
				// name style.
				case MESSAGE_TYPE:
					nameLabel.getStyleClass().setAll("sparkplug-message-messagetype-label");
					break;
				default:
					break;
				}
				setText(null);
				setGraphic(hBox);
			}
		}
	}
}
