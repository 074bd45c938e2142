/*
 * Runs a dialog that loads connection profiles from a chosen file and appends them to the
 * application model's profile list. One observable exchange property holds the shared state.
 * Reading a file sets it, and a reset or a failed read clears it. Bindings made in initialize
 * disable the import button and the content box while it is null, and its listener refreshes the
 * count labels whenever a new exchange arrives. Importing adds each profile, counts the additions
 * with a temporary list listener, shows the count in a window-modal alert, then closes and resets
 * the dialog.
 */
package de.zentevex.mqttfx.ui.importprofiles;

import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.exchange.AppDataExchangeUtil;
import de.zentevex.mqttfx.exchange.ConnectionProfilesExchange;
import de.zentevex.mqttfx.exchange.ConnectionProfilesExchangeResult;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.util.IOUtil;

import jakarta.inject.Inject;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImportProfilesAssistantController {

	private static final Logger LOGGER = LogManager.getLogger(ImportProfilesAssistantController.class);

	@FXML
	private ResourceBundle resources;

	@FXML
	private Button resetButton;

	@FXML
	private Button importButton;

	@FXML
	private TextField importFileTextField;

	@FXML
	private Label feedbackMessageLabel;

	@FXML
	private Label connectionProfilesCountLabel;

	@FXML
	private Label connectionProfilesLabel;

	@FXML
	private VBox rootPane;

	@FXML
	private VBox contentBox;

	@Inject
	private MqttFXAppModel mqttFXAppModel;

	@Inject
	private AppDataExchangeUtil appDataExchangeUtil;

	@Inject
	private MqttFXClientModel mqttFXClientModel;

	/**
	 * Created lazily by connectionProfileExchangeProperty(); read and write it only through that
	 * accessor so it is never null when used.
	 */
	private ObjectProperty<ConnectionProfilesExchange> connectionProfileExchangeProperty;

	@FXML
	public void initialize() {

		// Reset is enabled once any path text exists, even before that file has been read.
		resetButton.disableProperty().bind(importFileTextField.textProperty().isEmpty());
		importButton.disableProperty().bind(connectionProfileExchangeProperty().isNull());
		contentBox.disableProperty().bind(connectionProfileExchangeProperty().isNull());

		connectionProfileExchangeProperty().addListener((observable, oldValue, newValue) -> {
			// the exchange is cleared on reset, nothing to show then
			if (newValue != null)
				showValidateImportResults(newValue);
		});
	}

	/**
	 * The listener calls this for every non-null exchange, including an empty one set briefly by
	 * onReadDataFile before it is cleared.
	 */
	private void showValidateImportResults(ConnectionProfilesExchange exchange) {
		connectionProfilesCountLabel.setText("" + exchange.connectionProfilesCount());
		// Only a count above 1 picks the plural text, so both 0 and 1 get the singular text.
		connectionProfilesLabel.setText(
				exchange.connectionProfilesCount() > 1
				? resources.getString("importassistant.profiles.options.ConnectionProfiles")
				: resources.getString("importassistant.profiles.options.ConnectionProfile"));
	}

	@FXML
	public void onCancel() {
		// The window is hidden before the reset, so the fields are already blank the next time the
		// dialog is shown.
		rootPane.getScene().getWindow().hide();
		onReset();
	}

	@FXML
	public void onReset() {
		LOGGER.info("onReset()");
		feedbackMessageLabel.setText("");
		importFileTextField.setText("");
		// Setting null disables the import button and the content box through the bindings; the
		// listener skips null, so the count labels keep their old text.
		setConnectionProfileExchange(null);
	}

	@FXML
	public void onSelectImportPath() {
		LOGGER.info("onSelectImportPath(): Attempt to select datafile to import.");
		Path initialPath = IOUtil.validatePath(mqttFXAppModel.getLastChoosenDirectory());
		Optional<File> selectedFile = IOUtil.selectOpenLocation(resources.getString("importassistant.profiles.filechooser.title"),
				rootPane.getScene().getWindow(), initialPath);
		if (selectedFile.isPresent()) {
			String absolutePath = selectedFile.get().getAbsolutePath();
			// Cuts the path at the last separator to keep the directory: "/home/u/p.json" gives
			// "/home/u". A file directly under "/" gives "".
			String filePath = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));
			mqttFXAppModel.setLastChoosenDirectory(filePath);
			importFileTextField.setText(absolutePath);
			// Reads the file right away, so choosing a file also validates it.
			onReadDataFile();
		} else
			LOGGER.info("onSelectImportPath(): cancelled.");
	}

	@FXML
	public void onReadDataFile() {
		LOGGER.info("onReadDataFile(): Attempt to read datafile: " + importFileTextField.getText());
		try {
			Path importFilePath = Paths.get(importFileTextField.getText());
			ConnectionProfilesExchangeResult result = appDataExchangeUtil.loadConnectionProfile(importFilePath);
			// Set before the emptiness check, so the listener fills in the labels even when the
			// file turns out to have no profiles.
			setConnectionProfileExchange(result.getConnectionProfileExchange());
			if (result.getConnectionProfileExchange().hasConnectionProfiles()) {
				feedbackMessageLabel.setText(resources.getString("importassistant.profiles.feedback.FileLoaded"));
				feedbackMessageLabel.getStyleClass().setAll("feedback-label-success");
			} else {
				feedbackMessageLabel.setText(resources.getString("importassistant.profiles.feedback.FileLoadedButEmpty"));
				feedbackMessageLabel.getStyleClass().setAll("feedback-label");
				// An empty result is cleared so the import button stays disabled.
				setConnectionProfileExchange(null);
			}
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage());
			// An earlier file's exchange must not stay ready for import.
			setConnectionProfileExchange(null);
			feedbackMessageLabel.setText(resources.getString("importassistant.profiles.feedback.FileNotValidImportFile"));
			feedbackMessageLabel.getStyleClass().setAll("feedback-label-fail");
		}
	}

	@FXML
	public void onImport() {
		LOGGER.info("onImport(): Attempt to import ConnectionProfile.");

		// Counts what the list actually reports as added, which may differ from the exchange's
		// profile count. The listener is removed once the profiles are added.
		AddedConnectionProfilesListener addedConnectionProfilesListener = new AddedConnectionProfilesListener();
		// A new listener is made on each import, so the count starts at zero every time.
		mqttFXAppModel.getConnectionProfiles().addListener(addedConnectionProfilesListener);

		getConnectionProfileExchange().getConnectionProfiles().forEach(cp -> {
			mqttFXAppModel.getConnectionProfiles().add(cp);
		});
		// Removed before the alert, so later changes to the list are not counted.
		mqttFXAppModel.getConnectionProfiles().removeListener(addedConnectionProfilesListener);

		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.setHeaderText(resources.getString("importassistant.profiles.feedback.ResultTile"));
		// "%3d" pads the count to three characters, so 2 becomes "  2" before the label text.
		String resultText = String.format("%3d %s", addedConnectionProfilesListener.getAddedSize(),
				addedConnectionProfilesListener.getAddedSize() > 1
				? resources.getString("importassistant.profiles.options.ConnectionProfiles")
				: resources.getString("importassistant.profiles.options.ConnectionProfile"));
		alert.setContentText(resultText);
		alert.initModality(Modality.WINDOW_MODAL);
		alert.initOwner(rootPane.getScene().getWindow());
		alert.showAndWait();
		// Closes the dialog and clears its state once the alert is dismissed.
		onCancel();
	}

	/**
	 * Creates the property on first use; initialize calls this before any handler can run.
	 */
	private ObjectProperty<ConnectionProfilesExchange> connectionProfileExchangeProperty() {
		if (connectionProfileExchangeProperty == null) {
			connectionProfileExchangeProperty = new SimpleObjectProperty<>();
		}
		return connectionProfileExchangeProperty;
	}

	private ConnectionProfilesExchange getConnectionProfileExchange() {
		return connectionProfileExchangeProperty().get();
	}

	private void setConnectionProfileExchange(ConnectionProfilesExchange connectionProfileExchange) {
		connectionProfileExchangeProperty().set(connectionProfileExchange);
	}

	private class AddedConnectionProfilesListener extends AddedListener<ConnectionProfile> implements ListChangeListener<ConnectionProfile> {

		@Override
		public void onChanged(ListChangeListener.Change<? extends ConnectionProfile> c) {
			// Only the first change in the notification is read, because next() is called once.
			if (c != null) {
				c.next();
				if (c.wasAdded()) {
					c.getAddedSubList().stream().forEach(t -> {
						// Null entries in the added sublist are not counted.
						if (t != null)
							getAdded().add(t);
					});
				}
			}
		}
	}

	/**
	 * Keeps the added items in a list that is created on first access, so getAddedSize() returns 0
	 * before anything is added.
	 */
	private abstract class AddedListener<T> {

		private List<T> added;

		public int getAddedSize() {
			return getAdded().size();
		}

		public List<T> getAdded() {
			if (added == null)
				added = new ArrayList<>();
			return added;
		}
	}
}
