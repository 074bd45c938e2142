// Stand-in for the FontAwesomeFX FontAwesomeIcon enum that no registry serves: only the icons this program names.
package de.jensd.fx.glyphs.fontawesome;

/**
 * Stand-in for the FontAwesomeFX FontAwesomeIcon enum that no registry serves: only the icons this
 * program names, each with its FontAwesome 4 character.
 */
public enum FontAwesomeIcon {
    ANGLE_DOUBLE_LEFT('\uf100'),
    ANGLE_DOUBLE_RIGHT('\uf101'),
    BOLT('\uf0e7'),
    CERTIFICATE('\uf0a3'),
    CODE('\uf121'),
    EDIT('\uf044'),
    EXCLAMATION_TRIANGLE('\uf071'),
    FILE('\uf15b'),
    FROWN_ALT('\uf119'),
    GEAR('\uf013'),
    GEARS('\uf085'),
    LIST('\uf03a'),
    LOCK('\uf023'),
    MINUS('\uf068'),
    PLUS('\uf067'),
    REPEAT('\uf01e'),
    SAVE('\uf0c7'),
    TOGGLE_OFF('\uf204'),
    TOGGLE_ON('\uf205'),
    TRASH('\uf1f8'),
    TRASH_ALT('\uf014'),
    UNLOCK('\uf09c'),
    USER_SECRET('\uf21b');

    private final char unicode;

    FontAwesomeIcon(char unicode) {
        this.unicode = unicode;
    }

    /**
     * @return the icon character as a string
     */
    String characterToString() {
        return String.valueOf(unicode);
    }
}
