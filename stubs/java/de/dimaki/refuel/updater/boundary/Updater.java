// Stand-in for the refuel Updater class that no registry serves: only the members this program calls.
package de.dimaki.refuel.updater.boundary;

import de.dimaki.refuel.appcast.entity.Appcast;
import de.dimaki.refuel.updater.entity.ApplicationStatus;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the refuel Updater class that no registry serves: only the members this program
 * calls. Reads an appcast feed (rss/channel/item, each with a version and an enclosure url) and
 * compares its newest version with the current one.
 */
public class Updater {

    private static final Logger LOGGER = LogManager.getLogger(Updater.class);

    private static final int TIMEOUT_MILLIS = 3000;
    private static final Pattern VERSION_NUMBER = Pattern.compile("\\d+(\\.\\d+)*");

    /**
     * Checks the appcast at the url for a version newer than the current one.
     *
     * @param currentVersion the running version, e.g. "5.14.1 - Community"
     * @param url the appcast url
     * @return UPDATE_AVAILABLE with the newest release as appcast, NO_UPDATE, or FAILURE when the
     *         appcast cannot be read
     */
    public ApplicationStatus getApplicationStatus(String currentVersion, URL url) {
        Appcast newest;
        try {
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream()) {
                newest = newestRelease(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
            }
        } catch (Exception e) {
            LOGGER.warn("Update check failed for " + url + ": " + e);
            return ApplicationStatus.FAILURE;
        }
        if (newest == null) {
            LOGGER.warn("No release found in appcast " + url);
            return ApplicationStatus.FAILURE;
        }
        if (compareVersions(newest.getVersion(), currentVersion) > 0) {
            ApplicationStatus.UPDATE_AVAILABLE.setAppcast(newest);
            return ApplicationStatus.UPDATE_AVAILABLE;
        }
        return ApplicationStatus.NO_UPDATE;
    }

    /**
     * @return the item with the highest version, or null when no item has a version
     */
    private Appcast newestRelease(Document document) {
        Appcast newest = null;
        NodeList items = document.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            Element enclosure = firstChild(item, "enclosure");
            String version = text(firstChild(item, "version"));
            if (version == null && enclosure != null) {
                version = versionAttribute(enclosure);
            }
            if (version != null && (newest == null || compareVersions(version, newest.getVersion()) > 0)) {
                String downloadUrl = enclosure == null ? null : enclosure.getAttribute("url");
                newest = new Appcast(text(firstChild(item, "title")), version, downloadUrl);
            }
        }
        return newest;
    }

    /** Finds a child element by local name, with or without a namespace prefix. */
    private Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName(n.getNodeName()).equals(localName)) {
                return (Element) n;
            }
        }
        return null;
    }

    /** Reads a version attribute such as "sparkle:version". */
    private String versionAttribute(Element enclosure) {
        for (int i = 0; i < enclosure.getAttributes().getLength(); i++) {
            Node attribute = enclosure.getAttributes().item(i);
            if (localName(attribute.getNodeName()).equals("version")) {
                return attribute.getNodeValue().trim();
            }
        }
        return null;
    }

    private String localName(String name) {
        return name.substring(name.indexOf(':') + 1);
    }

    private String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }

    /**
     * Compares the first dotted number in each version, part by part ("5.10" is newer than
     * "5.9"); a version without a number counts as 0.
     */
    static int compareVersions(String a, String b) {
        String[] pa = versionNumber(a).split("\\.");
        String[] pb = versionNumber(b).split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long na = i < pa.length ? Long.parseLong(pa[i]) : 0;
            long nb = i < pb.length ? Long.parseLong(pb[i]) : 0;
            if (na != nb) {
                return Long.compare(na, nb);
            }
        }
        return 0;
    }

    private static String versionNumber(String version) {
        Matcher m = VERSION_NUMBER.matcher(version);
        return m.find() ? m.group() : "0";
    }
}
