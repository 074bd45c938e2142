/*
 * One test saves a configuration in a fresh home and loads it again through a new AppContext. It
 * checks the profile names in order, a saved profile's port and type, and a UI setting. The other
 * checks that a profile with an empty decoder id and a null type equals a default profile and has
 * the same hash code, and that options with null fields hash without throwing.
 */
package de.zentevex.mqttfx.configuration;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import de.zentevex.mqttfx.cdi.AppContext;
import de.zentevex.mqttfx.testutil.Fx;

/**
 * The configuration file: what one start saves, the next start loads, with its profiles.
 */
class ConfigurationManagerTest {

    @Test
    void savedProfilesAndSettingsLoadBack() throws Exception {
        Fx.freshHome();
        ConfigurationManager first = new AppContext().get(ConfigurationManager.class);
        assertTrue(first.getConnectionProfiles().size() >= 1, "a fresh start has default profiles");
        // Copying a default profile gives the new one that profile's type, which is compared again
        // after the reload.
        ConnectionProfile profile = first.getConnectionProfiles().get(0).dublicate();
        profile.setProfileName("saved profile");
        profile.setBrokerAddress("127.0.0.1");
        profile.setBrokerPort("18830");
        first.getConnectionProfiles().add(profile);
        // A marker value that is read back from the second context.
        first.getUiConfiguration().setTopicMessagesBufferSize(123);
        first.saveConfiguration();
        assertTrue(Files.exists(first.getConfigFile().toPath()));

        // a loaded file leaves the UI settings holder to the model, no default builder replaces it
        UIConfiguration holder = new UIConfiguration();
        // Setting the holder before the second context starts, then checking it is the same
        // object, shows that loading the file does not replace it.
        ConfigurationTransferManager.get().setUiConfiguration(holder);
        ConfigurationManager second = new AppContext().get(ConfigurationManager.class);
        assertSame(holder, ConfigurationTransferManager.get().getUiConfiguration());
        List<String> names = second.getConnectionProfiles().stream().map(ConnectionProfile::getProfileName)
                .collect(Collectors.toList());
        // The whole name list is compared in order, defaults included, not just the added profile.
        assertEquals(first.getConnectionProfiles().stream().map(ConnectionProfile::getProfileName)
                .collect(Collectors.toList()), names);
        // The profile is found by name, so its position in the list does not matter.
        ConnectionProfile loaded = second.getConnectionProfiles().get(names.indexOf("saved profile"));
        assertEquals("18830", loaded.getBrokerPort());
        assertEquals(profile.getProfileType(), loaded.getProfileType());
        assertEquals(123, second.getUiConfiguration().getTopicMessagesBufferSize());
    }

    @Test
    void unsetValuesHashLikeTheyCompare() {
        ConnectionProfile empty = new ConnectionProfile();
        empty.setLastSelectedPayloadDecoderId("");
        empty.setProfileType(null);
        ConnectionProfile defaults = new ConnectionProfile();
        // The hash codes must match as well as equality, so equal profiles land in the same hash
        // bucket.
        assertEquals(defaults.hashCode(), empty.hashCode());
        assertEquals(defaults, empty);

        ConnectionOptions unset = new ConnectionOptions();
        unset.setSessionExpiryInterval(null);
        unset.setCaCertificateKeyStoreType(null);
        unset.setCertificatesKeyStoreType(null);
        // This only checks that hashing null fields does not throw; the value itself is not
        // tested.
        assertDoesNotThrow(unset::hashCode);
    }
}
