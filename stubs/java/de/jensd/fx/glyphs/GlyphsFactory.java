// Stand-in for the FontAwesomeFX GlyphsFactory class that no registry serves: only the members this program calls.
package de.jensd.fx.glyphs;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Labeled;

/**
 * Stand-in for the FontAwesomeFX GlyphsFactory class that no registry serves: only the members
 * this program calls. Puts a glyph icon as the graphic of a labeled control.
 */
public abstract class GlyphsFactory {

    private static final String DEFAULT_SIZE = "1em";

    /**
     * Creates the glyph of an icon constant of this factory's font.
     *
     * @param icon the icon constant
     * @return the glyph node
     */
    protected abstract GlyphIcon<?> createIcon(Enum<?> icon);

    /**
     * Sets the icon, 1em in size, as the graphic of the labeled.
     *
     * @param labeled the control
     * @param icon the icon constant
     */
    public void setIcon(Labeled labeled, Enum<?> icon) {
        setIcon(labeled, icon, DEFAULT_SIZE);
    }

    /**
     * Sets the icon in the given CSS size as the graphic of the labeled.
     *
     * @param labeled the control
     * @param icon the icon constant
     * @param size the CSS font size, e.g. "1.2em"
     */
    public void setIcon(Labeled labeled, Enum<?> icon, String size) {
        GlyphIcon<?> glyph = createIcon(icon);
        glyph.setSize(size);
        labeled.setGraphic(glyph);
    }

    /**
     * Sets the icon in the given CSS size as the graphic of the labeled, placed as given.
     *
     * @param labeled the control
     * @param icon the icon constant
     * @param size the CSS font size
     * @param contentDisplay where the graphic goes relative to the text
     */
    public void setIcon(Labeled labeled, Enum<?> icon, String size, ContentDisplay contentDisplay) {
        setIcon(labeled, icon, size);
        labeled.setContentDisplay(contentDisplay);
    }
}
