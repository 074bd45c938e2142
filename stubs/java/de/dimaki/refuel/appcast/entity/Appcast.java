// Stand-in for the refuel Appcast class that no registry serves: the type getAppcast() returns, with what UpdatePane shows.
package de.dimaki.refuel.appcast.entity;

/**
 * Stand-in for the refuel Appcast class that no registry serves: the newest release read from an
 * appcast feed (channel/item with a version and an enclosure url).
 */
public class Appcast {

    private final String title;
    private final String version;
    private final String downloadUrl;

    /**
     * @param title the title of the release item
     * @param version the version of the release
     * @param downloadUrl the enclosure url of the release
     */
    public Appcast(String title, String version, String downloadUrl) {
        this.title = title;
        this.version = version;
        this.downloadUrl = downloadUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getVersion() {
        return version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
