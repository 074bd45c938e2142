package de.zentevex.mqttfx.configuration;

/**
 * Trust store formats; the names are the same as those of {@link KeyStoreType}.
 */
public enum TrustStoreType {
    /**
     * Names must stay in step with KeyStoreType whenever either enum changes.
     */
    JKS,
    PKCS12,
    P12
}
