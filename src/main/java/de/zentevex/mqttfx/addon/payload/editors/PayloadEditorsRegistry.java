/*
 * Loads payload editor addons from the addon directory through a class loader that covers every
 * file there, keeps them in a list sorted by index, and shows each one in a modal dialog.
 * Name-keyed maps of editors, of their FXML views and of their dialogs are built from that list on
 * first use and reused afterwards. showEditor opens the named dialog, waits until it closes, and
 * turns an OK answer from the view's controller into a map that holds the editor's result string
 * under json and its target topic under topic.
 */
package de.zentevex.mqttfx.addon.payload.editors;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.jensd.addon.AddOnRegistryServiceLoader;
import de.zentevex.mqttfx.addon.payload.AddonManager;
import de.zentevex.mqttfx.addon.payload.utils.FxmlView;
import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.ui.theme.ThemeManager;

import jakarta.inject.Singleton;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
public class PayloadEditorsRegistry {

	private static final Logger LOGGER = LogManager.getLogger(PayloadEditorsRegistry.class);
	
	/**
	 * The three maps below are filled from this list only when they are first read, so editors
	 * added to the list later never appear in them.
	 */
	private ObservableList<PayloadEditor> payloadEditors;
	private Map<String, PayloadEditor> payloadEditorsMap;
	private Map<String, FxmlView> payloadEditorViewsMap;
	private Map<String, Stage> dialogs;
	
	public PayloadEditorsRegistry() {
		init();
	}
	
	private void init() {		
		System.setProperty("de.jensd.addon.lookupPath", AddonManager.get().getAddonLookupPath());

		// Each file in the directory becomes one URL, so two jars give a loader that searches
		// both, with the system class loader as its parent.
		List<File> jars = Arrays.asList(new File(AddonManager.get().getAddonLookupPath()).listFiles());		
		URL[] urls = new URL[jars.size()];
		for(int i=0; i<jars.size(); i++) { 
            try {
				urls[i]=jars.get(i).toURI().toURL();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
		URLClassLoader addonClassLoader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
		// Once installed, classes in the addon files can be loaded through the current thread's
		// context class loader.
		Thread.currentThread().setContextClassLoader(addonClassLoader);
		
		AddOnRegistryServiceLoader extensionRegistry = new AddOnRegistryServiceLoader();

		LOGGER.info("Searching for e.zentevex.mqttfx.addon.payload.editors.PayloadEditor implementations");
		List<PayloadEditor> editors = extensionRegistry.getAddOns(PayloadEditor.class);		
		
		getPayloadEditors().addAll(editors);
		LOGGER.info("Added " + editors.size() + " payload editors");
	}

	private Map<String, PayloadEditor> getPayloadEditorsMap() {
		if (payloadEditorsMap == null) {
			payloadEditorsMap = FXCollections.observableHashMap();
			// Keys are editor names; when two editors share a name, the later one in index order
			// replaces the earlier.
			getPayloadEditors().forEach(editor -> payloadEditorsMap.put(editor.getName(), editor));
		}
		return payloadEditorsMap;
	}	
	
	public Map<String, FxmlView> getPayloadEditorViewsMap() {
		if (payloadEditorViewsMap == null) {
			payloadEditorViewsMap = FXCollections.observableHashMap();
			// Every editor must also be an FxmlView, or this cast throws ClassCastException.
			getPayloadEditors().forEach(editor -> payloadEditorViewsMap.put(editor.getName(), (FxmlView) editor));
		}
		return payloadEditorViewsMap;
	}
	
	public Map<String, Stage> getDialogs() {
		if (dialogs == null) {
			dialogs = FXCollections.observableHashMap();
			// Builds one Stage per editor, so the first call must run on the JavaFX application
			// thread; later calls reuse these Stages and their views.
			getPayloadEditors().forEach(editor -> dialogs.put(editor.getName(), getDialog(editor.getName())));
		}
		return dialogs;
	}
	

	public ObservableList<PayloadEditor> getPayloadEditors() {
		if (payloadEditors == null) {
			payloadEditors = FXCollections.observableArrayList();
		}
		// The list is sorted again on every call; List.sort is stable, so editors with equal
		// indexes keep the order they were added in.
		payloadEditors.sort(Comparator.comparingInt(PayloadEditor::getIndex));
		return payloadEditors;
	}
		
	public ObservableList<String> getPayloadEditorNames() {		
		// Returns a new list of names in index order; changing it leaves the registry unchanged.
		return FXCollections.observableArrayList(getPayloadEditors().stream().map(payloadEditor -> payloadEditor.getName()).collect(Collectors.toList()));
	}
	
	private Stage getDialog(String payloadEditorName) {
        Stage dialog = createDialog();
		FxmlView view = getPayloadEditorViewsMap().get(payloadEditorName);
		if (null != view) {
			Pane pane = (Pane) view.getView();
	        // The scene takes the pane's preferred width and height; an editor with no view gets a
	        // dialog that has no scene.
	        Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight()); 
	        scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
	        dialog.setScene(scene);
		}

        return dialog;
	}
	
	private Stage createDialog() {
        Stage stage = new Stage();
        stage.setTitle(AppResources.RESOURCE_BUNDLE.getString("publish.custom.payload.editor.window.title"));
        // The modality must be set before the stage is first shown; it blocks input to every other
        // window of the application while the dialog is open.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initStyle(StageStyle.DECORATED);
        
        // Closing with the window button closes the window and marks it, so showEditor yields no
        // result for it.
        stage.setOnCloseRequest((WindowEvent we) -> {
            stage.setUserData(ButtonType.CLOSE);
		});
      
        
        return stage;
	}

	public Optional<Map<String, String>> showEditor(String payloadEditorName) throws JsonProcessingException {
		Stage dialog = getDialogs().get(payloadEditorName);
		// Clears any close mark left from an earlier showing, so only a window close during this
		// showing counts. The name must belong to a loaded editor, or the dialog is null and this
		// line throws NullPointerException.
		dialog.setUserData(null);
		dialog.showAndWait();
		// Stage.close, as called by the OK and Cancel handlers, does not fire the close-request
		// handler, so pressing OK leaves the user data null and produces a result.
		PayloadEditorResultProvider controller = (PayloadEditorResultProvider) getPayloadEditorViewsMap().get(payloadEditorName).getController();
		Map<String, String> result = null;
		// Only OK yields a result; Cancel, a window close, or a null response yields an empty
		// Optional. The controller keeps its last response, so a window close is told by the mark.
		if (controller.getResponse() == ButtonType.OK && dialog.getUserData() == null) {
			result = compileResult(payloadEditorName, controller);
		}   		
		
		return Optional.ofNullable(result);
	}
	
	public Map<String, String> compileResult(String payloadEditorName, PayloadEditorResultProvider payloadEditorController) {
		Map<String, String> result = FXCollections.observableHashMap();
		result.put("json", payloadEditorController.getResultsString());
		// The topic comes from the editor registered under this name; a name with no editor makes
		// this line throw NullPointerException.
		result.put("topic", getPayloadEditorsMap().get(payloadEditorName).getTargetTopicName());		
		return result;
	}
}
