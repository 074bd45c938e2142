// Stand-in for the FontAwesomeFX GlyphIcon class that no registry serves: only the members this program calls.
package de.jensd.fx.glyphs;

import javafx.scene.text.Text;

/**
 * Stand-in for the FontAwesomeFX GlyphIcon class that no registry serves: only the members this
 * program calls. A glyph is a {@link Text} holding the icon character, drawn in the icon font.
 *
 * @param <T> the icon enum of the font
 */
public abstract class GlyphIcon<T extends Enum<T>> extends Text {

    private final String fontFamily;

    /**
     * Creates a glyph of one icon character in the given font family, 1em in size.
     *
     * @param fontFamily the icon font family
     * @param glyph the icon character
     */
    protected GlyphIcon(String fontFamily, String glyph) {
        super(glyph);
        this.fontFamily = fontFamily;
        getStyleClass().add("glyph-icon");
        setSize("1em");
    }

    /**
     * Sets the size as a CSS font size, e.g. "1.5em".
     *
     * @param size the CSS font size
     */
    public void setSize(String size) {
        setStyle(String.format("-fx-font-family: '%s'; -fx-font-size: %s;", fontFamily, size));
    }
}
