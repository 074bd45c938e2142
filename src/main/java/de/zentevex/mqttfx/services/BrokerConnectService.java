/*
 * Runs the client's connect call on a JavaFX background worker and reflects the outcome in the
 * shared client model. A success marks the broker as connected, while a cancel or a failure resets
 * the model. On failure, the error text goes into the feedback property for display and into the
 * log. Each run first clears the feedback, so an error from an earlier attempt does not stay
 * visible after a retry.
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

public class BrokerConnectService extends Service<Void> {
    private static final Logger LOGGER = LogManager.getLogger(BrokerConnectService.class);
    private final MqttFXClient mqttFXClient;
    private final MqttFXClientModel mqttClientModel;
    /**
     * Created lazily by feedbackProperty, so callers and the task always go through that method
     * rather than this field.
     */
    private StringProperty feedback;

    public BrokerConnectService(final MqttFXClient mqttFXClient, final MqttFXClientModel mqttClientModel) {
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
        // Service callbacks run on the JavaFX application thread, so UI bindings on the model
        // update there.
        mqttClientModel.setBrokerConnected(Boolean.TRUE);
    }

    @Override
    protected void cancelled() {
        mqttClientModel.reset();
    }

    @Override
    protected void failed() {
        mqttClientModel.reset();
        final String message;
        // When the thrown exception wraps another, the wrapped exception's message is shown
        // instead of the wrapper's.
        if (getException().getCause() != null) {
            message = getException().getCause().getMessage();
        } else {
            message = getException().getMessage();
        }
        setFeedback(message);
        getException().printStackTrace();
        LOGGER.error(message);
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Cleared at the start of every run so that only the current attempt's error can
                // appear.
                setFeedback("");
                mqttFXClient.connect();
                return null;
            }
        };
    }
}
