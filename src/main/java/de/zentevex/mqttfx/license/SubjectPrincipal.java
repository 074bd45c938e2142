/*
 * Splits a principal's name on commas and reads entries by position. getEmailAddress takes the
 * first entry, and CN, organisation, location, state and country take the next five.
 */
package de.zentevex.mqttfx.license;

import java.security.Principal;

public class SubjectPrincipal {
    private final String[] dnArray;

    public SubjectPrincipal(final Principal subjectPrincipal) {
        dnArray = subjectPrincipal.getName().split(",");
    }

    public static SubjectPrincipal of(final Principal subjectPrincipal) {
        return new SubjectPrincipal(subjectPrincipal);
    }

    public String getEmailAddress() {
        return getValue(dnArray[0]);
    }

    public String getCN() {
        return getValue(dnArray[1]);
    }

    public String getOrganisation() {
        return getValue(dnArray[2]);
    }

    public String getLocation() {
        return getValue(dnArray[3]);
    }

    public String getState() {
        return getValue(dnArray[4]);
    }

    public String getCountry() {
        return getValue(dnArray[5]);
    }

    /**
     * Example: " O=Example" trims to "O=Example" and yields "Example". An entry without "=" throws
     * ArrayIndexOutOfBoundsException, as does getCountry when there are fewer than six entries. A
     * comma inside a value shifts every later position.
     */
    private String getValue(String entry) {
        return entry.trim().split("=")[1];
    }

    public void printDebug() {
        for (String s : dnArray) {
            String[] parts = s.trim().split("=");
            String key = parts[0];
            String value = parts[1];
            System.out.format("%-14s:   %s%n", key, value);
        }
    }

}
