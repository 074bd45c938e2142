/*
 * Runs the client's disconnect call on a JavaFX background worker and resets the shared client
 * model whether that call succeeds or fails. On failure the feedback property and the log receive
 * a short error text built from the exception's cause. Each run clears the feedback before
 * disconnecting, so an old error disappears on retry.
 */
package de.zentevex.mqttfx.services;

import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.model.MqttFXClientModel;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BrokerDisconnectService extends Service<Void> {
    private static final Logger LOGGER = LogManager.getLogger(BrokerDisconnectService.class);
    private final MqttFXClient mqttFXClient;
    private final MqttFXClientModel mqttClientModel;
    /**
     * Created lazily by feedbackProperty; all reads and writes go through that method.
     */
    private StringProperty feedback;

    public BrokerDisconnectService(final MqttFXClient mqttFXClient, final MqttFXClientModel mqttClientModel) {
        this.mqttFXClient = mqttFXClient;
        this.mqttClientModel = mqttClientModel;
    }

    public StringProperty feedbackProperty() {
        if (feedback == null) {
            feedback = new SimpleStringProperty();
        }
        return feedback;
    }

    public String getFeedback() {
        return feedbackProperty().get();
    }

    private void setFeedback(final String feedback) {
        feedbackProperty().set(feedback);
    }

    @Override
    protected void succeeded() {
        mqttClientModel.reset();
    }

    @Override
    protected void failed() {
        // The model is reset even on failure, so the UI treats the broker as disconnected either
        // way.
        mqttClientModel.reset();
        // If the cause is an IOException with message "closed", the text becomes "IOException:
        // closed"; without a cause it stays "Error", and the outer exception's own message is not
        // used.
        String message = "Error";
        if (getException().getCause() != null) {
            message = getException().getCause().getClass().getSimpleName() + ": " +
                    getException().getCause().getMessage();
        }
        setFeedback(message);
        LOGGER.error(message);
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Cleared first so that a successful retry leaves no stale error text.
                setFeedback("");
                mqttFXClient.disconnect();
                return null;
            }
        };
    }
}
