/*
 * Shows an MQTT broker's topic namespace as a live tree, a sorted list of topic names and a detail
 * pane for the selected message. Messages from TopicsCollectorService are queued in pending, and
 * an AnimationTimer on the FX thread drains them into the tree about ten times a second. During
 * that drain, addOrUpdateMessage builds or finds the path for each topic, fills the topic list and
 * gathers count changes per node; the timer then applies them and either selects the last leaf or
 * only highlights its path. ExplorerTreeCell listens to the node properties so counts, payloads
 * and highlighting redraw when nodes change. initialize must run first, because it creates the
 * service, timer, bindings and listeners that every handler relies on.
 */
package de.zentevex.mqttfx.ui.explorer;

import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.utils.FontAwesomeIconFactory;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.configuration.AppInfo;
import de.zentevex.mqttfx.configuration.UIConfiguration;
import de.zentevex.mqttfx.entities.ExplorerNode;
import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Mqtt5Message;
import de.zentevex.mqttfx.entities.Mqtt5UserProperty;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.services.TopicsCollectorService;
import de.zentevex.mqttfx.util.JavaFXUtil;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.ToggleSwitch;
import org.jetbrains.annotations.NotNull;

public class ExplorerController extends VBox {

    private static final Logger LOGGER = LogManager.getLogger(ExplorerController.class);

    private final GlyphsFactory gf = FontAwesomeIconFactory.get();

    /**
     * Placeholder text put into the payload area by init, before any message has been selected.
     */
    private static final String INTRO = """
            
               Introducing the new Namespace Explorer:
               The MQTT.fx Namespace Explorer displays the messaging activities happening on your MQTT Broker!
               
               -------------------------------------------------------
               Click on the [Scan] button to start gathering messages.
               -------------------------------------------------------
            
               Using the selected Connection Profile above, a new MQTT connection is established.
            
               As default The Namespace Explorer subscribes to "#" to capture all messages.
               As an option you can also define an alternative topic filter.
            
               The topic tree's auto-expansion feature can be switched on or off:
                - When auto-expansion is activated, the Namespace Explorer automatically highlights the most recent message.
                - With auto-expansion turned off, you have the ability to navigate through the topic tree.
                  Additionally, selecting a message node will prompt the display of message details upon updates.
            """;

    @FXML
    private ResourceBundle resources;

    @FXML
    private MenuButton collectedTopicsMenuButton;
    @FXML
    private ProgressBar topicsCollectorServiceIndicator;
    @FXML
    private Button startTopicsCollectorServiceButton;
    @FXML
    private Button stopTopicsCollectorServiceButton;
    @FXML
    private MenuItem copyAllTopicsToClipboardMenuItem;
    @FXML
    private MenuItem copySelectedTopicsToClipboardMenuItem;
    @FXML
    private MenuItem clearCollectedTopicsMenuItem;

    @FXML
    private TreeView<ExplorerNode> collectedTopicsTreeView;
    @FXML
    private ListView<String> collectedTopicsListView;
    @FXML
    private MenuItem copySelectedTopicsToClipboardContextMenuItem;
    @FXML
    private MenuItem subscribeSelectedTopicsToClipboardContextMenuItem;

    @FXML
    private VBox explorerBox;

    @FXML
    private VBox treeViewControlsBox;

    @FXML
    private VBox messageInfoBox;
    @FXML
    private Label msgIncomingPerSecondLabel;

    private final MqttFXClientModel mqttFXClientModel;
    private final MqttFXClient mqttClient;
    @FXML
    private Label messageTopicLabel;
    @FXML
    private TextArea messagePayloadTextArea;
    private ToggleSwitch autoexpandTreeToggleSwitch;
    private TopicsCollectorService topicsCollectorService;

    @FXML
    private Label messageQoSLabel;
    @FXML
    private Label messageSequenceNumberLabel;
    @FXML
    private Label messageReceivedDateLabel;
    @FXML
    private Label messageRetainedLabel;

    @FXML
    private Label mqttVersionLabel;
    @FXML
    private Label messageDubLabel;

    @FXML
    private TableView userPropertiesTable;

    // MQTT 5 data
    @FXML
    private Label contentTypeLabel;
    @FXML
    private Label responseTopicLabel;
    @FXML
    private Label messageExpiryIntervalLabel;
    @FXML
    private Label correlationDataLabel;
    @FXML
    private Label payloadFormatIndicatorLabel;

    @FXML
    private SplitPane mqtt5Box;

    /**
     * Hand-off queue between the collector's message listener and the flush timer; a concurrent
     * queue lets offers come from any thread while only the timer polls and changes the tree.
     */
    private final ConcurrentLinkedQueue<Message> pending = new ConcurrentLinkedQueue<>();

    /**
     * Concurrent set of every topic already put into collectedTopics, so that addTopicToCollection
     * can reject a duplicate with one add call instead of searching the list.
     */
    private final java.util.Set<String> topicSet = ConcurrentHashMap.newKeySet();
    /**
     * Nodes currently marked as the active path, kept so clearActivePath can unmark exactly those
     * nodes without walking the whole tree.
     */
    private final List<ExplorerNode> activePathNodes = new ArrayList<>();

    /**
     * Alphabetically sorted topic names, used directly as the list view's items, so clearing the
     * list view's items also clears this list.
     */
    private final ObservableList<String> collectedTopics;

    private ContextMenu collectedTopicsTreeContextMenu;

    @Inject
    private UIConfiguration uiConfiguration;

    @FXML
    private TextField topicFilterTextField;

    @FXML
    private CheckBox topicFilterCheckBox;
    /**
     * Started once through Platform.runLater in initialize and never stopped in the code shown, so
     * it keeps polling the queue even while no scan runs.
     */
    private AnimationTimer flushTimer;

    @Inject
    public ExplorerController(final MqttFXClientModel mqttFXClientModel, final MqttFXClient mqttClient) {
        this.mqttFXClientModel = mqttFXClientModel;
        this.mqttClient = mqttClient;

        collectedTopics = FXCollections.observableArrayList();
    }

    /**
     * Builds the right-click menu of the MQTT 5 pane; each item is disabled while its label shows
     * "-", the placeholder that clearMessageView writes.
     */
    private void initMqtt5ValuesContextMenu() {
        ContextMenu contextMenu = new ContextMenu();

        MenuItem copyCorrelationDataItem = new MenuItem(resources.getString("receive.copyCorrelationData"));
        copyCorrelationDataItem.setOnAction((event) -> JavaFXUtil.get().copyToClipboard(correlationDataLabel.getText()));
        // The binding follows the label text, so after any clear the item greys out again without
        // further code.
        copyCorrelationDataItem.disableProperty().bind(correlationDataLabel.textProperty().isEqualTo("-"));
        contextMenu.getItems().add(copyCorrelationDataItem);

        MenuItem copyResponseTopicItem = new MenuItem(resources.getString("receive.copyResponseTopic"));
        copyResponseTopicItem.setOnAction((event) -> JavaFXUtil.get().copyToClipboard(responseTopicLabel.getText()));
        copyResponseTopicItem.disableProperty().bind(responseTopicLabel.textProperty().isEqualTo("-"));
        contextMenu.getItems().add(copyResponseTopicItem);

        MenuItem subscribeToResponseTopicItem = new MenuItem(resources.getString("receive.subscribeToResponseTopic"));
        subscribeToResponseTopicItem.setOnAction((event) -> mqttClient.subscribe(responseTopicLabel.getText()));
        subscribeToResponseTopicItem.disableProperty().bind(responseTopicLabel.textProperty().isEqualTo("-"));
        contextMenu.getItems().add(subscribeToResponseTopicItem);

        // The menu is shown at the screen position of the request, so it opens where the user
        // clicked inside the MQTT 5 pane.
        mqtt5Box.setOnContextMenuRequested(event -> {
            contextMenu.show(mqtt5Box, event.getScreenX(), event.getScreenY());
        });
    }

    /**
     * Fills a context menu that the caller has just emptied: the single-topic purge is added only
     * when the selected node holds a retained message, while the subtree purge is always offered.
     */
    private void buildCollectedTopicsTreeViewContextMenu(ContextMenu contextMenu,
                                                         TreeItem<ExplorerNode> selectedItem) {

        if (selectedItem.getValue().hasMessage() && selectedItem.getValue().getMessage().isRetained()) {
            MenuItem purgeRetainedMessageItem = new MenuItem("Purge Retained Message");
            purgeRetainedMessageItem.setOnAction(event -> purgeRetainedMessage(selectedItem));
            contextMenu.getItems().add(purgeRetainedMessageItem);
        }

        MenuItem purgeAllRetainedMessagesItem = new MenuItem("Purge All Retained Messages from here");
        purgeAllRetainedMessagesItem.setOnAction(event -> purgeAllRetainedMessages(selectedItem));
        contextMenu.getItems().add(purgeAllRetainedMessagesItem);
    }

    /**
     * Refreshes the detail pane from the current selection; nodes without a message and an empty
     * selection leave the pane as it is.
     */
    private void updateMessageViewWithSelection() {
        TreeItem<ExplorerNode> item = collectedTopicsTreeView.getSelectionModel().getSelectedItem();
        if (item != null) {
            ExplorerNode node = item.getValue();
            if (node != null && node.hasMessage()) {
                updateMessageView(node.getMessage());
            }
        }
    }

    /**
     * A null message clears the pane; otherwise every label is set inside Platform.runLater, so
     * the method may be called from any thread.
     */
    private void updateMessageView(Message message) {
        if (message == null) {
            clearMessageView();
            return;
        }

        // The topic label gets the joined topic path, while the QoS label is formatted, e.g. QoS 1
        // gives "QoS 1".
        Platform.runLater(() -> {
            messageTopicLabel.setText(message.getTopic().asStringPath());
            messageQoSLabel.setText(String.format("QoS %d", message.getQos()));
            mqttVersionLabel.setText("MQTT v3.1.1");
            messagePayloadTextArea.setText(message.getPayloadAsString());
            messageSequenceNumberLabel.setText(String.valueOf(message.getSequenceNo()));
            messageReceivedDateLabel.setText(message.getReceivedDateTimeFormatted());
            messageRetainedLabel.setVisible(message.isRetained());
            messageDubLabel.setVisible(message.isDuplicate());

            // The MQTT 5 pane starts disabled and the version reads v3.1.1; both change only for
            // an Mqtt5Message outside the community edition.
            mqtt5Box.setDisable(true);
            if (message instanceof Mqtt5Message mqtt5Message && !AppInfo.isCommunityEdition()) {
                mqtt5Box.setDisable(false);
                mqttVersionLabel.setText("MQTT v5.0");
                contentTypeLabel.setText(mqtt5Message.getContentType());
                responseTopicLabel.setText(mqtt5Message.getResponseTopic());
                messageExpiryIntervalLabel.setText(String.valueOf(mqtt5Message.getMessageExpiryInterval()));
                correlationDataLabel.setText(mqtt5Message.getCorrelationData());
                payloadFormatIndicatorLabel.setText(mqtt5Message.getPayloadFormatIndicator());

                ObservableList<Mqtt5UserProperty> properties = FXCollections
                        .observableList(mqtt5Message.getUserPropertiesList());
                userPropertiesTable.setItems(properties);
            }
            messageInfoBox.setVisible(true);
        });
    }

    /**
     * Sets the start-up state: the intro text in the payload area, zero counters and the info box
     * hidden until a message is shown.
     */
    private void init() {
        Platform.runLater(() -> {
            messageTopicLabel.setText("");
            messagePayloadTextArea.setText(INTRO);
            messageQoSLabel.setText("QoS 0");
            messageSequenceNumberLabel.setText("0");
            messageReceivedDateLabel.setText("0");
            messageInfoBox.setVisible(false);
            messageRetainedLabel.setVisible(false);
        });
    }

    /**
     * Resets the pane to the same values as init, except that the payload is emptied instead of
     * showing the intro text.
     */
    private void clearMessageView() {
        Platform.runLater(() -> {
            messageTopicLabel.setText("");
            messagePayloadTextArea.setText("");
            messageQoSLabel.setText("QoS 0");
            messageSequenceNumberLabel.setText("0");
            messageReceivedDateLabel.setText("0");
            messageInfoBox.setVisible(false);
            messageRetainedLabel.setVisible(false);

            // Writing "-" into these labels disables the copy and subscribe items that
            // initMqtt5ValuesContextMenu bound to that value.
            contentTypeLabel.setText("-");
            responseTopicLabel.setText("-");
            messageExpiryIntervalLabel.setText("-");
            correlationDataLabel.setText("-");
            payloadFormatIndicatorLabel.setText("-");
        });
    }

    /**
     * Sets up the two-column key/value table of MQTT 5 user properties; each cell reads the name
     * or value property of a Mqtt5UserProperty row.
     */
    private void initUserPropertiesTable() {
        TableColumn<Mqtt5UserProperty, String> nameCol = new TableColumn<>("Key");
        nameCol.setSortType(TableColumn.SortType.DESCENDING);
        nameCol.setMinWidth(100);
        nameCol.setPrefWidth(200);
        nameCol.setEditable(false);
        nameCol.setCellFactory(TextFieldTableCell.forTableColumn());
        nameCol.setCellValueFactory(cellData -> cellData.getValue().nameProperty());
        nameCol.setOnEditCommit((TableColumn.CellEditEvent<Mqtt5UserProperty, String> event) -> {
            event.getRowValue().setName(event.getNewValue());
        });

        TableColumn<Mqtt5UserProperty, String> valueCol = new TableColumn<>("Value");
        valueCol.setCellValueFactory(new PropertyValueFactory<>("value"));

        valueCol.setMinWidth(100);
        valueCol.setPrefWidth(200);
        valueCol.setEditable(false);
        valueCol.setCellFactory(TextFieldTableCell.forTableColumn());
        valueCol.setCellValueFactory(cellData -> cellData.getValue().valueProperty());
        valueCol.setOnEditCommit((TableColumn.CellEditEvent<Mqtt5UserProperty, String> event) -> {
            event.getRowValue().setValue(event.getNewValue());
        });

        // Each column takes 39 percent of the table width, e.g. a 500 px table gives each column
        // 195 px, leaving the rest for borders and scroll bar.
        nameCol.prefWidthProperty().bind(userPropertiesTable.widthProperty().multiply(0.39));
        valueCol.prefWidthProperty().bind(userPropertiesTable.widthProperty().multiply(0.39));

        userPropertiesTable.getColumns().addAll(nameCol, valueCol);
        userPropertiesTable.setEditable(false);
    }

    @FXML
    public void initialize() {
        collectedTopicsTreeContextMenu = new ContextMenu();
        // The tree menu is rebuilt on every secondary click from the item selected at that moment,
        // so its entries match the node's current retained state; without a selection nothing is
        // shown.
        collectedTopicsTreeView.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.SECONDARY) {
                TreeItem<ExplorerNode> selectedItem = collectedTopicsTreeView.getSelectionModel().getSelectedItem();
                if (selectedItem != null) {
                    collectedTopicsTreeContextMenu.getItems().clear();
                    buildCollectedTopicsTreeViewContextMenu(collectedTopicsTreeContextMenu, selectedItem);
                    collectedTopicsTreeContextMenu.show(collectedTopicsTreeView, event.getScreenX(), event.getScreenY());
                }
            }
        });

        // The whole explorer stays disabled while no broker connection exists, so none of its
        // handlers can run without a connection.
        explorerBox.disableProperty().bind(mqttFXClientModel.brokerConnectedProperty().not());

        // The toggle is created in code, not from FXML, and starts switched off, so by default new
        // messages only highlight their path.
        autoexpandTreeToggleSwitch = new ToggleSwitch(resources.getString("explorer.toggleButton.autoexpandTree"));
        autoexpandTreeToggleSwitch.setSelected(false);
        treeViewControlsBox.getChildren().add(autoexpandTreeToggleSwitch);
        initCollectedTopicsTreeViewRootNode();
        collectedTopicsTreeView.setCellFactory(treeView -> new ExplorerTreeCell());

        // ======= creating the topicCollectionService =========================================

        topicsCollectorService = new TopicsCollectorService();

        // Null values are skipped; every other new value is queued, and the tree itself is only
        // changed later by the flush timer.
        topicsCollectorService.collectedMessageProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null)
                pending.offer(newVal);
        });

        // The timer's handle runs once per rendered frame on the FX thread, which satisfies the
        // thread checks in addOrUpdateMessage and insertNodeInSortedOrder.
        flushTimer = new AnimationTimer() {
            private long last = 0L;

            @Override
            public void handle(long now) {
                // The timestamp is in nanoseconds, so 100_000_000 equals 100 ms; frames closer
                // than that to the last flush return at once.
                if (now - last < 100_000_000L)
                    return; // ~10Hz
                last = now;

                // Locals of one flush: a cap counter, the tree root, the leaf of the last message
                // drained and a map of count changes keyed by node identity.
                int processed = 0;
                var root = collectedTopicsTreeView.getRoot();
                TreeItem<ExplorerNode> lastTouched = null;

                // aggregate deltas per node
                Map<ExplorerNode, long[]> deltas = new IdentityHashMap<>(); // [0]=subtopics,[1]=subtree

                Message m;
                // At most 2,000 messages are drained per flush, so a burst spreads over later
                // frames instead of blocking the UI; e.g. 5,000 queued messages need three
                // flushes.
                while ((processed++) < 2_000 && (m = pending.poll()) != null) {
                    lastTouched = addOrUpdateMessage(root, m, deltas);
                }

                // lastTouched stays null only when the queue was empty, in which case there are no
                // deltas and no selection change.
                if (lastTouched != null) {
                    // apply aggregate deltas
                    for (var e : deltas.entrySet()) {
                        // The changes are summed per node first and applied once, so five messages
                        // on a/b change each node's counts by one call each instead of five.
                        long[] d = e.getValue();
                        if (d[0] != 0)
                            e.getKey().addSubtopicsCount((int) d[0]);
                        if (d[1] != 0)
                            e.getKey().addSubtreeMessagesCount((int) d[1]);
                    }

                    // With auto-expand, the new leaf is selected; updateMessageViewWithSelection
                    // then refreshes the pane even when that leaf was already selected, a case in
                    // which the selection listener would not fire.
                    if (autoexpandTreeToggleSwitch.isSelected()) {
                        collectedTopicsTreeView.getSelectionModel().select(lastTouched);
                        updateMessageViewWithSelection();
                    } else {
                        // only highlight changed path
                        highlightActivePath(lastTouched);
                    }
                }
            }
        };
        // The start is deferred through runLater, so the timer begins after initialize has
        // returned on the FX thread.
        Platform.runLater(flushTimer::start);

        // The filter field can only be edited when the checkbox is ticked and no scan is running;
        // it is hidden whenever the checkbox is unticked.
        topicFilterTextField.disableProperty()
                .bind(topicFilterCheckBox.selectedProperty().not().or(topicsCollectorService.runningProperty()));
        topicFilterTextField.visibleProperty().bind(topicFilterCheckBox.selectedProperty());
        topicFilterCheckBox.disableProperty().bind(topicsCollectorService.runningProperty());
        // Ticking the box loads the profile's last custom filter into the field, which
        // onStartTopicsCollectorService saves back when a scan starts.
        topicFilterCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == true) {
                String lastCustomTopicFilter = mqttFXClientModel
                        .getConnectionProfile()
                        .getNamespaceExplorerOptions()
                        .getLastCustomTopicFilter();

                topicFilterTextField.setText(lastCustomTopicFilter);
            }
        });

        // Any change to the connected flag that ends in a disconnected state cancels the scan and
        // hands the collected topics to the model.
        mqttFXClientModel.brokerConnectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                if (mqttFXClientModel.isBrokerDisconnected()) {
                    onCancelTopicsCollectorService();
                }
            }
        });

        // The label follows the service rate without decimals, e.g. 12.6 shows as "13 msg/s".
        msgIncomingPerSecondLabel.textProperty().bind(topicsCollectorService.msgsPerSecProperty().asString("%.0f msg/s"));
        topicsCollectorServiceIndicator.visibleProperty().bind(topicsCollectorService.runningProperty());
        startTopicsCollectorServiceButton.disableProperty().bind(topicsCollectorService.runningProperty());
        stopTopicsCollectorServiceButton.disableProperty().bind(topicsCollectorService.runningProperty().not());

        // A progress of -1 puts the bar into indeterminate mode; it is visible only while the
        // service runs.
        topicsCollectorServiceIndicator.setProgress(-1);

        // Setup the collected topics list
        collectedTopicsListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        collectedTopicsListView.setItems(collectedTopics);
        collectedTopicsListView.setCellFactory(listView -> new CollectedTopicCell());

        // A double-click subscribes to the selected topic, but only while the broker is connected.
        collectedTopicsListView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                if (mqttFXClientModel.isBrokerConnected()) {
                    String topicName = collectedTopicsListView.getSelectionModel().getSelectedItem();
                    mqttClient.subscribe(topicName);
                }
            }
        });

        // Menu Setup
        gf.setIcon(collectedTopicsMenuButton, FontAwesomeIcon.GEARS, "0.8em");
        collectedTopicsMenuButton.setText("");

        // Menu item states are recomputed whenever the service's topics, the local topic list or
        // the list selection change.
        topicsCollectorService.getCollectedTopics()
                .addListener((ListChangeListener<String>) c -> updateMenuItemsStates());
        collectedTopics.addListener((ListChangeListener<String>) c -> updateMenuItemsStates());
        collectedTopicsListView.getSelectionModel().getSelectedItems()
                .addListener((ListChangeListener<String>) c -> updateMenuItemsStates());

        // Every selection change moves the highlight to the new path; a null selection only clears
        // it, while a node without a message also clears the detail pane.
        collectedTopicsTreeView.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> {
            highlightActivePath(n);
            if (n != null) {
                if (n.getValue().hasMessage()) {
                    updateMessageView(n.getValue().getMessage());
                } else {
                    clearMessageView();
                }
            }
        });

        initUserPropertiesTable();
        initMqtt5ValuesContextMenu();
        init();
    }

    /**
     * The root starts with a localized label; onStartTopicsCollectorService later replaces its
     * topic level with the broker address.
     */
    private void initCollectedTopicsTreeViewRootNode() {
        collectedTopicsTreeView
                .setRoot(new TreeItem<>(new ExplorerNode(resources.getString("explorer.rootNode.initial"))));
    }

    /**
     * Clear and copy-all need at least one collected topic, copy-selected needs a list selection,
     * and subscribe also needs a live connection.
     */
    private void updateMenuItemsStates() {
        clearCollectedTopicsMenuItem.setDisable(collectedTopics.isEmpty());

        copyAllTopicsToClipboardMenuItem.setDisable(collectedTopics.isEmpty());
        copySelectedTopicsToClipboardMenuItem.setDisable(collectedTopicsListView.getSelectionModel().getSelectedItems().isEmpty());
        copySelectedTopicsToClipboardContextMenuItem.setDisable(collectedTopicsListView.getSelectionModel().getSelectedItems().isEmpty());

        subscribeSelectedTopicsToClipboardContextMenuItem.setDisable(collectedTopicsListView.getSelectionModel().getSelectedItems().isEmpty() || !mqttFXClientModel.isBrokerConnected());
    }

    /**
     * Purges only when the node holds a message; the retained flag is not checked here, which the
     * tree menu and purgeAllRetainedMessages do before calling.
     */
    private void purgeRetainedMessage(@NotNull TreeItem<ExplorerNode> item) {
        if (item.getValue().hasMessage()) {
            Message message = item.getValue().getMessage();

            LOGGER.info("Purge Retained Message for Topic: " + message.getTopic().getName());
            // Publishing an empty retained payload to the topic is how MQTT deletes a broker's
            // retained message for that topic.
            mqttClient.publish(message.getTopic().getName(), "".getBytes(), true);

            // The local copy is marked as not retained and shown again, so the retained label
            // disappears and the single purge item is no longer offered.
            message.setRetained(false);
            updateMessageView(message);
        }
    }

    /**
     * Walks all descendants depth first but not the given item itself, purging each retained
     * message; e.g. from a, a retained a/b and a/b/c are both purged, while a's own message is
     * kept.
     */
    private void purgeAllRetainedMessages(@NotNull TreeItem<ExplorerNode> item) {
        for (TreeItem<ExplorerNode> child : item.getChildren()) {
            if (child.getValue().hasMessage() && child.getValue().getMessage().isRetained()) {
                purgeRetainedMessage(child);
            }
            purgeAllRetainedMessages(child);
        }
    }

    /**
     * Keeps collectedTopics sorted without re-sorting: a duplicate returns early, otherwise
     * binarySearch yields the insertion point; e.g. inserting "b" into [a/b, c] returns -2, so idx
     * becomes 1.
     */
    public void addTopicToCollection(String topic) {
        if (!topicSet.add(topic)) return;
        int idx = Collections.binarySearch(collectedTopics, topic);
        if (idx < 0) idx = -idx - 1;
        collectedTopics.add(idx, topic);
    }

    @FXML
    public void onClearMessagesBuffer() {
    }

    /**
     * Cancels the scan and passes the same live topic list object to the model.
     */
    @FXML
    public void onCancelTopicsCollectorService() {
        topicsCollectorService.cancel();
        mqttFXClientModel.setCollectedTopics(collectedTopics);
    }

    @FXML
    public void onCopyAllTopicsToClipboard() {
        LOGGER.info("onCopyAllTopicsToClipboard()");

        // The list is already kept sorted, so this sort only guards the output order; topics are
        // joined with newlines.
        String topics = collectedTopics.stream()
                .sorted(Comparable::compareTo)
                .collect(Collectors.joining("\n"));
        putOnClipboard(topics);

    }

    @FXML
    public void onCopySelectedTopicsToClipboard() {
        LOGGER.info("onCopySelectedTopicToClipboard()");

        // Selection order follows clicks, so sorting here gives the clipboard an alphabetical
        // list.
        String topics = collectedTopicsListView.getSelectionModel().getSelectedItems()
                .stream()
                .sorted((t1, t2) -> t1.compareTo(t2))
                .collect(Collectors.joining("\n"));

        putOnClipboard(topics);
    }

    @FXML
    public synchronized void onClearCollectedTopicsList() {
        LOGGER.info("onClearCollectedTopicsList()");

        // The child lookup index is cleared together with the visible children. If it were not,
        // getChild would return items that are no longer in the tree. topicSet is reset too, so
        // the same topics can be collected again. Messages still waiting for the timer are
        // dropped too, so they do not fill the tree again after the clear.
        pending.clear();
        topicsCollectorService.clearCollection();
        clearActivePath();
        collectedTopicsTreeView.getRoot().getValue().clearChildIndex();
        collectedTopicsTreeView.getRoot().getValue().subtopicsCountProperty().set(0);
        collectedTopicsTreeView.getRoot().getValue().subtreeMessagesCountProperty().set(0);
        collectedTopicsTreeView.getRoot().getChildren().clear();
        collectedTopicsListView.getItems().clear();
        topicSet.clear();
    }

    @FXML
    public void onSubscribeAllSelectedTopics() {
        LOGGER.info("onSubscribeAllSelectedTopics()");

        collectedTopicsListView.getSelectionModel().getSelectedItems().forEach(topic -> mqttClient.subscribe(topic));
    }

    /**
     * Replaces the whole system clipboard content with the given text as plain string.
     */
    private void putOnClipboard(String clipboardContent) {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(clipboardContent);
        clipboard.setContent(content);
    }

    @FXML
    public void onStartTopicsCollectorService() {
        LOGGER.info("onStartTopicsCollectorService()");

        // A custom filter is passed to the service and kept in the profile only when the checkbox
        // is ticked. Otherwise the service goes back to the catch-all filter "#".
        if (topicFilterCheckBox.isSelected()) {
            topicsCollectorService.setTopicFilter(topicFilterTextField.getText());
            mqttFXClientModel
                    .getConnectionProfile()
                    .getNamespaceExplorerOptions()
                    .setLastCustomTopicFilter(topicFilterTextField.getText());
        } else {
            topicsCollectorService.setTopicFilter("#");
        }

        topicsCollectorService.initWithConnectionProfile(mqttFXClientModel.getConnectionProfile());
        topicsCollectorService.initWithUiConfiguration(uiConfiguration);
        // The root node's label becomes the broker address of the profile used for this scan.
        collectedTopicsTreeView.getRoot().getValue().setTopicLevel(mqttFXClientModel.getConnectionProfile().getBrokerAddress());
        // restart starts the service again from its new filter and configuration, whether or not
        // it ran before.
        topicsCollectorService.restart();
    }

    /**
     * Returns the leaf for the message's topic, creating missing levels along the way and adding
     * count changes to deltas rather than to the nodes themselves.
     */
    private TreeItem<ExplorerNode> addOrUpdateMessage(TreeItem<ExplorerNode> root,
                                                      @NotNull Message message,
                                                      Map<ExplorerNode, long[]> deltas) {
        // Both this method and insertNodeInSortedOrder reject any other thread. TreeItem
        // children are only ever changed where the TreeView renders them.
        if (!Platform.isFxApplicationThread())
            throw new IllegalStateException("Tree mutation must run on FX thread");
        // path collects the root and each level's item, so its size is at most levels plus one, as
        // reserved below.
        java.util.List<String> levels = message.getTopic().getLevels();
        TreeItem<ExplorerNode> current = root;
        var path = new java.util.ArrayList<TreeItem<ExplorerNode>>(levels.size() + 1);
        path.add(root);

        for (String level : levels) {
            // Children are found through the node's own index, which must stay in step with the
            // visible children; putChild below keeps them paired.
            TreeItem<ExplorerNode> next = current.getValue().getChild(level);
            if (next == null) {
                next = new TreeItem<>(new ExplorerNode(level));
                insertNodeInSortedOrder(current.getChildren(), next);
                current.getValue().putChild(level, next);
                // The full topic path, not the partial level path, goes into the topic list;
                // topicSet ignores it if already there.
                addTopicToCollection(message.getTopic().asStringPath());

                // subtopics +1 entlang des Wegs
                for (int i = 0; i < path.size(); i++) {
                    ExplorerNode n = path.get(i).getValue();
                    if (n != null)
                        deltas.computeIfAbsent(n, k -> new long[2])[0] += 1; // [0]=subtopics
                }
            }
            // An existing child is reused, so a repeated topic adds no subtopics and only raises
            // message counts.
            current = next;
            path.add(current);
        }

        // Leaf: Message setzen (keine subtopics-Änderung)
        current.getValue().setMessage(message);

        // subtreeMessages +1 entlang des Wegs incl. Leaf
        for (int i = 0; i < path.size(); i++) {
            ExplorerNode n = path.get(i).getValue();
            if (n != null)
                deltas.computeIfAbsent(n, k -> new long[2])[1] += 1; // [1]=subtree
        }
        // Example: a/b/c into an empty tree adds subtopics 3 to root, 2 to a and 1 to b, and one
        // message to root, a, b and c.
        return current;
    }

    /**
     * Inserts at the binarySearch position using ExplorerNode.compareTo, which keeps children
     * sorted only if they were sorted before; an equal node goes in at the found index.
     */
    public void insertNodeInSortedOrder(ObservableList<TreeItem<ExplorerNode>> children,
                                           TreeItem<ExplorerNode> newNode) {
        if (!Platform.isFxApplicationThread())
            throw new IllegalStateException("Tree mutation must run on FX thread");
        int idx = Collections.binarySearch(children, newNode,
                (a, b) -> a.getValue().compareTo(b.getValue()));
        if (idx < 0) idx = -idx - 1;
        children.add(idx, newNode);
    }


    /**
     * Clears the old path, then walks from the given item up through getParent to the root and
     * marks each node; a null item just clears.
     */
    private void highlightActivePath(TreeItem<ExplorerNode> leaf) {
        clearActivePath();
        for (TreeItem<ExplorerNode> it = leaf; it != null; it = it.getParent()) {
            ExplorerNode n = it.getValue();
            if (n != null) {
                n.setActivePath(true);
                activePathNodes.add(n);
            }
        }
    }

    /**
     * Unmarks every stored node, then empties the list so the next highlight starts fresh.
     */
    private void clearActivePath() {
        for (int i = 0; i < activePathNodes.size(); i++)
            activePathNodes.get(i).setActivePath(false);
        activePathNodes.clear();
    }

    /**
     * List cell that shows each topic name as a styled label instead of cell text.
     */
    public class CollectedTopicCell extends ListCell<String> {

        private final Label topicLabel;

        public CollectedTopicCell() {
            super();
            topicLabel = new Label();
            topicLabel.getStyleClass().setAll("collected-topic-textfield");
            setStyle(" -fx-padding: 3 1 1 3;");
        }

        /**
         * Empty or null rows drop both graphic and text, so a reused cell shows no stale topic.
         */
        @Override
        public void updateItem(String topicName, boolean empty) {
            super.updateItem(topicName, empty);
            if (!empty && topicName != null) {
                topicLabel.setText(topicName);
                setGraphic(topicLabel);
            } else {
                setGraphic(null);
                setText(null);
            }
        }
    }


    /**
     * Tree cell that renders one ExplorerNode and redraws whenever one of its observed properties
     * changes.
     */
    public class ExplorerTreeCell extends TreeCell<ExplorerNode> {
        private final Label levelLabel;
        private final Label messageLabel;
        private final Label payloadLabel;
        private final Label infoLabel;
        private final HBox hBox;
        /**
         * Redraws from getItem, so it always uses the node the cell shows at that moment.
         */
        private final InvalidationListener nodeListener = obs -> {
            updateLabelText(getItem());
        };
        /**
         * The node whose properties nodeListener is attached to, or null when the cell is empty.
         */
        private ExplorerNode boundNode;
        private static final javafx.css.PseudoClass ACTIVE_PATH = javafx.css.PseudoClass.getPseudoClass("active-path");

        public ExplorerTreeCell() {
            this.levelLabel = new Label();
            this.messageLabel = new Label();
            this.infoLabel = new Label();
            this.payloadLabel = new Label();
            levelLabel.getStyleClass().add("tree-cell-explorer-level");
            infoLabel.getStyleClass().add("tree-cell-explorer-info");
            messageLabel.getStyleClass().add("tree-cell-explorer-message");
            payloadLabel.getStyleClass().add("tree-cell-explorer-payload");

            this.hBox = new HBox(this.levelLabel, this.infoLabel, this.messageLabel, this.payloadLabel);
            this.hBox.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(this.hBox, Priority.ALWAYS);
        }

        protected void updateItem(ExplorerNode item, boolean empty) {
            super.updateItem(item, empty);

            // Cells are reused for other nodes, so listeners on the old node are removed first;
            // otherwise changes to it would redraw this cell.
            if (boundNode != null && boundNode != item) {
                boundNode.topicLevelProperty().removeListener(nodeListener);
                boundNode.subtopicsCountProperty().removeListener(nodeListener);
                boundNode.subtreeMessagesCountProperty().removeListener(nodeListener);
                boundNode.messageProperty().removeListener(nodeListener);
                boundNode.activePathProperty().removeListener(nodeListener);
                boundNode = null;
            }

            // Listeners are added only when the node differs from the bound one, so updates of the
            // same node do not stack duplicate listeners.
            if (item != null && !empty) {
                if (boundNode != item) {
                    boundNode = item;

                    item.topicLevelProperty().addListener(nodeListener);
                    item.subtopicsCountProperty().addListener(nodeListener);
                    item.subtreeMessagesCountProperty().addListener(nodeListener);
                    item.messageProperty().addListener(nodeListener);
                    item.activePathProperty().addListener(nodeListener);
                }
                updateLabelText(item);
                setGraphic(hBox);
            } else {
                // An empty cell also drops the active-path pseudo-class and style, so a reused
                // cell shows no old highlight.
                setText(null);
                setStyle("");
                pseudoClassStateChanged(ACTIVE_PATH, false);
                setGraphic(null);
            }
        }

        /**
         * Sets the active-path pseudo-class, then fills either the message labels or the level and
         * count labels and blanks the other pair.
         */
        private void updateLabelText(@NotNull ExplorerNode item) {
            pseudoClassStateChanged(ACTIVE_PATH, item.isActivePath());
            if (item.hasMessage()) {
                levelLabel.setText("");
                infoLabel.setText("");
                messageLabel.setText(item.getTopicLevel());
                // The payload is passed through the newline-stripping getter with a limit of 40.
                payloadLabel.setText("= " + item.getMessage().getPayloadAsStringWithoutNewlines(40));
            } else {
                messageLabel.setText("");
                payloadLabel.setText("");
                levelLabel.setText(item.getTopicLevel());
                // Inner nodes show their counts, e.g. " (3 subtopics, 5 messages)" next to the
                // level name.
                infoLabel
                        .setText(" (%d subtopics, %d messages)".formatted(item.getSubtopicsCount(), item.getSubtreeMessagesCount()));
            }
        }
    }

}
