/*
 * Connects the program over MQTT 5 to a local broker once for all tests, then works the Publish
 * view and checks the results with separate HiveMQ client subscribers. The static fields hold the
 * broker, context, model, profile and view that every test shares, so topics and clipboard entries
 * from one test stay visible to the others, and mine filters the history and table down to this
 * file's "p/" topics. Dialogs opened by actions are answered from the test thread by polling the
 * open windows: answer runs the action through runLater and waits for a shown DialogPane.
 * Clipboard buttons are found within a list cell's graphic by their text or by their position.
 */
package de.zentevex.mqttfx.ui.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PayloadFormatIndicator;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import de.zentevex.mqttfx.addon.payload.editors.PayloadEditor;
import de.zentevex.mqttfx.addon.payload.editors.PayloadEditorResultProvider;
import de.zentevex.mqttfx.addon.payload.editors.PayloadEditorsRegistry;
import de.zentevex.mqttfx.addon.payload.utils.FxmlView;
import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.configuration.ConfigurationManager;
import de.zentevex.mqttfx.configuration.ConnectionProfile;
import de.zentevex.mqttfx.configuration.ProfileType;
import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Mqtt5UserProperty;
import de.zentevex.mqttfx.entities.PublishedMessage;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.testutil.Fx;
import de.zentevex.mqttfx.testutil.Mosquitto;
import de.zentevex.mqttfx.trial.DemoSessions;
import de.zentevex.mqttfx.trial.TrialSession;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.stage.Window;

/**
 * The Publish tab of an MQTT 5 connection: what it publishes reaches a subscriber with its QoS,
 * retained flag and MQTT 5 properties, and fills the topic history and the published-messages
 * table; the messages clipboard keeps its messages in the saved profile; a payload editor gives a
 * result only when closed with OK.
 */
class PublishControllerTest {

    /**
     * The broker is started in connect and closed in stop, so all tests share one broker.
     */
    private static Mosquitto broker;
    private static AppContext context;
    private static MqttFXClientModel model;
    private static ConnectionProfile profile;
    private static Publish publish;
    private static Parent view;

    @BeforeAll
    static void connect() throws Exception {
        Fx.freshHome();
        Fx.start();
        broker = Mosquitto.start();
        context = new AppContext();
        MqttFXAppModel appModel = context.get(MqttFXAppModel.class);
        MqttFXClient client = context.get(MqttFXClient.class);
        model = context.get(MqttFXClientModel.class);
        Fx.call(() -> {
            appModel.loadConfiguration();
            // The trial session is armed with the demo-session consumer and two empty callbacks
            // before the first connection.
            context.get(TrialSession.class).arm(context.get(DemoSessions.class)::consumeOne, () -> { }, () -> { });
            profile = appModel.getConnectionProfiles().get(0);
            profile.setBrokerAddress("127.0.0.1");
            profile.setBrokerPort(String.valueOf(broker.port()));
            // "Use default" is turned off, because otherwise the fixed 5.0 below would not be
            // taken.
            profile.getConnectionOptions().setMqttVersionUseDefault(false);
            profile.getConnectionOptions().setMqttVersion("5.0");
            model.setConnectionProfile(profile);
            // The connection is started through the program's own broker-connect service, and the
            // wait below then polls until the model reports it connected.
            client.getBrokerConnectService().restart();
            return null;
        });
        Fx.waitFor(15, () -> model.isBrokerConnected());
        view = Fx.call(() -> {
            publish = context.get(Publish.class);
            Parent root = publish.getView();
            // A Scene is needed for CSS; applyCss and layout then create the controls' skins, so
            // that later lookups find nodes inside them.
            new Scene(root, 1200, 800);
            root.applyCss();
            root.layout();
            return root;
        });
    }

    @AfterAll
    static void stop() {
        // The broker is closed once, after the last test in this class.
        broker.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    void publishReachesAnMqtt5SubscriberAndFillsHistoryAndTable() throws Exception {
        Mqtt5BlockingClient watcher = MqttClient.builder().useMqttVersion5().serverHost("127.0.0.1")
                .serverPort(broker.port()).buildBlocking();
        watcher.connect();
        BlockingQueue<Mqtt5Publish> received = new LinkedBlockingQueue<>();
        // The subscription asks for QoS 2, so the broker forwards each message at the QoS it was
        // published with. retainAsPublished keeps the retain flag on forwarded messages, which
        // MQTT 5 would otherwise clear.
        watcher.toAsync().subscribeWith().topicFilter("p/#").qos(MqttQos.EXACTLY_ONCE).retainAsPublished(true)
                .callback(received::add).send().get();

        // The runnable fills the MQTT 5 fields after the common ones, just before publish is
        // fired.
        publish("p/a", "hello", 2, true, () -> {
            ((ComboBox<String>) lookup("#contentTyoeComboBox")).setValue("application/json");
            ((TextField) lookup("#responseTopicTextField")).setText("p/reply");
            ((TextField) lookup("#correlationDataTextField")).setText("corr-1");
            ((TextField) lookup("#messageExpiryTextField")).setText("60");
            ((TableView<Mqtt5UserProperty>) lookup("#userPropertiesTable")).getItems()
                    .add(Mqtt5UserProperty.of("device", "sensor-1"));
        });
        Mqtt5Publish first = received.poll(10, TimeUnit.SECONDS);
        assertEquals("p/a", first.getTopic().toString());
        assertEquals("hello", new String(first.getPayloadAsBytes(), StandardCharsets.UTF_8));
        assertEquals(MqttQos.EXACTLY_ONCE, first.getQos());
        assertTrue(first.isRetain());
        assertEquals("application/json", first.getContentType().orElseThrow().toString());
        assertEquals(Mqtt5PayloadFormatIndicator.UTF_8, first.getPayloadFormatIndicator().orElseThrow());
        assertEquals("p/reply", first.getResponseTopic().orElseThrow().toString());
        assertEquals("corr-1", StandardCharsets.UTF_8.decode(first.getCorrelationData().orElseThrow()).toString());
        // The broker forwards the remaining expiry, not the 60 that was set, so a margin is
        // allowed for the time the message spent on the way.
        assertTrue(first.getMessageExpiryInterval().orElseThrow() > 50);
        assertEquals("device=sensor-1", first.getUserProperties().asList().stream()
                .map(p -> p.getName() + "=" + p.getValue()).collect(Collectors.joining()));

        // The empty runnable leaves the MQTT 5 fields as the previous publish left them.
        publish("p/b", "plain", 1, false, () -> { });
        Mqtt5Publish second = received.poll(10, TimeUnit.SECONDS);
        assertEquals("p/b", second.getTopic().toString());
        assertEquals(MqttQos.AT_LEAST_ONCE, second.getQos());
        assertFalse(second.isRetain());

        // a Google Cloud IoT profile publishes below its device's topic prefix
        profile.setProfileType(ProfileType.GOOGLE_CLOUD_IOT);
        String prefix = profile.getGoogleCloudIotOptions().topicPrefix();
        // The watcher adds a subscription under the profile's prefix, and the publish to "events"
        // must arrive as prefix + "events".
        watcher.toAsync().subscribeWith().topicFilter(prefix + "#").callback(received::add).send().get();
        publish("events", "gcp", 0, false, () -> { });
        assertEquals(prefix + "events", received.poll(10, TimeUnit.SECONDS).getTopic().toString());
        profile.setProfileType(ProfileType.MQTT_BROKER);
        watcher.disconnect();

        // The history is updated after publish returns, so the wait ensures that p/b is in it
        // before the order is checked.
        Fx.waitFor(5, () -> profile.getRecentPublishTopics().contains("p/b"));
        assertEquals(List.of("p/a", "p/b"), mine(profile.getRecentPublishTopics()));
        assertEquals(List.of("p/a", "p/b"), mine(Fx.call(() -> List.copyOf(
                ((ComboBox<String>) lookup("#publishTopicChoiceBox")).getItems()))));
        List<PublishedMessage> table = Fx.call(() -> List.copyOf(
                ((TableView<PublishedMessage>) lookup("#publishedMessagesTable")).getItems()));
        // Each row is reduced to "topic qos retained" and filtered to "p/" topics, so entries from
        // the other tests do not matter.
        assertEquals(List.of("p/a 2 true", "p/b 1 false"), mine(table.stream()
                .map(m -> m.getTopic().getName() + " " + m.getQos() + " " + m.isRetained()).collect(Collectors.toList())));
    }

    @Test
    @SuppressWarnings("unchecked")
    void clipboardMessagesAreSavedRenamedPublishedDeletedAndKeptInTheProfile() throws Exception {
        PublishController controller = (PublishController) publish.getController();
        for (String name : List.of("one", "two", "three")) {
            Fx.call(() -> {
                ((ComboBox<String>) lookup("#publishTopicChoiceBox")).setValue("clip/" + name);
                ((TextArea) lookup("#publishMessageArea")).setText("payload " + name);
                return null;
            });
            // onMessageToClipboard opens a name dialog, and answer fills it with the name and
            // presses OK.
            answer(controller::onMessageToClipboard, name);
        }
        ListView<Message> clipboard = Fx.call(() -> (ListView<Message>) lookup("#messagesClipboardListView"));
        // Entries 2 to 4 are the three just added, which means two entries come before them in the
        // model.
        assertEquals(List.of("one clip/one", "two clip/two", "three clip/three"), clipboardContent().subList(2, 5));

        // With null text, index 1 picks the second icon button, rename; the dialog is answered
        // with "renamed".
        answer(() -> button(cell(clipboard, "two"), null, 1).fire(), "renamed");
        // Index 2 is delete; the dialog gets no text and is confirmed with OK.
        answer(() -> button(cell(clipboard, "three"), null, 2).fire(), null);
        assertEquals(List.of("one clip/one", "renamed clip/two"), clipboardContent().subList(2, 4));

        Mqtt5BlockingClient watcher = MqttClient.builder().useMqttVersion5().serverHost("127.0.0.1")
                .serverPort(broker.port()).buildBlocking();
        watcher.connect();
        BlockingQueue<Mqtt5Publish> received = new LinkedBlockingQueue<>();
        watcher.toAsync().subscribeWith().topicFilter("clip/#").callback(received::add).send().get();
        Fx.call(() -> {
            // With text given, the index is ignored and the button labelled with the message's
            // name is fired, which publishes the message.
            button(cell(clipboard, "renamed"), "renamed", 0).fire();
            return null;
        });
        Mqtt5Publish published = received.poll(10, TimeUnit.SECONDS);
        assertEquals("clip/two", published.getTopic().toString());
        assertEquals("payload two", new String(published.getPayloadAsBytes(), StandardCharsets.UTF_8));
        watcher.disconnect();

        Fx.call(() -> {
            // The configuration is saved on the FX side; a new AppContext then reads the profiles
            // afresh, and their messages must equal the model's list entry for entry.
            context.get(ConfigurationManager.class).saveConfiguration();
            return null;
        });
        ConnectionProfile loaded = new AppContext().get(ConfigurationManager.class).getConnectionProfiles().get(0);
        assertEquals(clipboardContent(), loaded.getPreDefinedMessages().stream()
                .map(m -> m.getName() + " " + m.getTopic().getName()).collect(Collectors.toList()));
    }

    /** A profile type without retain and QoS 2 hides both and leaves neither selected. */
    @Test
    void hiddenRetainAndQos2StayUnselected() throws Exception {
        // Both toggles are selected first, so that switching the type has something to clear.
        MqttFXAppModel appModel = context.get(MqttFXAppModel.class);
        ToggleButton retained = Fx.call(() -> (ToggleButton) lookup("#publishRetainedToggle"));
        ToggleButton qos2 = Fx.call(() -> (ToggleButton) lookup("#qos2Button"));
        assertEquals("false false", Fx.call(() -> {
            retained.setSelected(true);
            qos2.setSelected(true);
            appModel.setProfileType(ProfileType.GOOGLE_CLOUD_IOT);
            String selected = retained.isSelected() + " " + qos2.isSelected();
            // The type is set back before the lambda returns, so the shared view stays usable for
            // the other tests.
            appModel.setProfileType(ProfileType.MQTT_BROKER);
            return selected;
        }));
    }

    @Test
    void payloadEditorGivesAResultOnlyWhenClosedWithOk() throws Exception {
        // A one-element array gives the anonymous provider a value that the loop can change later.
        ButtonType[] response = {null};
        PayloadEditorResultProvider results = new PayloadEditorResultProvider() {
            public Map<String, String> getResultsMap() { return Map.of(); }
            public ButtonType getResponse() { return response[0]; }
            public String getResultsString() { return "{}"; }
        };
        // This local editor supplies an empty pane and hands out the provider above as its
        // controller, which the registry reads the response from.
        class Editor extends FxmlView implements PayloadEditor {
            public Parent getView() { return new Pane(); }
            public Object getController() { return results; }
            public String getResourceBundle() { return null; }
            public String getTargetTopicName() { return "editor/out"; }
            public String getVersion() { return "1"; }
            public String getId() { return "editor"; }
            public String getDescription() { return "editor"; }
            public String getName() { return "Editor"; }
            public int getIndex() { return 0; }
        }
        PayloadEditorsRegistry registry = new PayloadEditorsRegistry();
        registry.getPayloadEditors().add(new Editor());
        // The registry builds a dialog stage for each editor, keyed by the editor's name.
        Stage stage = Fx.call(() -> registry.getDialogs().get("Editor"));
        for (boolean ok : new boolean[] {true, false}) {
            CompletableFuture<Optional<Map<String, String>>> result = new CompletableFuture<>();
            // showEditor is called on the FX thread through runLater, and its Optional completes
            // the future that is read after the stage has closed.
            Platform.runLater(() -> {
                try {
                    result.complete(registry.showEditor("Editor"));
                } catch (Exception e) {
                    result.completeExceptionally(e);
                }
            });
            Fx.waitFor(10, () -> stage.isShowing());
            Fx.call(() -> {
                if (ok) {
                    response[0] = ButtonType.OK;
                    stage.close();
                } else {
                    // response[0] is still OK from the first round, so what must give no result
                    // here is closing by a close request rather than through close().
                    stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
                }
                return null;
            });
            assertEquals(ok, result.get(10, TimeUnit.SECONDS).isPresent());
        }
    }

    private static void publish(String topic, String payload, int qos, boolean retained, Runnable mqtt5) throws Exception {
        // The topic is typed into the combo box's editor text, not set as its value. The QoS
        // button id is built from the number, so qos 2 looks up "#qos2Button".
        Fx.call(() -> {
            ((ComboBox<?>) lookup("#publishTopicChoiceBox")).getEditor().setText(topic);
            ((TextArea) lookup("#publishMessageArea")).setText(payload);
            ((ToggleButton) lookup("#qos" + qos + "Button")).setSelected(true);
            ((ToggleButton) lookup("#publishRetainedToggle")).setSelected(retained);
            mqtt5.run();
            ((Button) lookup("#publishButton")).fire();
            return null;
        });
    }

    /** Leaves out what the other test published. */
    private static List<String> mine(List<String> entries) {
        return entries.stream().filter(e -> e.startsWith("p/")).collect(Collectors.toList());
    }

    private static List<String> clipboardContent() throws Exception {
        // Each entry becomes "name topic", so the test can compare names and topics in one list.
        return Fx.call(() -> model.getPreDefinedMessages().stream().map(m -> m.getName() + " " + m.getTopic().getName())
                .collect(Collectors.toList()));
    }

    /** Runs the action, which opens a dialog, and answers the dialog with the text (if any) and OK. */
    private static void answer(Runnable action, String text) throws Exception {
        // The action runs later on the FX thread instead of inside Fx.call, which leaves this
        // thread free to poll for the dialog while it is open.
        Platform.runLater(action);
        Fx.waitFor(10, () -> dialog() != null);
        Stage dialog = dialog();
        Fx.call(() -> {
            DialogPane pane = (DialogPane) dialog.getScene().getRoot();
            if (text != null) {
                ((TextField) pane.lookup(".text-field")).setText(text);
            }
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        // Waiting for the dialog to close keeps the next step from finding the same dialog again.
        Fx.waitFor(10, () -> dialog() == null);
    }

    private static Stage dialog() {
        try {
            // The first showing window whose root is a DialogPane counts as the dialog; null on
            // any failure lets waitFor keep polling.
            return Fx.call(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                    .map(w -> (Stage) w).findFirst().orElse(null));
        } catch (Exception e) {
            return null;
        }
    }

    private static ListCell<?> cell(ListView<Message> list, String name) {
        // Only rows that have a cell can be found, so layout is run first to create cells for the
        // current items; empty cells are skipped.
        list.layout();
        return list.lookupAll(".list-cell").stream().map(n -> (ListCell<?>) n)
                .filter(c -> c.getItem() != null && name.equals(((Message) c.getItem()).getName())).findFirst().orElseThrow();
    }

    /** The cell's button with the given text, or else its n-th icon button (save, rename, delete). */
    private static Button button(ListCell<?> cell, String text, int index) {
        // Buttons are looked up inside the cell's graphic; the icon buttons are the ones with null
        // or empty text, in the order the lookup returns them.
        List<Button> buttons = cell.getGraphic().lookupAll(".button").stream().map(n -> (Button) n)
                .collect(Collectors.toList());
        return text != null ? buttons.stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow()
                : buttons.stream().filter(b -> b.getText() == null || b.getText().isEmpty()).collect(Collectors.toList()).get(index);
    }

    private static Node lookup(String selector) {
        // lookup returns the first matching node in the shared view, or null when none matches.
        return view.lookup(selector);
    }
}
