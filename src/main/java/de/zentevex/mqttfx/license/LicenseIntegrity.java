package de.zentevex.mqttfx.license;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing used by the integrity checks.
 */
public class LicenseIntegrity {

    /**
     * @param data the bytes to hash
     * @return the SHA-256 of the bytes as lower-case hex
     */
    public static String sha256Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            // Two hex digits per byte, so a 32-byte digest gives 64 characters. %02x keeps leading
            // zeros and prints negative bytes unsigned, e.g. -1 as ff.
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected.
            throw new IllegalStateException(e);
        }
    }
}
