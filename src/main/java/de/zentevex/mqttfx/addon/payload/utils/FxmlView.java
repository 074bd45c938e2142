package de.zentevex.mqttfx.addon.payload.utils;

import de.zentevex.mqttfx.addon.payload.editors.PayloadEditor;
import de.zentevex.mqttfx.cdi.FXMLView;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Base of the payload editor add-ons: a view loaded like the application's own, from the add-on's
 * package and class loader. A {@link PayloadEditor} add-on gets the resource bundle it names, any
 * other view the application bundle.
 */
public abstract class FxmlView extends FXMLView {

    @Override
    protected ResourceBundle getResources() {
        // The editor's bundle name is looked up with the add-on's own class loader and the default
        // locale; an editor naming no bundle gets the application bundle.
        if (this instanceof PayloadEditor && ((PayloadEditor) this).getResourceBundle() != null) {
            return ResourceBundle.getBundle(((PayloadEditor) this).getResourceBundle(), Locale.getDefault(),
                    getClass().getClassLoader());
        }
        return super.getResources();
    }
}
