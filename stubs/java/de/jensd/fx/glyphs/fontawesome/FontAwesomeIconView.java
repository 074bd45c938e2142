// Stand-in for the FontAwesomeFX FontAwesomeIconView class that no registry serves: only the members this program calls.
package de.jensd.fx.glyphs.fontawesome;

import de.jensd.fx.glyphs.GlyphIcon;

import java.io.File;

import javafx.scene.text.Font;

/**
 * Stand-in for the FontAwesomeFX FontAwesomeIconView class that no registry serves: only the
 * members this program calls. Draws one FontAwesome icon in the "FontAwesome" font family.
 */
public class FontAwesomeIconView extends GlyphIcon<FontAwesomeIcon> {

    /** The font file that Debian's fonts-font-awesome installs. */
    private static final File FONT_FILE = new File("/usr/share/fonts/truetype/font-awesome/fontawesome-webfont.ttf");

    static {
        // FontAwesomeFX bundles its font; this stub needs this file.
        if (FONT_FILE.isFile()) {
            Font.loadFont(FONT_FILE.toURI().toString(), 12);
        }
    }

    /**
     * Creates the view of an icon, 1em in size.
     *
     * @param icon the icon
     */
    public FontAwesomeIconView(FontAwesomeIcon icon) {
        super("FontAwesome", icon.characterToString());
    }
}
