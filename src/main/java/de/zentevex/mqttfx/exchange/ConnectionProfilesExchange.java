/*
 * Wraps a list of connection profiles so it can be exported and imported as one JSON object.
 * Profiles handed to setConnectionProfiles are stored as scrubbed copies: each copy loses its
 * recent topics, predefined messages and last used topics, keeps the source profile name and gets
 * a new client id.
 */
package de.zentevex.mqttfx.exchange;

import de.zentevex.mqttfx.configuration.ConnectionProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ConnectionProfilesExchange {

    /**
     * Created lazily by the getter; setConnectionProfiles changes its contents but never replaces
     * the list, so listeners stay attached.
     */
    private ObservableList<ConnectionProfile> connectionProfiles;

    public ConnectionProfilesExchange() {
    }

    public ObservableList<ConnectionProfile> getConnectionProfiles() {
        if (connectionProfiles == null) {
            connectionProfiles = FXCollections.observableArrayList();
        }
        return connectionProfiles;
    }

    public void setConnectionProfiles(List<ConnectionProfile> connectionProfiles) {

        // A null argument clears the list rather than storing null.
        if (connectionProfiles == null) {

            getConnectionProfiles().clear();
        } else {

            getConnectionProfiles().setAll(cleanUpConnectionProfiles(connectionProfiles));
        }
    }

    public boolean hasConnectionProfiles() {
        return !getConnectionProfiles().isEmpty();
    }

    public int connectionProfilesCount() {
        return getConnectionProfiles().size();
    }

    /* private helper */

    private List<ConnectionProfile> cleanUpConnectionProfiles(List<ConnectionProfile> connectionProfiles) {

        List<ConnectionProfile> cleanProfiles = new ArrayList<>(connectionProfilesCount());

        connectionProfiles.forEach(cp -> {

            // Works on the object that dublicate returns; cp itself is only read again for its
            // profile name.
            ConnectionProfile c = cp.dublicate();
            c.getRecentPublishTopics().clear();
            c.getRecentSubscriptionTopics().clear();
            c.getPreDefinedMessages().clear();
            c.setLastPublishTopic(null);
            c.setLastSubscriptionTopic(null);
            // The name is taken from the source after duplication, so the copy carries it whatever
            // dublicate set.
            c.setProfileName(cp.getProfileName());

            // every profile gets its own new random clientId, so none keeps the original owner's id
            c.getConnectionOptions().setClientId(UUID.randomUUID().toString().replaceAll("-", ""));

            // The client id set just above is 32 hex characters, a UUID with its four dashes
            // removed.
            cleanProfiles.add(c);
        });

        return cleanProfiles;
    }
}
