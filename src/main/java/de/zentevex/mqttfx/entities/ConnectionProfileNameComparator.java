/*
 * Orders connection profiles by profile name using case-sensitive String ordering. A null profile,
 * or a profile with no name, compares equal to anything.
 */
package de.zentevex.mqttfx.entities;

import de.zentevex.mqttfx.configuration.ConnectionProfile;

import java.util.Comparator;

public class ConnectionProfileNameComparator implements Comparator<ConnectionProfile> {

    @Override
    public int compare(ConnectionProfile o1, ConnectionProfile o2) {
        if ((o1 == null) || (o2 == null) ||
            (o1.getProfileName() == null) ||
            (o2.getProfileName() == null)) {
            return 0;
        }

        return o1.getProfileName().compareTo(o2.getProfileName());
    }
}
