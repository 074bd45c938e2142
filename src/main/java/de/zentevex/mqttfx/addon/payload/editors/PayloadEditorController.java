/*
 * Base controller for payload editor dialogs: the OK and Cancel handlers record which button was
 * pressed and then close the button's window. Subclasses supply the result map and the result
 * string.
 */
package de.zentevex.mqttfx.addon.payload.editors;

import java.util.Map;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

public abstract class PayloadEditorController implements PayloadEditorResultProvider {

	protected Map<String, String> map = FXCollections.observableHashMap();

    @FXML private Button okButton;
    @FXML private Button cancelButton;    
	
    /**
     * Stays null until a button is pressed and keeps its value when the same window is shown
     * again.
     */
    private ButtonType response;
    
    
	@FXML
    public void onCancel() {
    	response = ButtonType.CANCEL;
    	((Stage)cancelButton.getScene().getWindow()).close();
    }

    @FXML
    public void onOk() {
    	response = ButtonType.OK;
    	((Stage)okButton.getScene().getWindow()).close();
    }
    
    @Override
	public ButtonType getResponse() {
		return response;
	}
}
