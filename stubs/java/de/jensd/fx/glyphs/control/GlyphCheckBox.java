// Stand-in for the FontAwesomeFX GlyphCheckBox control that no registry serves: only the members this program calls.
package de.jensd.fx.glyphs.control;

import de.jensd.fx.glyphs.GlyphIcon;

import javafx.scene.control.ToggleButton;

/**
 * Stand-in for the FontAwesomeFX GlyphCheckBox control that no registry serves: only the members
 * this program calls. A check box drawn as its text and one of two glyphs, the selected or the
 * not-selected one, instead of a box.
 */
public class GlyphCheckBox extends ToggleButton {

    private GlyphIcon<?> selectedIcon;
    private GlyphIcon<?> notSelectedIcon;

    /**
     * Creates an unselected check box without text (FXML sets text and selected).
     */
    public GlyphCheckBox() {
        getStyleClass().setAll("glyph-check-box");
        selectedProperty().addListener((observable, oldValue, newValue) -> updateGraphic());
    }

    public GlyphIcon<?> getSelectedIcon() {
        return selectedIcon;
    }

    public void setSelectedIcon(GlyphIcon<?> selectedIcon) {
        this.selectedIcon = selectedIcon;
        updateGraphic();
    }

    public GlyphIcon<?> getNotSelectedIcon() {
        return notSelectedIcon;
    }

    public void setNotSelectedIcon(GlyphIcon<?> notSelectedIcon) {
        this.notSelectedIcon = notSelectedIcon;
        updateGraphic();
    }

    private void updateGraphic() {
        setGraphic(isSelected() ? selectedIcon : notSelectedIcon);
    }
}
