package de.zentevex.mqttfx.addon.payload.utils;

import de.zentevex.mqttfx.addon.payload.editors.PayloadEditor;
import de.zentevex.mqttfx.configuration.AppResources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

/**
 * Base of the payload editor add-ons. Loads {@code <simple class name lower-cased>.fxml} from the
 * add-on's own package on first use, with the add-on's class loader. A {@link PayloadEditor}
 * add-on gets the resource bundle it names, any other view the application bundle.
 */
public abstract class FxmlView {

    private Parent view;
    private Object controller;

    /**
     * @return the root node of the view, loaded on first call
     */
    public Parent getView() {
        load();
        return view;
    }

    /**
     * @return the controller of the view, loaded on first call
     */
    public Object getController() {
        load();
        return controller;
    }

    private void load() {
        if (view != null) {
            return;
        }
        ClassLoader classLoader = getClass().getClassLoader();
        ResourceBundle resources = AppResources.RESOURCE_BUNDLE;
        if (this instanceof PayloadEditor && ((PayloadEditor) this).getResourceBundle() != null) {
            resources = ResourceBundle.getBundle(((PayloadEditor) this).getResourceBundle(), Locale.getDefault(), classLoader);
        }
        String fxmlName = getClass().getSimpleName().toLowerCase(Locale.ROOT) + ".fxml";
        FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlName), resources);
        loader.setClassLoader(classLoader);
        try {
            view = loader.load();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load " + getClass().getName() + " view " + fxmlName, e);
        }
        controller = loader.getController();
    }
}
