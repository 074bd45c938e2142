// Stand-in for the ShichimiFX TabPaneDetacher class that no registry serves: only the members this program calls.
package de.jensd.shichimifx.utils;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.robot.Robot;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

/**
 * Stand-in for the ShichimiFX TabPaneDetacher class that no registry serves: only the members
 * this program calls. A tab dragged out of its tab pane header opens in a window of its own; when
 * that window closes, the tab goes back to its place in the tab pane.
 */
public class TabPaneDetacher {

    private final BooleanProperty alwaysOnTop = new SimpleBooleanProperty(this, "alwaysOnTop");
    private final List<Tab> originalTabs = new ArrayList<>();
    private final List<Stage> openStages = new ArrayList<>();
    private String[] stylesheets = new String[0];
    private TabPane tabPane;
    private Tab draggedTab;
    private boolean pressedOnHeader;

    private TabPaneDetacher() {
        alwaysOnTop.addListener((observable, oldValue, newValue) -> openStages.forEach(stage -> stage.setAlwaysOnTop(newValue)));
    }

    /**
     * @return a new detacher
     */
    public static TabPaneDetacher create() {
        return new TabPaneDetacher();
    }

    /**
     * Makes the tabs of the pane detachable by dragging their headers out of the pane.
     *
     * @param tabPane the tab pane
     * @return this detacher
     */
    public TabPaneDetacher makeTabsDetachable(TabPane tabPane) {
        this.tabPane = tabPane;
        originalTabs.addAll(tabPane.getTabs());
        // The drag is detected only after the pointer has moved, possibly off the header already,
        // so the press decides whether a tab header was grabbed.
        tabPane.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> pressedOnHeader = isOnTabHeader(event.getPickResult().getIntersectedNode()));
        tabPane.addEventHandler(MouseEvent.DRAG_DETECTED, event -> {
            if (pressedOnHeader) {
                draggedTab = tabPane.getSelectionModel().getSelectedItem();
                Dragboard dragboard = tabPane.startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                content.putString(draggedTab.getText());
                dragboard.setContent(content);
                event.consume();
            }
        });
        tabPane.setOnDragDone(event -> {
            // Nothing took the drop and it ended outside the tab pane: the tab was dragged out, so
            // it gets its own window there. DRAG_DONE carries no pointer position (0,0), so the
            // pointer is asked where it is.
            Point2D pointer = new Robot().getMousePosition();
            if (draggedTab != null && event.getTransferMode() == null && !isOverTabPane(pointer.getX(), pointer.getY())) {
                openTabInStage(draggedTab, pointer.getX(), pointer.getY());
            }
            draggedTab = null;
            event.consume();
        });
        return this;
    }

    /**
     * Sets the stylesheets of the windows of detached tabs.
     *
     * @param stylesheets the stylesheet URLs
     * @return this detacher
     */
    public TabPaneDetacher stylesheets(String... stylesheets) {
        this.stylesheets = stylesheets;
        openStages.forEach(stage -> stage.getScene().getStylesheets().setAll(stylesheets));
        return this;
    }

    /**
     * Sets whether the windows of detached tabs stay on top.
     *
     * @param alwaysOnTop true to keep them on top
     * @return this detacher
     */
    public TabPaneDetacher alwaysOnTop(boolean alwaysOnTop) {
        this.alwaysOnTop.set(alwaysOnTop);
        return this;
    }

    public BooleanProperty alwaysOnTopProperty() {
        return alwaysOnTop;
    }

    /**
     * Opens the tab in a window of its own; does nothing when the tab is not in the tab pane.
     *
     * @param tab the tab
     */
    public void openTabInStage(Tab tab) {
        openTabInStage(tab, Double.NaN, Double.NaN);
    }

    private void openTabInStage(Tab tab, double screenX, double screenY) {
        if (tab == null || !tabPane.getTabs().contains(tab)) {
            return;
        }
        if (!originalTabs.contains(tab)) {
            originalTabs.add(tab);
        }
        Node content = tab.getContent();
        double width = tabPane.getWidth();
        double height = tabPane.getHeight();
        tabPane.getTabs().remove(tab);
        tab.setContent(null);

        BorderPane root = new BorderPane(content);
        Scene scene = width > 0 && height > 0 ? new Scene(root, width, height) : new Scene(root);
        scene.getStylesheets().setAll(stylesheets);
        Stage stage = new Stage();
        stage.setTitle(tab.getText());
        stage.setScene(scene);
        stage.setAlwaysOnTop(alwaysOnTop.get());
        if (tabPane.getScene() != null && tabPane.getScene().getWindow() instanceof Stage) {
            stage.getIcons().setAll(((Stage) tabPane.getScene().getWindow()).getIcons());
        }
        if (!Double.isNaN(screenX) && (screenX != 0 || screenY != 0)) {
            stage.setX(screenX);
            stage.setY(screenY);
        }
        stage.setOnHidden(event -> {
            openStages.remove(stage);
            root.setCenter(null);
            tab.setContent(content);
            tabPane.getTabs().add(insertIndex(tab), tab);
            tabPane.getSelectionModel().select(tab);
        });
        openStages.add(stage);
        stage.show();
    }

    /** The index that puts the tab back after the tabs that came before it originally. */
    private int insertIndex(Tab tab) {
        int position = originalTabs.indexOf(tab);
        int index = 0;
        for (Tab t : tabPane.getTabs()) {
            if (originalTabs.indexOf(t) < position) {
                index++;
            }
        }
        return index;
    }

    private boolean isOverTabPane(double screenX, double screenY) {
        Bounds bounds = tabPane.localToScreen(tabPane.getBoundsInLocal());
        return bounds != null && bounds.contains(screenX, screenY);
    }

    private boolean isOnTabHeader(Node node) {
        for (Parent p = node == null ? null : node.getParent(); p != null && p != tabPane; p = p.getParent()) {
            if (p.getStyleClass().contains("tab-header-area")) {
                return true;
            }
        }
        return node != null && node.getStyleClass().contains("tab-header-area");
    }
}
