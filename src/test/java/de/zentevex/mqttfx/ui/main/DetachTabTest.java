/*
 * Drags the second main tab out of the window with a JavaFX Robot, then checks the detached window
 * it gets, how it follows the always-on-top setting, and how the tab is restored when that window
 * closes. The tab and its content node are kept from the start, so the test can check that the
 * same objects move out and come back. The detached window is found among the open windows by a
 * title equal to the tab's text.
 */
package de.zentevex.mqttfx.ui.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.testutil.App;
import de.zentevex.mqttfx.testutil.Fx;
import de.zentevex.mqttfx.ui.Stages;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A tab dragged out of the main window opens in its own window, which stays on top as the setting
 * says; closing that window puts the tab back in its place.
 */
class DetachTabTest {

    @Test
    void draggedOutTabGetsItsOwnWindowAndComesBack() throws Exception {
        AppContext context = App.start();
        // The tab header shows the localized text, so the label is matched against the resource
        // bundle string rather than a literal.
        String publish = AppResources.RESOURCE_BUNDLE.getString("maintabpane.tab.Publish");
        TabPane tabPane = Fx.call(() -> (TabPane) App.scene(".tab-pane"));
        Tab tab = Fx.call(() -> tabPane.getTabs().get(1));
        // The content node is kept so that assertSame can prove the node itself is moved, not
        // rebuilt.
        Node content = tab.getContent();

        // press on the tab's header, move in small steps below the main window, release
        Node label = Fx.call(() -> tabPane.lookupAll(".tab-label").stream()
                .filter(node -> publish.equals(((Labeled) node).getText())).findFirst().get());
        Bounds header = Fx.call(() -> label.localToScreen(label.getBoundsInLocal()));
        // The screen bounds of the tab pane set the end of the drag: 60 pixels below its bottom
        // edge.
        Bounds window = Fx.call(() -> tabPane.localToScreen(tabPane.getBoundsInLocal()));
        robot(robot -> robot.mouseMove(header.getCenterX(), header.getCenterY()));
        robot(robot -> robot.mousePress(MouseButton.PRIMARY));
        // Each step moves 10 pixels down. For example, a header centre at y=100 and a pane bottom
        // at 700 give moves at 100, 110 and so on up to 750.
        for (double y = header.getCenterY(); y < window.getMaxY() + 60; y += 10) {
            // The loop variable changes, so it is copied into an effectively final local that the
            // lambda may capture.
            double at = y;
            robot(robot -> robot.mouseMove(header.getCenterX(), at));
        }
        robot(robot -> robot.mouseRelease(MouseButton.PRIMARY));

        Fx.waitFor(10, () -> detached(publish) != null);
        Stage stage = detached(publish);
        assertFalse(Fx.call(() -> tabPane.getTabs().contains(tab)));
        // The detached window's root holds the tab's original content as its first child.
        assertSame(content, Fx.call(() -> stage.getScene().getRoot().getChildrenUnmodifiable().get(0)));

        // "always on top" in the settings window reaches the open detached window
        assertFalse(Fx.call(stage::isAlwaysOnTop));
        Fx.call(() -> {
            Stage settings = context.get(Stages.class).getSettingsEditorStage();
            ((CheckBox) settings.getScene().getRoot().lookup("#detachedTabsAlwaysOnTopCheckBox")).setSelected(true);
            return null;
        });
        assertTrue(Fx.call(stage::isAlwaysOnTop));

        Fx.call(() -> {
            stage.close();
            return null;
        });
        // The tab goes back at index 1, where it was before the drag.
        assertEquals(1, Fx.call(() -> tabPane.getTabs().indexOf(tab)));
        assertSame(content, tab.getContent());
    }

    private static Stage detached(String title) {
        try {
            // The window list is copied before it is streamed. Only a showing Stage counts, so a
            // closed window with the same title is not found.
            return Fx.call(() -> (Stage) List.copyOf(Window.getWindows()).stream()
                    .filter(window -> window instanceof Stage && title.equals(((Stage) window).getTitle()) && window.isShowing())
                    .findFirst().orElse(null));
        } catch (Exception e) {
            // Any failure counts as "not found", so waitFor keeps polling instead of ending.
            return null;
        }
    }

    private static void robot(java.util.function.Consumer<Robot> action) throws Exception {
        Fx.call(() -> {
            // Each action gets a new Robot, created and used inside Fx.call.
            action.accept(new Robot());
            return null;
        });
        // The 50 ms pause after each action gives the program time to handle the input before the
        // next move.
        Thread.sleep(50);
    }
}
