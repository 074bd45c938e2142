package de.zentevex.mqttfx.ui.cells;

import java.util.function.Function;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

/**
 * Renders a button whose action can modify the given cell item.
 *
 * @param <S> the type of items contained within the {@link javafx.scene.control.TableView}
 *            {@link TableColumn} in which cells of this type are used.
 */
public class ActionButtonTableCell<S> extends TableCell<S, Button> {

    private final Button actionButton;
    private final HBox mainBox;

    public ActionButtonTableCell(String label, Function<S, S> function) {
        actionButton = new Button(label);
        actionButton.getStyleClass().add("button-small");
        // The handler looks up the row item at click time rather than capturing it, because cells
        // are reused for different rows as the table scrolls; the function's return value is
        // discarded.
        actionButton.setOnAction(event -> function.apply(getCurrentItem()));
        actionButton.setMaxWidth(Double.MAX_VALUE);
        mainBox = new HBox();
        mainBox.getStyleClass().add("transparent-pane");
        mainBox.getChildren().add(actionButton);
    }

    /**
     * Provides a ActionButtonTableCell which invokes the function when the button is pressed in a cell.
     *
     * @param label    the text of the button
     * @param function the function that will be called with the current data model item
     * @param <S>      The type of the TableView generic type (i.e. S == TableView<S>).
     * @return a ActionButtonTableCell which invokes the function when the button is pressed in a cell.
     */
    public static <S> Callback<TableColumn<S, Button>, TableCell<S, Button>> forTableColumn(String label, Function<S, S> function) {
        // Each call creates a new cell, and all cells share the same label and function.
        return c -> new ActionButtonTableCell<>(label, function);
    }

    public S getCurrentItem() {
        // Reads the backing list by the cell's current index, so this only holds while the cell is
        // attached to a non-empty row.
        return getTableView().getItems().get(getIndex());
    }

    @Override
    public void updateItem(Button item, boolean empty) {
        // The superclass call must come first so the cell's empty and item state are current
        // before the graphic is chosen.
        super.updateItem(item, empty);
        if (empty) {
            setGraphic(null);
        } else {
            // The same box instance is reused for every row this cell shows; the button item
            // passed in is never displayed.
            setGraphic(mainBox);
        }
    }

}
