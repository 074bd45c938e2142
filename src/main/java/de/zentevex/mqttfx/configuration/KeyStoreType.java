package de.zentevex.mqttfx.configuration;

/**
 * Key store formats. The names are stored in the connection options and read back with
 * {@code valueOf}, so {@code toString()} must stay {@code name()}.
 */
public enum KeyStoreType {
    /**
     * Renaming a constant stops stored profiles that hold its old name from being read.
     */
    JKS,
    PKCS12,
    P12
}
