// Stand-in for the add-on API's AddOnRegistryServiceLoader class that no registry serves: only the members this program calls.
package de.jensd.addon;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the add-on API's AddOnRegistryServiceLoader class that no registry serves: only
 * the members this program calls. Finds add-on implementations with {@link ServiceLoader} on the
 * class path and in the jars of the folder named by the system property
 * {@value #LOOKUP_PATH_PROPERTY}, which is read when the loader is created.
 */
public class AddOnRegistryServiceLoader {

    /** The system property naming the folder of add-on jars. */
    public static final String LOOKUP_PATH_PROPERTY = "de.jensd.addon.lookupPath";

    private static final Logger LOGGER = LogManager.getLogger(AddOnRegistryServiceLoader.class);

    private final ClassLoader classLoader;

    /**
     * Creates a loader over the context class loader and the jars in the lookup path.
     */
    public AddOnRegistryServiceLoader() {
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        if (parent == null) {
            parent = AddOnRegistryServiceLoader.class.getClassLoader();
        }
        String lookupPath = System.getProperty(LOOKUP_PATH_PROPERTY);
        File[] jars = lookupPath == null ? null : new File(lookupPath).listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            classLoader = parent;
            return;
        }
        URL[] urls = new URL[jars.length];
        for (int i = 0; i < jars.length; i++) {
            try {
                urls[i] = jars[i].toURI().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        }
        LOGGER.info("Add-on jars in " + lookupPath + ": " + jars.length);
        classLoader = new URLClassLoader(urls, parent);
    }

    /**
     * Loads every registered implementation of the add-on type.
     *
     * @param <T> the add-on type
     * @param type the add-on interface
     * @return a new instance of each implementation
     */
    public <T extends AddOn> List<T> getAddOns(Class<T> type) {
        return ServiceLoader.load(type, classLoader).stream().map(ServiceLoader.Provider::get).collect(Collectors.toList());
    }
}
