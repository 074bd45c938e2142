/*
 * Backs a Sparkplug editor view that holds a tree of edge-of-network nodes (EoNs). Each EoN holds
 * payloads, each payload holds metrics, and each metric holds property rows. Picking an item in a
 * list sets an observable "current" EoN, payload, metric or property, and listeners on those
 * values refill the detail forms. Form edits are written back to the current object when a field
 * fires its action, or all at once through onApply. Sending, previewing and connecting call
 * onApply first, then encode the current payload's metrics as a Sparkplug B payload and publish it
 * to a topic built from the EoN form fields. Each EoN may own its own MQTT client with an NDEATH
 * last will; otherwise the injected shared client publishes.
 */
package de.zentevex.mqttfx.ui.sparkplug;

import com.hivemq.client.mqtt.datatypes.MqttQos;

import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.utils.FontAwesomeIconFactory;
import de.jensd.shichimifx.control.Indicator;
import de.zentevex.mqttfx.addon.payload.decoders.PayloadDecodersRegistry;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.client.SimpleMqttFXClient;
import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.configuration.ConnectionOptions;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.entities.SparkplugEoN;
import de.zentevex.mqttfx.entities.SparkplugMetric;
import de.zentevex.mqttfx.entities.SparkplugPayload;
import de.zentevex.mqttfx.entities.SparkplugProperty;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.exchange.AppDataExchangeUtil;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.ui.cells.ActionButtonTableCell;
import de.zentevex.mqttfx.ui.theme.ThemeManager;
import de.zentevex.mqttfx.util.IOUtil;
import de.zentevex.mqttfx.util.PayloadConverterUtil;
import de.zentevex.mqttfx.util.SparkplugUtil;

import jakarta.inject.Inject;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.tahu.SparkplugInvalidTypeException;
import org.eclipse.tahu.message.SparkplugBPayloadEncoder;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.MetaData;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload;

public class SparkplugEditorController extends VBox {

	private static final Logger LOGGER = LogManager.getLogger(SparkplugEditorController.class);

	/**
	 * Gives the "yyyy-MM-dd HH:mm:ss" text stored as a payload or metric timestamp when its "set
	 * on publish" box is checked at apply time.
	 */
	private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");
	/**
	 * Loaded from the classpath once per controller instance and shown in sparkplugLogoImageView
	 * during initialize.
	 */
	private final Image sparkplugLogo = new Image("/images/sparkplug_logo_trans.png");
	/**
	 * ISO local time formatter used by the "now" timestamp handlers.
	 */
	private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ISO_LOCAL_TIME;

	@FXML
	private ResourceBundle resources;

	@FXML
	private TextField payloadNameTextField;

	@FXML
	private TextArea payloadBodyTextArea;

	/**
	 * Not injected from FXML; initialize creates it and adds it to payloadDetailsPane, so it is
	 * null until initialize runs.
	 */
	private TextField payloadTimeTextField;

	@FXML
	private CheckBox payloadDateTimeSetOnPublish;

	@FXML
	private DatePicker payloadDateDatePicker;

	@FXML
	private TextField payloadUuidTextField;

	@FXML
	private TextField eonNameTextField;

	@FXML
	private TextField eonGroupIdTextField;

	@FXML
	private TextField eonEdgeNodeIdTextField;

	@FXML
	private TextField eonDeviceIdTextField;

	@FXML
	private Label eonTopicLabel;

	@FXML
	private VBox sparkplugEditorBox;

	@FXML
	private ComboBox<MessageType> payloadMessageTypeComboBox;

	@FXML
	private Button sendMessageButton;

	@FXML
	private ListView<SparkplugEoN> eonListView;

	@FXML
	private ListView<SparkplugPayload> payloadListView;

	@FXML
	private ListView<SparkplugMetric> metricsListView;

	@FXML
	private TableView<SparkplugProperty> metricPropertyTableView;

	@FXML
	private TextField metricNameTextField;

	/**
	 * Built in code like payloadTimeTextField and placed into metricDetailsPane during initialize.
	 */
	private TextField metricTimeTextField;

	@FXML
	private DatePicker metricDateDatePicker;

	@FXML
	private CheckBox metricDateTimeSetOnPublish;

	@FXML
	private TextArea metricDescriptionTextArea;

	@FXML
	private TextField metricAliasTextField;

	@FXML
	private ComboBox<MetricDataType> metricDataTypeComboBox;

	@FXML
	private TextField metricValueTextField;

	@FXML
	private CheckBox metricIsTransientCheckBox;

	@FXML
	private CheckBox metricIsHistoricalCheckBox;

	@FXML
	private CheckBox metricIsNullCheckBox;

	@FXML
	private HBox metricsPane;

	@FXML
	private GridPane metricDetailsPane;

	@FXML
	private HBox payloadsPane;

	@FXML
	private GridPane payloadDetailsPane;

	@FXML
	private Pane detailsPane;

	@FXML
	private Button metricTimestampNowButton;

	@FXML
	private Button payloadTimestampNowButton;

	@FXML
	private ImageView sparkplugLogoImageView;

	@FXML
	private Button deviceConnectButton;

	@FXML
	private Button deviceDisconnectButton;

	/**
	 * Backing list of the EoN list view. It is created with SparkplugEoN's extractor, so changes
	 * to the observables that extractor returns are reported as list updates and the cells redraw.
	 */
	private ObservableList<SparkplugEoN> eonList;

	/**
	 * The four "current" properties below are created lazily by their accessor methods. Read them
	 * only through those accessors, because each field stays null until first use.
	 */
	private ObjectProperty<SparkplugEoN> currentSparkplugEoN;

	private ObjectProperty<SparkplugPayload> currentSparkplugPayload;

	private ObjectProperty<SparkplugMetric> currentSparkplugMetric;

	private ObjectProperty<SparkplugProperty> currentSparkplugProperty;

	/**
	 * The table columns are built in initPropertyListTable and then added to
	 * metricPropertyTableView.
	 */
	private TableColumn<SparkplugProperty, String> propertyNameColumn;

	private TableColumn<SparkplugProperty, PropertyDataType> propertyDataTypeColumn;

	private TableColumn<SparkplugProperty, String> propertyValueColumn;

	private TableColumn<SparkplugProperty, Button> propertyAddColumn;

	private TableColumn<SparkplugProperty, Button> propertyRemoveColumn;

	/**
	 * Shared client model. Its brokerConnected flag gates the whole editor and triggers
	 * disconnectAll when it becomes false.
	 */
	@Inject
	private MqttFXClientModel mqttFXClientModel;

	@Inject
	private MqttFXAppModel mqttFXAppModel;

	/**
	 * Shared MQTT client. It publishes when the current EoN has no client of its own, and
	 * onConnect also subscribes it to the command topics.
	 */
	@Inject
	private MqttFXClient mqttClient;

	@Inject
	private AppDataExchangeUtil appDataExchangeUtil;

	/**
	 * Registry queried by onPayloadPreview for the pretty-print decoder.
	 */
	@Inject
	private PayloadDecodersRegistry addOnRegistry;

	/**
	 * FXML entry point. The order matters: eonList must exist before initEoNListView assigns it,
	 * and the two time fields must be created before attachBindings binds their disable state.
	 */
	@FXML
	public void initialize() {

		// When the broker connection drops, every per-EoN client is disconnected as well.
		mqttFXClientModel.brokerConnectedProperty().addListener((observable, oldValue, newValue) -> {

			if (newValue.equals(Boolean.FALSE)) {

				disconnectAll();
			}
		});

		this.sparkplugLogoImageView.setImage(sparkplugLogo);
		// The image is scaled to 200 pixels wide.
		this.sparkplugLogoImageView.setFitWidth(200);

		// disable the editor UI until we have an active connection
		this.sparkplugEditorBox.disableProperty().bind(mqttFXClientModel.brokerConnectedProperty().not());

		// setup the comboboxes
		payloadMessageTypeComboBox.setItems(SparkplugUtil.get().getMessageTypes());
		// Not editable, so only the values supplied by SparkplugUtil can be picked.
		payloadMessageTypeComboBox.setEditable(false);
		metricDataTypeComboBox.setItems(SparkplugUtil.get().getMetricDataTypes());
		metricDataTypeComboBox.setEditable(false);

		// setup the list view(s)
		eonList = FXCollections.observableArrayList(SparkplugEoN.extractor());

		// create and add custom UI item
		payloadTimeTextField = new TextField();
		// GridPane.add(node, column, row, colSpan, rowSpan): the time field goes in column 2, row
		// 1, and spans two columns.
		this.payloadDetailsPane.add(payloadTimeTextField, 2, 1, 2, 1);
		// The date picker reads and shows dates as year-month-day text through
		// DatePickerConverter.
		payloadDateDatePicker.setConverter(new DatePickerConverter("yyyy-MM-dd"));

		metricTimeTextField = new TextField();
		// The metric time field sits at column 2, row 4, spanning two columns.
		this.metricDetailsPane.add(metricTimeTextField, 2, 4, 2, 1);
		metricDateDatePicker.setConverter(new DatePickerConverter("yyyy-MM-dd"));

		// List views and the property table are configured before any binding or listener looks at
		// their selection.
		initEoNListView();
		initPayloadListView();
		initMetricsListView();
		initPropertyListTable();

		attachBindings();
		attachChangeListeners();
	}

	/**
	 * Each detail area is enabled only while the level above it has a current item. For example,
	 * with an EoN selected but no payload, the payload details, the metrics pane and the send
	 * button all stay disabled.
	 */
	private void attachBindings() {

		this.detailsPane.disableProperty().bind(currentSparkplugEoNProperty().isNull());
		this.payloadDetailsPane.disableProperty().bind(currentSparkplugPayloadProperty().isNull());
		this.metricsPane.disableProperty().bind(currentSparkplugPayloadProperty().isNull());
		this.metricDetailsPane.disableProperty().bind(currentSparkplugMetricProperty().isNull());
		this.sendMessageButton.disableProperty().bind(currentSparkplugPayloadProperty().isNull());

		// While "set on publish" is checked, manual date/time entry is disabled, because
		// applyPayloadChanges then stamps the current time instead of reading the time field.
		this.payloadTimeTextField.disableProperty().bind(payloadDateTimeSetOnPublish.selectedProperty());
		this.payloadDateDatePicker.disableProperty().bind(payloadDateTimeSetOnPublish.selectedProperty());

		this.payloadTimeTextField.disableProperty().bind(payloadDateTimeSetOnPublish.selectedProperty());
		this.payloadTimestampNowButton.disableProperty().bind(payloadDateTimeSetOnPublish.selectedProperty());

		// Same rule for the metric form, driven by metricDateTimeSetOnPublish.
		this.metricTimeTextField.disableProperty().bind(metricDateTimeSetOnPublish.selectedProperty());
		this.metricDateDatePicker.disableProperty().bind(metricDateTimeSetOnPublish.selectedProperty());

		this.metricTimeTextField.disableProperty().bind(metricDateTimeSetOnPublish.selectedProperty());
		this.metricTimestampNowButton.disableProperty().bind(metricDateTimeSetOnPublish.selectedProperty());
	}

	/**
	 * The EoN listener also gets null and clears the forms. The payload and metric listeners react
	 * only to non-null values here; the null cases are handled by the listeners added in the
	 * attachActionListeners* methods.
	 */
	private void attachChangeListeners() {

		currentSparkplugEoNProperty().addListener((observable, oldValue, newValue) -> updateEoNView(newValue));

		currentSparkplugPayloadProperty().addListener((observable, oldValue, newValue) -> {

			if (newValue != null) {

				updatePayloadView(newValue);
			}
		});

		currentSparkplugMetricProperty().addListener((observable, oldValue, newValue) -> {

			if (newValue != null) {

				updateMetricView(newValue);
			}
		});

		attachActionListenersEoNView();
		attachActionListenersPayloadView();
		attachActionListenersMetricView();
	}

	/**
	 * Wires the EoN list to eonList, shows a placeholder while it is empty, and mirrors list
	 * selection into currentSparkplugEoN.
	 */
	private void initEoNListView() {

		this.eonListView.setItems(eonList);

		Label placeholderLabel = new Label(resources.getString("sparkplug.label.eonlist.placeholder"));

		placeholderLabel.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {

				// Only a double click with the primary button creates an EoN; single clicks and
				// other buttons are ignored.
				if (event.getButton() == MouseButton.PRIMARY) {

					if (event.getClickCount() == 2) {

						addSparkplugEon();
					}

				}
			}
		});

		this.eonListView.setPlaceholder(placeholderLabel);

		// Clearing the selection passes null, which clears the current EoN and, through
		// updateEoNView, resets every form.
		this.eonListView.getSelectionModel().selectedItemProperty()
		    .addListener((observable, oldValue, newValue) -> setCurrentSparkplugEoN(newValue));

		this.eonListView.setCellFactory(listView -> new SparkplugEoNListCell());

	}

	/**
	 * Same pattern as the EoN list. A double click on the empty placeholder creates a payload in
	 * the current EoN.
	 */
	private void initPayloadListView() {

		Label placeholderLabel = new Label(resources.getString("sparkplug.label.payloadlist.placeholder"));

		placeholderLabel.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {

				if (event.getButton() == MouseButton.PRIMARY) {

					if (event.getClickCount() == 2) {

						addSparkplugPayload();
					}

				}
			}
		});

		this.payloadListView.setPlaceholder(placeholderLabel);

		// The payload list shows the current EoN's own payload list, set in updateEoNView, so the
		// selection maps straight to a payload object.
		this.payloadListView.getSelectionModel().selectedItemProperty()
		    .addListener((observable, oldValue, newValue) -> setCurrentSparkplugPayload(newValue));

		this.payloadListView.setCellFactory(listView -> new SparkplugPayloadListCell());

	}

	/**
	 * Same pattern for metrics of the current payload. Selection drives currentSparkplugMetric.
	 */
	private void initMetricsListView() {

		Label placeholderLabel = new Label(resources.getString("sparkplug.label.metricslist.placeholder"));

		placeholderLabel.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {

				if (event.getButton() == MouseButton.PRIMARY) {

					if (event.getClickCount() == 2) {

						addSparkplugMetric();
					}

				}
			}
		});

		this.metricsListView.setPlaceholder(placeholderLabel);

		this.metricsListView.getSelectionModel().selectedItemProperty()
		    .addListener((observable, oldValue, newValue) -> setCurrentSparkplugMetric(newValue));

		this.metricsListView.setCellFactory(listView -> new SparkplugMetricListCell());

	}

	/**
	 * Builds an editable five-column table for the current metric's properties. Committed cell
	 * edits go straight into the row's SparkplugProperty through its setters, with no separate
	 * apply step.
	 */
	private void initPropertyListTable() {

		Label placeholderLabel = new Label(resources.getString("sparkplug.label.properySetlist.placeholder"));

		placeholderLabel.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {

				if (event.getButton() == MouseButton.PRIMARY) {

					if (event.getClickCount() == 2) {

						addSparkplugProperty();
					}
				}
			}
		});

		// .. name
		this.propertyNameColumn = new TableColumn<>("Name");
		// PropertyValueFactory looks up a "name" property accessor, or a getter, on each
		// SparkplugProperty by reflection.
		this.propertyNameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
		this.propertyNameColumn.setMinWidth(200);
		this.propertyNameColumn.setPrefWidth(200);
		this.propertyNameColumn.setEditable(true);
		this.propertyNameColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		this.propertyNameColumn.setOnEditCommit(
		    (TableColumn.CellEditEvent<SparkplugProperty, String> t) ->
		        (t.getRowValue()).setName(t.getNewValue())
		);

		// .. data type
		this.propertyDataTypeColumn = new TableColumn<>("DataType");
		this.propertyDataTypeColumn.setCellValueFactory(new PropertyValueFactory<>("dataType"));
		this.propertyDataTypeColumn.setMinWidth(100);
		this.propertyDataTypeColumn.setPrefWidth(100);
		this.propertyDataTypeColumn.setEditable(true);
		// The data type cell shows a combo box listing every PropertyDataType constant.
		this.propertyDataTypeColumn.setCellFactory(
		    ComboBoxTableCell.forTableColumn(FXCollections.observableArrayList(PropertyDataType.values()))
		);
		this.propertyDataTypeColumn.setOnEditCommit(
		    (TableColumn.CellEditEvent<SparkplugProperty, PropertyDataType> t) ->
		        (t.getRowValue()).setDataType(t.getNewValue())
		);

		this.propertyValueColumn = new TableColumn<>("Value");
		this.propertyValueColumn.setCellValueFactory(new PropertyValueFactory<>("value"));
		this.propertyValueColumn.setMinWidth(200);
		this.propertyValueColumn.setPrefWidth(200);
		this.propertyValueColumn.setEditable(true);
		this.propertyValueColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		this.propertyValueColumn.setOnEditCommit(
		    (TableColumn.CellEditEvent<SparkplugProperty, String> t) ->
		        (t.getRowValue()).setValue(t.getNewValue())
		);

		this.propertyAddColumn = new TableColumn<>("");
		this.propertyAddColumn.setMinWidth(30);
		this.propertyAddColumn.setPrefWidth(30);
		this.propertyAddColumn.setEditable(false);
		// The "+" button adds a new default property to the current metric whatever row was
		// clicked, and returns the clicked row item unchanged.
		this.propertyAddColumn.setCellFactory(ActionButtonTableCell.<SparkplugProperty>forTableColumn("+", (SparkplugProperty p) -> {
			addSparkplugProperty();
			return p;
		}));

		this.propertyRemoveColumn = new TableColumn<>("");
		this.propertyRemoveColumn.setMinWidth(30);
		this.propertyRemoveColumn.setPrefWidth(30);
		this.propertyRemoveColumn.setEditable(false);
		// The "-" button removes the property of the row it sits in.
		this.propertyRemoveColumn.setCellFactory(ActionButtonTableCell.<SparkplugProperty>forTableColumn("-", (SparkplugProperty p) -> {
			removeSparkplugProperty(p);
			return p;
		}));

		this.metricPropertyTableView.setEditable(true);
		this.metricPropertyTableView.setPlaceholder(placeholderLabel);
		// Column order on screen: name, data type, value, remove, add.
		this.metricPropertyTableView.getColumns().addAll(this.propertyNameColumn, this.propertyDataTypeColumn,
		    this.propertyValueColumn, this.propertyRemoveColumn, this.propertyAddColumn);

		this.metricPropertyTableView.getSelectionModel().selectedItemProperty()
		    .addListener((observable, oldValue, newValue) -> setCurrentSparkplugProperty(newValue));

	}

	/**
	 * Creates the property on first access, so listeners and bindings added in initialize always
	 * get the same instance.
	 */
	public ObjectProperty<SparkplugEoN> currentSparkplugEoNProperty() {
		if (currentSparkplugEoN == null) {
			currentSparkplugEoN = new SimpleObjectProperty<>();
		}
		return this.currentSparkplugEoN;
	}

	public SparkplugEoN getCurrentSparkplugEoN() {
		return currentSparkplugEoNProperty().get();
	}

	public void setCurrentSparkplugEoN(SparkplugEoN currentSparkplugEoN) {
		this.currentSparkplugEoNProperty().set(currentSparkplugEoN);
	}

	public ObjectProperty<SparkplugPayload> currentSparkplugPayloadProperty() {
		if (currentSparkplugPayload == null) {
			currentSparkplugPayload = new SimpleObjectProperty<>();
		}
		return this.currentSparkplugPayload;
	}

	public SparkplugPayload getCurrentSparkplugPayload() {

		return currentSparkplugPayloadProperty().get();
	}

	public void setCurrentSparkplugPayload(SparkplugPayload currentSparkplugPayload) {
		this.currentSparkplugPayloadProperty().set(currentSparkplugPayload);
	}

	public ObjectProperty<SparkplugMetric> currentSparkplugMetricProperty() {
		if (currentSparkplugMetric == null) {
			currentSparkplugMetric = new SimpleObjectProperty<>();
		}
		return this.currentSparkplugMetric;
	}

	public SparkplugMetric getCurrentSparkplugMetric() {
		return currentSparkplugMetricProperty().get();
	}

	public void setCurrentSparkplugMetric(SparkplugMetric currentSparkplugMetric) {
		this.currentSparkplugMetricProperty().set(currentSparkplugMetric);
	}

	public ObjectProperty<SparkplugProperty> currentSparkplugPropertyProperty() {
		if (currentSparkplugProperty == null) {
			currentSparkplugProperty = new SimpleObjectProperty<>();
		}
		return this.currentSparkplugProperty;
	}

	public SparkplugProperty getCurrentSparkplugProperty() {
		return currentSparkplugPropertyProperty().get();
	}

	public void setCurrentSparkplugProperty(SparkplugProperty currentSparkplugProperty) {
		this.currentSparkplugPropertyProperty().set(currentSparkplugProperty);
	}

	/**
	 * The new EoN is appended, made current and selected. Setting it current fires updateEoNView,
	 * which fills the form; then the name field gets focus so the default name can be typed over.
	 */
	private void addSparkplugEon() {

		SparkplugEoN newEoN = SparkplugEoN.with("New EoN");

		eonList.add(newEoN);
		setCurrentSparkplugEoN(newEoN);
		eonListView.getSelectionModel().select(newEoN);
		eonNameTextField.requestFocus();
	}

	/**
	 * After removal, the lower levels are cleared and every form is reset. Clearing and then
	 * selecting the first item makes the first remaining EoN current; if the list is now empty,
	 * the current EoN stays null.
	 */
	private void removeSparkplugEon(SparkplugEoN sparkplugEoN) {

		eonList.remove(sparkplugEoN);
		setCurrentSparkplugPayload(null);
		setCurrentSparkplugMetric(null);
		setCurrentSparkplugProperty(null);
		initEoNView();
		initPayloadView();
		initMetricView();
		eonListView.getSelectionModel().clearSelection();
		eonListView.getSelectionModel().selectFirst();
	}

	/**
	 * Needs a current EoN, because its payload list is dereferenced. The payload is made current
	 * before it is added, so the form already shows it when the list selects it.
	 */
	private void addSparkplugPayload() {

		SparkplugPayload payload = SparkplugPayload.with("New Payload");

		setCurrentSparkplugPayload(payload);
		this.getCurrentSparkplugEoN().getPayloads().add(payload);
		payloadListView.getSelectionModel().select(payload);
		payloadNameTextField.requestFocus();
	}

	/**
	 * Removes from the current EoN's payload list only. currentSparkplugPayload is not changed
	 * here.
	 */
	private void removeSparkplugPayload(SparkplugPayload sparkplugPayload) {

		getCurrentSparkplugEoN().getPayloads().remove(sparkplugPayload);
	}

	/**
	 * Needs a current payload, whose metric list receives the new default metric.
	 */
	private void addSparkplugMetric() {

		SparkplugMetric metric = SparkplugMetric.createDefault();

		setCurrentSparkplugMetric(metric);
		getCurrentSparkplugPayload().getMetrics().add(metric);
		metricsListView.getSelectionModel().select(metric);
		metricNameTextField.requestFocus();
	}

	private void removeSparkplugMetric(SparkplugMetric sparkplugMetric) {

		getCurrentSparkplugPayload().getMetrics().remove(sparkplugMetric);
	}

	/**
	 * Does nothing when no metric is current.
	 */
	private void removeSparkplugProperty(SparkplugProperty sparkplugPropertySet) {

		if (getCurrentSparkplugMetric() != null) {

			getCurrentSparkplugMetric().getProperties().remove(sparkplugPropertySet);
		}
	}

	/**
	 * Guarded like removal. The new default property is added, made current and selected in the
	 * table.
	 */
	private void addSparkplugProperty() {

		if (getCurrentSparkplugMetric() != null) {

			SparkplugProperty sparkplugProperty = SparkplugProperty.createDefault();

			getCurrentSparkplugMetric().getProperties().add(sparkplugProperty);
			setCurrentSparkplugProperty(sparkplugProperty);
			metricPropertyTableView.getSelectionModel().select(sparkplugProperty);
		}
	}

	/**
	 * Copies every form into the current objects, innermost level first: metric, then payload,
	 * then EoN. Each step is skipped when its level has no current object.
	 */
	@FXML
	public void onApply() {
		LOGGER.info("onApply()");

		applyMetricChanges();
		applyPayloadChanges();
		applyEoNChanges();
	}

	/**
	 * Opens the Sparkplug project page in the desktop browser. URI or IO failures are only logged.
	 */
	@FXML
	public void onAboutSparkplug() {

		try {
			Desktop.getDesktop().browse(new URI("https://sparkplug.eclipse.org"));
		}
		catch (URISyntaxException | IOException ex) {
		LOGGER.error(ex);
		}
	}

	/**
	 * Puts today's date in the picker and the local time's toString text in the time field. For
	 * example, 9:05:07.25 becomes "09:05:07.250".
	 */
	@FXML
	public void onSetPayloadTimestampNow() {

		LocalDate localDate = LocalDate.now();
		this.payloadDateDatePicker.setValue(localDate);

		LocalTime time = LocalTime.now();
		time.format(TIME_FORMATTER);

		this.payloadTimeTextField.setText(time.toString());
	}

	/**
	 * Same as the payload version, but for the metric date picker and time field.
	 */
	@FXML
	public void onSetMetricTimestampNow() {

		LocalDate localDate = LocalDate.now();
		this.metricDateDatePicker.setValue(localDate);

		LocalTime time = LocalTime.now();
		time.format(TIME_FORMATTER);

		this.metricTimeTextField.setText(time.toString());
	}

	/**
	 * Appends one sample EoN with five payloads to the list: NBIRTH, NDEATH, DBIRTH, DDEATH and
	 * DDATA. Selecting the first entry afterwards picks the sample only when the list was empty
	 * before.
	 */
	@FXML
	public void onSetDemoValues() {

		// create the payload(s)
		SparkplugPayload ddata = SparkplugPayload.with("Livingroom DDATA");

		// Only the DDATA sample gets a timestamp, taken from Date.toString.
		ddata.setTimestamp((new Date()).toString());
		ddata.setUUID(String.valueOf(UUID.randomUUID()));
		ddata.setMessageType(MessageType.DDATA);
		ddata.setMetrics(createDemoMetrics());

		SparkplugPayload nbirth = SparkplugPayload.with("NBIRTH");

		nbirth.setUUID(String.valueOf(UUID.randomUUID()));
		nbirth.setMessageType(MessageType.NBIRTH);
		nbirth.setMetrics(createNBirthMetrics());

		SparkplugPayload ndeath = SparkplugPayload.with("NDEATH");

		ndeath.setUUID(String.valueOf(UUID.randomUUID()));
		ndeath.setMessageType(MessageType.NDEATH);
		ndeath.setMetrics(createNDeathMetrics());

		SparkplugPayload dbirth = SparkplugPayload.with("DBIRTH");

		dbirth.setUUID(String.valueOf(UUID.randomUUID()));
		dbirth.setMessageType(MessageType.DBIRTH);
		dbirth.setMetrics(createDemoMetrics());

		SparkplugPayload ddeath = SparkplugPayload.with("DDEATH");

		ddeath.setUUID(String.valueOf(UUID.randomUUID()));
		// DDEATH gets no metrics here.
		ddeath.setMessageType(MessageType.DDEATH);

		// collect the payload(s)
		ObservableList<SparkplugPayload> payloadList = FXCollections.observableArrayList();

		payloadList.add(nbirth);
		payloadList.add(ndeath);
		payloadList.add(dbirth);
		payloadList.add(ddeath);
		payloadList.add(ddata);

		eonList.add(SparkplugEoN.with("Livingroom EoN Device", "sampleroad", "livingroom", "temperature", payloadList));

		eonListView.getSelectionModel().selectFirst();
	}

	/**
	 * NBIRTH sample metrics: bdSeq as Int64 "0" and the rebirth control as Boolean "false". Values
	 * are kept as text and turned into typed values by valueAsObject when encoded.
	 */
	private ObservableList<SparkplugMetric> createNBirthMetrics() {

		ObservableList<SparkplugMetric> metricsList = FXCollections.observableArrayList();

		SparkplugMetric bdSeqMetric = SparkplugMetric.with("bdSeq", MetricDataType.Int64, "0");
		metricsList.add(bdSeqMetric);

		SparkplugMetric nodeControlMetric = SparkplugMetric.with("Node Control/Rebirth", MetricDataType.Boolean, "false");
		metricsList.add(nodeControlMetric);

		return metricsList;
	}

	/**
	 * NDEATH sample carries only the bdSeq metric.
	 */
	private ObservableList<SparkplugMetric> createNDeathMetrics() {

		ObservableList<SparkplugMetric> metricsList = FXCollections.observableArrayList();

		SparkplugMetric bdSeqMetric = SparkplugMetric.with("bdSeq", MetricDataType.Int64, "0");

		metricsList.add(bdSeqMetric);

		return metricsList;
	}

	/**
	 * Builds a fresh list on every call, so the DDATA and DBIRTH samples do not share metric
	 * objects. The temperature metric carries two String properties; humidity carries none.
	 */
	private ObservableList<SparkplugMetric> createDemoMetrics() {

		SparkplugProperty propertySet1 = SparkplugProperty.with("clientId", PropertyDataType.String, "id1234567889");
		SparkplugProperty propertySet2 = SparkplugProperty.with("location", PropertyDataType.String, "livingroom");

		ObservableList<SparkplugMetric> metricsList = FXCollections.observableArrayList();

		SparkplugMetric metric1 = SparkplugMetric.with("livingroom/temperature", MetricDataType.Float, "21.1");

		metric1.getProperties().add(propertySet1);
		metric1.getProperties().add(propertySet2);

		metricsList.add(metric1);

		SparkplugMetric metric2 = SparkplugMetric.with("livingroom/humidity", MetricDataType.Float, "55.7");

		metricsList.add(metric2);

		return metricsList;
	}

	/**
	 * The topic label is computed from the text fields just filled, so it must come after them.
	 * The payload list shows the EoN's live list. Selecting its first entry makes that payload
	 * current and fills the lower forms in turn.
	 */
	private void updateEoNView(SparkplugEoN eon) {

		if (eon != null) {

			eonNameTextField.setText(eon.getName());
			eonGroupIdTextField.setText(eon.getGroupId());
			eonEdgeNodeIdTextField.setText(eon.getEdgeNodeId());
			eonDeviceIdTextField.setText(eon.getDeviceId());
			eonTopicLabel.setText(getSparkplugTopic());

			payloadListView.setItems(eon.getPayloads());
			payloadListView.getSelectionModel().selectFirst();
			// Keeps the list selection in step when the EoN was made current in code rather than
			// by a click.
			eonListView.getSelectionModel().select(eon);

			updateConnectButtonsState();

			// An EoN with no payloads selects nothing, so the payload and metric forms are reset
			// explicitly.
			if (eon.getPayloads().isEmpty()) {

				initPayloadView();
				initMetricView();
			}
		}
		else {

			initEoNView();
			initPayloadView();
			initMetricView();
		}
	}

	/**
	 * With an EoN, exactly one of connect/disconnect is enabled, depending on its connected flag.
	 * Without one, both are disabled.
	 */
	private void updateConnectButtonsState() {

		SparkplugEoN eon = getCurrentSparkplugEoN();

		if (eon != null) {

			if (eon.isConnected()) {

				deviceConnectButton.setDisable(true);
				deviceDisconnectButton.setDisable(false);
			}
			else {

				deviceConnectButton.setDisable(false);
				deviceDisconnectButton.setDisable(true);
			}
		}
		else {

			deviceConnectButton.setDisable(true);
			deviceDisconnectButton.setDisable(true);
		}
	}

	/**
	 * Clears the EoN form and detaches the payload list. The topic label is rebuilt from the empty
	 * fields, for example "spBv1.0/<GROUP_ID>/DDATA/<EDGE_NODE_ID>" when no payload is current.
	 */
	private void initEoNView() {

		eonNameTextField.setText("");
		eonGroupIdTextField.setText("");
		eonEdgeNodeIdTextField.setText("");
		eonDeviceIdTextField.setText("");
		payloadListView.setItems(null);
		eonTopicLabel.setText(getSparkplugTopic());

		updateConnectButtonsState();
	}

	/**
	 * Pressing Enter stores a field in the current EoN, refreshes the topic label and moves focus
	 * along: name, group, edge node, device, then the editor box.
	 */
	private void attachActionListenersEoNView() {

		eonNameTextField.setOnAction(event -> {
			if (getCurrentSparkplugEoN() != null) {

				getCurrentSparkplugEoN().setName(eonNameTextField.getText());
				eonTopicLabel.setText(getSparkplugTopic());
				eonGroupIdTextField.requestFocus();
			}
		});

		eonGroupIdTextField.setOnAction(event -> {
			if (getCurrentSparkplugEoN() != null) {

				getCurrentSparkplugEoN().setGroupId(eonGroupIdTextField.getText());
				eonTopicLabel.setText(getSparkplugTopic());
				eonEdgeNodeIdTextField.requestFocus();
			}
		});

		eonEdgeNodeIdTextField.setOnAction(event -> {
			if (getCurrentSparkplugEoN() != null) {

				getCurrentSparkplugEoN().setEdgeNodeId(eonEdgeNodeIdTextField.getText());
				eonTopicLabel.setText(getSparkplugTopic());
				eonDeviceIdTextField.requestFocus();
			}
		});

		eonDeviceIdTextField.setOnAction(event -> {
			if (getCurrentSparkplugEoN() != null) {

				getCurrentSparkplugEoN().setDeviceId(eonDeviceIdTextField.getText());
				eonTopicLabel.setText(getSparkplugTopic());
				sparkplugEditorBox.requestFocus();
			}
		});
	}

	/**
	 * Public bulk copy of all four EoN fields. Unlike the Enter handlers, it does not refresh the
	 * topic label.
	 */
	public void applyEoNChanges() {

			if (getCurrentSparkplugEoN() != null) {

				getCurrentSparkplugEoN().setName(eonNameTextField.getText());
			}

			if (getCurrentSparkplugEoN() != null) {

				getCurrentSparkplugEoN().setEdgeNodeId(eonEdgeNodeIdTextField.getText());
			}

			if (getCurrentSparkplugEoN() != null) {

				getCurrentSparkplugEoN().setGroupId(eonGroupIdTextField.getText());
			}

			if (getCurrentSparkplugEoN() != null) {

				getCurrentSparkplugEoN().setDeviceId(eonDeviceIdTextField.getText());
			}
	}

	/**
	 * The metric list is detached first, then set to the payload's live metric list, and its first
	 * entry is selected, which makes that metric current. The date and time fields are not filled
	 * from the payload here.
	 */
	private void updatePayloadView(SparkplugPayload payload) {

		if (payload != null) {

			metricsListView.setItems(null);
			payloadNameTextField.setText(payload.getName());
			payloadDateTimeSetOnPublish.setSelected(payload.isDateTimeOnPublish());
			payloadUuidTextField.setText(payload.getUUID());

			if (payload.getBody() != null) {
				
				// Body bytes are shown as text through PayloadConverterUtil; a null body shows an
				// empty area.
				payloadBodyTextArea.setText(PayloadConverterUtil.getPayloadAsString(payload.getBody()));
			}
			else {
				
				payloadBodyTextArea.setText("");
			}
			
			// Setting the combo value also fires its action handler, which writes the same type
			// back to the current payload and refreshes the topic label.
			payloadMessageTypeComboBox.setValue(payload.getMessageType());

			metricsListView.setItems(payload.getMetrics());
			metricsListView.getSelectionModel().selectFirst();
			eonTopicLabel.setText(getSparkplugTopic());
		}
		else {

			initPayloadView();
		}
	}

	/**
	 * Resets the metric form first, and with it the metric list and property table, then blanks
	 * the payload fields. "Set on publish" goes back to checked, so the manual time entry is
	 * disabled again.
	 */
	private void initPayloadView(){

	  initMetricView();

		payloadNameTextField.setText("");
		payloadDateDatePicker.setValue(null);
		payloadTimeTextField.setText("");
		payloadDateTimeSetOnPublish.setSelected(true);
    payloadUuidTextField.setText("");
    payloadBodyTextArea.setText("");
		eonTopicLabel.setText(getSparkplugTopic());
	}

	private void attachActionListenersPayloadView() {

		// A null current payload resets the payload form. The non-null case is handled in
		// attachChangeListeners.
		currentSparkplugPayloadProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue == null) {

				initPayloadView();
			}
		});

		payloadNameTextField.setOnAction(event -> {
			if (getCurrentSparkplugPayload() != null) {

				getCurrentSparkplugPayload().setName(payloadNameTextField.getText());
				payloadListView.requestFocus();
			}
		});

		payloadDateTimeSetOnPublish.setOnAction(event -> {
			if (getCurrentSparkplugPayload() != null) {

				getCurrentSparkplugPayload().setDateTimeOnPublish(payloadDateTimeSetOnPublish.isSelected());
				payloadListView.requestFocus();
			}
		});

		payloadUuidTextField.setOnAction(event -> {
			if (getCurrentSparkplugPayload() != null) {

				getCurrentSparkplugPayload().setUUID(payloadUuidTextField.getText());
				payloadListView.requestFocus();
			}
		});

		// Fires on both focus gain and focus loss and stores the text as bytes in the platform's
		// default charset.
		payloadBodyTextArea.focusedProperty().addListener((observable, oldValue, newValue) -> {

		  	if (getCurrentSparkplugPayload() != null) {

					getCurrentSparkplugPayload().setBody(payloadBodyTextArea.getText().getBytes());
				}

		});

		// The message type is part of the topic, so the label is rebuilt on each change.
		payloadMessageTypeComboBox.setOnAction(event -> {
			if (getCurrentSparkplugPayload() != null) {

				getCurrentSparkplugPayload().setMessageType(payloadMessageTypeComboBox.getValue());
				eonTopicLabel.setText(getSparkplugTopic());
			}
		});

	}

	/**
	 * Copies the whole payload form into the current payload. The timestamp is the current time in
	 * DATE_TIME_FORMAT when "set on publish" is checked; otherwise it is the time field's text
	 * exactly as typed.
	 */
	private void applyPayloadChanges() {

		if (getCurrentSparkplugPayload() != null) {

			getCurrentSparkplugPayload().setName(payloadNameTextField.getText());
		}

		if (getCurrentSparkplugPayload() != null) {

			if (payloadDateTimeSetOnPublish.isSelected()) {

				getCurrentSparkplugPayload().setTimestamp(DATE_TIME_FORMAT.format(new Date()));
			}
			else {

				getCurrentSparkplugPayload().setTimestamp(payloadTimeTextField.getText());
			}
		}

		if (getCurrentSparkplugPayload() != null) {

			getCurrentSparkplugPayload().setDateTimeOnPublish(payloadDateTimeSetOnPublish.isSelected());
		}

		if (getCurrentSparkplugPayload() != null) {

			getCurrentSparkplugPayload().setUUID(payloadUuidTextField.getText());
		}

		if (getCurrentSparkplugPayload() != null) {

			getCurrentSparkplugPayload().setBody(payloadBodyTextArea.getText().getBytes());
		}

		if (getCurrentSparkplugPayload() != null) {

			getCurrentSparkplugPayload().setMessageType(payloadMessageTypeComboBox.getValue());
			sparkplugEditorBox.requestFocus();
		}
	}

	/**
	 * Fills the metric form from the metric. The property table shows the metric's live property
	 * list, so table edits change the metric directly. getMetaData must not return null.
	 */
	private void updateMetricView(SparkplugMetric metric) {

		if (metric != null) {

			metricNameTextField.setText(metric.getName());
			metricDataTypeComboBox.setValue(metric.getDataType());
			metricValueTextField.setText(metric.getValue());
			metricDateTimeSetOnPublish.setSelected(metric.isDateTimeOnPublish());

			// Alias 0 is shown as an empty field, so an empty field and alias 0 look the same in
			// the form.
			if (metric.getAlias() == 0) {

				metricAliasTextField.setText("");
			}
			else {

				metricAliasTextField.setText(String.valueOf(metric.getAlias()));
			}

			metricIsNullCheckBox.setSelected(metric.isIsNull());
			metricIsHistoricalCheckBox.setSelected(metric.isIsHistorical());
			metricIsTransientCheckBox.setSelected(metric.isIsTransient());
			metricPropertyTableView.setItems(metric.getProperties());
			metricDescriptionTextArea.setText(metric.getMetaData().getDescription());
		}
		else {

			initMetricView();
		}
	}

	/**
	 * Blanks the metric form, and also detaches the metric list and the property table.
	 */
	private void initMetricView() {

		metricNameTextField.setText("");
		metricValueTextField.setText("");
		metricTimeTextField.setText("");
		metricDateTimeSetOnPublish.setSelected(true);
		metricTimeTextField.setText("");
		metricDateDatePicker.setValue(null);
		metricAliasTextField.setText("");
		metricIsNullCheckBox.setSelected(false);
		metricIsHistoricalCheckBox.setSelected(false);
		metricIsTransientCheckBox.setSelected(false);
		metricPropertyTableView.setItems(null);
		metricsListView.setItems(null);
		metricDescriptionTextArea.setText("");
	}

	private void attachActionListenersMetricView() {

		currentSparkplugMetricProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue == null) {

				initMetricView();
			}
		});

		// Attached to the list the metrics view holds during initialize. Emptying that list resets
		// the metric form.
		metricsListView.getItems().addListener((ListChangeListener<SparkplugMetric>) c -> {
			if (c.getList().isEmpty()) {

				initMetricView();
			}
		});

		metricNameTextField.setOnAction(event -> {
			if (getCurrentSparkplugMetric() != null) {

				getCurrentSparkplugMetric().setName(metricNameTextField.getText());
				metricsListView.requestFocus();
			}
		});

		metricValueTextField.setOnAction(event -> {
			if (getCurrentSparkplugMetric() != null) {

				getCurrentSparkplugMetric().setValue(metricValueTextField.getText());
				metricsListView.requestFocus();
			}
		});

		metricTimeTextField.setOnAction(event -> {
			if (getCurrentSparkplugMetric() != null) {

				getCurrentSparkplugMetric().setTimestamp(metricTimeTextField.getText());
				metricsListView.requestFocus();
			}
		});

		// Non-numeric text, such as "abc", makes Long.parseLong throw NumberFormatException, and
		// the alias is left as it was.
		metricAliasTextField.setOnAction(event -> {
			if (getCurrentSparkplugMetric() != null) {

				getCurrentSparkplugMetric().setAlias(Long.parseLong(metricAliasTextField.getText()));
				metricsListView.requestFocus();
			}
		});

		metricDateTimeSetOnPublish.setOnAction(event -> {
			if (getCurrentSparkplugMetric() != null) {

				getCurrentSparkplugMetric().setDateTimeOnPublish(metricDateTimeSetOnPublish.isSelected());
				metricsListView.requestFocus();
			}
		});

		metricIsNullCheckBox.setOnAction(event -> {
			if (getCurrentSparkplugMetric() != null) {

				getCurrentSparkplugMetric().setIsNull(metricIsNullCheckBox.isSelected());
			}
		});

		metricIsHistoricalCheckBox.setOnAction(event -> {
			if (getCurrentSparkplugMetric() != null) {

				getCurrentSparkplugMetric().setIsHistorical(metricIsHistoricalCheckBox.isSelected());
			}
		});

		metricIsTransientCheckBox.setOnAction(event -> {
			if (getCurrentSparkplugMetric() != null) {

				getCurrentSparkplugMetric().setIsTransient(metricIsTransientCheckBox.isSelected());
			}
		});

		// Like the payload type combo, this also fires when updateMetricView sets the value,
		// storing the same type again.
		metricDataTypeComboBox.setOnAction(event -> {
			if (getCurrentSparkplugMetric() != null) {

				getCurrentSparkplugMetric().setDataType(metricDataTypeComboBox.getValue());
			}
		});

		// Unlike the other fields, the description is stored on every text change, including the
		// change made when updateMetricView fills it in.
		metricDescriptionTextArea.textProperty().addListener((observable, oldValue, newValue) -> {
			if (getCurrentSparkplugMetric() != null) {

				getCurrentSparkplugMetric().getMetaData().setDescription(metricDescriptionTextArea.getText());
			}
		});

	}

	/**
	 * Bulk copy of the metric form. The timestamp rule matches applyPayloadChanges. An empty alias
	 * field is skipped, so the metric keeps its current alias; for example, alias 0 shows as empty
	 * and stays 0.
	 */
	private void applyMetricChanges() {

		if (getCurrentSparkplugMetric() != null) {

			getCurrentSparkplugMetric().setName(metricNameTextField.getText());
		}

		if (getCurrentSparkplugMetric() != null) {

			getCurrentSparkplugMetric().setDataType(metricDataTypeComboBox.getValue());
		}

		if (getCurrentSparkplugMetric() != null) {

			getCurrentSparkplugMetric().setValue(metricValueTextField.getText());
		}

		if (getCurrentSparkplugMetric() != null) {

			if (metricDateTimeSetOnPublish.isSelected()) {

				getCurrentSparkplugMetric().setTimestamp(DATE_TIME_FORMAT.format(new Date()));
			}
			else {

				getCurrentSparkplugMetric().setTimestamp(metricTimeTextField.getText());
			}
		}

		if (getCurrentSparkplugMetric() != null) {

			getCurrentSparkplugMetric().setDateTimeOnPublish(metricDateTimeSetOnPublish.isSelected());
		}

		if (getCurrentSparkplugMetric() != null) {

			if (!metricAliasTextField.getText().isEmpty()) {

				getCurrentSparkplugMetric().setAlias(Long.parseLong(metricAliasTextField.getText()));
			}
		}

		if (getCurrentSparkplugMetric() != null) {

			getCurrentSparkplugMetric().setIsNull(metricIsNullCheckBox.isSelected());
		}

		if (getCurrentSparkplugMetric() != null) {

			getCurrentSparkplugMetric().setIsHistorical(metricIsHistoricalCheckBox.isSelected());
		}

		if (getCurrentSparkplugMetric() != null) {

			getCurrentSparkplugMetric().setIsTransient(metricIsTransientCheckBox.isSelected());
		}
	}

	/**
	 * Uses the current payload's message type, or DDATA when no payload is current.
	 */
	private String getSparkplugTopic() {

		MessageType messageType = MessageType.DDATA;

		if (getCurrentSparkplugPayload() != null) {

		  messageType = getCurrentSparkplugPayload().getMessageType();
		}

		return getSparkplugTopic(messageType);
	}

	/**
	 * The public helpers below fix the message type and read group, edge node and device from the
	 * EoN form fields, not from the EoN object.
	 */
	public String getNDeathTopic() {

		return getSparkplugTopic(MessageType.NDEATH);
	}

	public String getNBirthTopic() {

		return getSparkplugTopic(MessageType.NBIRTH);
	}

	public String getDBirthTopic() {

		return getSparkplugTopic(MessageType.DBIRTH);
	}

	public String getDDeathTopic() {

		return getSparkplugTopic(MessageType.DDEATH);
	}

	public String getDCMDTopic() {

		return getSparkplugTopic(MessageType.DCMD);
	}

	public String getNCMDTopic() {

		return getSparkplugTopic(MessageType.NCMD);
	}

	/**
	 * Builds "spBv1.0/group/TYPE/edgeNode[/device]". For example, group "g1", DDATA, edge "e1" and
	 * device "d1" give "spBv1.0/g1/DDATA/e1/d1", while NBIRTH with the same fields gives
	 * "spBv1.0/g1/NBIRTH/e1".
	 */
	private String getSparkplugTopic(MessageType messageType) {

		StringBuilder sb = new StringBuilder();

		sb.append("spBv1.0").append("/");

		// An empty group or edge node id becomes a bracketed marker in the label. A null message
		// type becomes "<MESSAGE_TYPE>".
		if ((eonGroupIdTextField.getText() != null) && !eonGroupIdTextField.getText().isEmpty()) {

			sb.append(eonGroupIdTextField.getText());
		}
		else {

			sb.append("<GROUP_ID>");
		}

		sb.append("/");

		if (messageType != null) {

			sb.append(messageType.toString());
		}
		else {

			sb.append("<MESSAGE_TYPE>");
		}

		sb.append("/");

		if ((eonEdgeNodeIdTextField.getText() != null) && !eonEdgeNodeIdTextField.getText().isEmpty()) {

			sb.append(eonEdgeNodeIdTextField.getText());
		}
		else {

			sb.append("<EDGE_NODE_ID>");
		}

		// node level message types carry no device id
		if (messageType == null || !isMessagetypeEoN(messageType)) {

			// The device id uses isBlank, so whitespace-only text is left out; group and edge node
			// use isEmpty and keep such text.
			if ((eonDeviceIdTextField.getText() != null) && !eonDeviceIdTextField.getText().isBlank()) {

				sb.append("/").append(eonDeviceIdTextField.getText());
			}
		}

		return sb.toString();
	}

	/**
	 * True only for the five node-level types listed. Callers must pass a non-null type, because a
	 * switch on null throws NullPointerException.
	 */
	public boolean isMessagetypeEoN(MessageType messageType) {

		switch (messageType) {

			case NCMD:
				return true;
			case  NDATA:
				return true;
			case NBIRTH:
				return true;
			case NDEATH:
				return true;
			case NRECORD:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Only fills the field. The UUID reaches the payload on Enter or onApply.
	 */
	@FXML
	public void onGeneratePayloadUUID() {

		payloadUuidTextField.setText(UUID.randomUUID().toString());
	}

	/**
	 * createPayload applies the forms first. If the EoN has its own client, the message goes out
	 * only while that client is connected; otherwise the shared client publishes. Both use QoS 1,
	 * not retained. A current EoN is required.
	 */
	@FXML
	public void onSendMessage() throws Exception {

		byte[] payload = createPayload();
		Optional<SimpleMqttFXClient> client = getCurrentSparkplugEoN().getMqttClient();

		if (client.isPresent()) {

  		if (client.get().isBrokerConnected()) {

  			// use the selected device client connection
  			client.get().publish(getSparkplugTopic(), payload, 1, false);
  		}
		}
		else {

			// use the global client connection
			this.mqttClient.publish(getSparkplugTopic(), payload, 1, false);
		}
  }

	/**
	 * Wraps the current time, the converted metrics, the EoN's nextSeqNum value, a new UUID and
	 * the raw body text bytes in a Tahu payload, then encodes it to bytes. Calling onApply first
	 * means unsaved form edits are included.
	 */
	private byte[] createPayload() throws Exception {

	  onApply();

		SparkplugBPayload sparkplugBPayload =
	      new SparkplugBPayload(
	          new Date(),
	          getMetrics(),
	          this.getCurrentSparkplugEoN().nextSeqNum(),
	          SparkplugUtil.get().newUUID(),
	          this.payloadBodyTextArea.getText().getBytes()
	      );

		sparkplugBPayload.setTimestamp(new Date());

		SparkplugBPayloadEncoder encoder = new SparkplugBPayloadEncoder();
		return encoder.getBytes(sparkplugBPayload, false);
	}

  /**
   * Same construction as createPayload but with no body and without applying the forms first.
   */
  private byte[] createDefaultSparkplugPayload() throws Exception {

    SparkplugBPayload payload =
        new SparkplugBPayload(
            new Date(),
            getMetrics(),
            getCurrentSparkplugEoN().nextSeqNum(),
            SparkplugUtil.get().newUUID(),
            null
        );

    payload.setTimestamp(new Date());

    SparkplugBPayloadEncoder encoder = new SparkplugBPayloadEncoder();
    return encoder.getBytes(payload, false);
  }

	/**
	 * Turns each metric of the current payload into a Tahu Metric through the builder. Properties,
	 * the historical and transient flags, and metadata are added only when set, so defaults stay
	 * unset. A current payload is required.
	 */
	private List<Metric> getMetrics() throws SparkplugInvalidTypeException {

		List<Metric> metrics = new ArrayList<>();

		for (SparkplugMetric sparkplugMetric : getCurrentSparkplugPayload().getMetrics()) {

			Metric.MetricBuilder mb =
			    new Metric.MetricBuilder(
			        sparkplugMetric.getName(), sparkplugMetric.getDataType(), sparkplugMetric.valueAsObject());

			if (!sparkplugMetric.getProperties().isEmpty()) {

				mb.properties(sparkplugMetric.createPropertySet());
			}

			if (sparkplugMetric.isIsHistorical() == true) {
				mb.isHistorical(sparkplugMetric.isIsHistorical());
			}

			if (sparkplugMetric.isIsTransient() == true) {
				mb.isTransient(sparkplugMetric.isIsTransient());
			}

			// Metadata is attached only when its description is non-empty; a blank description
			// sends no metadata.
			MetaData metaData = sparkplugMetric.createMetaData();

			if ((metaData.getDescription() != null) && !metaData.getDescription().isEmpty()) {

				mb.metaData(metaData);
			}

			metrics.add(mb.createMetric());
		}

		return metrics;
	}

	/**
	 * Saves every EoN in the list view to the chosen file. The chosen file's parent folder is
	 * remembered, for example "/a/b/eons.json" is stored as "/a/b". IO failures are rethrown
	 * unchecked.
	 */
	@FXML
	public void onSaveEoN() {
		LOGGER.info("onSaveEon()");

		Path initialPath = IOUtil.validatePath(mqttFXAppModel.getLastChoosenDirectory());
		Optional<File> selectedFile =
		    IOUtil.selectSaveLocation(resources.getString("exportassistant.filechooser.title"), sparkplugEditorBox.getScene().getWindow(), initialPath);

		if (selectedFile.isPresent()) {

			String absolutePathStr = selectedFile.get().getAbsolutePath();
			String filePath = absolutePathStr.substring(0, absolutePathStr.lastIndexOf(File.separator));

			mqttFXAppModel.setLastChoosenDirectory(filePath);
		}

		if (selectedFile.isPresent()) {

			try {

				this.appDataExchangeUtil.saveSparkplugEoN(eonListView.getItems(), selectedFile.get(), true);
        LOGGER.info("Save EoNs: " + eonList.size() + " EoNs saved to " + selectedFile.get().getAbsolutePath());
			}
			catch (IOException e) {

				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Loaded EoNs are appended to the existing list, not swapped in, and the first entry is then
	 * selected. The logged count is the size of the whole list after appending.
	 */
	@FXML
	public void onLoadEoNs() {

		Path initialPath = IOUtil.validatePath(mqttFXAppModel.getLastChoosenDirectory());
		Optional<File> selectedFile =
		    IOUtil.selectOpenLocation(resources.getString("exportassistant.filechooser.title"), sparkplugEditorBox.getScene().getWindow(), initialPath);

		if (selectedFile.isPresent()) {

			String absolutePathStr = selectedFile.get().getAbsolutePath();
			String filePath = absolutePathStr.substring(0, absolutePathStr.lastIndexOf(File.separator));

			mqttFXAppModel.setLastChoosenDirectory(filePath);
		}

		if (selectedFile.isPresent()) {

			try {

				this.eonList.addAll(this.appDataExchangeUtil.loadSparkplugEoNs(selectedFile.get()));
				eonListView.getSelectionModel().selectFirst();
				LOGGER.info("Load EoNs: " + eonList.size() + " EoNs loaded from " + selectedFile.get().getAbsolutePath());
			}
			catch (IOException e) {

				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Encodes the current payload, which applies the forms first, decodes it with the decoder
	 * registered under that id, and shows the text in a modal window. Any failure in encoding or
	 * decoding is shown as an error message instead.
	 */
	@FXML
	public void onPayloadPreview() {
		LOGGER.info("onPayloadPreview()");

		String prettyPayload = "no payload yet";

		try {

			prettyPayload = this.addOnRegistry.getPayloadDecoderById("sparkplug_decoder_pretty_format").decode(createPayload());
		}
		catch (Exception e) {

			prettyPayload = "*** DECODING ERROR *** \n\n" + "---------------------------\n\n" + e.getMessage();
			e.printStackTrace();
		}

		HBox hBox = new HBox();
		hBox.setPrefSize(800.0f, 800.0f);

		TextArea payloadPreviewArea = new TextArea();
		HBox.setHgrow(payloadPreviewArea, Priority.ALWAYS);
		payloadPreviewArea.setText(prettyPayload);
		payloadPreviewArea.getStyleClass().add("message-details-payload-textarea");
		hBox.getChildren().add(payloadPreviewArea);

		Scene scene = new Scene(hBox, hBox.getPrefWidth(), hBox.getPrefHeight());

		scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());

		Stage payloadPreviewStage = new Stage();

		payloadPreviewStage.setScene(scene);
		payloadPreviewStage.setTitle(AppResources.RESOURCE_BUNDLE.getString("sparkplug.dialog.title.payloadpreview"));
		payloadPreviewStage.initOwner(this.mqttFXAppModel.getPrimaryStage());
		payloadPreviewStage.initModality(Modality.APPLICATION_MODAL);
		payloadPreviewStage.initStyle(StageStyle.DECORATED);

		// center payloadstage
		Pane root = (Pane) payloadPreviewStage.getScene().getRoot();
		Stage primaryStage = this.mqttFXAppModel.getPrimaryStage();

		// Centers the 800x800 window over the primary stage. For example, a stage at x 100 with
		// width 1200 gives 100 + 600 - 400 = 300.
		double x = primaryStage.getX() + primaryStage.getWidth() / 2.0d - root.getPrefWidth() / 2.0d;
		double y = primaryStage.getY() + primaryStage.getHeight() / 2.0d - root.getPrefHeight() / 2.0d;

		payloadPreviewStage.setX(x);
		payloadPreviewStage.setY(y);

		payloadPreviewStage.show();
	}

	/**
	 * Opens a separate client for the current EoN with the shared profile's address, port,
	 * credentials and TLS flag, a random client id and a clean session. It registers a retained
	 * QoS 1 NDEATH will on the node death topic, connects, publishes a retained NBIRTH, and
	 * subscribes to command topics.
	 */
	@FXML
	public void onConnect() throws Exception {
		LOGGER.info("onConnect()");

		onApply();

		ConnectionProfile profile = new ConnectionProfile();

		profile.setBrokerAddress(this.mqttFXClientModel.getConnectionProfile().getBrokerAddress());
		profile.setBrokerPort(this.mqttFXClientModel.getConnectionProfile().getBrokerPort());

		ConnectionOptions options = new ConnectionOptions();

		options.setClientId(String.valueOf(UUID.randomUUID()));
		options.setCleanSession(true);

		// The will must be set in the options before connect, because MQTT sends the will to the
		// broker in the connect packet.
		options.setLastWillDestination(getNDeathTopic());
		options.setUseLWT(true);
		options.setLwtQos(1);
		options.setLwtRetained(true);

		options.setUseSimpleAuth(this.mqttFXClientModel.getConnectionOptions().isUseSimpleAuth());
		options.setUserName(this.mqttFXClientModel.getConnectionOptions().getUserName());
		options.setPassword(this.mqttFXClientModel.getConnectionOptions().getPassword());

		options.setEnableSSLTLS(this.mqttFXClientModel.getConnectionOptions().isEnableSSLTLS());

		// Set up payload
		SparkplugPayload ndeathPayload = SparkplugPayload.with("NDEATH");

		ndeathPayload.setUUID(String.valueOf(UUID.randomUUID()));
		ndeathPayload.setMessageType(MessageType.NDEATH);

		ObservableList<SparkplugMetric> metricsList = FXCollections.observableArrayList();

		// The same bdSeq metric object goes into both the NDEATH will and the NBIRTH, so both
		// carry one nextBdSeqNum value.
		SparkplugMetric bdSeqMetric = SparkplugMetric.with("bdSeq", MetricDataType.Int64, String.valueOf(getCurrentSparkplugEoN().nextBdSeqNum()));
		metricsList.add(bdSeqMetric);

		ndeathPayload.setMetrics(metricsList);

		options.willPayload(ndeathPayload.getSparkplugBPayload(getCurrentSparkplugEoN().nextSeqNum()));

		profile.setConnectionOptions(options);

		// Set up Client connection for this device
		SimpleMqttFXClient client = SimpleMqttFXClient.of(profile);

		// Connect to the broker
		client.connect();

		// Set up birth payload
		SparkplugPayload nbirthPayload = SparkplugPayload.with("NBIRTH");

		nbirthPayload.setUUID(String.valueOf(UUID.randomUUID()));
		nbirthPayload.setMessageType(MessageType.NBIRTH);

		metricsList = FXCollections.observableArrayList();
		metricsList.add(bdSeqMetric);

		nbirthPayload.setMetrics(metricsList);

		client.publish(getNBirthTopic(), nbirthPayload.getSparkplugBPayload(getCurrentSparkplugEoN().nextSeqNum()), 1, true);

		// The per-EoN client subscribes to DCMD; the shared client subscribes to both DCMD and
		// NCMD.
		client.subscribe(Topic.from(getDCMDTopic()), MqttQos.AT_LEAST_ONCE);
		this.mqttClient.subscribe(Topic.from(getDCMDTopic()), MqttQos.AT_LEAST_ONCE.getCode());
		this.mqttClient.subscribe(Topic.from(getNCMDTopic()), MqttQos.AT_LEAST_ONCE.getCode());

		getCurrentSparkplugEoN().setMqttClient(client);
		// The connected flag comes from the client's state right after connect, and the EoN cell
		// indicator and the buttons follow it.
		getCurrentSparkplugEoN().setConnected(client.isBrokerConnected());
		updateConnectButtonsState();
	}

	/**
	 * Disconnects each EoN that has a client and clears its connected flag. The client reference
	 * stays on the EoN.
	 */
	private void disconnectAll() {

		for (SparkplugEoN eon : eonListView.getItems()) {

			if (eon.getMqttClient().isPresent()) {

				eon.getMqttClient().get().disconnect();
				eon.setConnected(false);
			}
		}
	}

	/**
	 * When the EoN has a client, publishes its own DDEATH payload if it has one (retained, QoS 1),
	 * drops the DCMD subscription, disconnects, and removes the client from the EoN. With no
	 * client it only applies the forms.
	 */
	@FXML
	public void onDisonnect() throws Exception {
		LOGGER.info("onDisconnect()");

		onApply();


		Optional<SimpleMqttFXClient> client = getCurrentSparkplugEoN().getMqttClient();

		if (client.isPresent()) {

			// ddeath data
			Optional<SparkplugPayload> ddeathPayload = getCurrentSparkplugEoN().get(MessageType.DDEATH);

			if (ddeathPayload.isPresent()) {

				client.get().publish(
				    getDDeathTopic(), ddeathPayload.get().getSparkplugBPayload(getCurrentSparkplugEoN().nextSeqNum()), 1, true);
			}

			client.get().unsubscribe(Topic.from(getDCMDTopic()));
			client.get().disconnect();
			getCurrentSparkplugEoN().setMqttClient(null);
			updateConnectButtonsState();
		}
	}


/**
 * Row cell that edits a metric inline with name, data type and value controls and "-"/"+" buttons.
 * The buttons act on the metric shown in the cell.
 */
public class SparkplugMetricListCellOld extends ListCell<SparkplugMetric> {

		private TextField nameTextField;
		private HBox mainBox;
		private TextField valueTextField;
		private Button removeButton;
		private Button addButton;
		private SparkplugMetric mySparkplugMetric;
		private ComboBox<MetricDataType> dataTypeComboBox;

		public SparkplugMetricListCellOld() {
			init();
		}

		private void init() {

			mainBox = new HBox(5);

			nameTextField = new TextField();

			this.dataTypeComboBox = new ComboBox<>(SparkplugUtil.get().getMetricDataTypes());
			this.dataTypeComboBox.setEditable(false);

			this.valueTextField = new TextField();

			removeButton = new Button("-");
			// Reads mySparkplugMetric when clicked, so it removes whatever metric the cell shows
			// at that moment, not the one it showed when built.
			removeButton.setOnAction(event -> SparkplugEditorController.this.removeSparkplugMetric(mySparkplugMetric));
			addButton = new Button("+");
			addButton.setOnAction(event -> SparkplugEditorController.this.addSparkplugMetric());

			mainBox.getChildren().addAll(nameTextField, this.dataTypeComboBox, this.valueTextField, removeButton, addButton);
		}

		public void setSparkplugMetric(SparkplugMetric sparkplugMetric) {
			this.mySparkplugMetric = sparkplugMetric;
			this.nameTextField.setText(sparkplugMetric.getName());
			this.dataTypeComboBox.getSelectionModel().select(sparkplugMetric.getDataType());
			this.valueTextField.setText(sparkplugMetric.getValue());
		}

		/**
		 * Updates that arrive off the FX thread are deferred with Platform.runLater; empty or null
		 * items clear the graphic so reused cells show nothing.
		 */
		@Override
		public void updateItem(SparkplugMetric sparkplugMetric, boolean empty) {
			super.updateItem(sparkplugMetric, empty);

			if (!empty && (sparkplugMetric != null)) {

				if (Platform.isFxApplicationThread()) {

					setSparkplugMetric(sparkplugMetric);
					setGraphic(mainBox);
					setText(null);
				}
				else {

					Platform.runLater(() -> {
						setSparkplugMetric(sparkplugMetric);
						setGraphic(mainBox);
						setText(null);
					});
				}
			}
			else {

				setGraphic(null);
				setText(null);
			}
		}
	}

	/**
	 * Payload list cell: a type icon, the name, and remove/add buttons. Data types get a list
	 * icon, birth and death types a certificate, and any other type a code icon.
	 */
	public class SparkplugPayloadListCell extends ListCell<SparkplugPayload> {

		private final GlyphsFactory gf = FontAwesomeIconFactory.get();
		private Label nameLabel;
		private HBox mainBox;
		private Button removeButton;
		private Button addButton;
		private Label iconLabel;
		private SparkplugPayload sparkplugPayload;

		public SparkplugPayloadListCell() {
			init();
		}

		public void setSparkplugPayload(SparkplugPayload sparkplugPayload) {
			this.sparkplugPayload = sparkplugPayload;
			nameLabel.setText(sparkplugPayload.getName());

			switch (sparkplugPayload.getMessageType()) {

				case NDATA:
					gf.setIcon(iconLabel, FontAwesomeIcon.LIST);
					break;
				case DDATA:
					gf.setIcon(iconLabel, FontAwesomeIcon.LIST);
					break;
				case NBIRTH:
					gf.setIcon(iconLabel, FontAwesomeIcon.CERTIFICATE);
					break;
				case DBIRTH:
					gf.setIcon(iconLabel, FontAwesomeIcon.CERTIFICATE);
					break;
				case NDEATH:
          gf.setIcon(iconLabel, FontAwesomeIcon.CERTIFICATE);
          break;
        case DDEATH:
          gf.setIcon(iconLabel, FontAwesomeIcon.CERTIFICATE);
          break;
				default:
					gf.setIcon(iconLabel, FontAwesomeIcon.CODE);
					break;
			}

			setGraphic(mainBox);
			setText(null);
		}

		private void init() {

			mainBox = new HBox(5);
			nameLabel = new Label();
			removeButton = new Button("-");
			removeButton.getStyleClass().add("button-small");
			// The cell keeps the payload it shows in a field that updateItem refreshes, so the
			// remove button follows cell reuse.
			removeButton.setOnAction(event -> SparkplugEditorController.this.removeSparkplugPayload(sparkplugPayload));
			addButton = new Button("+");
			addButton.getStyleClass().add("button-small");
			addButton.setOnAction(event -> SparkplugEditorController.this.addSparkplugPayload());
			iconLabel = new Label();
			mainBox.getChildren().addAll(iconLabel, nameLabel, removeButton, addButton);
		}

		/**
		 * Same threading rule as the other cells: the view is built at once on the FX thread,
		 * otherwise it is queued.
		 */
		@Override
		public void updateItem(SparkplugPayload sparkplugPayload, boolean empty) {
			super.updateItem(sparkplugPayload, empty);

			if (!empty && (sparkplugPayload != null)) {
				if (Platform.isFxApplicationThread()) {

					setSparkplugPayload(sparkplugPayload);
				}
				else {

					Platform.runLater(() -> {

						setSparkplugPayload(sparkplugPayload);
					});
				}
			}
			else {
				setGraphic(null);
				setText(null);
			}
		}
	}

	/**
	 * Metric list cell with a fixed list icon, the metric name, and remove/add buttons bound to
	 * the metric the cell shows.
	 */
	public class SparkplugMetricListCell extends ListCell<SparkplugMetric> {

		private final GlyphsFactory gf = FontAwesomeIconFactory.get();
		private Label nameLabel;
		private HBox mainBox;
		private Button removeButton;
		private Button addButton;
		private Label iconLabel;
		private SparkplugMetric sparkplugMetric;

		public SparkplugMetricListCell() {
			init();
		}

		public void setSparkplugMetric(SparkplugMetric sparkplugMetric) {
			this.sparkplugMetric = sparkplugMetric;
			nameLabel.setText(sparkplugMetric.getName());

			setGraphic(mainBox);
			setText(null);
		}

		private void init() {

			mainBox = new HBox(5);
			nameLabel = new Label();
			removeButton = new Button("-");
			removeButton.getStyleClass().add("button-small");
			removeButton.setOnAction(event -> SparkplugEditorController.this.removeSparkplugMetric(sparkplugMetric));
			addButton = new Button("+");
			addButton.getStyleClass().add("button-small");
			addButton.setOnAction(event -> SparkplugEditorController.this.addSparkplugMetric());
			iconLabel = new Label();
			gf.setIcon(iconLabel, FontAwesomeIcon.LIST);
			mainBox.getChildren().addAll(iconLabel, nameLabel, removeButton, addButton);
		}

		@Override
		public void updateItem(SparkplugMetric sparkplugMetric, boolean empty) {
			super.updateItem(sparkplugMetric, empty);

			if (!empty && (sparkplugMetric != null)) {

				if (Platform.isFxApplicationThread()) {
					setSparkplugMetric(sparkplugMetric);
				}
				else {

					Platform.runLater(() -> setSparkplugMetric(sparkplugMetric));
				}
			}
			else {

				setGraphic(null);
				setText(null);
			}
		}
	}

	/**
	 * Inline property row with name, data type and value controls, widths capped at 120, 100 and
	 * 120 pixels, plus remove and add buttons.
	 */
	public class SparkplugPropertySetListCell extends ListCell<SparkplugProperty> {

		private TextField nameTextField;
		private ComboBox<PropertyDataType> dataTypeComboBox;
		private TextField valueTextField;
		private HBox mainBox;
		private Button removeButton;
		private Button addButton;
		private SparkplugProperty sparkplugPropertySet;

		public SparkplugPropertySetListCell() {
			init();
		}

		public void setSparkplugPropertySet(SparkplugProperty sparkplugPropertySet) {
			this.sparkplugPropertySet = sparkplugPropertySet;
			this.nameTextField.setText(sparkplugPropertySet.getName());
			this.nameTextField.setMaxWidth(120);
			this.dataTypeComboBox.getSelectionModel().select(sparkplugPropertySet.getDataType());
			this.dataTypeComboBox.setMaxWidth(100);
			this.valueTextField.setText(sparkplugPropertySet.getValue());
			this.valueTextField.setMaxWidth(120);

			setGraphic(mainBox);
			setText(null);
		}

		private void init() {

			mainBox = new HBox(5);
			nameTextField = new TextField();
			this.dataTypeComboBox = new ComboBox<>(SparkplugUtil.get().getPropertyDataTypes());
			this.valueTextField = new TextField();
			removeButton = new Button("-");
			removeButton.getStyleClass().add("button-small");
			removeButton.setOnAction(event -> SparkplugEditorController.this.removeSparkplugProperty(sparkplugPropertySet));
			addButton = new Button("+");
			addButton.getStyleClass().add("button-small");
			// After adding a property, focus moves to this cell's name field.
			addButton.setOnAction(event -> {

				SparkplugEditorController.this.addSparkplugProperty();
				nameTextField.requestFocus();
			});

			mainBox.getChildren().addAll(nameTextField, this.dataTypeComboBox, this.valueTextField, removeButton, addButton);
		}

		@Override
		public void updateItem(SparkplugProperty sparkplugPropertySet, boolean empty) {
			super.updateItem(sparkplugPropertySet, empty);

			if (!empty && (sparkplugPropertySet != null)) {

				if (Platform.isFxApplicationThread()) {
					setSparkplugPropertySet(sparkplugPropertySet);
				}
				else {

					Platform.runLater(() -> setSparkplugPropertySet(sparkplugPropertySet));
				}
			}
			else {

				setGraphic(null);
				setText(null);
			}
		}
	}

	/**
	 * EoN list cell: a connection indicator, the name, and remove/add buttons.
	 */
	public class SparkplugEoNListCell extends ListCell<SparkplugEoN> {

		private Label nameLabel;
		private HBox mainBox;
		private Button removeButton;
		private Button addButton;
		private Indicator connectionStatusIndicator;
		private SparkplugEoN sparkplugEoN;

		public SparkplugEoNListCell() {
			init();
		}

		public void setSparkplugEoN(SparkplugEoN sparkplugEoN) {
			this.sparkplugEoN = sparkplugEoN;
			nameLabel.setText(sparkplugEoN.getName());
			// Binding follows the EoN's connected flag live. When a reused cell binds to another
			// EoN, JavaFX drops the earlier binding.
			this.connectionStatusIndicator.passProperty().bind(sparkplugEoN.connectedProperty());


			setGraphic(mainBox);
			setText(null);
		}

		private void init() {

			mainBox = new HBox(5);
			nameLabel = new Label();

	    this.connectionStatusIndicator = new Indicator();
      // Starts in the fail state and shrinks to a fixed 15x15 size so every row lines up.
      this.connectionStatusIndicator .setResult(Indicator.Result.FAIL);
      double size = 15;
      this.connectionStatusIndicator .setPrefSize(size, size);
      this.connectionStatusIndicator .setMaxSize(size, size);
      this.connectionStatusIndicator .setMinSize(size, size);

      removeButton = new Button("-");
			removeButton.getStyleClass().add("button-small");
			// Removes the EoN this cell currently shows, which resets the forms and selects the
			// first remaining entry.
			removeButton.setOnAction(event -> SparkplugEditorController.this.removeSparkplugEon(sparkplugEoN));
			addButton = new Button("+");
			addButton.getStyleClass().add("button-small");
			addButton.setOnAction(event -> SparkplugEditorController.this.addSparkplugEon());

			mainBox.getChildren().addAll(connectionStatusIndicator, nameLabel, removeButton, addButton);
		}

		@Override
		public void updateItem(SparkplugEoN sparkplugEoN, boolean empty) {
			super.updateItem(sparkplugEoN, empty);

			if (!empty && (sparkplugEoN != null)) {

				if (Platform.isFxApplicationThread()) {

					setSparkplugEoN(sparkplugEoN);
				}
				else {

					Platform.runLater(() -> setSparkplugEoN(sparkplugEoN));
				}
			}
			else {

				setGraphic(null);
				setText(null);
			}
		}
	}
}
