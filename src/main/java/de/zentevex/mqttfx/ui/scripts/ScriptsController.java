/*
 * Drives the scripts panel, where the user picks a script action from the client model's list and
 * can run, cancel, edit or reload it. initialize wires the bindings: the panel and console are
 * usable only while a broker is connected, and the console is cleared when the connection drops.
 * Execute and Edit are disabled while a script runs or nothing is selected. A run goes through the
 * inner ScriptExecutionService on a background task, which loads the script with a map of bindings
 * and executes it. Failures are printed to the console through the ConsoleOutputHandler. The
 * service and handler are created in initialize, so every handler depends on initialize having run
 * first.
 */
package de.zentevex.mqttfx.ui.scripts;

import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.utils.FontAwesomeIconFactory;
import de.jensd.shichimifx.utils.Desktop;
import de.jensd.shichimifx.utils.Shell;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.scripts.MqttManager;
import de.zentevex.mqttfx.scripts.Script;
import de.zentevex.mqttfx.scripts.ScriptAction;
import de.zentevex.mqttfx.scripts.ScriptLoader;
import de.zentevex.mqttfx.ui.cells.ScriptCell;
import de.zentevex.mqttfx.ui.controls.OutputConsole;
import de.zentevex.mqttfx.ui.dialogs.Dialogs;
import de.zentevex.mqttfx.util.LogUtils;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanBinding;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class ScriptsController.
 *
 */
public class ScriptsController extends VBox {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LogManager.getLogger(ScriptsController.class);

	/** The Constant ICON_SIZE. */
	private static final String ICON_SIZE = "1.2em";

	/** The log message area. */
	private OutputConsole logMessageArea;

	@FXML
	private ComboBox<ScriptAction> scriptChoiceBox;
	@FXML
	private VBox scriptsBox;
	@FXML
	private Button executeScriptButton;
	@FXML
	private Button editScriptButton;
	@FXML
	private Button clearConsoleButton;
	@FXML
	private ProgressIndicator scriptRunningIndicator;
	@FXML
	private Label feedbackLabel;
	@FXML
	private Button cancelScriptExecutionButton;
	@FXML
	private ResourceBundle resources;
	@FXML
	private StackPane consolePane;
	@FXML
	private Button reloadScriptsButton;
	/**
	 * The mqtt FX client model.
	 */
	@Inject private MqttFXClientModel mqttFXClientModel;

	/** The mqtt FX app model. */
	@Inject private MqttFXAppModel mqttFXAppModel;

	/**
	 * The mqtt manager.
	 */
	@Inject private MqttManager mqttManager;

	/**
	 * The mqtt FX client.
	 */
	@Inject private MqttFXClient mqttClient;

	/**
	 * The mqtt FX client scriptLoader.
	 */
	@Inject private ScriptLoader scriptLoader;

	/** The console handler. */
	private ConsoleOutputHandler consoleHandler;

	/** The script execution service. */
	private ScriptExecutionService scriptExecutionService;

	/**
	 * Initialize the application and display the controls.
	 */
	@FXML
	public void initialize() {
		GlyphsFactory gf = FontAwesomeIconFactory.get();
		gf.setIcon(reloadScriptsButton, FontAwesomeIcon.REPEAT, ICON_SIZE, ContentDisplay.TOP);
		// Clearing the text leaves only the icon on the reload button.
		reloadScriptsButton.setText("");

		// The console is built with the app model's scripting-console character limit and is
		// read-only, so only script output and error messages fill it.
		logMessageArea = new OutputConsole(MqttFXAppModel.SCRIPTING_CONSOLE_MAX_CHARS);
		logMessageArea.setEditable(false);
		consolePane.getChildren().add(logMessageArea);

		// Together with the next listener, this clears old output on either a lost connection or a
		// normal disconnect.
		mqttFXClientModel.brokerConnectionLostProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				onClearConsole();
			}
		});
		mqttFXClientModel.brokerConnectedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				onClearConsole();
			}
		});
		// While disconnected, the whole script controls box is disabled and the console below is
		// hidden.
		scriptsBox.disableProperty().bind(mqttFXClientModel.brokerConnectedProperty().not());
		logMessageArea.clear();
		gf.setIcon(clearConsoleButton, FontAwesomeIcon.TRASH_ALT, "2em", ContentDisplay.TOP);
		// The trash button is shown only while the console holds text.
		clearConsoleButton.visibleProperty().bind(logMessageArea.textProperty().isEmpty().not());

		scriptExecutionService = new ScriptExecutionService();
		logMessageArea.visibleProperty().bind(mqttFXClientModel.brokerConnectedProperty());
		scriptChoiceBox.setItems(mqttFXClientModel.getScriptActions());
		scriptChoiceBox.setButtonCell(new ScriptCell());
		scriptChoiceBox.setCellFactory((ListView<ScriptAction> list) -> new ScriptCell());
		// Each change to the script list, such as a reload, selects its first entry again.
		mqttFXClientModel.getScriptActions()
				.addListener((InvalidationListener) observable -> scriptChoiceBox.getSelectionModel().selectFirst());
		// This is true while a script runs or when no script is selected, so it blocks both
		// Execute and Edit in either case.
		BooleanBinding scriptRunning = scriptExecutionService.runningProperty()
				.or(scriptChoiceBox.getSelectionModel().selectedItemProperty().isNull());
		executeScriptButton.disableProperty().bind(scriptRunning);
		editScriptButton.disableProperty().bind(scriptRunning);
		cancelScriptExecutionButton.visibleProperty().bind(scriptExecutionService.runningProperty());
		// Locking the combo box during a run keeps the shown selection equal to the action the
		// task is executing.
		scriptChoiceBox.disableProperty().bind(scriptExecutionService.runningProperty());
		scriptRunningIndicator.visibleProperty().bind(scriptExecutionService.runningProperty());
		// Task messages from updateMessage are copied to the feedback label on the FX thread.
		scriptExecutionService.messageProperty()
				.addListener((observable, oldValue, newValue) -> feedbackLabel.setText(newValue));
		// Any change in the disconnect service's running state, whether it starts or finishes,
		// cancels a script that is still running.
		mqttClient.getBrokerDisconnectService().runningProperty()
				.addListener(observable -> onCancelExecution());
		// This is created last, with System.out as the handler's second stream. Script runs pass
		// it as "output", and failed() prints to it.
		consoleHandler = new ConsoleOutputHandler(logMessageArea);
	}

	/**
	 * Reload scripts from the local folder and display them in the choice box.
	 */
	@FXML
	public void onReloadScriptsFromFolder() {
		LOGGER.info("Reloading scripts from folder.");
		// Reloading changes the model's list, which triggers the listener that selects the first
		// entry.
		mqttFXClientModel.loadScriptActions();
		onClearConsole();
	}

	/**
	 * Clear the log text area.
	 */
	@FXML
	public void onClearConsole() {
		LOGGER.info("Clear console.");
		feedbackLabel.setText("");
		logMessageArea.clear();
	}

	/**
	 * Execute the selected scripts.
	 */
	@FXML
	public void onExecute() {
		LOGGER.info("Executing script: " + scriptChoiceBox.getSelectionModel().getSelectedItem());
		// The console is cleared first, so it shows only this run's output.
		onClearConsole();
		scriptExecutionService.setScriptAction(scriptChoiceBox.getSelectionModel().getSelectedItem());
		// restart is used rather than start because Service.start only works in the READY state.
		// restart cancels any current task, resets the service and starts it again.
		scriptExecutionService.restart();
	}

	/**
	 * On cancel execution.
	 */
	@FXML
	void onCancelExecution() {
		LOGGER.info("Cancel script excution.");
		// After cancellation, cancelled() clears the feedback label.
		scriptExecutionService.cancel();
	}

	/**
	 * Open the selected script with the default editor or the configured custom editor.
	 */
	@FXML
	public void onEdit() {
		LOGGER.info("Edit script.");
		ScriptAction action = scriptChoiceBox.getSelectionModel().getSelectedItem();
		Path script = action.getScriptPath();
		// A script action without a path is ignored without any message.
		if (script != null) {
			if (script.toFile().exists()) {
				// A custom editor command, when configured, is run through Shell with the script's
				// absolute path. Otherwise the platform's default editor is used.
				if (mqttFXAppModel.isUseCustomScriptEditor()) {
					try {
						LOGGER.info(String.format("Attempt to edit: %s with custom editor command: %s",
								script.toFile(), mqttFXAppModel.getCustomScriptEditorCommand()));
						Shell.execute(Shell.prepareOpenFileLine(mqttFXAppModel.getCustomScriptEditorCommand(),
								script.toFile().getAbsolutePath()));
					} catch (IOException ex) {
						LOGGER.error("File doesn't exist", ex.getMessage());
						Dialogs.showException(ex);
					}
				} else {
					LOGGER.info("Attempt to edit with default editor: " + script.toFile());
					Desktop.edit(script.toFile().getAbsolutePath());
				}
			} else {
				LOGGER.error("File doesn't exist: " + script.toFile());
			}
		}
	}

	/**
	 * The Class ScriptExecutionService.
	 */
	private class ScriptExecutionService extends Service<ScriptAction> {

		/** The script action. */
		private ScriptAction scriptAction;

		/**
		 * Sets the script action.
		 *
		 * @param scriptAction the new script action
		 */
		public void setScriptAction(ScriptAction scriptAction) {
			// This is set on the FX thread just before restart. The task reads it when it runs, so
			// the action used is the one selected at the moment Execute was pressed.
			this.scriptAction = scriptAction;
		}

		/* (non-Javadoc)
		 * @see javafx.concurrent.Service#succeeded() */
		@Override
		protected void succeeded() {
			// This clears the "end" message that the task set just before it returned.
			feedbackLabel.setText("");
		}

		/* (non-Javadoc)
		 * @see javafx.concurrent.Service#failed() */
		@Override
		protected void failed() {
			// Example: a message "boom" with cause IOException("x") gives "boom", a line break,
			// then " IOException: x". Without a cause the text is "Error: boom".
			String message = "Error: " + getException().getMessage();
			if (getException().getCause() != null) {
				message = String.format("%s%n %s: %s", getException().getMessage(),
						getException().getCause().getClass().getSimpleName(),
						getException().getCause().getMessage());
			}
			// The full stack trace goes only to the log. The console gets only the short message.
			LOGGER.error(LogUtils.stacktrace2String(getException()));
			consoleHandler.print(message);
			// The label shows a generic localized error, while the details stay in the console.
			feedbackLabel.setText(resources.getString("scripts.message.ErrorExecutingScript"));
		}

		/* (non-Javadoc)
		 * @see javafx.concurrent.Service#cancelled() */
		@Override
		protected void cancelled() {
			feedbackLabel.setText("");
		}

		/* (non-Javadoc)
		 * @see javafx.concurrent.Service#createTask() */
		@Override
		protected Task<ScriptAction> createTask() {
			// Service needs a new Task for each run, so every restart builds one here.
			return new Task<ScriptAction>() {

				@Override
				protected ScriptAction call() throws Exception {
					// A missing action or a dropped connection fails the task, so failed() reports
					// it in the console and the label.
					if (scriptAction == null || !mqttFXClientModel.isBrokerConnected()) {
						throw new IllegalStateException(resources.getString("scripts.message.ErrorExecutingScript"));
					}
					updateMessage(resources.getString("scripts.message.ExecutingScriptStart")); // $NON-NLS-1$
					final Map<String, Object> bindings = new HashMap<String, Object>();
					bindings.put("logger", LOGGER);
					bindings.put("mqttManager", mqttManager);
					bindings.put("action", scriptAction);
					// The same action is bound under both "action" and "script", so a script can
					// use either name.
					bindings.put("script", scriptAction);
					bindings.put("output", consoleHandler);
					// The script is loaded again on every run, so changes made to its file take
					// effect on the next execution.
					Script script = scriptLoader.load(scriptAction.getScriptPath(), bindings);
					// The returned action becomes the service's value; this class does not read
					// it.
					ScriptAction result = script.execute(scriptAction);
					updateMessage(resources.getString("scripts.message.ExecutingScriptEnd")); // $NON-NLS-1$
					return result;
				}
			};
		}
	}
}
