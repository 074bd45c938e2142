/*
 * Builds the JavaFX panel that composes and sends MQTT publish messages, shows a history of sent
 * messages and keeps a reorderable list of saved messages. After FXML injection, initialize binds
 * the controls to the shared app and client models (recent topics, saved messages, published
 * messages, profile type, MQTT version, connection state), so those models decide what is visible,
 * enabled and listed. onPublish reads topic, QoS, retain flag, payload text and the MQTT 5 fields
 * from the controls, hands them to the injected client and appends a history entry. Picking a
 * history row or a saved message copies its fields back into the controls through
 * setPublishedMessage or setMessage, and each saved-message cell reuses onPublish and
 * onSaveClipboardMessageChanges on the same form.
 */
package de.zentevex.mqttfx.ui.publish;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PayloadFormatIndicator;

import de.jensd.addon.decoder.utils.ContentType;
import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.utils.FontAwesomeIconFactory;
import de.jensd.shichimifx.utils.AnimationDude;
import de.jensd.shichimifx.utils.SimpleInputConstraints;
import de.jensd.shichimifx.utils.SplitPaneDividerSlider;
import de.zentevex.mqttfx.addon.payload.decoders.PayloadDecodersRegistry;
import de.zentevex.mqttfx.addon.payload.editors.PayloadEditorResultProvider;
import de.zentevex.mqttfx.addon.payload.editors.PayloadEditorsRegistry;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.client.MqttVersion;
import de.zentevex.mqttfx.configuration.AppInfo;
import de.zentevex.mqttfx.configuration.ConfigurationManager;
import de.zentevex.mqttfx.configuration.ProfileType;
import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Mqtt5UserProperty;
import de.zentevex.mqttfx.entities.PublishedMessage;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.ui.dialogs.Dialogs;
import de.zentevex.mqttfx.ui.theme.ThemeManager;
import de.zentevex.mqttfx.util.JavaFXUtil;

import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class PublishController extends VBox {

    /**
     * Used only by onPublish, to log each publish call and an expiry value that fails to parse.
     */
    private static final Logger LOGGER = LogManager.getLogger(PublishController.class);

    /**
     * Obtained once in the constructor and shared by the options button, the clipboard toggle and
     * the buttons of every clipboard cell.
     */
    private final GlyphsFactory gf;

    /* *************************************************************************************
     *
     * fxml
     *
     **************************************************************************************/

    @FXML
    private ResourceBundle resources;

    /**
     * initialize detaches this toggle from retainedBox on every profile type change and puts it
     * back only for broker-type profiles, so it may be outside the scene graph while still read by
     * onPublish.
     */
    @FXML
    private ToggleButton publishRetainedToggle;

    /**
     * Its items are the client model's recent topic list, and onPublish reads the editor text
     * rather than the combo value.
     */
    @FXML
    private ComboBox<String> publishTopicChoiceBox;

    @FXML
    private VBox publishBox;

    @FXML
    private TextArea publishMessageArea;

    @FXML
    private Button publishButton;

    @FXML
    private ToggleButton messagesClipboardPaneToggleButton;

    @FXML
    private SplitPane centerSplitPane;

    /**
     * Shows the client model's own list of saved messages, so changes made through
     * mqttFXClientModel appear here directly.
     */
    @FXML
    private ListView<Message> messagesClipboardListView;

    @FXML
    private MenuButton optionsButton;

    @FXML
    private MenuItem clearTopicsMenuItem;

    @FXML
    private MenuItem clearMessagesClipboardMenuItem;

    @FXML
    private ToggleButton qos0Button;

    @FXML
    private ToggleButton qos1Button;

    @FXML
    private ToggleButton qos2Button;

    /**
     * Each toggle carries its QoS level as Integer userData; onPublish and
     * onSaveClipboardMessageChanges cast that userData, and setMessage selects a toggle by
     * indexing getToggles() with the QoS value, so the toggles must be registered in the order 0,
     * 1, 2.
     */
    @FXML
    private ToggleGroup qosToggleGroup;

    @FXML // fx:id="buttonsHBox"
    private HBox buttonsHBox;

    @FXML // fx:id="qosButtonsHBox"
    private HBox qosButtonsHBox;

    @FXML // fx:id="retainedBox"
    private HBox retainedBox;

    /**
     * Holds the MQTT 5 only fields; it is enabled only while the client's MQTT version reports
     * MQTT 5 and is detached entirely in the community edition.
     */
    @FXML // fx:id="mqtt5Box"
    private VBox mqtt5Box;

    @FXML // fx:id="metaDataHeaderBox"
    private VBox metaDataHeaderBox;

    @FXML // fx:id="messageBox"
    private VBox messageBox;

    @FXML // fx:id="userPropertiesTable"
    private TableView<Mqtt5UserProperty> userPropertiesTable;

    /**
     * Editable and filled by initContentTypeComboBox; onPublish falls back to the plain text MIME
     * type when its selection is null or blank.
     */
    @FXML // fx:id="contentTyoeComboBox"
    private ComboBox<String> contentTyoeComboBox;

    @FXML // fx:id="payloadEditorComboBox"
    private ComboBox<String> payloadEditorComboBox;

    @FXML // fx:id="showPayloadEditorButton"
    private Button showPayloadEditorButton;

    @FXML
    private Pane payloadEditorPane;

    @FXML
    private Pane payloadPane;

    @FXML // fx:id="publishedMessagesTable"
    private TableView<PublishedMessage> publishedMessagesTable;

    @FXML // fx:id="correlationDataTextField"
    private TextField correlationDataTextField;

    @FXML // fx:id="responseTopicTextField"
    private TextField responseTopicTextField;

    /**
     * Offers every Mqtt5PayloadFormatIndicator value, with UTF_8 preselected in initialize.
     */
    @FXML // fx:id="payloadFormatIndicatorComboBox"
    private ComboBox<Mqtt5PayloadFormatIndicator> payloadFormatIndicatorComboBox;

    /**
     * Limited to digits by numbersOnly; onPublish parses it to a Long and uses 0 when it is blank.
     */
    @FXML // fx:id="messageExpiryTextField"
    private TextField messageExpiryTextField;

    /**
     * App-wide state used here: profile type, the published message history, the primary stage and
     * configuration saving.
     */
    @Inject
    private MqttFXAppModel mqttFXAppModel;

    /**
     * Per-connection state used here: recent publish topics, the last publish topic, saved
     * messages, the connection profile and the broker connected flag.
     */
    @Inject
    private MqttFXClientModel mqttFXClientModel;

    @Inject
    private MqttFXClient mqttClient;

    @Inject
    private ConfigurationManager configurationManager;

    @Inject
    private PayloadDecodersRegistry payloadDecodersRegistry;

    @Inject
    private PayloadEditorsRegistry payloadEditorsRegistry;

    /**
     * These four columns are created in code by initPublishedMessagesTable rather than declared in
     * FXML.
     */
    private TableColumn<PublishedMessage, LocalDateTime> publishedTimeColumn;
    private TableColumn<PublishedMessage, String> topicColumn;
    private TableColumn<PublishedMessage, Boolean> retainedColumn;
    private TableColumn<PublishedMessage, Integer> qosColumn;

    /**
     * Created lazily by getUserPropertiesList, so always reach it through that getter; the table
     * edits this same instance and onPublish sends it, so what the user edits is what gets
     * published.
     */
    private ObservableList<Mqtt5UserProperty> userPropertiesList;

    /* *************************************************************************************
     *
     * methods
     *
     **************************************************************************************/

    public PublishController() {
        // Only the icon factory is set up here; the FXML and injected fields are still null until
        // initialize.
        gf = FontAwesomeIconFactory.get();
    }

    /**
     * Runs once after FXML injection; the change listeners registered here fire only on later
     * changes of their properties, not for the value current at registration.
     */
    @FXML
    public void initialize() {

        // In the community edition the MQTT 5 box and the payload editor pane are detached, and
        // the clipboard list is disabled and squeezed to zero width with divider 0 pinned at 0, so
        // the publish box fills the split pane.
        if (AppInfo.isCommunityEdition()) {
            metaDataHeaderBox.getChildren().remove(mqtt5Box);
            messageBox.getChildren().remove(payloadEditorPane);

            messagesClipboardListView.setEditable(false);
            messagesClipboardListView.setDisable(true);
            messagesClipboardListView.setMinWidth(0);
            messagesClipboardListView.setMaxWidth(0);

            centerSplitPane.setDividerPosition(0, 0);
            SplitPane.setResizableWithParent(publishBox, Boolean.FALSE);

            // remove messages clipboard toggle button
            buttonsHBox.getChildren().remove(messagesClipboardPaneToggleButton);
        }

        // Starts disabled; the version listener below re-evaluates it only when the MQTT version
        // property changes.
        mqtt5Box.setDisable(true);
        SimpleInputConstraints.numbersOnly(messageExpiryTextField);

        payloadFormatIndicatorComboBox.setItems((FXCollections.observableArrayList(Arrays.asList(Mqtt5PayloadFormatIndicator.values()))));
        payloadFormatIndicatorComboBox.getSelectionModel().select(Mqtt5PayloadFormatIndicator.UTF_8);

        // The editor button stays disabled while no payload editor is chosen.
        showPayloadEditorButton.disableProperty().bind(payloadEditorComboBox.valueProperty().isNull());
        payloadEditorComboBox.setEditable(false);
        payloadEditorComboBox.setItems(payloadEditorsRegistry.getPayloadEditorNames());
        // Choosing an editor reads that editor's controller as a PayloadEditorResultProvider,
        // compiles its result, writes the "json" entry into the message area and appends the
        // "topic" entry to the recent topic list without checking for an equal entry, then selects
        // it.
        payloadEditorComboBox.setOnAction(event -> {
            String selectedItem = payloadEditorComboBox.getSelectionModel().getSelectedItem();
            PayloadEditorResultProvider result = (PayloadEditorResultProvider) payloadEditorsRegistry.getPayloadEditorViewsMap().get(selectedItem).getController();
            Map<String, String> compiledResult = payloadEditorsRegistry.compileResult(selectedItem, result);
            publishMessageArea.setText(compiledResult.get("json"));

            publishTopicChoiceBox.getItems().add(compiledResult.get("topic"));
            publishTopicChoiceBox.getSelectionModel().select(compiledResult.get("topic"));
        });

        // Both controls are removed first, then added back only for broker-type profiles. This
        // keeps them from being added twice when the profile type changes repeatedly. For any
        // other profile, retain and QoS 2 stay hidden and unselected (QoS 2 falls back to QoS 1).
        mqttFXAppModel.profileTypeProperty().addListener((observable, oldValue, newValue) -> {
            retainedBox.getChildren().remove(publishRetainedToggle);
            qosButtonsHBox.getChildren().remove(qos2Button);

            switch (newValue) {
                case MQTT_BROKER:
                case HIVEMQ_CLOUD:
                    retainedBox.getChildren().add(publishRetainedToggle);
                    qosButtonsHBox.getChildren().add(qos2Button);
                    publishTopicChoiceBox.setPrefWidth(350.0);
                    break;
                default:
                    publishRetainedToggle.setSelected(false);
                    if (qos2Button.isSelected()) qos1Button.setSelected(true);
                    break;
            }
        });

        // A null version is treated like a non-MQTT 5 version and keeps the MQTT 5 fields
        // disabled.
        mqttFXClientModel.mqttVersionProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                mqtt5Box.setDisable(!newValue.isMqtt5());
            } else {
                mqtt5Box.setDisable(true);
            }
        });

        // onPublish and onSaveClipboardMessageChanges call getUserData on the selected toggle
        // without a null check, so a toggle in this group has to be selected whenever they run.
        JavaFXUtil.get().addAlwaysOneSelectedSupport(qosToggleGroup);
        // These userData values are the QoS levels sent by onPublish and stored by
        // onSaveClipboardMessageChanges.
        qos0Button.setUserData(0);
        qos1Button.setUserData(1);
        qos2Button.setUserData(2);

        gf.setIcon(optionsButton, FontAwesomeIcon.GEARS, "0.8em");
        optionsButton.setText("");

        clearTopicsMenuItem.setDisable(publishTopicChoiceBox.getItems().isEmpty());
        // The invalidation listener fires on any change of the recent topic list, so the clear
        // menu item follows whether that list is empty.
        mqttFXClientModel.getRecentPublishTopics().addListener((InvalidationListener) observable -> {
            clearTopicsMenuItem.setDisable(mqttFXClientModel.getRecentPublishTopics().isEmpty());
        });
        // The clear-clipboard menu item is enabled only while saved messages exist, re-checked on
        // each change of that list.
        mqttFXClientModel.getPreDefinedMessages().addListener((InvalidationListener) observable -> {
            clearMessagesClipboardMenuItem.setDisable(mqttFXClientModel.getPreDefinedMessages().isEmpty());
        });

        // Because this is the model's own list, the drag-and-drop reorder in MessageClipboardCell
        // works by removing and re-inserting messages through mqttFXClientModel.
        messagesClipboardListView.setItems(mqttFXClientModel.getPreDefinedMessages());
        messagesClipboardListView.setCellFactory(listView -> new MessageClipboardCell());
        messagesClipboardPaneToggleButton.setText("");

        gf.setIcon(messagesClipboardPaneToggleButton, FontAwesomeIcon.ANGLE_DOUBLE_RIGHT, "1.2em");
        // The slider drives divider 0 of centerSplitPane; setAimContentVisible opens or closes the
        // clipboard pane on the left.
        SplitPaneDividerSlider leftSplitPaneDividerSlider
                = new SplitPaneDividerSlider(centerSplitPane, 0, SplitPaneDividerSlider.Direction.LEFT);
        // Toggling stores the pane visibility in the UI configuration, moves the divider and flips
        // the arrow icon to point the way the pane will move next.
        messagesClipboardPaneToggleButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
            configurationManager.getUiConfiguration().setPreDefinedMessagesPaneVisible(newValue);
            leftSplitPaneDividerSlider.setAimContentVisible(newValue);
            if (newValue) {
                gf.setIcon(messagesClipboardPaneToggleButton, FontAwesomeIcon.ANGLE_DOUBLE_LEFT, "1.2em");
            } else {
                gf.setIcon(messagesClipboardPaneToggleButton, FontAwesomeIcon.ANGLE_DOUBLE_RIGHT, "1.2em");
            }
        });
        // Restoring a saved true runs the listener above; a saved false leaves the toggle
        // unchanged and the listener silent, so the next line sets the slider directly to cover
        // that case.
        messagesClipboardPaneToggleButton.setSelected(configurationManager.getUiConfiguration().isPreDefinedMessagesPaneVisible());
        leftSplitPaneDividerSlider.setAimContentVisible(configurationManager.getUiConfiguration().isPreDefinedMessagesPaneVisible());

        // While not connected the whole publish box is disabled and the message area hidden.
        publishBox.disableProperty().bind(mqttFXClientModel.brokerConnectedProperty().not());
        publishMessageArea.visibleProperty().bind(mqttFXClientModel.brokerConnectedProperty());
        // The button follows the editor text rather than the combo value, matching onPublish,
        // which reads getEditor().getText().
        publishButton.disableProperty().bind(publishTopicChoiceBox.editorProperty().get()
                .textProperty().isEmpty());
        // The model list becomes the items; each change of it reselects the model's last publish
        // topic, and each value change writes back into that last topic, so the last used topic
        // stays selected after the list is edited.
        publishTopicChoiceBox.setItems(mqttFXClientModel.getRecentPublishTopics());
        publishTopicChoiceBox.getItems().addListener((ListChangeListener<String>) c ->
                publishTopicChoiceBox.getSelectionModel().select(mqttFXClientModel.getLastPublishTopic()));
        // Keeps the topic editor from starting with blanks.
        SimpleInputConstraints.noLeadingBlanks(publishTopicChoiceBox.getEditor());
        publishTopicChoiceBox.valueProperty().addListener((observable, oldValue, newValue) ->
                mqttFXClientModel.setLastPublishTopic(publishTopicChoiceBox.getValue()));
        // Selecting the first recent topic also stores it as the last publish topic through the
        // value listener above.
        publishTopicChoiceBox.getSelectionModel().selectFirst();
        // Run last, once the bindings above exist; initUserPropertiesTable is where the user
        // properties list is first created.
        initUserPropertiesTable();
        initPublishedMessagesTable();
        initContentTypeComboBox();
    }

    /**
     * Opens the chosen editor as a dialog; only when it returns a result are the "json" text and
     * "topic" entry copied in, as in the combo action. A JsonProcessingException is printed and
     * shown in an exception dialog, leaving the controls unchanged.
     */
    @FXML
    public void onShowPayloadEditor() {

        try {
            Optional<Map<String, String>> result = payloadEditorsRegistry.showEditor(payloadEditorComboBox.getSelectionModel().getSelectedItem());
            result.ifPresent(stringStringMap -> {
                publishMessageArea.setText(stringStringMap.get("json"));

                publishTopicChoiceBox.getItems().add(stringStringMap.get("topic"));
                publishTopicChoiceBox.getSelectionModel().select(stringStringMap.get("topic"));
            });
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            Dialogs.showException(e);
        }
    }

    /**
     * Gathers the content type of every registered payload converter into a Set, so converters
     * sharing a type appear once, and shows them sorted in an editable combo that also takes typed
     * custom values.
     */
    private void initContentTypeComboBox() {
        Set<String> contentTypes = payloadDecodersRegistry.getPayloadConverters().stream()
                .map(p -> p.getContentType())
                .collect(Collectors.toSet());
        contentTyoeComboBox.setItems(FXCollections.observableArrayList(contentTypes).sorted());
        contentTyoeComboBox.setEditable(true);
        contentTyoeComboBox.getSelectionModel().select(ContentType.PLAIN_TEXT.getMimeType());
    }

    /**
     * Binds the table to the app model's shared published message list, to which onPublish
     * appends, and builds the time, topic, QoS and retained columns in that display order.
     */
    private void initPublishedMessagesTable() {
        publishedMessagesTable.setItems(mqttFXAppModel.getPublishedMessages());

        /* time */

        publishedTimeColumn = new TableColumn<>();
        final double receivedTimeColumnWidth = 200.0;
        publishedTimeColumn.setCellValueFactory(new PropertyValueFactory<>("publishedTime"));
        publishedTimeColumn.setPrefWidth(receivedTimeColumnWidth);
        publishedTimeColumn.setText(resources.getString("published.messages.table.column.name.ReceivedTime"));
        // The time is rendered as a Label graphic formatted with PUBLISHED_MESSAGES_TIME_FORMAT;
        // empty or null rows clear text and graphic so a reused cell never shows a stale time.
        publishedTimeColumn.setCellFactory(c ->
                new TableCell<PublishedMessage, LocalDateTime>() {
                    @Override
                    protected void updateItem(LocalDateTime item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                            Label badge = new Label(PublishedMessage.PUBLISHED_MESSAGES_TIME_FORMAT.format(item));
                            badge.setTextAlignment(TextAlignment.RIGHT);
                            setGraphic(badge);
                        } else {
                            setText(null);
                            setGraphic(null);
                        }
                    }
                });

        /* topic */

        topicColumn = new TableColumn<>();
        final double topicsColumnWidth = 800.0;
        topicColumn.setPrefWidth(topicsColumnWidth);
        topicColumn.setText(resources.getString("published.messages.table.column.name.Topic"));
        // Reads the row's topic nameProperty rather than a PropertyValueFactory, so the cell
        // follows that property of the Topic.
        topicColumn.setCellValueFactory(cellData -> cellData.getValue().getTopic().nameProperty());
        topicColumn.setStyle("-fx-font-weight: bold;");

        /* qos */

        qosColumn = new TableColumn<>();
        final double qosColumnWidth = 100.0;
        qosColumn.setMinWidth(qosColumnWidth);
        qosColumn.setMaxWidth(qosColumnWidth);
        qosColumn.setPrefWidth(qosColumnWidth);
        qosColumn.setCellValueFactory(new PropertyValueFactory<>("qos"));
        qosColumn.setStyle("-fx-alignment: CENTER;");
        qosColumn.setText(resources.getString("published.messages.table.column.name.QoS"));
        // Shows QoS as a badge Label styled badge-value-label; text is cleared first because cells
        // are reused between rows.
        qosColumn.setCellFactory(c ->
                new TableCell<PublishedMessage, Integer>() {
                    @Override
                    protected void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        setText(null);
                        if (item != null && !empty) {
                            Label badge = new Label(item.toString());
                            badge.getStyleClass().setAll("badge-value-label");
                            badge.setTextAlignment(TextAlignment.CENTER);
                            setGraphic(badge);
                        } else {
                            setGraphic(null);
                        }
                    }
                });

        /* retained */

        retainedColumn = new TableColumn<>();
        final double retainedColumnWidth = 100.0;
        retainedColumn.setMinWidth(retainedColumnWidth);
        retainedColumn.setMaxWidth(retainedColumnWidth);
        retainedColumn.setPrefWidth(retainedColumnWidth);
        retainedColumn.setStyle("-fx-alignment: CENTER;");
        retainedColumn.setCellValueFactory(new PropertyValueFactory<>("retained"));
        retainedColumn.setText(resources.getString("published.messages.table.column.name.Retained"));
        // Only a true value shows a "Retained" badge; null, empty or false rows show nothing.
        retainedColumn.setCellFactory(c -> new TableCell<PublishedMessage, Boolean>() {
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                if (item == null || empty || item.equals(false)) {
                    setGraphic(null);
                } else if (item) {
                    Label badge = new Label("Retained");
                    badge.getStyleClass().setAll("badge-retained-label");
                    badge.setTextAlignment(TextAlignment.CENTER);
                    setGraphic(badge);
                }
            }
        });

        publishedMessagesTable.getColumns().add(publishedTimeColumn);
        publishedMessagesTable.getColumns().add(topicColumn);
        publishedMessagesTable.getColumns().add(qosColumn);
        publishedMessagesTable.getColumns().add(retainedColumn);
        // Selecting a row copies its topic, payload, QoS and retain flag into the form.
        publishedMessagesTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                setPublishedMessage(newValue);
            }
        });
        // A primary click on the row that is already selected changes no selection, so the
        // listener above stays silent; this handler reloads the form in that case too.
        publishedMessagesTable.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent event) {
                PublishedMessage selected = publishedMessagesTable.getSelectionModel().getSelectedItem();
                if (event.getButton() == MouseButton.PRIMARY && selected != null) {
                    setPublishedMessage(selected);
                }
            }
        });
    }

    /**
     * Builds two editable text columns that write name and value back into each Mqtt5UserProperty,
     * over the same list onPublish sends, and a context menu to add and remove rows.
     */
    private void initUserPropertiesTable() {


        TableColumn<Mqtt5UserProperty, String> nameCol = new TableColumn<>("Name");
        nameCol.setSortType(TableColumn.SortType.DESCENDING);
        nameCol.setMinWidth(100.0);
        nameCol.setPrefWidth(100.0);
        nameCol.setEditable(true);

        nameCol.setCellFactory(TextFieldTableCell.forTableColumn());
        nameCol.setCellValueFactory(cellData -> cellData.getValue().nameProperty());

        // Committing an edit stores the new text in the row's own property object; the list itself
        // is not replaced.
        nameCol.setOnEditCommit(event -> {
            final Mqtt5UserProperty property = event.getRowValue();
            property.setName(event.getNewValue());
        });


        TableColumn<Mqtt5UserProperty, String> valueCol = new TableColumn<>("Value");
        valueCol.setCellValueFactory(new PropertyValueFactory<>("value"));
        valueCol.setMinWidth(100.0);
        valueCol.setPrefWidth(300.0);
        valueCol.setEditable(true);

        valueCol.setCellFactory(TextFieldTableCell.forTableColumn());
        valueCol.setCellValueFactory(cellData -> cellData.getValue().valueProperty());

        valueCol.setOnEditCommit(event -> {
            final Mqtt5UserProperty property = event.getRowValue();
            property.setValue(event.getNewValue());
        });

        ObservableList<Mqtt5UserProperty> list = getUserPropertiesList();

        // Columns take 39% and 59% of the table width, for example 195 and 295 pixels of a 500
        // pixel table, leaving about 2% unassigned.
        nameCol.prefWidthProperty().bind(userPropertiesTable.widthProperty().multiply(0.39));
        valueCol.prefWidthProperty().bind(userPropertiesTable.widthProperty().multiply(0.59));

        userPropertiesTable.getColumns().addAll(nameCol, valueCol);
        userPropertiesTable.setItems(list);
        userPropertiesTable.setEditable(true);

        ContextMenu contextMenu = new ContextMenu();

        MenuItem addPropertyMenuItem = new MenuItem("Add Property");
        // Adds a placeholder "new"/"new" entry, selects it, scrolls to it and immediately starts
        // editing its name cell.
        addPropertyMenuItem.setOnAction(event -> {
            Mqtt5UserProperty newProperty = Mqtt5UserProperty.of("new", "new");
            userPropertiesTable.getItems().add(newProperty);
            userPropertiesTable.getSelectionModel().select(newProperty);
            userPropertiesTable.scrollTo(userPropertiesTable.getSelectionModel().getSelectedIndex());
            userPropertiesTable.edit(userPropertiesTable.getSelectionModel().getSelectedIndex(), nameCol);
        });

        MenuItem removePropertyMenuItem = new MenuItem("Remove Property");
        // Removes the selected entry; the item is hidden while the selected index is -1, that is,
        // with no selection.
        removePropertyMenuItem.setOnAction(event -> {
            userPropertiesTable.getItems().remove(userPropertiesTable.getSelectionModel().getSelectedItem());
        });
        removePropertyMenuItem.visibleProperty().bind(userPropertiesTable.getSelectionModel().selectedIndexProperty().greaterThan(-1));

        contextMenu.getItems().add(addPropertyMenuItem);
        contextMenu.getItems().add(removePropertyMenuItem);
        userPropertiesTable.setContextMenu(contextMenu);
        userPropertiesTable.setPlaceholder(new Label("Right click to add properties."));
    }

    private void addDemoProperties() {
        getUserPropertiesList().add(Mqtt5UserProperty.of("Timestamp", "1593801292"));
        getUserPropertiesList().add(Mqtt5UserProperty.of("DeviceID", "sensor-AEIOU-42"));
        getUserPropertiesList().add(Mqtt5UserProperty.of("DeviceLocation", "12.345678,98.7654321"));
    }

    /**
     * Asks for a name and, only if the dialog is confirmed, stores a new saved message with a
     * random UUID id, the current topic value and the payload as UTF-8 bytes; that id is what drag
     * and drop later uses to find the message.
     */
    @FXML
    public void onMessageToClipboard() {

        TextInputDialog dialog = new TextInputDialog("");
        dialog.setTitle("");
        dialog.setHeaderText(resources.getString("publish.predefined.NewNameTitle"));
        dialog.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
        dialog.setContentText("");

        Optional<String> newName = dialog.showAndWait();
        if (newName.isPresent()) {
            Message message = new Message();
            message.setId(UUID.randomUUID().toString());
            message.setName(newName.get());
            Topic topic = new Topic(publishTopicChoiceBox.getValue());
            message.setTopic(topic);
            message.setPayload(publishMessageArea.getText().getBytes(StandardCharsets.UTF_8));
            mqttFXClientModel.addPreDefinedMessage(message);
        }

    }

    /**
     * Overwrites the list's selected saved message with the form's topic, payload, QoS and retain
     * flag; it needs a selected item, and the save button that calls it is shown only on the
     * selected cell.
     */
    @FXML
    public void onSaveClipboardMessageChanges() {
        Topic topic = new Topic(publishTopicChoiceBox.getValue());
        Message selectedClipBoardMessage = messagesClipboardListView.getSelectionModel().getSelectedItem();
        selectedClipBoardMessage.setTopic(topic);
        selectedClipBoardMessage.setPayload(publishMessageArea.getText().getBytes(StandardCharsets.UTF_8));
        selectedClipBoardMessage.setQos((Integer) qosToggleGroup.getSelectedToggle().getUserData());
        selectedClipBoardMessage.setRetained(publishRetainedToggle.isSelected());
    }

    /**
     * Publishes the form's current contents and records the message in the history.
     */
    @FXML
    public void onPublish() {

        LOGGER.info("publish");

        String topic = publishTopicChoiceBox.getEditor().getText();
        // For GOOGLE_CLOUD_IOT profiles the profile's topic prefix is prepended before the length
        // check, e.g. prefix "a/" and text "b" give "a/b".
        if (mqttFXClientModel.getConnectionProfile().getProfileType() == ProfileType.GOOGLE_CLOUD_IOT) {
            topic = mqttFXClientModel.getConnectionProfile().getGoogleCloudIotOptions().topicPrefix() + topic;
        }
        // An empty topic publishes nothing and adds no history entry.
        if (topic.length() > 0) {
            int qos = (Integer) qosToggleGroup.getSelectedToggle().getUserData();
            boolean retained = publishRetainedToggle.isSelected();
            byte[] payload = publishMessageArea.getText().getBytes(StandardCharsets.UTF_8);

            // A null or blank content type falls back to the plain text MIME type.
            String contentType = contentTyoeComboBox.getSelectionModel().getSelectedItem();
            if (contentType == null || contentType.isBlank()) {
                contentType = de.jensd.addon.decoder.utils.ContentType.PLAIN_TEXT.getMimeType();
            }
            Mqtt5PayloadFormatIndicator payloadFormatIndicator = payloadFormatIndicatorComboBox.getSelectionModel().getSelectedItem();
            // Defaults to 0; text the field allows but Long cannot hold, such as
            // 99999999999999999999, throws NumberFormatException, which is logged and leaves 0.
            Long messageExpiryInterval = 0L;
            if (!messageExpiryTextField.getText().isBlank()) {
                try {
                    messageExpiryInterval = Long.valueOf(messageExpiryTextField.getText());
                } catch (NumberFormatException e) {
                    LOGGER.info(e.getMessage());
                }
            }
            String responseTopic = responseTopicTextField.getText();
            // An empty field gives a zero-length byte array, and the response topic is passed as
            // the raw field text.
            byte[] correlationData = correlationDataTextField.getText().getBytes(StandardCharsets.UTF_8);

            // The live user properties list is passed, so the properties sent are whatever the
            // table shows at this moment.
            mqttClient.publish(topic, payload, qos, retained, getUserPropertiesList(), contentType, payloadFormatIndicator, messageExpiryInterval, responseTopic, correlationData);

            // add latest publish item to the history
            PublishedMessage publishedMessage = PublishedMessage.of(Topic.from(topic), payload, qos, retained);
            // The history entry keeps only topic, payload, QoS and retain; MQTT 5 fields are not
            // stored, so loading it back through setPublishedMessage leaves those fields as they
            // are.
            mqttFXAppModel.getPublishedMessages().add(publishedMessage);

        }
    }

    /**
     * Only after the user confirms with OK are the profile's publish topics cleared and the
     * configuration saved.
     */
    @FXML
    public void onClearTopicsHistory() {
        final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
        alert.setHeaderText("");
        alert.setContentText(resources.getString("publish.message.ClearHistory"));
        alert.initOwner(mqttFXAppModel.getPrimaryStage());
        final Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == ButtonType.OK) {
            mqttFXClientModel.clearProfilePublishTopicsHistory();
            mqttFXAppModel.saveConfiguration();
        }
    }

    /**
     * Only after the user confirms with OK are the saved messages cleared and the configuration
     * saved.
     */
    @FXML
    public void onClearMessagesClipboard() {
        final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
        alert.setHeaderText("");
        alert.setContentText(resources.getString("publish.message.ClearMessagesClipboard"));
        alert.initOwner(mqttFXAppModel.getPrimaryStage());
        final Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == ButtonType.OK) {
            mqttFXClientModel.clearMessagesClipboard();
            mqttFXAppModel.saveConfiguration();
        }
    }

    /**
     * Loads a saved message into the form: selects its topic name, selects the QoS toggle at the
     * index equal to its QoS (0, 1 or 2), then sets the retain flag and payload text.
     */
    private void setMessage(@NotNull Message message) {
        publishTopicChoiceBox.getSelectionModel().select(message.getTopic().getName());
        qosToggleGroup.getToggles().get(message.getQos()).setSelected(true);
        publishRetainedToggle.setSelected(message.isRetained());
        publishMessageArea.setText(message.getPayloadAsString());
    }

    /**
     * Same as setMessage but for a history entry; the MQTT 5 fields and content type are left
     * untouched.
     */
    private void setPublishedMessage(@NotNull PublishedMessage publishedMessage) {
        publishTopicChoiceBox.getSelectionModel().select(publishedMessage.getTopic().getName());
        publishMessageArea.setText(publishedMessage.getPayloadAsString());
        qosToggleGroup.getToggles().get(publishedMessage.getQos()).setSelected(true);
        publishRetainedToggle.setSelected(publishedMessage.isRetained());
    }

    /**
     * The extractor makes the list report changes when an element's extracted observables change,
     * not only when elements are added or removed.
     */
    private ObservableList<Mqtt5UserProperty> getUserPropertiesList() {

        if (userPropertiesList == null) {
            userPropertiesList = FXCollections.observableArrayList(Mqtt5UserProperty.extractor());
        }
        return userPropertiesList;
    }

    /* *************************************************************************************
     *
     * helper classes
     *
     **************************************************************************************/

    private class MessageClipboardCell extends ListCell<Message> {

        /**
         * Every cell owns its own set of buttons and layout, reused as the cell is given different
         * messages.
         */
        private final Button deleteButton;
        private final Button editButton;
        private final Button saveButton;
        private final Button publishButton;
        private final Label infoLabel;

        private final HBox controlBox;
        private final HBox buttonBox;
        private final HBox hintBox;
        private final VBox graphics;
        private final StackPane buttonStackPane;

        /**
         * Lays out a top row holding the publish button, whose text becomes the message name, over
         * a StackPane where the drag hint and the save, edit and delete buttons share the bottom
         * row; init then wires the behaviour.
         */
        public MessageClipboardCell() {
            publishButton = new Button(resources.getString("publish.button.Publish"));
            controlBox = new HBox(publishButton);
            controlBox.setAlignment(Pos.CENTER_LEFT);
            infoLabel = new Label(resources.getString("publish.predefined.label.DndToReOrder"));
            infoLabel.getStyleClass().add("key-label-small");

            deleteButton = new Button();
            editButton = new Button();
            saveButton = new Button();
            buttonBox = new HBox(saveButton, editButton, deleteButton);
            buttonBox.setAlignment(Pos.CENTER_RIGHT);
            hintBox = new HBox(infoLabel);
            hintBox.setAlignment(Pos.CENTER_LEFT);
            buttonStackPane = new StackPane(hintBox, buttonBox);

            graphics = new VBox(controlBox, buttonStackPane);
            init();
        }

        private void init() {
            getStyleClass().add("mqttfx-tile");
            setStyle(" -fx-padding: 0;");

            gf.setIcon(deleteButton, FontAwesomeIcon.TRASH);
            gf.setIcon(editButton, FontAwesomeIcon.EDIT);
            gf.setIcon(saveButton, FontAwesomeIcon.SAVE);
            deleteButton.getStyleClass().add("navigation-button");
            editButton.getStyleClass().add("navigation-button");
            saveButton.getStyleClass().add("navigation-button");

            // A 200 ms fade transition is attached to the hint box and the stack pane that layers
            // it with the buttons.
            AnimationDude.addInOutFadeTransition(Duration.millis(200), hintBox, buttonStackPane);

            buttonBox.setAlignment(Pos.CENTER_RIGHT);
            graphics.setAlignment(Pos.CENTER_LEFT);
            graphics.setPadding(new Insets(8, 4, 4, 4));

            // Save appears only on the selected cell, matching onSaveClipboardMessageChanges,
            // which writes into the list's selected item.
            saveButton.visibleProperty().bind(selectedProperty());

            // Selects this row, loads its message into the form and publishes from the form, so
            // the message's topic, QoS, retain and payload go out together with the form's current
            // content type and MQTT 5 fields.
            publishButton.setOnAction(event -> {
                getListView().getSelectionModel().select(getIndex());
                setMessage(getItem());
                onPublish();
            });

            // Renames the message only if the dialog is confirmed; topic and payload stay as they
            // are.
            editButton.setOnAction(event -> {
                TextInputDialog dialog = new TextInputDialog(getItem().getName());
                dialog.setTitle("");
                dialog.setHeaderText(resources.getString("publish.predefined.EditNameTitle"));
                dialog.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
                Optional<String> newName = dialog.showAndWait();
                if (newName.isPresent()) {
                    getItem().setName(newName.get());
                }
            });

            // Removal goes through the client model after confirmation, so the list view updates
            // from the model's list.
            deleteButton.setOnAction(event -> {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setHeaderText(getItem().getName());
                alert.setContentText(resources.getString("publish.predefined.message.delete"));
                alert.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
                Optional<ButtonType> result = alert.showAndWait();
                if (result.get() == ButtonType.OK) {
                    mqttFXClientModel.removePreDefinedMessage(getItem());
                }
            });

            // Asks for confirmation before copying the form into the selected message.
            saveButton.setOnAction(event -> {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setHeaderText(getItem().getName());
                alert.setContentText(resources.getString("publish.predefined.message.save"));
                alert.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
                Optional<ButtonType> result = alert.showAndWait();
                if (result.get() == ButtonType.OK) {
                    onSaveClipboardMessageChanges();
                }
            });

            setContentDisplay(ContentDisplay.RIGHT);

            editButton.setTooltip(new Tooltip(resources.getString("publish.predefined.tooltip.button.edit")));
            deleteButton.setTooltip(new Tooltip(resources.getString("publish.predefined.tooltip.button.delete")));
            saveButton.setTooltip(new Tooltip(resources.getString("publish.predefined.tooltip.button.save")));
            publishButton.setTooltip(new Tooltip(resources.getString("publish.predefined.tooltip.button.publish")));

            // Pressing a non-empty cell loads its message into the form.
            setOnMousePressed(event -> {
                if (getItem() != null) {
                    setMessage(getItem());
                }
            });

            // Starts a MOVE drag carrying the message id as plain text; the drop target finds the
            // dragged message by that id.
            setOnDragDetected(event -> {
                if (getItem() == null) {
                    return;
                }

                Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);

                ClipboardContent content = new ClipboardContent();
                content.put(DataFormat.PLAIN_TEXT, getItem().getId());

                dragboard.setContent(content);

                event.consume();
            });

            // Accepts a move only from another cell carrying a string, so a cell refuses its own
            // drag.
            setOnDragOver(event -> {
                if (event.getGestureSource() != this && event.getDragboard().hasString()) {
                    event.acceptTransferModes(TransferMode.MOVE);
                }

                event.consume();
            });

            // Dims the cell while a drag from another cell hovers over it; the exit handler
            // restores full opacity.
            setOnDragEntered(event -> {
                if (event.getGestureSource() != this && event.getDragboard().hasString()) {
                    setOpacity(0.3);
                }
            });

            setOnDragExited(event -> {
                if (event.getGestureSource() != this && event.getDragboard().hasString()) {
                    setOpacity(1);
                }
            });

            // dropIndex is taken before removal: with [A,B,C,D], dragging A onto C gives index 2,
            // removal leaves [B,C,D], and an insert at 2 gives [B,C,A,D]; dragging D onto B gives
            // index 1 and [A,D,B,C].
            setOnDragDropped(event -> {
                if (getItem() == null) {
                    return;
                }

                Dragboard db = event.getDragboard();
                boolean success = false;
                if (db.hasString()) {
                    ObservableList<Message> items = getListView().getItems();
                    Message draggedMessage = items.stream().filter(m -> m.getId().equals(db.getString())).findFirst().get();
                    int dropIndex = items.indexOf(getItem());
                    mqttFXClientModel.removePreDefinedMessage(draggedMessage);
                    mqttFXClientModel.addPreDefinedMessage(dropIndex, draggedMessage);
                    success = true;
                }
                event.setDropCompleted(success);

                event.consume();
            });

            // Saves the configuration after every finished drag, whether or not the drop
            // succeeded, so a new order is persisted.
            setOnDragDone(event -> {
                mqttFXAppModel.saveConfiguration();
                event.consume();
            });
        }
        /**
         * Non-empty rows show the shared graphics with the publish button labelled by the message
         * name; empty rows clear text and graphic so a reused cell shows no stale buttons.
         */
        @Override
        protected void updateItem(Message message, boolean empty) {
            super.updateItem(message, empty);

            if (!empty) {
                publishButton.setText(message.getName());
                setText(null);
                setGraphic(graphics);
            } else {
                setText(null);
                setGraphic(null);
            }
        }

    }

}
