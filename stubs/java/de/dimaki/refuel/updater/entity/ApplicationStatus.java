// Stand-in for the refuel ApplicationStatus enum that no registry serves: only the members this program calls.
package de.dimaki.refuel.updater.entity;

import de.dimaki.refuel.appcast.entity.Appcast;

/**
 * Stand-in for the refuel ApplicationStatus enum that no registry serves: the result of an update
 * check. UPDATE_AVAILABLE carries the appcast of the newer release.
 */
public enum ApplicationStatus {
    /** The appcast offers a newer version. */
    UPDATE_AVAILABLE,
    /** The current version is the newest. */
    NO_UPDATE,
    /** The appcast could not be read. */
    FAILURE;

    private Appcast appcast;

    /**
     * @return the appcast found by the last check with this result
     */
    public Appcast getAppcast() {
        return appcast;
    }

    public void setAppcast(Appcast appcast) {
        this.appcast = appcast;
    }
}
