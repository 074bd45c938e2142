/*
 * Shows the received-messages pane: a list of subscribed topics, a filterable table of received
 * messages, and a detail panel that decodes the selected message's payload with a chosen decoder.
 * Messages flow from the client model's received list through a FilteredList into the table. A
 * table selection sets detailsMessageProperty, which refills the labels and starts a payload
 * decode on a single worker thread whose result is posted back to the FX thread. While the
 * autoscroll setting and followTail are both true, a 200 ms debounce and a 200 ms animation ticker
 * keep the last row scrolled to and selected. A mouse press on the table stops that following, and
 * the flags programmaticSelect and decoderFromContentType keep listeners from reacting to the
 * code's own selection changes.
 */
package de.zentevex.mqttfx.ui.receive;

import de.jensd.addon.decoder.PayloadDecoder;
import de.zentevex.mqttfx.addon.payload.decoders.PayloadDecodersRegistry;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.configuration.AppInfo;
import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Mqtt5Message;
import de.zentevex.mqttfx.entities.Mqtt5UserProperty;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.ui.cells.topic.TopicTile;
import de.zentevex.mqttfx.ui.dialogs.Dialogs;
import de.zentevex.mqttfx.util.IOUtil;
import de.zentevex.mqttfx.util.JavaFXUtil;
import de.zentevex.mqttfx.util.MessagesDumpUtil;
import de.zentevex.mqttfx.util.PayloadConverterUtil;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.animation.AnimationTimer;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The visible controls come from FXML-injected fields; the shown code adds nothing to this VBox's
 * own children.
 */
public class ReceivedMessagesController extends VBox {

    private static final Logger LOGGER = LogManager.getLogger(ReceivedMessagesController.class);

    @FXML
    private ResourceBundle resources;

    @FXML
    private VBox rootPane;

    @FXML
    private ListView<Topic> subscribedTopicsListView;

    @FXML
    private ListView<Message> receivedMessagesDetailsListView;

    @FXML
    private TableView<Message> receivedMessagesDetailsTableView;

    @FXML
    private TextArea selectedMessageTextArea;

    @FXML
    private TextField messageTopicLabel;

    @FXML
    private Label messageWildcardTopicLabel;

    @FXML
    private Label messageSequenceNumberLabel;

    @FXML
    private Label messageReceivedDateLabel;

    @FXML
    private Label messageQoSLabel;

    @FXML
    private Label messageDubLabel;

    @FXML
    private Label messageRetainedLabel;

    @FXML
    private Label messageMqttVersionLabel;

    @FXML
    private VBox messageDetailsBox;

    @FXML
    private Parent colorIndicator;

    @FXML
    private ComboBox<PayloadDecoder> payloadConverterComboBox;

    @FXML
    private TableView<Mqtt5UserProperty> userPropertiesTable;

    @FXML
    private Label messageContentTypeLabel;

    @FXML
    private Label messageResponseTopicLabel;

    @FXML
    private Label messageExpiryIntervalLabel;

    @FXML
    private Label messageCorrelationDataLabel;

    @FXML
    private Label messagePayloadFormatIndicatorLabel;

    @FXML
    private ToggleButton listViewButton;

    @FXML
    private ToggleButton tableViewButton;

    @FXML
    private ToggleGroup receivedMessagesViewToggleGroup;

    @FXML
    private TextField topicFilterTextField;

    @FXML
    private SplitPane mainPane;

    @FXML
    private VBox metaDataBox;

    @FXML
    private VBox mqtt5Box;

    /**
     * initialize dereferences these injected models, so they must be set before FXML loading calls
     * initialize.
     */
    @Inject
    private MqttFXClientModel mqttFXClientModel;

    @Inject
    private MqttFXAppModel mqttFXAppModel;

    @Inject
    private PayloadDecodersRegistry addOnRegistry;

    @Inject
    private MqttFXClient mqttClient;

    /**
     * Message shown in the detail panel, created lazily by detailsMessageProperty(). Null means no
     * message: the detail box is disabled and every label is cleared.
     */
    private ObjectProperty<Message> detailsMessageProperty;

    private TableColumn<Message, String> messageColorColumn;
    private TableColumn<Message, String> messageIdColumn;
    private TableColumn<Message, String> messageNameColumn;
    private TableColumn<Message, Integer> messageSeqenceNumberColumn;
    private TableColumn<Message, LocalDateTime> receivedTimeColumn;
    private TableColumn<Message, String> topicColumn;
    private TableColumn<Message, ObjectProperty<Topic>> wildcardTopicColumn;
    private TableColumn<Message, Boolean> retainedColumn;
    private TableColumn<Message, Integer> qosColumn;
    private TableColumn<Message, Boolean> duplicateColumn;

    /**
     * Wraps the model's received-messages list. The table and the JSON dump both read this view,
     * so a dump holds exactly the rows the current filter lets through.
     */
    private FilteredList<Message> filteredMessages;
    /**
     * One worker thread, so decodes run one at a time in submission order and never block the FX
     * thread.
     */
    private final ExecutorService decodePool = Executors.newSingleThreadExecutor();

    /**
     * Each playFromStart restarts the 200 ms wait, so a burst of list changes produces one scroll
     * once the list has been quiet for 200 ms.
     */
    private final PauseTransition autoFollowDebounce = new PauseTransition(Duration.millis(200));
    private AnimationTimer autoScrollTimer;
    /**
     * Bumped on the FX thread for each async decode request. A worker compares the number it
     * captured with the current value and drops its result if they differ. For example, requests 5
     * and 6 are queued; when 5 finishes, decodeSeq is 6, so text 5 is never shown.
     */
    private volatile long decodeSeq = 0L;
    /**
     * Set while a message's content type selects the decoder, so that choice is not stored as the
     * user's last selected decoder.
     */
    private boolean decoderFromContentType;
    /**
     * True while the table should stick to its newest row. A mouse press in the table clears it.
     * It is set again when autoscroll is switched on, when a topic is added with autoscroll on,
     * and when the broker connects. It is volatile because the ticker and the listeners read it.
     */
    private volatile boolean followTail = true;
    // set while the table selection is changed by auto-follow, so the selection listener ignores it
    private boolean programmaticSelect = false;

    @FXML
    public void initialize() {
        // The MQTT 5 box is only taken out of the scene. updateMessageDetailsView still writes its
        // labels, and they are simply not visible.
        if (AppInfo.isCommunityEdition()) {
            metaDataBox.getChildren().remove(mqtt5Box);
        }
        // Both toggle buttons and the list view are hidden, so the table is the only message view
        // a user sees.
        JavaFXUtil.get().addAlwaysOneSelectedSupport(receivedMessagesViewToggleGroup);
        listViewButton.setUserData("listView");
        listViewButton.setVisible(false);
        tableViewButton.setUserData("tableView");
        tableViewButton.setVisible(false);
        // The whole split pane is disabled while no broker is connected.
        mainPane.disableProperty().bind(mqttFXClientModel.brokerConnectedProperty().not());
        // Keeps the combo box in step when the last selected decoder is changed elsewhere.
        // Selecting the same value again stores an equal value, and an unchanged property fires no
        // change, so this does not loop with the listener below.
        mqttFXClientModel.lastSelectedPayloadDecoderProperty().addListener((observable, oldValue, newValue) -> {
            payloadConverterComboBox.getSelectionModel().select(mqttFXClientModel.getLastSelectedPayloadDecoder());
        });
        payloadConverterComboBox.setItems(addOnRegistry.getPayloadConverters());
        // The payload text shows at the view's own size with the dynamic font size setting, else
        // at the fixed size as an em factor.
        selectedMessageTextArea.styleProperty().bind(Bindings.when(mqttFXAppModel.dynamicMessageBodyFontSizeProperty()).then("")
                .otherwise(Bindings.concat("-fx-font-size: ", mqttFXAppModel.messageBodyFontSizeProperty(), "em;")));
        // The initial selection is made before the selection listener is attached, so it neither
        // writes back to the model nor triggers a decode.
        payloadConverterComboBox.getSelectionModel().select(mqttFXClientModel.getLastSelectedPayloadDecoder());
        // Runs on every decoder change. It shows the decoder's content type, stores the decoder as
        // the user's choice unless updateMessageDetailsView picked it from the content type, and
        // decodes the current payload at once on the FX thread.
        payloadConverterComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            messageContentTypeLabel.setText(newValue.getContentType());
            if (!decoderFromContentType) mqttFXClientModel.setLastSelectedPayloadDecoder(newValue);
            updateMessageTextArea();
        });

        subscribedTopicsListView.setItems(mqttFXClientModel.getSubscribedTopics());
        subscribedTopicsListView.setCellFactory(listView -> new TopicListCell());

        // Accepts everything at first. The next statement replaces this predicate with the
        // topic-enabled check.
        filteredMessages = new FilteredList<>(mqttFXClientModel.getReceivedMessages(),
                message -> true);

        filteredMessages.setPredicate(Message::isTopicEnabled);
        // With an empty or null filter, only messages whose topic is enabled pass. With any text,
        // the match is a case-insensitive substring test on the topic name or the payload string,
        // whether or not the topic is enabled. For example, "Temp" matches the topic
        // "home/temperature".
        topicFilterTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            filteredMessages.setPredicate(message -> {
                if (newValue == null || newValue.isEmpty()) {
                    return message.isTopicEnabled();
                }
                String lowerCaseFilter = newValue.toLowerCase();
                if (lowerCaseFilter.isEmpty()) {
                    return true;
                }
                return message.getTopic().getName().toLowerCase().contains(lowerCaseFilter)
                        || message.getPayloadAsString().toLowerCase().contains(lowerCaseFilter);
            });
        });

        receivedMessagesDetailsListView.setVisible(false);

        receivedMessagesDetailsTableView.setItems(filteredMessages);
        // Any user-driven selection becomes the detail message. Selections made by the ticker set
        // programmaticSelect, so they are skipped here, and the ticker sets the detail message
        // itself.
        receivedMessagesDetailsTableView.getSelectionModel().selectedItemProperty().addListener((observable, oldMsg, newMsg) -> {
            if (programmaticSelect) {
                return;
            }
            setDetailsMessage(newMsg);
        });
        // An event filter runs in the capture phase, before the table's own handlers. Any press
        // inside the table, including its scrollbar or headers, therefore stops following the
        // tail.
        receivedMessagesDetailsTableView.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            followTail = false;
        });
        // Turning autoscroll back on resumes following and schedules a scroll to the newest row.
        mqttFXClientModel.messagesViewAutoscrollProperty().addListener((observable, oldV, newV) -> {
            if (Boolean.TRUE.equals(newV)) {
                followTail = true;
                requestAutoFollow();
            }
        });
        // A new subscription with autoscroll on resumes following. The actual scroll comes from
        // the next list change or from the ticker.
        mqttFXClientModel.getSubscribedTopics().addListener((ListChangeListener<Topic>) c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    if (mqttFXClientModel.isMessagesViewAutoscroll()) {
                        followTail = true;
                    }
                }
            }
        });
        // Fires 200 ms after the last request. For a table of 50 rows, last is 49: the table
        // scrolls there and selects it. This select is not guarded by programmaticSelect, so the
        // selection listener also makes row 49 the detail message.
        autoFollowDebounce.setOnFinished(event -> {
            if (!mqttFXClientModel.isMessagesViewAutoscroll()) {
                return;
            }
            if (!followTail) {
                return;
            }
            int last = receivedMessagesDetailsTableView.getItems().size() - 1;
            if (last < 0) {
                return;
            }
            receivedMessagesDetailsTableView.scrollTo(last);
            if (receivedMessagesDetailsTableView.getSelectionModel().getSelectedIndex() != last) {
                receivedMessagesDetailsTableView.getSelectionModel().select(last);
            }
        });
        // Additions, removals and predicate changes in the filtered list all restart the debounce.
        filteredMessages.addListener((ListChangeListener<Message>) c -> requestAutoFollow());
        // Runs after the table's items are set to filteredMessages, so the columns are built
        // against the filtered view.
        initMessagesTableView();

        subscribedTopicsListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            mqttFXClientModel.setLastSelectedTopic(newValue);
        });

        // The detail message may be set off the FX thread. In that case the view update is moved
        // onto it with runLater, because controls may only be changed there.
        detailsMessageProperty().addListener((observable, oldValue, newValue) -> {
            if (Platform.isFxApplicationThread()) {
                updateMessageView();
            } else {
                Platform.runLater(this::updateMessageView);
            }
        });
        messageDetailsBox.disableProperty().bind(detailsMessageProperty().isNull());

        // A disconnect clears the detail panel through the listener above. A reconnect resumes
        // following the newest row.
        mqttFXClientModel.brokerConnectedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                setDetailsMessage(null);
            } else {
                followTail = true;
            }
        });

        // A hidden view is also unmanaged, so it takes no layout space and the visible one fills
        // the area.
        receivedMessagesDetailsListView.managedProperty().bind(receivedMessagesDetailsListView.visibleProperty());
        receivedMessagesDetailsTableView.managedProperty().bind(receivedMessagesDetailsTableView.visibleProperty());

        // The ticker is started once here and keeps running on every frame from then on.
        initAutoScrollTicker();

        initUserPropertiesTable();
        initMqtt5ValuesContextMenu();
        // No message is set yet, so this first call clears every detail label.
        updateMessageView();
    }

    /**
     * Restarts the debounce; only the last call in a 200 ms burst leads to a scroll.
     */
    private void requestAutoFollow() {
        autoFollowDebounce.playFromStart();
    }

    /**
     * Context menu for the MQTT 5 box with three actions: copy the correlation data, copy the
     * response topic, and subscribe to the response topic. Each item is bound to be disabled while
     * its label reads "-", the text shown when there is no value. The subscribe action passes the
     * label text as it stands to the client.
     */
    private void initMqtt5ValuesContextMenu() {
        ContextMenu contextMenu = new ContextMenu();

        MenuItem copyCorrelationDataItem = new MenuItem(resources.getString("receive.copyCorrelationData"));
        copyCorrelationDataItem.setOnAction(event -> {
            JavaFXUtil.get().copyToClipboard(messageCorrelationDataLabel.getText());
        });
        copyCorrelationDataItem.disableProperty().bind(messageCorrelationDataLabel.textProperty().isEqualTo("-"));
        contextMenu.getItems().add(copyCorrelationDataItem);

        MenuItem copyResponseTopicItem = new MenuItem(resources.getString("receive.copyResponseTopic"));
        copyResponseTopicItem.setOnAction(event -> {
            JavaFXUtil.get().copyToClipboard(messageResponseTopicLabel.getText());
        });
        copyResponseTopicItem.disableProperty().bind(messageResponseTopicLabel.textProperty().isEqualTo("-"));
        contextMenu.getItems().add(copyResponseTopicItem);

        MenuItem subscribeToResponseTopicItem = new MenuItem(resources.getString("receive.subscribeToResponseTopic"));
        subscribeToResponseTopicItem.setOnAction(event -> {
            mqttClient.subscribe(messageResponseTopicLabel.getText());
        });
        subscribeToResponseTopicItem.disableProperty().bind(messageResponseTopicLabel.textProperty().isEqualTo("-"));
        contextMenu.getItems().add(subscribeToResponseTopicItem);

        // The menu opens at the pointer's screen position, anchored to the MQTT 5 box.
        mqtt5Box.setOnContextMenuRequested(event -> {
            contextMenu.show(mqtt5Box, event.getScreenX(), event.getScreenY());
        });
    }

    /**
     * Per-frame fallback for auto-follow, running on the FX thread alongside the debounce. It also
     * makes the newest row the detail message directly, not only the table selection.
     */
    private void initAutoScrollTicker() {
        autoScrollTimer = new AnimationTimer() {
            private long last = 0;

            @Override
            public void handle(long now) {
                // run at most every 200 ms
                if (now - last < 200_000_000L) {
                    return;
                }
                last = now;

                // Both the user setting and followTail must be true; either one alone stops
                // following.
                if (!mqttFXClientModel.isMessagesViewAutoscroll() || !followTail) {
                    return;
                }

                ObservableList<Message> items = receivedMessagesDetailsTableView.getItems();
                int lastIdx = items.size() - 1;
                if (lastIdx < 0) {
                    return;
                }

                receivedMessagesDetailsTableView.scrollTo(lastIdx);
                if (receivedMessagesDetailsTableView.getSelectionModel().getSelectedIndex() != lastIdx) {
                    // programmaticSelect is true only around this select call, so the selection
                    // listener ignores exactly this change. The detail message is then set below.
                    programmaticSelect = true;
                    receivedMessagesDetailsTableView.getSelectionModel().select(lastIdx);
                    programmaticSelect = false;
                }
                Message lastMsg = items.get(lastIdx);
                // This is an identity comparison. The detail message, and with it a new decode, is
                // set only when the newest row is a different object, so an idle table does not
                // decode again every 200 ms.
                if (lastMsg != null && getDetailsMessage().orElse(null) != lastMsg) {
                    setDetailsMessage(lastMsg);
                }
            }
        };
        autoScrollTimer.start();
    }

    /**
     * Builds the message table columns in code. Each sized column starts at a width from the UI
     * configuration, and its width listener writes every change back there. The columns are
     * created raw with new TableColumn(), which is why the method suppresses unchecked warnings.
     */
    @SuppressWarnings("unchecked")
    private void initMessagesTableView() {
        messageColorColumn = new TableColumn();
        messageColorColumn.setCellValueFactory(new PropertyValueFactory<>("color"));
        // Min, max and preferred widths are all equal, so the user cannot resize this column. The
        // listener still records width changes.
        double messageColorColumnWidth = mqttFXAppModel.getUIConfiguration().getMessageColorColumnWidth();
        messageColorColumn.setMinWidth(messageColorColumnWidth);
        messageColorColumn.setMaxWidth(messageColorColumnWidth);
        messageColorColumn.setPrefWidth(messageColorColumnWidth);
        messageColorColumn.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number oldWidth, Number newWidth) {
                mqttFXAppModel.getUIConfiguration().setMessageColorColumnWidth(newWidth.doubleValue());
            }
        });
        // Each cell keeps one HBox and reuses it. The message's color string is set on it as the
        // looked-up CSS variable -INDICATOR-COLOR.
        messageColorColumn.setCellFactory(column -> new TableCell<Message, String>() {
            private final HBox indicator = new HBox();

            {
                indicator.getStyleClass().setAll("color-indicator");
                indicator.setPrefWidth(messageColorColumnWidth);
                indicator.setMinWidth(messageColorColumnWidth);
                indicator.setMaxWidth(messageColorColumnWidth);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // The cell shows only its graphic, so any text is cleared on every update.
                setText(null);
                if (empty || item == null) {
                    setGraphic(null);
                } else {
                    indicator.setStyle(String.format("-INDICATOR-COLOR: %s", item));
                    setGraphic(indicator);
                }
            }
        });
        messageIdColumn = new TableColumn();
        // PropertyValueFactory looks up the named property on Message by reflection.
        messageIdColumn.setCellValueFactory(new PropertyValueFactory<>("id"));
        messageNameColumn = new TableColumn();
        messageNameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        messageSeqenceNumberColumn = new TableColumn();
        double messageSeqenceNumberColumnWidth = mqttFXAppModel.getUIConfiguration().getMessageSeqenceNumberColumnWidth();
        messageSeqenceNumberColumn.setPrefWidth(messageSeqenceNumberColumnWidth);
        messageSeqenceNumberColumn.setText(resources.getString("receive.table.column.name.SequenceNumber"));
        messageSeqenceNumberColumn.setCellValueFactory(new PropertyValueFactory<>("sequenceNo"));
        messageSeqenceNumberColumn.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number oldWidth, Number newWidth) {
                mqttFXAppModel.getUIConfiguration().setMessageSeqenceNumberColumnWidth(newWidth.doubleValue());
            }
        });
        // Shows the sequence number as a badge label, using the same style class as the retained
        // badge.
        messageSeqenceNumberColumn.setCellFactory(column -> new TableCell<Message, Integer>() {
            private final Label badge = new Label();

            {
                badge.getStyleClass().setAll("badge-retained-label");
                badge.setTextAlignment(TextAlignment.CENTER);
            }

            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                if (empty || item == null) {
                    setGraphic(null);
                } else {
                    badge.setText(item.toString());
                    setGraphic(badge);
                }
            }
        });
        receivedTimeColumn = new TableColumn();
        double receivedTimeColumnWidth = mqttFXAppModel.getUIConfiguration().getReceivedTimeColumnWidth();
        receivedTimeColumn.setPrefWidth(receivedTimeColumnWidth);
        receivedTimeColumn.setText(resources.getString("receive.table.column.name.ReceivedTime"));
        receivedTimeColumn.setCellValueFactory(new PropertyValueFactory<>("receivedTime"));
        receivedTimeColumn.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number oldWidth, Number newWidth) {
                mqttFXAppModel.getUIConfiguration().setReceivedTimeColumnWidth(newWidth.doubleValue());
            }
        });
        // Formats the received time with Message.RECEIVED_MESSAGES_TIME_FORMAT and shows it as a
        // right-aligned label graphic.
        receivedTimeColumn.setCellFactory(column -> new TableCell<Message, LocalDateTime>() {
            private final Label badge = new Label();

            {
                badge.setTextAlignment(TextAlignment.RIGHT);
            }

            @Override
            protected void updateItem(LocalDateTime item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    badge.setText(Message.RECEIVED_MESSAGES_TIME_FORMAT.format(item));
                    setGraphic(badge);
                }
            }
        });
        topicColumn = new TableColumn();
        double topicsColumnWidth = mqttFXAppModel.getUIConfiguration().getTopicsColumnWidth();
        topicColumn.setPrefWidth(topicsColumnWidth);
        topicColumn.setText(resources.getString("receive.table.column.name.Topic"));
        // Bound to the topic's observable name property, so the cell follows later changes to that
        // name.
        topicColumn.setCellValueFactory(cellData -> cellData.getValue().getTopic().nameProperty());
        topicColumn.setStyle("-fx-font-weight: bold;");
        topicColumn.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number oldWidth, Number newWidth) {
                mqttFXAppModel.getUIConfiguration().setTopicsColumnWidth(newWidth.doubleValue());
            }
        });
        wildcardTopicColumn = new TableColumn();
        wildcardTopicColumn.setCellValueFactory(new PropertyValueFactory<>("wildcardTopic"));
        retainedColumn = new TableColumn();
        retainedColumn.setCellValueFactory(new PropertyValueFactory<>("retained"));
        retainedColumn.setStyle("-fx-alignment: CENTER;");
        double retainedColumnWidth = mqttFXAppModel.getUIConfiguration().getRetainedColumnWidth();
        retainedColumn.setMinWidth(retainedColumnWidth);
        retainedColumn.setMaxWidth(retainedColumnWidth);
        retainedColumn.setPrefWidth(retainedColumnWidth);
        retainedColumn.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number oldWidth, Number newWidth) {
                mqttFXAppModel.getUIConfiguration().setRetainedColumnWidth(newWidth.doubleValue());
            }
        });
        // The badge appears only for true. For false or null the cell stays empty.
        retainedColumn.setCellFactory(column -> new TableCell<Message, Boolean>() {
            private final Label badge = new Label("Retained");

            {
                badge.getStyleClass().setAll("badge-retained-label");
                badge.setTextAlignment(TextAlignment.CENTER);
            }

            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                if (empty || item == null || !item) {
                    setGraphic(null);
                } else {
                    setGraphic(badge);
                }
            }
        });
        // Fixed width in the same way as the color column: min, max and preferred are equal.
        qosColumn = new TableColumn();
        double qosColumnWidth = mqttFXAppModel.getUIConfiguration().getQosColumnWidth();
        qosColumn.setMinWidth(qosColumnWidth);
        qosColumn.setMaxWidth(qosColumnWidth);
        qosColumn.setPrefWidth(qosColumnWidth);
        qosColumn.setText(resources.getString("receive.table.column.name.QoS"));
        qosColumn.setCellValueFactory(new PropertyValueFactory<>("qos"));
        qosColumn.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number oldWidth, Number newWidth) {
                mqttFXAppModel.getUIConfiguration().setQosColumnWidth(newWidth.doubleValue());
            }
        });
        qosColumn.setCellFactory(column -> new TableCell<Message, Integer>() {
            private final Label badge = new Label();

            {
                badge.getStyleClass().setAll("badge-value-label");
                badge.setTextAlignment(TextAlignment.CENTER);
            }

            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                if (empty || item == null) {
                    setGraphic(null);
                } else {
                    badge.setText(item.toString());
                    setGraphic(badge);
                }
            }
        });
        duplicateColumn = new TableColumn();
        // The property name is passed as it stands, and PropertyValueFactory looks it up on
        // Message under that name.
        duplicateColumn.setCellValueFactory(new PropertyValueFactory<>("dublicate"));
        // The table shows these six columns, from left to right in this order.
        receivedMessagesDetailsTableView.getColumns().add(messageColorColumn);
        receivedMessagesDetailsTableView.getColumns().add(messageSeqenceNumberColumn);
        receivedMessagesDetailsTableView.getColumns().add(receivedTimeColumn);
        receivedMessagesDetailsTableView.getColumns().add(topicColumn);
        receivedMessagesDetailsTableView.getColumns().add(qosColumn);
        receivedMessagesDetailsTableView.getColumns().add(retainedColumn);

        // A right click clears the selection. The selection listener then sets the detail message
        // to null, which clears the panel. Because it is also a mouse press, following the tail
        // stops as well.
        receivedMessagesDetailsTableView.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.SECONDARY) {
                receivedMessagesDetailsTableView.getSelectionModel().clearSelection();
            }
        });
    }

    /**
     * Name and value columns for MQTT 5 user properties. Their widths are bound to 39% and 59% of
     * the table width; for a 500 px table that gives 195 px and 295 px. The cells are text-field
     * cells with commit handlers, but the table itself is set not editable, so no edit starts.
     */
    private void initUserPropertiesTable() {
        TableColumn<Mqtt5UserProperty, String> nameCol = new TableColumn<>("Name");
        // The descending sort type only takes effect once the user sorts by this column.
        nameCol.setSortType(TableColumn.SortType.DESCENDING);
        nameCol.setMinWidth(100);
        nameCol.setPrefWidth(100);
        nameCol.setEditable(true);
        nameCol.setCellFactory(TextFieldTableCell.forTableColumn());
        nameCol.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Mqtt5UserProperty, String>, ObservableValue<String>>() {
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Mqtt5UserProperty, String> p) {
                return p.getValue().nameProperty();
            }
        });
        nameCol.setOnEditCommit(event -> event.getRowValue().setName(event.getNewValue()));

        TableColumn<Mqtt5UserProperty, String> valueCol = new TableColumn<>("Value");
        valueCol.setCellValueFactory(new PropertyValueFactory<>("value"));
        valueCol.setMinWidth(100);
        valueCol.setPrefWidth(300);
        valueCol.setEditable(true);
        valueCol.setCellFactory(TextFieldTableCell.forTableColumn());
        // This factory replaces the PropertyValueFactory set above, so the cell binds directly to
        // valueProperty.
        valueCol.setCellValueFactory(p -> p.getValue().valueProperty());
        valueCol.setOnEditCommit(event -> event.getRowValue().setValue(event.getNewValue()));

        nameCol.prefWidthProperty().bind(userPropertiesTable.widthProperty().multiply(0.39));
        valueCol.prefWidthProperty().bind(userPropertiesTable.widthProperty().multiply(0.59));

        userPropertiesTable.getColumns().addAll(nameCol, valueCol);
        userPropertiesTable.setEditable(false);
    }

    /**
     * Created on first use, so callers never see a null property. It can still hold a null
     * message.
     */
    public ObjectProperty<Message> detailsMessageProperty() {
        if (detailsMessageProperty == null) {
            detailsMessageProperty = new SimpleObjectProperty<>();
        }
        return detailsMessageProperty;
    }

    /**
     * Empty when no message is selected or after a disconnect.
     */
    public Optional<Message> getDetailsMessage() {
        return Optional.ofNullable(detailsMessageProperty().get());
    }

    public void setDetailsMessage(Message detailsMessage) {
        detailsMessageProperty().set(detailsMessage);
    }

    /**
     * Fills the detail panel from the current message, or clears it when there is none.
     */
    private void updateMessageView() {
        if (getDetailsMessage().isPresent()) {
            updateMessageDetailsView(getDetailsMessage().get());
        } else {
            clearMessageView();
        }
    }

    /**
     * Fills the shared labels first and sets the version label to 3.1.1, which the MQTT 5 branch
     * then overwrites. If selecting a decoder here changes the combo box, its listener has already
     * decoded synchronously. The async call at the end then decodes again with whatever decoder is
     * now selected.
     */
    private void updateMessageDetailsView(Message message) {
        messageTopicLabel.setText(message.getTopic().getName());
        if (message.hasWildcardTopic()) {
            messageWildcardTopicLabel.setText(message.getWildcardTopic().getName());
        } else {
            messageWildcardTopicLabel.setText("");
        }
        messageSequenceNumberLabel.setText(String.valueOf(message.getSequenceNo()));
        messageReceivedDateLabel.setText(message.getReceivedDateTimeFormatted());
        messageDubLabel.setVisible(message.isDuplicate());
        messageRetainedLabel.setVisible(message.isRetained());
        messageQoSLabel.setText(String.format("QoS %d", message.getQos()));
        messageMqttVersionLabel.setText("MQTT v3.1.1");
        colorIndicator.setStyle(String.format("-INDICATOR-COLOR: %s;", message.getColor()));

        // A content type other than "-" selects the registry's decoder for that MIME type. The
        // flag keeps that choice from being stored as the user's decoder. Without a content type,
        // the user's last decoder is restored.
        if (message instanceof Mqtt5Message) {
            var mqtt5Message = (Mqtt5Message) message;
            // The consumers show an absent content type as "-".
            if (mqtt5Message.hasContentType() && !"-".equals(mqtt5Message.getContentType())) {
                // Picked for this message only; the user's choice stays the last selected decoder.
                decoderFromContentType = true;
                payloadConverterComboBox.getSelectionModel().select(addOnRegistry.getPayloadDecoderByMimeType(mqtt5Message.getContentType()));
                decoderFromContentType = false;
            } else {
                payloadConverterComboBox.getSelectionModel().select(mqttFXClientModel.getLastSelectedPayloadDecoder());
            }
            messageMqttVersionLabel.setText("MQTT v5.0");
            messageContentTypeLabel.setText(mqtt5Message.getContentType());
            messageResponseTopicLabel.setText(mqtt5Message.getResponseTopic());
            messageExpiryIntervalLabel.setText(String.valueOf(mqtt5Message.getMessageExpiryInterval()));
            messageCorrelationDataLabel.setText(mqtt5Message.getCorrelationData());

            messagePayloadFormatIndicatorLabel.setText(mqtt5Message.getPayloadFormatIndicator());

            // setAll replaces the table rows with this message's user properties.
            ObservableList<Mqtt5UserProperty> properties = FXCollections.observableList(mqtt5Message.getUserPropertiesList());
            userPropertiesTable.getItems().setAll(properties);
        } else {
            payloadConverterComboBox.getSelectionModel().select(mqttFXClientModel.getLastSelectedPayloadDecoder());
        }
        updateMessageTextAreaAsync();
    }

    /**
     * Resets every detail field. The white indicator color marks that no message is selected.
     */
    private void clearMessageView() {
        messageTopicLabel.setText("");
        messageWildcardTopicLabel.setText("");
        messageSequenceNumberLabel.setText("");
        messageReceivedDateLabel.setText("");
        messageQoSLabel.setText("");
        selectedMessageTextArea.setText("");
        colorIndicator.setStyle("-INDICATOR-COLOR: #FFFFFF");
        userPropertiesTable.getItems().clear();
        messageMqttVersionLabel.setText("");
        messageContentTypeLabel.setText("");
        messageResponseTopicLabel.setText("");
        messageExpiryIntervalLabel.setText("");
        messageCorrelationDataLabel.setText("");
        messagePayloadFormatIndicatorLabel.setText("");
    }

    /**
     * Reads the message and the selected decoder on the FX thread before submitting, so the worker
     * never touches the controls. With no decoder selected, the payload is converted by
     * PayloadConverterUtil instead.
     */
    private void updateMessageTextAreaAsync() {
        var optMsg = getDetailsMessage();
        if (optMsg.isEmpty()) {
            return;
        }
        final Message msg = optMsg.get();
        final PayloadDecoder dec = payloadConverterComboBox.getSelectionModel().getSelectedItem();

        // The pre-increment hands this request a number newer than any earlier request.
        final long mySeq = ++decodeSeq;
        decodePool.submit(() -> {
            String text = (dec != null) ? dec.decode(msg.getPayload())
                    : PayloadConverterUtil.getPayloadAsString(msg);
            // a newer decode request has superseded this one
            if (mySeq != decodeSeq) {
                return;
            }
            // Text may only be set on the FX thread, so the result is posted back there.
            Platform.runLater(() -> selectedMessageTextArea.setText(text));
        });
    }

    /**
     * Synchronous variant used by the decoder listener. It decodes on the FX thread with the
     * decoder now selected, or converts the payload as a plain string when none is selected. The
     * text is emptied before the new text is set.
     */
    private void updateMessageTextArea() {
        if (getDetailsMessage().isPresent()) {
            if (getPayloadDecoder().isPresent()) {
                selectedMessageTextArea.setText("");
                selectedMessageTextArea.setText(getPayloadDecoder().get().decode(getDetailsMessage().get().getPayload()));
            } else {
                selectedMessageTextArea.setText("");
                selectedMessageTextArea.setText(PayloadConverterUtil.getPayloadAsString(getDetailsMessage().get()));
            }
        }
    }

    /**
     * Writes every message that passes the current filter to one JSON file. The folder of the
     * chosen file becomes the last chosen directory: "/home/u/dump.json" is cut at the last
     * separator to "/home/u". A write failure is shown in an exception dialog, and the finish line
     * is logged either way.
     */
    @FXML
    public void onDumpFilteredMessages() {
        LOGGER.info("onDumpFilteredMessages(): attempt to dump messages");
        Path initialPath = IOUtil.validatePath(mqttFXAppModel.getLastChoosenDirectory());
        Optional<File> selectedFile = IOUtil.selectSaveLocation(resources.getString("message.details.filechooser.title.SavePayload"), receivedMessagesDetailsTableView.getScene().getWindow(), initialPath);
        if (selectedFile.isPresent()) {
            String absolutePathStr = selectedFile.get().getAbsolutePath();
            String dumpFilePath = absolutePathStr.substring(0, absolutePathStr.lastIndexOf(File.separator));
            mqttFXAppModel.setLastChoosenDirectory(dumpFilePath);
            try {
                MessagesDumpUtil.get().saveMessagesAsJSON(filteredMessages, selectedFile.get());
            } catch (IOException e) {
                Dialogs.showException(e);
            }
            LOGGER.info("onDumpMessages(): finished. {} messages dumped.", filteredMessages.size());
        }
    }

    /**
     * Only visibility is switched; the managed bindings from initialize remove the hidden view
     * from the layout.
     */
    @FXML
    public void onShowReceivedMessagesAsList() {
        receivedMessagesDetailsTableView.setVisible(false);
        receivedMessagesDetailsListView.setVisible(true);
    }

    @FXML
    public void onShowReceivedMessagesAsTable() {
        receivedMessagesDetailsTableView.setVisible(true);
        receivedMessagesDetailsListView.setVisible(false);
    }

    /**
     * The file dialog opens first. The save happens only if a file was chosen and a detail message
     * exists; otherwise nothing is written. The Text, JSON, Base64 and Hex handlers below follow
     * the same pattern.
     */
    @FXML
    public void onSaveAsRaw() {
        LOGGER.info("onSaveAsRaw()");
        Optional<File> selectedFile = selectFileToSave();
        if (selectedFile.isPresent() && getDetailsMessage().isPresent()) {
            MessagesDumpUtil.get().saveAsRaw(getDetailsMessage().get(), selectedFile.get());
        }
    }

    /**
     * Same pattern as onSaveAsRaw, writing the message through MessagesDumpUtil as text.
     */
    @FXML
    public void onSaveAsText() {
        LOGGER.info("onSaveAsText()");
        Optional<File> selectedFile = selectFileToSave();
        if (selectedFile.isPresent() && getDetailsMessage().isPresent()) {
            MessagesDumpUtil.get().saveAsText(getDetailsMessage().get(), selectedFile.get());
        }
    }

    /**
     * Same pattern, writing the selected message as JSON.
     */
    @FXML
    public void onSaveAsJSON() {
        LOGGER.info("onSaveAsJSON()");
        Optional<File> selectedFile = selectFileToSave();
        if (selectedFile.isPresent() && getDetailsMessage().isPresent()) {
            MessagesDumpUtil.get().saveAsJSON(getDetailsMessage().get(), selectedFile.get());
        }
    }

    /**
     * Same pattern, writing the selected message as Base64.
     */
    @FXML
    public void onSaveAsBase64() {
        LOGGER.info("onSaveAsBase64()");
        Optional<File> selectedFile = selectFileToSave();
        if (selectedFile.isPresent() && getDetailsMessage().isPresent()) {
            MessagesDumpUtil.get().saveAsBase64(getDetailsMessage().get(), selectedFile.get());
        }
    }

    /**
     * Same pattern, writing the selected message as hex.
     */
    @FXML
    public void onSaveAsHex() {
        LOGGER.info("onSaveAsHex()");
        Optional<File> selectedFile = selectFileToSave();
        if (selectedFile.isPresent() && getDetailsMessage().isPresent()) {
            MessagesDumpUtil.get().saveAsHex(getDetailsMessage().get(), selectedFile.get());
        }
    }

    /**
     * A null dialog result, such as a cancelled dialog, becomes an empty Optional.
     */
    private Optional<File> selectFileToSave() {
        return Optional.ofNullable(MessagesDumpUtil.get().showSaveFileDialog(mqttFXAppModel, resources.getString("message.details.filechooser.title.SavePayload"), rootPane.getScene().getWindow()));
    }

    /**
     * Empty when the combo box has no selection; callers then fall back to the plain string
     * conversion.
     */
    private Optional<PayloadDecoder> getPayloadDecoder() {
        return Optional.ofNullable(payloadConverterComboBox.getSelectionModel().getSelectedItem());
    }


    /**
     * Compact list cell that builds its layout once and then reuses it for each message. The
     * layout is a 5 px color strip, then a column with the topic and the wildcard topic, then a
     * right-hand column with the sequence number above the DUP, Retained and QoS badges.
     */
    public static class MessageListSmallCellNew extends ListCell<Message> {

        private Label topicLabel;
        private Label wildcardTopicLabel;
        private Label receivedTimeLabel;
        private Label sequenceNumberLabel;
        private Label retainedLabel;
        private Label dublicateLabel;
        private Label qosLabel;
        private HBox colorIndicator;
        private HBox mainBox;

        public MessageListSmallCellNew() {
            getStyleClass().add("message-cell");
            init();
        }

        private void init() {
            colorIndicator = new HBox();
            colorIndicator.getStyleClass().setAll("color-indicator");
            colorIndicator.setPrefWidth(5);
            colorIndicator.setMinWidth(5);
            colorIndicator.setMaxWidth(5);

            topicLabel = new Label();
            topicLabel.getStyleClass().setAll("message-topic-label");
            wildcardTopicLabel = new Label();
            wildcardTopicLabel.getStyleClass().setAll("message-topic-wildcard-label");
            retainedLabel = new Label("Retained");
            retainedLabel.getStyleClass().setAll("badge-retained-label");
            retainedLabel.setVisible(false);
            dublicateLabel = new Label("DUP");
            dublicateLabel.getStyleClass().setAll("badge-dub-label");
            dublicateLabel.setVisible(false);
            qosLabel = new Label();
            qosLabel.getStyleClass().setAll("badge-value-label-light");
            sequenceNumberLabel = new Label();
            sequenceNumberLabel.getStyleClass().setAll("badge-value-label-light");
            receivedTimeLabel = new Label();
            receivedTimeLabel.getStyleClass().setAll("badge-value-label-light");
            receivedTimeLabel.setPrefWidth(140);

            VBox box1 = new VBox(topicLabel, wildcardTopicLabel);
            box1.setAlignment(Pos.TOP_LEFT);
            box1.setSpacing(4);
            // This column grows to take the spare width, which pushes the badge column to the
            // right edge.
            HBox.setHgrow(box1, Priority.ALWAYS);

            HBox box4 = new HBox(dublicateLabel, retainedLabel, qosLabel);
            box4.setAlignment(Pos.CENTER_RIGHT);
            box4.setSpacing(4);
            HBox.setHgrow(box4, Priority.ALWAYS);

            VBox box2 = new VBox(sequenceNumberLabel, box4);
            box2.setSpacing(4);
            box2.setAlignment(Pos.TOP_RIGHT);
            HBox.setHgrow(box2, Priority.NEVER);

            HBox box3 = new HBox(box1, box2);
            box3.setPadding(new Insets(5, 5, 5, 5));
            HBox.setHgrow(box3, Priority.ALWAYS);

            mainBox = new HBox(colorIndicator, box3);
        }

        /**
         * Empty and null rows drop the graphic, so a reused cell shows nothing stale.
         */
        @Override
        public void updateItem(Message message, boolean empty) {
            super.updateItem(message, empty);
            if (empty || message == null) {
                setGraphic(null);
                setText(null);
            } else {
                setMessage(message);
                setGraphic(mainBox);
                setText(null);
            }
        }

        /**
         * The wildcard label is reset on every call, because the cell is reused and a message
         * without a wildcard topic must not show the previous one. The color is set both on the
         * strip and as -MESSAGE-COLOR on the cell itself.
         */
        public void setMessage(Message message) {
            topicLabel.setText(message.getTopic().getName());
            retainedLabel.setVisible(message.isRetained());
            dublicateLabel.setVisible(message.isDuplicate());
            qosLabel.setText(String.format("QoS %d", message.getQos()));
            wildcardTopicLabel.setText("");
            if (message.hasWildcardTopic()) {
                wildcardTopicLabel.setText(message.getWildcardTopic().getName());
            }
            receivedTimeLabel.setText(message.getReceivedTimeFormatted());
            sequenceNumberLabel.setText(String.valueOf(message.getSequenceNo()));
            colorIndicator.setStyle(String.format("-INDICATOR-COLOR: %s", message.getColor()));
            setStyle(String.format("-MESSAGE-COLOR: %s", message.getColor()));
        }

    }

    /**
     * A non-static inner class, because each tile needs the enclosing controller's injected models
     * and client. Each cell creates one TopicTile and reuses it for every topic it shows.
     */
    public class TopicListCell extends ListCell<Topic> {

        private final TopicTile topicTile;

        public TopicListCell() {
            topicTile = new TopicTile(mqttFXAppModel, mqttFXClientModel, mqttClient);
            // Zero padding lets the tile fill the whole cell.
            setStyle(" -fx-padding: 0;");
        }

        @Override
        public void updateItem(Topic topic, boolean empty) {
            super.updateItem(topic, empty);
            if (empty || topic == null) {
                setGraphic(null);
                setText(null);
            } else {
                topicTile.setTopic(topic);
                setGraphic(topicTile);
                setText(null);
            }
        }
    }

}
