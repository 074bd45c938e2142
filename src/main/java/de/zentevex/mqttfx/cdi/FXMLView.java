package de.zentevex.mqttfx.cdi;

import de.zentevex.mqttfx.configuration.AppResources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

/**
 * Base of the view classes. Loads {@code <simple class name lower-cased>.fxml} from the view's own
 * package on first use, with the application resource bundle; the controller named in the FXML
 * is obtained from the {@link AppContext}, so its {@code @Inject} fields are filled.
 */
public class FXMLView {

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

    /**
     * Loads once. A failed load leaves view null, so the next call tries again.
     */
    private void load() {
        if (view != null) {
            return;
        }
        // Example: class ConnectionView loads connectionview.fxml. Locale.ROOT keeps the
        // lower-casing independent of the default locale.
        String fxmlName = getClass().getSimpleName().toLowerCase(Locale.ROOT) + ".fxml";
        FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlName), getResources());
        // The view's own class loader resolves the classes named in the FXML, so add-on views find
        // their controllers.
        loader.setClassLoader(getClass().getClassLoader());
        // A Singleton controller is shared by every load of its view.
        loader.setControllerFactory(type -> AppContext.current().get(type));
        try {
            view = loader.load();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load " + getClass().getName() + " view " + fxmlName, e);
        }
        controller = loader.getController();
    }

    /**
     * @return the resource bundle of the view's texts: the application bundle
     */
    protected ResourceBundle getResources() {
        return AppResources.RESOURCE_BUNDLE;
    }
}
