/*
 * Holds the single application-wide theme choice and hands out the stylesheet URLs a scene needs:
 * the chosen theme first, then the shared base stylesheet. Callers obtain the instance through
 * get(), which creates it on first use. A CUSTOM choice is kept only when its file exists;
 * otherwise LIGHT is stored.
 */
package de.zentevex.mqttfx.ui.theme;

import de.zentevex.mqttfx.configuration.AppResources;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Theme manager which provides style sheet names.
 */
public class ThemeManager {

    private static final Logger LOGGER = LogManager.getLogger(ThemeManager.class);

    public static final String APPLICATION_BASE_CSS = AppResources.class.getResource("/styles/mqttfx_style.css").toExternalForm();

    private static ThemeManager me;

    public Style style;

    private ThemeManager() {
        super();
    }

    public static ThemeManager get() {
        if(me == null) {
            me = new ThemeManager();
        }
        return me;
    }

    public String[] getApplicationStyles() {
        return new String[] { getStyle().cssResourceAsExternalForm(), APPLICATION_BASE_CSS };
    }

    /**
     * Falls back to LIGHT when nothing has been set yet, so getApplicationStyles always has a
     * theme.
     */
    public Style getStyle() {
        if(style == null) {
            style = Style.LIGHT;
        }
        return style;
    }
    
    public void setStyle(Style style) {
        if(style == Style.CUSTOM) {
            if(!Style.CUSTOM.isCssResourceValid()) {
                LOGGER.warn("Custom CSS resource '{}' is not a valid file - falling back to {} style.", Style.CUSTOM.cssResourceAsExternalForm(), Style.LIGHT.name());
                style = Style.LIGHT;
            }
        }
        this.style = style;
    }

    /**
     * Copies the bundled light stylesheet into targetDirectory as a starting point for a custom
     * theme. An I/O failure surfaces as an unchecked RuntimeException.
     */
    public void createCustomCssResourceTemplate(String targetDirectory) {
        try {
            URL srcFile = ThemeManager.class.getResource(Style.LIGHT.getCssResource());
            File destFile = Paths.get(targetDirectory, "mqttfx_custom_theme.css.template").toFile();
            FileUtils.copyURLToFile(srcFile, destFile);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

}
