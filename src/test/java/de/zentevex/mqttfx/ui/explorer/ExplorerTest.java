/*
 * Drives the Explorer tab of a running program against a local broker, with a second MQTT 3 client
 * publishing the topics. The single test runs in stages that share one broker, one connection, one
 * tree and one publishing client, in this order: collect, stop, clear, a start that fails, a
 * filtered scan then an unfiltered one, and a purge from the tree's context menu. Controls are
 * found by id under the Explorer tab through App.node and acted on inside Fx.call, and anything
 * that depends on the broker is polled with Fx.waitFor. The helpers at the end wrap Fx.call's
 * checked exception so that they can serve as waitFor conditions.
 */
package de.zentevex.mqttfx.ui.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.entities.ExplorerNode;
import de.zentevex.mqttfx.model.MqttFXClientModel;
import de.zentevex.mqttfx.testutil.App;
import de.zentevex.mqttfx.testutil.Fx;
import de.zentevex.mqttfx.testutil.Mosquitto;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

/**
 * The topics collector finds the topics another client publishes (tree and list), and on stop the
 * collected topics reach the client model; the profile keeps its client id. Unticking the custom
 * filter scans all topics again, and purge all empties only retained messages.
 */
class ExplorerTest {

    @Test
    void collectorFindsPublishedTopicsAndHandsThemOn() throws Exception {
        try (Mosquitto broker = Mosquitto.start()) {
            AppContext ctx = App.start();
            App.connect(broker.port());
            // The client id is read before the collector runs, so the assertion after the stop can
            // show that collecting left the profile's id as it was.
            String clientId = Fx.call(() -> ctx.get(MqttFXClientModel.class).getConnectionProfile().getConnectionOptions().getClientId());
            Fx.call(() -> {
                App.<ButtonBase>node("Explorer", "#startTopicsCollectorServiceButton").fire();
                return null;
            });
            Mqtt3BlockingClient other = MqttClient.builder().useMqttVersion3().serverHost("127.0.0.1")
                    .serverPort(broker.port()).buildBlocking();
            other.connect();
            // Publishing inside the condition sends both messages again on every poll. A message
            // sent before the collector's subscription is active is therefore sent once more until
            // both topics show in the list.
            Fx.waitFor(20, () -> {
                other.publishWith().topic("home/garden/fountain").payload("ON".getBytes()).send();
                other.publishWith().topic("home/kitchen").payload("1".getBytes()).send();
                return topics().containsAll(List.of("home/garden/fountain", "home/kitchen"));
            });
            TreeView<ExplorerNode> tree = Fx.call(() -> App.node("Explorer", "#collectedTopicsTreeView"));
            // Both topics share the first level "home", so the root has it as its first child.
            assertEquals("home", Fx.call(() -> tree.getRoot().getChildren().get(0).getValue().getTopicLevel()));

            Fx.call(() -> {
                App.<ButtonBase>node("Explorer", "#stopTopicsCollectorServiceButton").fire();
                return null;
            });
            // stopped for good: its own client has left the broker
            Fx.waitFor(10, ExplorerTest::collectorStopped);
            // The topics are read from the client model after the stop, not from the list view, so
            // this checks that stopping hands the topics on.
            assertTrue(Fx.call(() -> ctx.get(MqttFXClientModel.class).getCollectedTopics())
                    .containsAll(List.of("home/garden/fountain", "home/kitchen")));
            assertEquals(clientId, Fx.call(() -> ctx.get(MqttFXClientModel.class).getConnectionProfile().getConnectionOptions().getClientId()));

            // Clear empties the tree, and the root's counts start again from zero.
            Fx.call(() -> {
                // The Clear item is picked by its id from the menu button's items, and orElseThrow
                // fails the test if no item has that id.
                App.<MenuButton>node("Explorer", "#collectedTopicsMenuButton").getItems().stream()
                        .filter(item -> "clearCollectedTopicsMenuItem".equals(item.getId())).findFirst().orElseThrow().fire();
                return null;
            });
            // The expected values are, in order, the number of root children, the root's subtopics
            // count and its subtree messages count.
            assertEquals(List.of(0, 0, 0), Fx.call(() -> List.of(tree.getRoot().getChildren().size(),
                    tree.getRoot().getValue().getSubtopicsCount(), tree.getRoot().getValue().getSubtreeMessagesCount())));

            // A filter the broker cannot take fails the collector after its client has connected;
            // that client leaves the broker again: only the program's and this one stay.
            AtomicReference<String> connected = new AtomicReference<>();
            // The broker publishes its connected-client count under this topic. The callback keeps
            // only the latest payload, so after the wait the reference holds a recent count.
            other.toAsync().subscribeWith().topicFilter("$SYS/broker/clients/connected")
                    .callback(p -> connected.set(new String(p.getPayloadAsBytes()))).send();
            Fx.call(() -> {
                App.<CheckBox>node("Explorer", "#topicFilterCheckBox").setSelected(true);
                // MQTT allows the multi-level wildcard only as the last level, so "home/#/x" is
                // not a valid filter.
                App.<TextField>node("Explorer", "#topicFilterTextField").setText("home/#/x");
                App.<ButtonBase>node("Explorer", "#startTopicsCollectorServiceButton").fire();
                return null;
            });
            Fx.waitFor(10, ExplorerTest::collectorStopped);
            Thread.sleep(2500); // the broker counts its clients once a second
            // "2" counts the program's own connection and the "other" client; a third would mean
            // the collector's client had stayed connected.
            assertEquals("2", connected.get());

            // A scan with a custom filter, then one with the box unticked: the second takes all topics again.
            scan(true, "home/kitchen");
            Fx.waitFor(20, () -> {
                other.publishWith().topic("home/kitchen").payload("1".getBytes()).send();
                return topics().contains("home/kitchen");
            });
            Fx.call(() -> {
                App.<ButtonBase>node("Explorer", "#stopTopicsCollectorServiceButton").fire();
                return null;
            });
            Fx.waitFor(10, ExplorerTest::collectorStopped);
            // home/porch is published while no collector runs. The next scan can only see it
            // because the message is retained and the broker hands it over when that scan
            // subscribes.
            other.publishWith().topic("home/porch").payload("1".getBytes()).retain(true).send();
            // The filter text stays "home/kitchen", but the box is unticked.
            scan(false, "home/kitchen");
            Fx.waitFor(20, () -> {
                other.publishWith().topic("home/garden/fountain").payload("ON".getBytes()).send();
                // The tree was cleared before, so 5 counts only the nodes from this scan: home,
                // garden, fountain, kitchen and porch.
                return topics().containsAll(List.of("home/garden/fountain", "home/porch"))
                        && topicsInTree(tree) == 5;
            });

            // Purge all from "home" empties the retained home/porch alone, not the topics without a retained message.
            List<String> emptied = new java.util.concurrent.CopyOnWriteArrayList<>();
            // The retained home/porch arrives here with its non-empty payload and is skipped. Only
            // empty payloads, which is how a retained message is removed, are recorded. Waiting on
            // get() makes sure the subscription is active before the purge, so its empty message
            // cannot be missed.
            other.toAsync().subscribeWith().topicFilter("home/#").callback(p -> {
                if (p.getPayloadAsBytes().length == 0) emptied.add(p.getTopic().toString());
            }).send().get();
            Fx.call(() -> {
                // Selecting the "home" node first makes it the node the context menu acts on.
                tree.getSelectionModel().select(tree.getRoot().getChildren().get(0));
                // The event has the secondary button down and popupTrigger set, which is what
                // opens the tree's context menu.
                tree.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.SECONDARY, 1,
                        false, false, false, false, false, false, true, false, true, false, null));
                // A shown ContextMenu is one of the open windows, so its item is looked for across
                // all windows by its text.
                Window.getWindows().stream().filter(ContextMenu.class::isInstance).flatMap(menu -> ((ContextMenu) menu).getItems().stream())
                        .filter(item -> "Purge All Retained Messages from here".equals(item.getText())).findFirst().orElseThrow().fire();
                return null;
            });
            Fx.waitFor(10, () -> emptied.contains("home/porch"));
            // The list must hold only home/porch: home/kitchen and home/garden/fountain have no
            // retained message, and nothing empty may be sent for them.
            assertEquals(List.of("home/porch"), emptied);
            // Only the publishing client is disconnected here; the try-with-resources closes the
            // broker.
            other.disconnect();
        }
    }

    /** Starts a scan, with the custom filter box ticked or not. */
    private static void scan(boolean custom, String filter) throws Exception {
        // The box and the text are set before start is fired, so that the start reads this scan's
        // settings.
        Fx.call(() -> {
            App.<CheckBox>node("Explorer", "#topicFilterCheckBox").setSelected(custom);
            App.<TextField>node("Explorer", "#topicFilterTextField").setText(filter);
            App.<ButtonBase>node("Explorer", "#startTopicsCollectorServiceButton").fire();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private static List<String> topics() {
        try {
            // List.copyOf takes an unmodifiable snapshot, so the caller's check does not see later
            // changes to the view's items.
            return Fx.call(() -> List.copyOf(App.<ListView<String>>node("Explorer", "#collectedTopicsListView").getItems()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long topicsInTree(TreeView<ExplorerNode> tree) {
        try {
            // The root's subtopics count is the size of the whole tree below the root, not only
            // its direct children.
            return Fx.call(() -> tree.getRoot().getValue().getSubtopicsCount());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean collectorStopped() {
        try {
            // A disabled stop button is taken as the sign that the collector is not running, both
            // after a stop and after a failed start.
            return Fx.call(() -> App.node("Explorer", "#stopTopicsCollectorServiceButton").isDisabled());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
