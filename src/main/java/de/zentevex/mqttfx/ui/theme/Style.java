/*
 * Lists the selectable stylesheets and turns each one into a URL string that a scene can load.
 * LIGHT and DARK point at classpath resources. CUSTOM starts with an empty path, which must be set
 * to a file-system path through setCssResource before it is used.
 */
package de.zentevex.mqttfx.ui.theme;

import java.io.File;
import java.util.Optional;

/**
 * Built-in and custom application stylesheets.
 */
public enum Style {

    /** Light Stylesheet */
    LIGHT("/styles/mqttfx_theme_light.css"),
    
    /** Dark Stylesheet */
    DARK("/styles/mqttfx_theme_dark.css"),
    
    /** Custom Stylesheet */
    CUSTOM("");

    /**
     * This field is mutable on an enum constant, so a path set here is shared by every user of
     * that constant.
     */
    private String cssResource;
    
    private Style(String cssResource) {
        this.cssResource = cssResource;
    }

    /**
     * Returns empty instead of throwing for an unknown or null name, because the exception from
     * valueOf is swallowed.
     */
    public static Optional<Style> get(String name) {
        Style style = null;
        try {
            style = Style.valueOf(name);
        } catch(Exception ex) {
        }
        return Optional.ofNullable(style);
    }

    public String getCssResource() {
        return cssResource;
    }

    public void setCssResource(String cssResource) {
        this.cssResource = cssResource;
    }

    public String cssResourceAsExternalForm() {
        if(this == CUSTOM) {
            return new File(getCssResource()).toURI().toString();
        }
        return Style.class.getResource(getCssResource()).toExternalForm();
    }

    public boolean isCssResourceValid() {
        String fileName = cssResourceAsExternalForm();
        if(this == CUSTOM) {
            fileName = getCssResource();
        }
        File file = new File(fileName);
        return file.exists();
    }

    @Override
    public String toString() {
        return name() + " " + getCssResource();
    }
    
}
