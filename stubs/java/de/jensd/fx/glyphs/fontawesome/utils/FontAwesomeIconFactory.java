// Stand-in for the FontAwesomeFX FontAwesomeIconFactory class that no registry serves: only the members this program calls.
package de.jensd.fx.glyphs.fontawesome.utils;

import de.jensd.fx.glyphs.GlyphIcon;
import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

/**
 * Stand-in for the FontAwesomeFX FontAwesomeIconFactory class that no registry serves: only the
 * members this program calls. The glyphs factory of the FontAwesome icons.
 */
public class FontAwesomeIconFactory extends GlyphsFactory {

    private static final FontAwesomeIconFactory INSTANCE = new FontAwesomeIconFactory();

    private FontAwesomeIconFactory() {
    }

    /**
     * @return the shared factory
     */
    public static FontAwesomeIconFactory get() {
        return INSTANCE;
    }

    @Override
    protected GlyphIcon<?> createIcon(Enum<?> icon) {
        return new FontAwesomeIconView((FontAwesomeIcon) icon);
    }
}
