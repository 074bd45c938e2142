/*
 * Drives the Messages tab of the running program end to end against a local broker that is started
 * once for the class, while a second MQTT 5 client, other, publishes what the program should
 * receive. The tests run in declared order and build on each other. The first subscribes s/#
 * through the UI and unsubscribes it again; the second subscribes p/# directly and leaves its two
 * messages in the model; the third saves and dumps those same messages. UI reads and writes go
 * onto the FX thread through Fx.call, and waits poll with Fx.waitFor.
 */
package de.zentevex.mqttfx.ui.receive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PayloadFormatIndicator;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.client.MqttFXClient;
import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Mqtt5UserProperty;
import de.zentevex.mqttfx.entities.MQTT5FxRetainHandling;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.testutil.App;
import de.zentevex.mqttfx.testutil.Fx;
import de.zentevex.mqttfx.testutil.Mosquitto;
import de.zentevex.mqttfx.ui.cells.topic.TopicTile;
import de.zentevex.mqttfx.util.MessagesDumpUtil;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.paint.Color;
import javafx.stage.Window;

/**
 * The Messages tab of the running program against mosquitto (ad hoc connect, MQTT 5): subscribe
 * with QoS and the MQTT 5 options, the topic tiles, the table with its filter, the details with
 * the MQTT 5 properties and the response-topic menu, and the save and dump files.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MessagesTabTest {

    /**
     * Shared by all three tests and closed only in stop, after the last one.
     */
    private static Mosquitto broker;
    /**
     * A client separate from the program, so its publishes are not the program's own and still
     * pass the no-local option set in the first test.
     */
    private static Mqtt5BlockingClient other;
    /**
     * The program's client model, taken from the running app's context after it connects;
     * subscriptions and received messages are checked here.
     */
    private static MqttFXClientModel model;

    @BeforeAll
    static void start() throws Exception {
        // Started first, because the program connects to its port.
        broker = Mosquitto.start();
        App.start();
        App.connect(broker.port());
        model = AppContext.current().get(MqttFXClientModel.class);
        // MQTT 5 is needed so that the second test can send content type, response topic and the
        // other MQTT 5 properties.
        other = MqttClient.builder().useMqttVersion5().identifier("other").serverHost("127.0.0.1")
                .serverPort(broker.port()).buildBlocking();
        other.connect();
    }

    @AfterAll
    static void stop() {
        broker.close();
    }

    @Test
    @Order(1)
    @SuppressWarnings("unchecked")
    void subscribeWithOptionsThenMuteColourCountAndUnsubscribeOnTheTile() throws Exception {
        // Retained before the subscription exists, so with DO_NOT_SEND the broker must not hand it
        // over; only s/a reaching the list below confirms this.
        other.publishWith().topic("s/kept").payload(bytes("kept")).retain(true).send();
        Fx.call(() -> {
            ComboBox<Topic> topics = App.node("Messages", "#subscribeTopicComboBox");
            // Typed into the editor rather than chosen from the list, as a new topic filter.
            topics.getEditor().setText("s/#");
            App.<ToggleButton>node("Messages", "#qos1Button").setSelected(true);
            App.<CheckBox>node("Messages", "#noLocalCheckBox").setSelected(true);
            App.<CheckBox>node("Messages", "#retainAsPublishedCheckBox").setSelected(true);
            App.<ComboBox<MQTT5FxRetainHandling>>node("Messages", "#retainHandlingComboBox").getSelectionModel()
                    .select(MQTT5FxRetainHandling.DO_NOT_SEND);
            App.<Button>node("Messages", "#subscribeButton").fire();
            return null;
        });
        // fx wraps Fx.call so that the wait condition throws no checked exception; the tile
        // appears once the subscription shows in the list.
        Fx.waitFor(10, () -> fx(() -> tile("s/#")) != null);
        App.subscribed();
        Topic topic = model.getSubscribedTopicsMap().get("s/#");
        TopicTile tile = Fx.call(() -> tile("s/#"));
        // The tile mirrors each option chosen above: QoS 1, the no-local and retain-as-published
        // labels, and the retain handling.
        assertEquals("QoS 1", Fx.call(() -> ((Label) tile.lookup("#qosLabel")).getText()));
        assertTrue(Fx.call(() -> tile.lookup("#noLocalLabel").isVisible() && tile.lookup("#retainAsPublishedLabel").isVisible()));
        assertEquals(MQTT5FxRetainHandling.DO_NOT_SEND.toString(), Fx.call(() -> ((Label) tile.lookup("#retainHandlingLabel")).getText()));

        // no local: the program's own publish does not come back; DO_NOT_SEND: the retained one neither
        AppContext.current().get(MqttFXClient.class).publish("s/own", bytes("own"), 1, false).get();
        // QoS 1 so the broker delivers at least once, matching the subscription.
        other.publishWith().topic("s/a").payload(bytes("one")).qos(MqttQos.AT_LEAST_ONCE).send();
        Fx.waitFor(10, () -> received().contains("s/a"));
        // Exactly one entry, so the tile's message count reads 1 as well.
        assertEquals(List.of("s/a"), received());
        assertEquals("1", Fx.call(() -> ((Label) tile("s/#").lookup("#messagesCountLabel")).getText()));

        // Mute and colour are set in one FX call on the same tile.
        Fx.call(() -> {
            ((ToggleButton) tile.lookup("#muteTopicToggle")).setSelected(true);
            ((ColorPicker) tile.lookup("#topicColorPicker")).setValue(Color.RED);
            return null;
        });
        other.publishWith().topic("s/muted").payload(bytes("muted")).qos(MqttQos.AT_LEAST_ONCE).send();
        // A muted message still reaches the collected topics but not the received list, so waiting
        // on the collected topics proves it arrived before unmuting; its absence below is then due
        // to the mute and not to delay.
        Fx.waitFor(10, () -> fx(() -> model.getCollectedTopics().contains("s/muted")));
        Fx.call(() -> {
            ((ToggleButton) tile.lookup("#muteTopicToggle")).setSelected(false);
            return null;
        });
        other.publishWith().topic("s/b").payload(bytes("two")).qos(MqttQos.AT_LEAST_ONCE).send();
        Fx.waitFor(10, () -> received().contains("s/b"));
        assertEquals(List.of("s/a", "s/b"), received());
        // The picker's Color.RED is stored as the string #FF0000, on the subscribed topic and also
        // on its entry in the recent subscriptions.
        assertEquals("#FF0000", topic.getColor());
        assertEquals("#FF0000", model.getRecentSubscribedTopicsMap().get("s/#").getColor());

        Fx.call(() -> {
            // The button is found by its localized text from the resource bundle; orElseThrow
            // fails the test if no button carries that text.
            String unsubscribe = AppResources.RESOURCE_BUNDLE.getString("topictile.button.Unsubscribe");
            ((Button) tile.lookupAll(".button").stream().filter(b -> unsubscribe.equals(((Button) b).getText())).findFirst().orElseThrow()).fire();
            return null;
        });
        // Checked straight after the fire, while the tile may still be in the list; the wait below
        // gives the list time to drop it.
        assertFalse(model.isTopicSubscribed("s/#"));
        Fx.waitFor(10, () -> fx(() -> tile("s/#")) == null);
    }

    @Test
    @Order(2)
    void tableFilterDetailsWithMqtt5PropertiesAndResponseTopic() throws Exception {
        // Subscribed through the client rather than the UI, at QoS 0; the third test later reads
        // this topic's messages.
        AppContext.current().get(MqttFXClient.class).subscribe("p/#", 0);
        App.subscribed();
        // Carries every MQTT 5 property the details pane shows, so each label compared below has a
        // value of its own.
        other.publishWith().topic("p/json").payload(bytes("{\"a\":1}")).qos(MqttQos.AT_LEAST_ONCE)
                .contentType("text/plain").responseTopic("p/reply").correlationData(bytes("c-1"))
                .payloadFormatIndicator(Mqtt5PayloadFormatIndicator.UTF_8).messageExpiryInterval(60)
                .userProperties().add("k", "v").applyUserProperties().send();
        other.publishWith().topic("p/other").payload(bytes("zzz")).qos(MqttQos.AT_LEAST_ONCE).send();
        TableView<Message> table = Fx.call(() -> App.node("Messages", "#receivedMessagesDetailsTableView"));
        Fx.waitFor(10, () -> received().containsAll(List.of("p/json", "p/other")));
        Thread.sleep(500); // the model rebuilds the list (and the table drops its selection) 150 ms after a subscription

        Fx.call(() -> {
            // Neither topic name contains ZZ, so only a match on the payload zzz, ignoring case,
            // leaves p/other alone in the table.
            App.<TextField>node("Messages", "#topicFilterTextField").setText("ZZ");
            return null;
        });
        assertEquals(List.of("p/other"), Fx.call(() -> table.getItems().stream().map(m -> m.getTopic().getName()).collect(Collectors.toList())));
        Fx.call(() -> {
            App.<TextField>node("Messages", "#topicFilterTextField").setText("");
            App.<ToggleButton>node("Messages", "#autoscrollToggle").setSelected(false);
            table.getSelectionModel().clearSelection();
            table.getSelectionModel().select(table.getItems().stream().filter(m -> m.getTopic().getName().equals("p/json")).findFirst().orElseThrow());
            return null;
        });
        // The details load when the selection changes; the payload text is awaited before the
        // labels are read.
        Fx.waitFor(10, () -> fx(() -> App.<TextArea>node("Messages", "#selectedMessageTextArea").getText()).equals("{\"a\":1}"));
        // Order of the expected values: topic, protocol version, content type, response topic,
        // expiry 60, correlation data as text, and the indicator's enum name UTF_8.
        assertEquals(List.of("p/json", "MQTT v5.0", "text/plain", "p/reply", "60", "c-1", "UTF_8"), Fx.call(() -> List.of(
                App.<TextField>node("Messages", "#messageTopicLabel").getText(), label("#messageMqttVersionLabel"),
                label("#messageContentTypeLabel"), label("#messageResponseTopicLabel"), label("#messageExpiryIntervalLabel"),
                label("#messageCorrelationDataLabel"), label("#messagePayloadFormatIndicatorLabel"))));
        // The single user property k=v is the first row of the properties table.
        Mqtt5UserProperty property = Fx.call(() -> App.<TableView<Mqtt5UserProperty>>node("Messages", "#userPropertiesTable").getItems().get(0));
        assertEquals("k=v", property.getName() + "=" + property.getValue());

        List<MenuItem> menu = Fx.call(() -> {
            Node box = App.node("Messages", "#mqtt5Box");
            // A context-menu request on the MQTT 5 box opens its menu; the items are then gathered
            // from every ContextMenu window that is showing.
            box.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 0, 0, 0, 0, false, null));
            return Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                    .flatMap(w -> ((ContextMenu) w).getItems().stream()).collect(Collectors.toList());
        });
        Fx.call(() -> {
            // Taken by position: the asserts below show that item 1 copied the response topic to
            // the clipboard and item 2 subscribed to it.
            menu.get(1).fire();
            menu.get(2).fire();
            return null;
        });
        assertEquals("p/reply", Fx.call(() -> Clipboard.getSystemClipboard().getString()));
        // The subscription to p/reply completes asynchronously, so it is awaited rather than
        // asserted at once.
        Fx.waitFor(10, () -> model.isTopicSubscribed("p/reply"));
    }

    @Test
    @Order(3)
    void saveThePayloadInEachFormatAndDumpTheFilteredAndTheTopicsMessages() throws Exception {
        Path dir = Files.createTempDirectory("dump");
        // Relies on the second test having left p/json in the model's received messages.
        Message json = model.getReceivedMessages().stream().filter(m -> m.getTopic().getName().equals("p/json")).findFirst().orElseThrow();
        MessagesDumpUtil dump = MessagesDumpUtil.get();
        dump.saveAsRaw(json, file(dir, "raw"));
        dump.saveAsText(json, file(dir, "text"));
        dump.saveAsJSON(json, file(dir, "json"));
        dump.saveAsBase64(json, file(dir, "base64"));
        dump.saveAsHex(json, file(dir, "hex"));
        // Raw keeps the payload bytes exactly as received.
        assertArrayEquals(bytes("{\"a\":1}"), Files.readAllBytes(dir.resolve("raw")));
        assertEquals("{\"a\":1}", Files.readString(dir.resolve("text")).strip());
        // Pretty-printed with a two-space indent and a space before the colon; strip drops any
        // trailing newline.
        assertEquals("{\n  \"a\" : 1\n}", Files.readString(dir.resolve("json")).strip());
        assertEquals("eyJhIjoxfQ==", Files.readString(dir.resolve("base64")).strip());
        // The same bytes as uppercase hex pairs separated by single spaces.
        assertEquals("7B 22 61 22 3A 31 7D", Files.readString(dir.resolve("hex")).strip());

        List<Message> filtered = Fx.call(() -> {
            // The filter is set and the items are read in one FX call; p/ matches both topics, so
            // the filtered dump holds p/json and p/other.
            App.<TextField>node("Messages", "#topicFilterTextField").setText("p/");
            return List.copyOf(App.<TableView<Message>>node("Messages", "#receivedMessagesDetailsTableView").getItems());
        });
        // The returned dump is parsed back; its messages follow the table order and their payloads
        // are Base64, so entry 1 decodes to zzz.
        JsonNode all = new ObjectMapper().readTree(dump.saveMessagesAsJSON(filtered, file(dir, "filtered.json")));
        assertEquals(2, all.get("messages").size());
        assertEquals("zzz", new String(Base64.getDecoder().decode(all.get("messages").get(1).get("payload").asText()), StandardCharsets.UTF_8));

        Topic topic = model.getSubscribedTopicsMap().get("p/#");
        // Dumps the subscribed topic's own message list rather than the table's rows.
        JsonNode one = new ObjectMapper().readTree(dump.saveMessagesAsJSONfromTopic(topic, topic.getMessages(), file(dir, "topic.json")));
        // The topic field holds the subscription filter p/#, not a message topic.
        assertEquals("p/#", one.get("topic").asText());
        // Unlike the filtered dump, these payloads compare as plain text.
        assertEquals(List.of("p/json {\"a\":1}", "p/other zzz"), List.of(entry(one, 0), entry(one, 1)));
    }

    /**
     * Joins the topic and payload text of message i with a space, for example p/other zzz for
     * index 1.
     */
    private static String entry(JsonNode dump, int i) {
        JsonNode message = dump.get("messages").get(i);
        return message.get("topic").asText() + " " + message.get("payload").asText();
    }

    private static File file(Path dir, String name) {
        return dir.resolve(name).toFile();
    }

    /**
     * UTF-8, so that byte comparisons match the payloads that were sent.
     */
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String label(String id) {
        return App.<Label>node("Messages", id).getText();
    }

    /**
     * Topic names of the received messages in list order, read on the FX thread; used both in wait
     * conditions and in exact-order asserts.
     */
    private static List<String> received() {
        return fx(() -> model.getReceivedMessages().stream().map(m -> m.getTopic().getName()).collect(Collectors.toList()));
    }

    /**
     * Lets lambdas that may not throw checked exceptions, such as Fx.waitFor conditions, call
     * Fx.call; any failure is rethrown as IllegalStateException.
     */
    private static <T> T fx(java.util.concurrent.Callable<T> call) {
        try {
            return Fx.call(call);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The tile of the subscribed-topics list that shows the topic, or null (call on the FX thread). */
    private static TopicTile tile(String name) {
        // ListView reuses its cells and empty ones carry no TopicTile graphic, so tiles are
        // matched by the text of their name label, not by their position.
        return App.node("Messages", "#subscribedTopicsListView").lookupAll(".list-cell").stream()
                .map(cell -> ((ListCell<?>) cell).getGraphic()).filter(g -> g instanceof TopicTile)
                .map(g -> (TopicTile) g).filter(t -> ((Label) t.lookup("#topicNameLabel")).getText().equals(name))
                .findFirst().orElse(null);
    }
}
