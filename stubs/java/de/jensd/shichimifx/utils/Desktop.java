// Stand-in for the ShichimiFX Desktop class that no registry serves: only the members this program calls.
package de.jensd.shichimifx.utils;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the ShichimiFX Desktop class that no registry serves: only the members this
 * program calls. Opens files and URLs with java.awt.Desktop or, where that cannot, xdg-open; a
 * failure is logged and nothing else happens.
 */
public class Desktop {

    private static final Logger LOGGER = LogManager.getLogger(Desktop.class);

    private Desktop() {
    }

    /**
     * Opens the file in the desktop's editor for it, in the background.
     *
     * @param path the file path
     */
    public static void edit(String path) {
        run(() -> {
            File file = new File(path);
            if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.EDIT)) {
                java.awt.Desktop.getDesktop().edit(file);
            } else if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.OPEN)) {
                java.awt.Desktop.getDesktop().open(file);
            } else {
                xdgOpen(file.getAbsolutePath());
            }
        }, path);
    }

    /**
     * Opens the URL in the desktop's browser, in the background.
     *
     * @param url the URL
     */
    public static void browse(String url) {
        run(() -> {
            if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                java.awt.Desktop.getDesktop().browse(URI.create(url));
            } else {
                xdgOpen(url);
            }
        }, url);
    }

    private interface Action {
        void run() throws Exception;
    }

    /** AWT calls may block, so they do not run on the FX thread. */
    private static void run(Action action, String target) {
        Thread thread = new Thread(() -> {
            try {
                action.run();
            } catch (Exception | Error e) {
                LOGGER.error("Cannot open " + target + ": " + e);
            }
        }, "desktop-open");
        thread.setDaemon(true);
        thread.start();
    }

    private static void xdgOpen(String target) throws IOException {
        new ProcessBuilder("xdg-open", target).inheritIO().start();
    }
}
