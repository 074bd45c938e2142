/*
 * Drives a modal trial dialog. A caller loads the view, calls configure or configureWarning to
 * fill in the texts and toggle which flows and buttons take part in layout, shows the window, and
 * reads getChoice after it closes. Each button handler records its Choice and hides the window.
 * Both configure methods reset the choice to QUIT first, so a window closed without a button press
 * reports QUIT.
 */
package de.zentevex.mqttfx.ui.trial;

import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

/**
 * Controller for the demo-session dialog.
 * <p>
 * Hosts a small row of N pills with a caption showing the remaining
 * sessions. The first {@code remaining} pills are styled as free, the
 * others as used. The <em>warning</em> configuration omits the "Start Trial"
 * button so the user cannot back into starting a session from inside the
 * warning.
 */
public class DemoSessionDialogController {

    public enum Mode {
        START,
        EXPIRED,
        EXHAUSTED
    }

    public enum Choice {
        TRY,
        REQUEST_TRIAL,
        ENTER_LICENSE,
        QUIT
    }

    /**
     * Radius of each session circle built in buildPills.
     */
    private static final double PILL_RADIUS = 9.0;

    @FXML
    private ResourceBundle resources;

    @FXML
    private Label headerLabel;
    @FXML
    private TextFlow introFlow;
    @FXML
    private TextFlow sessionsFlow;
    @FXML
    private Text sessionsBold;
    @FXML
    private Text sessionsText;
    @FXML
    private TextFlow messageFlow;
    @FXML
    private Text messagePre;
    @FXML
    private Text messageBold;
    @FXML
    private Text messagePost;
    @FXML
    private TextFlow fairPlayFlow;
    @FXML
    private Text fairPlayText;
    
    @FXML
    private HBox pillsBox;
    @FXML
    private Label pillsCaptionLabel;
    @FXML
    private TextFlow footerFlow;
    @FXML
    private Button tryButton;
    @FXML
    private Button requestTrialButton;
    @FXML
    private Button enterLicenseButton;
    @FXML
    private Button quitButton;

    /**
     * Result reported to the caller. It starts as QUIT so that an unanswered dialog counts as
     * quitting.
     */
    private Choice choice = Choice.QUIT;

    /**
     * Configure the dialog for a session start, an expired session or
     * exhausted sessions.
     * <p>
     * Body bullets come from the message bundle
     * ({@code trial.start.message} for the session duration,
     * {@code trial.start.message.sessions} for the remaining-session count)
     * so localization stays consistent.
     */
    public void configure(Mode mode, int remaining, int max, long sessionMinutes) {
        // Reset before configuring so that a reused controller does not report the previous
        // dialog's answer.
        choice = Choice.QUIT;

        switch (mode) {
        	
        case START:     
                headerLabel.setText(resources.getString("trial.start.header"));
    			// The sessions format receives remaining, then max; with 2 of 5 left, its
    			// placeholders are filled with (2, 5). The duration format receives only the
    			// minutes.
    			sessionsBold.setText(String.format(resources.getString("trial.start.message.sessions"), remaining, max));
                sessionsText.setText(String.format(resources.getString("trial.start.message"), sessionMinutes));
    			fairPlayText.setText(resources.getString("trial.start.fairplay"));
        		break;
        	
            case EXPIRED:    
                headerLabel.setText(resources.getString("trial.expired.header"));
                // With sessions still left, the call to action comes first and the remaining count
                // follows. With none left, a plain explanation comes before it and nothing
                // follows.
                if(remaining > 0) {
                	setMessage("", resources.getString("trial.expired.cta"), String.format(resources.getString("trial.expired.message.remaining"), remaining, max));
                } else {
                	setMessage(resources.getString("trial.expired.message"), resources.getString("trial.expired.cta"), "");
                }
                break;
            
            case EXHAUSTED:  
                headerLabel.setText(resources.getString("trial.exhausted.header"));
                // Exhausted sessions reuse the expired call-to-action text, and only max is
                // formatted into the message.
                setMessage(String.format(resources.getString("trial.exhausted.message"), max), resources.getString("trial.expired.cta"), "");
                break;
        }

        // Only START offers the Try button. Every other mode shows the message flow and pill
        // caption instead of the intro, sessions, fair-play and footer flows.
        boolean canTry = mode == Mode.START;
        
        introFlow.setVisible(canTry);
        // setManaged follows setVisible so that hidden nodes also give up their layout space.
        introFlow.setManaged(canTry);
        messageFlow.setVisible(!canTry);
        messageFlow.setManaged(!canTry);
        fairPlayFlow.setVisible(canTry);
        fairPlayFlow.setManaged(canTry);
        sessionsFlow.setVisible(canTry);
        sessionsFlow.setManaged(canTry);
        pillsCaptionLabel.setVisible(!canTry);
        pillsCaptionLabel.setManaged(!canTry);
        footerFlow.setVisible(canTry);
        footerFlow.setManaged(canTry);
        
        tryButton.setVisible(canTry);
        tryButton.setManaged(canTry);
        tryButton.setDefaultButton(canTry);

        // When Try is hidden, Request Trial becomes the default button instead.
        requestTrialButton.setDefaultButton(!canTry);

        // The quit label is set again in every mode because configureWarning changes its text.
        quitButton.setText(resources.getString("trial.start.button.quit"));
        enterLicenseButton.setVisible(true);	// in any case
        enterLicenseButton.setManaged(true);

        buildPills(remaining, max);
    }

    /**
     * Configure the dialog for a warning about the remaining session time.
     * There is no "Start Trial" button here and the "Enter License..."
     * action is hidden as well.
     */
    public void configureWarning(int remaining, int max, long minutesLeft) {
        choice = Choice.QUIT;

        headerLabel.setText(resources.getString("trial.warning.header"));
        
        // The minutes left go in the bold part. The pre text is empty, so the sentence starts with
        // the bold figure.
        setMessage("", String.format(resources.getString("trial.warning.message.bold"), minutesLeft), resources.getString("trial.warning.message"));

        introFlow.setVisible(false);
        introFlow.setManaged(false);
        
        messageFlow.setVisible(true);
        messageFlow.setManaged(true);
        
        fairPlayFlow.setVisible(false);
        fairPlayFlow.setManaged(false);
        
        sessionsFlow.setVisible(false);
        sessionsFlow.setManaged(false);
        
        pillsCaptionLabel.setVisible(true);
        pillsCaptionLabel.setManaged(true);
        
        footerFlow.setVisible(false);
        footerFlow.setManaged(false);

        tryButton.setVisible(false);
        tryButton.setManaged(false);
        tryButton.setDefaultButton(false);

        enterLicenseButton.setVisible(false);
        enterLicenseButton.setManaged(false);
        

        requestTrialButton.setDefaultButton(true);
        // Only the label changes; pressing this button still closes with Choice QUIT.
        quitButton.setText(resources.getString("trial.warning.button.continue"));

        buildPills(remaining, max);
    }

    private void setMessage(String pre, String bold, String post) {
    	messagePre.setText(pre);
    	messageBold.setText(bold);
    	messagePost.setText(post);
    }

    /**
     * Clears the row first so that repeated configure calls do not stack circles. Example:
     * remaining 2 and max 5 give five circles, the first two free and the last three used. Max 0
     * gives no circles, and remaining above max marks all of them free.
     */
    private void buildPills(int remaining, int max) {
        pillsBox.getChildren().clear();
        for (int i = 0; i < max; i++) {
            Circle pill = new Circle(PILL_RADIUS);
            pill.getStyleClass().addAll(
                    "demo-session-pill",
                    i < remaining
                            ? "demo-session-pill-free"
                            : "demo-session-pill-used");
            pillsBox.getChildren().add(pill);
        }
        // The caption is formatted with remaining, then max, as in the sessions text.
        pillsCaptionLabel.setText(String.format(resources.getString("trial.dialog.sessions.left"), remaining, max));
    }

    public Choice getChoice() {
        return choice;
    }

    @FXML
    public void onTry() {
        closeWith(Choice.TRY);
    }
    
    @FXML
    public void onRequestTrial() {
        closeWith(Choice.REQUEST_TRIAL);
    }
  
    @FXML
    public void onEnterLicense() {
        closeWith(Choice.ENTER_LICENSE);
    }
    
    @FXML
    public void onQuit() {
        closeWith(Choice.QUIT);
    }
    
    /**
     * The window is reached through quitButton, so this works whichever button fired. Hiding the
     * stage lets a caller blocked in showAndWait resume and read the choice.
     */
    private void closeWith(Choice chosen) {
        choice = chosen;
        ((Stage) quitButton.getScene().getWindow()).hide();
    }
}
