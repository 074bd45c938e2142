/*
 * Splits the issuer name once in the constructor on every comma. Each getter reads a fixed
 * position in that array and returns the text after the first "=". Every getter therefore depends
 * on getName() listing exactly the expected attributes in the expected order. A value that itself
 * contains a comma shifts all later positions. A name with fewer than seven parts throws
 * ArrayIndexOutOfBoundsException for the higher indexes.
 */
package de.zentevex.mqttfx.license;

import java.security.Principal;

/*
 * Reads the parts of an issuer DN by their position in the comma-separated name.
 */
public class IssuerPrincipal {

    /**
     * Entries keep the space that follows each comma; getValue trims it off before splitting.
     */
    private final String[] dnArray;

    public IssuerPrincipal(Principal issuerPrincipal) {
        this.dnArray = issuerPrincipal.getName().split(",");
    }

    public static IssuerPrincipal of(Principal issuerPrincipal) {
        return new IssuerPrincipal(issuerPrincipal);
    }

    public String getEmailAddress() {
        // Index 0 is taken as the email address purely by position; the attribute key in that
        // entry is never checked.
        return this.getValue(this.dnArray[0]);
    }

    public String getCN() {
        return this.getValue(this.dnArray[1]);
    }

    public String getOrganisationalUnit() {
        return this.getValue(this.dnArray[2]);
    }

    public String getOrganisation() {
        return this.getValue(this.dnArray[3]);
    }

    public String getLocation() {
        return this.getValue(this.dnArray[4]);
    }

    public String getState() {
        return this.getValue(this.dnArray[5]);
    }

    public String getCountry() {
        return this.getValue(this.dnArray[6]);
    }

    private String getValue(String entry) {
        // For " CN=Root" the trimmed "CN=Root" splits to ["CN","Root"], giving "Root". A value
        // that contains "=" is cut at that sign, and an empty value such as "CN=" splits to
        // ["CN"], so [1] throws.
        return entry.trim().split("=")[1];
    }

    /**
     * Prints every part as its key padded to 14 characters, then its value, and throws on a part
     * without a value in the same way getValue does.
     */
    public void printDebug() {
        for (String element : this.dnArray) {
            String[] str = element.trim().split("=");
            String key = str[0];
            String value = str[1];
            System.out.format("%-14s:   %s%n", key, value);
        }
    }
}
