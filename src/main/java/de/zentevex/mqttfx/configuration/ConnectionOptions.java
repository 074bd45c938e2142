/*
 * Holds every setting for one MQTT broker connection: client identity and timing, protocol version
 * and session flags, simple authentication, the last-will message, HTTP/HTTPS proxy details, and
 * SSL/TLS material given as certificate files or keystores. init() fills each new instance with
 * defaults, and callers then change it through plain getters and setters. Only mqttVersion(),
 * getKeyAlgorithm() and the two keystore-type getters derive a value instead of returning a field.
 * JAXB maps the properties in the order listed in @XmlType, and Bean Validation checks clientId
 * and the flag-dependent path and password fields. dublicate() builds a new instance that equals()
 * the original, and equals() and hashCode() compare settings by value.
 */
package de.zentevex.mqttfx.configuration;

import de.zentevex.mqttfx.client.MqttVersion;
import de.zentevex.mqttfx.validators.NotEmptyIfTrue;

import java.io.Serializable;
import java.util.Objects;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(
        propOrder = {"clientId", "automaticReconnect", "maxInflight", "connectionTimeout", "keepAliveInterval", "mqttVersionUseDefault", "mqttVersion", "cleanSession", "cleanStart",
                "sessionExpiryInterval", "useSimpleAuth", "userName", "password", "useLWT", "lwtQos",
                "lwtRetained", "lastWillDestination", "testament", "useProxy", "useHttpsProxy", "httpsProxyHost", "httpsProxyPort", "httpProxyHost", "httpProxyPort", "httpProxyUser",
                "httpProxyPassword", "httpProxyHeaderUserAgent", "enableSSLTLS", "sslTlsProtocol",
                "useSelfCreatedCA", "useServerSignedCertificate", "useTrustedKeystoreFile", "useCertificateFiles", "useCertificateFilesCustomCA", "certificateFilesPemFormat",
                "selfCreatedCaFile", "caFile", "clientCertificateFile", "clientKeyFile",
                "clientKeyPassword", "useKeystoreFiles", "clientKeystoreFilesPemFormat", "trustedKeystoreOnlyFile", "trustedKeystoreOnlyPassword",
                "trustedKeystoreFile", "trustedKeystoreAlias", "trustedKeystorePassword", "clientKeystoreFile", "clientKeystorePassword",
                "clientKeyPairAlias", "clientKeyPairPassword", "keyAlgorithm", "caCertificateKeyStoreType", "certificatesKeyStoreType", "trustAllHostnames"})
@NotEmptyIfTrue.List({@NotEmptyIfTrue(fieldName = "trustedKeystoreOnlyFile", dependFieldName = "useTrustedKeystoreFile"),
        @NotEmptyIfTrue(fieldName = "trustedKeystoreOnlyPassword",
                dependFieldName = "useTrustedKeystoreFile"), @NotEmptyIfTrue(fieldName = "caFile",
                dependFieldName = "useCertificateFiles"), @NotEmptyIfTrue(fieldName = "clientCertificateFile",
                dependFieldName = "useCertificateFiles"), @NotEmptyIfTrue(fieldName = "clientKeyFile",
                dependFieldName = "useCertificateFiles"), @NotEmptyIfTrue(fieldName = "clientKeyPassword",
                dependFieldName = "useCertificateFiles"), @NotEmptyIfTrue(fieldName = "trustedKeystoreFile",
                dependFieldName = "useKeystoreFiles"), @NotEmptyIfTrue(fieldName = "trustedKeystorePassword",
                dependFieldName = "useKeystoreFiles"), @NotEmptyIfTrue(fieldName = "clientKeystoreFile",
                dependFieldName = "useKeystoreFiles"), @NotEmptyIfTrue(fieldName = "clientKeystorePassword",
                dependFieldName = "useKeystoreFiles"), @NotEmptyIfTrue(fieldName = "clientKeyPairPassword",
                dependFieldName = "useKeystoreFiles")})
public class ConnectionOptions implements Serializable {

    // Inside this class only init() reads these defaults, so changing one changes only what a
    // freshly constructed instance starts with. dublicate() overwrites them with the source's
    // values.
    public static final int KEEP_ALIVE_INTERVAL_DEFAULT = 60;
    public static final int CONNECTION_TIMEOUT_DEFAULT = 30;
    public static final int MAX_INFLIGHT_DEFAULT = 10;
    public static final boolean CLEAN_SESSION_DEFAULT = true;
    public static final boolean CLEAN_START_DEFAULT = false;
    // A boxed Long, so it can be null unlike the int settings. equals() and hashCode() treat it
    // null-safely.
    public static final Long SESSION_EXPIRY_INTERVAL_DEFAULT = 0L;
    // Initial value of httpProxyHeaderUserAgent, which makes it the only proxy string that init()
    // does not start empty.
    public static final String DEFAULT_HTTP_PROXY_USER_AGENT = "defaultClient";

    // @NotBlank makes Bean Validation reject a null, empty or whitespace-only id. init() starts it
    // at a non-blank value, so only a setter call can produce a value that fails.
    @NotBlank
    private String clientId;
    // Plain ints with no range check anywhere in this class. Zero or negative values are stored
    // and compared like any other.
    private int connectionTimeout;
    private int keepAliveInterval;
    // While true, mqttVersion() returns the application default and ignores the mqttVersion text.
    // init() sets it true, so a fresh instance does not use its stored "3.1.1".
    private boolean mqttVersionUseDefault;
    // Kept as free text. mqttVersion() recognises exactly "3.1", "3.1.1" and "5.0", while equals()
    // compares the raw string.
    private String mqttVersion;
    private boolean cleanSession;
    private boolean cleanStart; // MQTT 5.0
    private Long sessionExpiryInterval; // MQTT 5.0

    private boolean automaticReconnect;
    // Any int is accepted by its setter, and init() starts it at MAX_INFLIGHT_DEFAULT.
    private int maxInflight;

    // The flag and the credentials are independent. Turning useSimpleAuth off keeps userName and
    // password, and equals() still compares them. Two option sets that differ only in unused
    // credentials are therefore not equal.
    private boolean useSimpleAuth;
    private String userName;
    private String password;

    private boolean useLWT;
    // Stored as given with no range check, even though MQTT defines only QoS levels 0 to 2. init()
    // starts it at 0.
    private int lwtQos;
    private boolean lwtRetained;
    private String lastWillDestination;
    private String testament;

    // Ports are kept as Strings and are never parsed here, so a non-numeric port is stored without
    // error. HTTPS and HTTP proxies have separate host and port fields, and only the HTTP side has
    // user, password and user-agent fields.
    private boolean useProxy;
    private boolean useHttpsProxy;
    private String httpsProxyHost;
    private String httpsProxyPort;
    private String httpProxyHost;
    private String httpProxyPort;
    private String httpProxyUser;
    private String httpProxyPassword;
    private String httpProxyHeaderUserAgent;

    private boolean enableSSLTLS;
    // Protocol name stored as text and not checked against anything in this class.
    private String sslTlsProtocol;
    private boolean certificateFilesPemFormat;
    private String selfCreatedCaFile;
    private String caFile;
    private String clientCertificateFile;
    private String clientKeyFile;
    private String clientKeyPassword;

    // Each trust or credential-source flag is its own boolean. No setter clears the others, so
    // several can be true at the same time.
    private boolean useSelfCreatedCA;
    private boolean useServerSignedCertificate;
    private boolean useTrustedKeystoreFile;
    private boolean useCertificateFiles;
    private boolean useCertificateFilesCustomCA;
    private boolean useKeystoreFiles;
    private boolean clientKeystoreFilesPemFormat;

    // Both fields are linked to useTrustedKeystoreFile through the @NotEmptyIfTrue list on the
    // class.
    private String trustedKeystoreOnlyFile;
    private String trustedKeystoreOnlyPassword;

    // trustedKeystoreFile and trustedKeystorePassword are linked to useKeystoreFiles in the
    // validation list, but trustedKeystoreAlias is not.
    private String trustedKeystoreFile;
    private String trustedKeystoreAlias;
    private String trustedKeystorePassword;

    // Of this group, all but clientKeyPairAlias are linked to useKeystoreFiles in the validation
    // list.
    private String clientKeystoreFile;
    private String clientKeystorePassword;
    private String clientKeyPairAlias;
    private String clientKeyPairPassword;

    // Raw values that may be empty. The getters substitute "RSA" or "JKS" for null or empty, while
    // equals(), hashCode() and dublicate() work on these raw fields.
    private String keyAlgorithm;
    private String caCertificateKeyStoreType;
    private String certificatesKeyStoreType;
    private boolean trustAllHostnames;

    // Left out of the XML mapping and out of equals(), hashCode() and dublicate(), and init() sets
    // it to null. The setter is willPayload(byte[]). The same array reference is stored and
    // returned, so later writes to the caller's array show through.
    @XmlTransient
    private byte[] willPayload;

    // Runs init() so that every String field holds a non-null value before the object is used.
    // equals() and hashCode() call methods on those strings without null checks.
    public ConnectionOptions() {
        init();
    }

    // Static factory that does exactly what the constructor does and returns a fully defaulted
    // instance.
    public static final ConnectionOptions create() {
        return new ConnectionOptions();
    }

    // Called only from the constructor. It assigns each field explicitly, setting strings to "" or
    // a default text rather than leaving them null, which is what equals() and hashCode() rely on.
    // Key algorithm and both keystore types start empty, so their getters report "RSA" and "JKS"
    // until a value is set.
    private void init() {
        this.clientId = "MQTT_FX_Client";
        this.connectionTimeout = CONNECTION_TIMEOUT_DEFAULT;
        this.keepAliveInterval = KEEP_ALIVE_INTERVAL_DEFAULT;
        this.cleanSession = CLEAN_SESSION_DEFAULT;
        this.cleanStart = CLEAN_START_DEFAULT;
        this.sessionExpiryInterval = SESSION_EXPIRY_INTERVAL_DEFAULT;
        // With this flag true, the "3.1.1" on the next line only takes effect once
        // setMqttVersionUseDefault(false) is called.
        this.mqttVersionUseDefault = true;
        this.mqttVersion = "3.1.1";
        this.useSimpleAuth = false;
        this.userName = "";
        this.password = "";
        this.useLWT = false;
        this.lwtQos = 0;
        this.lwtRetained = false;
        this.automaticReconnect = false;
        this.maxInflight = MAX_INFLIGHT_DEFAULT;
        this.lastWillDestination = "";
        this.testament = "";
        this.useProxy = false;
        this.useHttpsProxy = false;
        this.httpsProxyHost = "";
        this.httpsProxyPort = "";
        this.httpProxyHost = "";
        this.httpProxyPort = "";
        this.httpProxyUser = "";
        this.httpProxyPassword = "";
        this.httpProxyHeaderUserAgent = DEFAULT_HTTP_PROXY_USER_AGENT;
        this.enableSSLTLS = false;
        // Default protocol text, compared and hashed like the other strings.
        this.sslTlsProtocol = "TLSv1.2";

        this.useCertificateFiles = false;
        this.useCertificateFilesCustomCA = false;
        this.certificateFilesPemFormat = false;

        this.selfCreatedCaFile = "";
        this.caFile = "";
        this.clientCertificateFile = "";
        this.clientKeyFile = "";
        this.clientKeyPassword = "";

        // Self signed CA creation
        this.useSelfCreatedCA = false;

        this.useServerSignedCertificate = false;
        this.useTrustedKeystoreFile = false;
        this.useKeystoreFiles = false;
        this.clientKeystoreFilesPemFormat = false;
        this.trustedKeystoreOnlyFile = "";
        this.trustedKeystoreOnlyPassword = "";

        this.trustedKeystoreFile = "";
        this.trustedKeystoreAlias = "";
        this.trustedKeystorePassword = "";

        this.clientKeystoreFile = "";
        this.clientKeystorePassword = "";
        this.clientKeyPairAlias = "";
        this.clientKeyPairPassword = "";

        this.keyAlgorithm = "";
        this.caCertificateKeyStoreType = "";
        this.certificatesKeyStoreType = "";
        this.trustAllHostnames = false;

        this.willPayload = null;
    }

    public boolean isUseCertificateFilesCustomCA() {
        return useCertificateFilesCustomCA;
    }

    public void setUseCertificateFilesCustomCA(boolean useCertificateFilesCustomCA) {
        this.useCertificateFilesCustomCA = useCertificateFilesCustomCA;
    }

    public boolean isTrustAllHostnames() {
        return trustAllHostnames;
    }

    public void setTrustAllHostnames(boolean trustAllHostnames) {
        this.trustAllHostnames = trustAllHostnames;
    }

    // Returns the stored type unless it is null or empty, in which case it returns "JKS". For
    // example, after init() the field is "" and this returns "JKS", while after
    // setCertificatesKeyStoreType("PKCS12") it returns "PKCS12". A whitespace-only value is not
    // caught and is returned as is.
    public String getCertificatesKeyStoreType() {
        if (this.certificatesKeyStoreType != null && !this.certificatesKeyStoreType.isEmpty()) {
            return this.certificatesKeyStoreType;
        }
        return "JKS";
    }

    // Stores the raw value. Passing "" or null brings back the "JKS" fallback in the getter, and
    // equals() compares this field with Objects.equals.
    public void setCertificatesKeyStoreType(String certificatesKeyStoreType) {
        this.certificatesKeyStoreType = certificatesKeyStoreType;
    }

    // Same fallback rule as the certificates store type: null or "" reads as "JKS", and any other
    // text is returned unchanged.
    public String getCaCertificateKeyStoreType() {
        if (this.caCertificateKeyStoreType != null && !this.caCertificateKeyStoreType.isEmpty()) {
            return this.caCertificateKeyStoreType;
        }
        return "JKS";
    }

    public void setCaCertificateKeyStoreType(String caCertificateKeyStoreType) {
        this.caCertificateKeyStoreType = caCertificateKeyStoreType;
    }

    // Null or "" reads as "RSA", and anything else is returned unchanged. After init() the field
    // is "", so a fresh instance reports "RSA".
    public String getKeyAlgorithm() {
        if (this.keyAlgorithm != null && !this.keyAlgorithm.isEmpty()) {
            return this.keyAlgorithm;
        }
        return "RSA";
    }

    // Passing "" restores the "RSA" fallback. Keep the value non-null, because equals() and
    // hashCode() call methods on the raw keyAlgorithm field.
    public void setKeyAlgorithm(String keyAlgorithm) {
        this.keyAlgorithm = keyAlgorithm;
    }

    // Derives the protocol version to connect with. A null text or mqttVersionUseDefault true
    // returns AppResources.DEFAULT_MQTT_VERSION; otherwise the text must match one case exactly.
    // With the flag false, "5.0" yields MQTT_5_0, while "5", "v5.0" or " 3.1" reach the default
    // branch and yield MQTT_3_1_1. The null check has to come before the switch, because switching
    // on a null String throws NullPointerException.
    public MqttVersion mqttVersion() {
        if (getMqttVersion() == null || isMqttVersionUseDefault()) {
            return AppResources.DEFAULT_MQTT_VERSION;
        }
        switch (getMqttVersion()) {
            case "3.1":
                return MqttVersion.MQTT_3_1;
            case "3.1.1":
                return MqttVersion.MQTT_3_1_1;
            case "5.0":
                return MqttVersion.MQTT_5_0;
            default:
                return MqttVersion.MQTT_3_1_1;
        }
    }

    public String getHttpProxyHeaderUserAgent() {
        return httpProxyHeaderUserAgent;
    }

    public void setHttpProxyHeaderUserAgent(String httpProxyHeaderUserAgent) {
        this.httpProxyHeaderUserAgent = httpProxyHeaderUserAgent;
    }

    public boolean isAutomaticReconnect() {
        return automaticReconnect;
    }

    public void setAutomaticReconnect(boolean automaticReconnect) {
        this.automaticReconnect = automaticReconnect;
    }

    public int getMaxInflight() {
        return maxInflight;
    }

    // Any int is stored, including zero or negative values.
    public void setMaxInflight(int maxInflight) {
        this.maxInflight = maxInflight;
    }

    public boolean isUseSelfCreatedCA() {
        return useSelfCreatedCA;
    }

    public void setUseSelfCreatedCA(boolean useSelfCreatedCA) {
        this.useSelfCreatedCA = useSelfCreatedCA;
    }

    public String getSelfCreatedCaFile() {
        return selfCreatedCaFile;
    }

    public void setSelfCreatedCaFile(String selfCreatedCaFile) {
        this.selfCreatedCaFile = selfCreatedCaFile;
    }

    public boolean isMqttVersionUseDefault() {
        return mqttVersionUseDefault;
    }

    public void setMqttVersionUseDefault(boolean mqttVersionUseDefault) {
        this.mqttVersionUseDefault = mqttVersionUseDefault;
    }

    public boolean isUseLWT() {
        return useLWT;
    }

    public void setUseLWT(boolean useLWT) {
        this.useLWT = useLWT;
    }

    public boolean isUseSimpleAuth() {
        return useSimpleAuth;
    }

    public void setUseSimpleAuth(boolean useSimpleAuth) {
        this.useSimpleAuth = useSimpleAuth;
    }

    public String getMqttVersion() {
        return mqttVersion;
    }

    // Stored without validation. An unrecognised value still round-trips through getMqttVersion()
    // and equals(); only mqttVersion() maps it, to MQTT_3_1_1.
    public void setMqttVersion(String mqttVersion) {
        this.mqttVersion = mqttVersion;
    }

    public String getSslTlsProtocol() {
        return sslTlsProtocol;
    }

    public void setSslTlsProtocol(String sslTlsProtocol) {
        this.sslTlsProtocol = sslTlsProtocol;
    }

    public boolean isEnableSSLTLS() {
        return enableSSLTLS;
    }

    public void setEnableSSLTLS(boolean enableSSLTLS) {
        this.enableSSLTLS = enableSSLTLS;
    }

    public String getClientId() {
        return clientId;
    }

    // Nothing checks the value here. @NotBlank only applies when a Bean Validation validator is
    // run on the object, so a blank id can be stored and read back.
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public void setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    public boolean isCleanStart() {
        return cleanStart;
    }

    public void setCleanStart(boolean cleanStart) {
        this.cleanStart = cleanStart;
    }

    public Long getSessionExpiryInterval() {
        return sessionExpiryInterval;
    }

    // null is accepted and kept, and getSessionExpiryInterval() then returns null. Callers that
    // unbox the result to long must check for null first.
    public void setSessionExpiryInterval(Long sessionExpiryInterval) {
        this.sessionExpiryInterval = sessionExpiryInterval;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getLwtQos() {
        return lwtQos;
    }

    // No range check, so values outside 0 to 2 are stored as given.
    public void setLwtQos(int lwtQos) {
        this.lwtQos = lwtQos;
    }

    public boolean isLwtRetained() {
        return lwtRetained;
    }

    public void setLwtRetained(boolean lwtRetained) {
        this.lwtRetained = lwtRetained;
    }

    public String getLastWillDestination() {
        return lastWillDestination;
    }

    public void setLastWillDestination(String lastWillDestination) {
        this.lastWillDestination = lastWillDestination;
    }

    public String getTestament() {
        return testament;
    }

    public void setTestament(String testament) {
        this.testament = testament;
    }

    public boolean isUseProxy() {
        return useProxy;
    }

    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public boolean isUseHttpsProxy() {
        return useHttpsProxy;
    }

    public void setUseHttpsProxy(boolean httpsProxy) {
        useHttpsProxy = httpsProxy;
    }

    public String getHttpsProxyHost() {
        return httpsProxyHost;
    }

    public void setHttpsProxyHost(String httpsProxyHost) {
        this.httpsProxyHost = httpsProxyHost;
    }

    public String getHttpsProxyPort() {
        return httpsProxyPort;
    }

    // Port text is neither parsed nor checked. These HTTPS proxy fields also do not contribute to
    // hashCode().
    public void setHttpsProxyPort(String httpsProxyPort) {
        this.httpsProxyPort = httpsProxyPort;
    }

    public String getHttpProxyHost() {
        return httpProxyHost;
    }

    public void setHttpProxyHost(String httpProxyHost) {
        this.httpProxyHost = httpProxyHost;
    }

    public String getHttpProxyPort() {
        return httpProxyPort;
    }

    public void setHttpProxyPort(String httpProxyPort) {
        this.httpProxyPort = httpProxyPort;
    }

    public String getHttpProxyUser() {
        return httpProxyUser;
    }

    public void setHttpProxyUser(String httpProxyUser) {
        this.httpProxyUser = httpProxyUser;
    }

    public String getHttpProxyPassword() {
        return httpProxyPassword;
    }

    public void setHttpProxyPassword(String httpProxyPassword) {
        this.httpProxyPassword = httpProxyPassword;
    }

    public boolean isUseCertificateFiles() {
        return useCertificateFiles;
    }

    public void setUseCertificateFiles(boolean useCertificateFiles) {
        this.useCertificateFiles = useCertificateFiles;
    }

    public String getCaFile() {
        return caFile;
    }

    public void setCaFile(String caFile) {
        this.caFile = caFile;
    }

    public String getClientCertificateFile() {
        return clientCertificateFile;
    }

    public void setClientCertificateFile(String clientCertificateFile) {
        this.clientCertificateFile = clientCertificateFile;
    }

    public String getClientKeyFile() {
        return clientKeyFile;
    }

    public void setClientKeyFile(String clientKeyFile) {
        this.clientKeyFile = clientKeyFile;
    }

    public String getClientKeyPassword() {
        return clientKeyPassword;
    }

    public void setClientKeyPassword(String clientKeyPassword) {
        this.clientKeyPassword = clientKeyPassword;
    }

    public boolean isCertificateFilesPemFormat() {
        return certificateFilesPemFormat;
    }

    public void setCertificateFilesPemFormat(boolean certificateFilesPemFormat) {
        this.certificateFilesPemFormat = certificateFilesPemFormat;
    }

    public String getTrustedKeystoreFile() {
        return trustedKeystoreFile;
    }

    public void setTrustedKeystoreFile(String trustedStoreFile) {
        this.trustedKeystoreFile = trustedStoreFile;
    }

    public String getTrustedKeystoreAlias() {
        return trustedKeystoreAlias;
    }

    public void setTrustedKeystoreAlias(String trustedStoreAlias) {
        this.trustedKeystoreAlias = trustedStoreAlias;
    }

    public String getTrustedKeystorePassword() {
        return trustedKeystorePassword;
    }

    public void setTrustedKeystorePassword(String trustedStorePassword) {
        this.trustedKeystorePassword = trustedStorePassword;
    }

    public String getClientKeyPairAlias() {
        return clientKeyPairAlias;
    }

    public void setClientKeyPairAlias(String clientKeyPairAlias) {
        this.clientKeyPairAlias = clientKeyPairAlias;
    }

    public String getClientKeyPairPassword() {
        return clientKeyPairPassword;
    }

    public void setClientKeyPairPassword(String clientKeyPairPassword) {
        this.clientKeyPairPassword = clientKeyPairPassword;
    }

    public String getClientKeystorePassword() {
        return clientKeystorePassword;
    }

    public void setClientKeystorePassword(String clientKeyStorePassword) {
        this.clientKeystorePassword = clientKeyStorePassword;
    }

    public String getClientKeystoreFile() {
        return clientKeystoreFile;
    }

    public void setClientKeystoreFile(String clientKeyStoreFile) {
        this.clientKeystoreFile = clientKeyStoreFile;
    }

    public boolean isClientKeystoreFilesPemFormat() {
        return clientKeystoreFilesPemFormat;
    }

    public void setClientKeystoreFilesPemFormat(boolean clientKeystoreFilesPemFormat) {
        this.clientKeystoreFilesPemFormat = clientKeystoreFilesPemFormat;
    }

    public boolean isUseKeystoreFiles() {
        return useKeystoreFiles;
    }

    public void setUseKeystoreFiles(boolean useKeystoreFiles) {
        this.useKeystoreFiles = useKeystoreFiles;
    }

    public boolean isUseServerSignedCertificate() {
        return useServerSignedCertificate;
    }

    public void setUseServerSignedCertificate(boolean useServerSignedCertificate) {
        this.useServerSignedCertificate = useServerSignedCertificate;
    }

    public boolean isUseTrustedKeystoreFile() {
        return useTrustedKeystoreFile;
    }

    public void setUseTrustedKeystoreFile(boolean useTrustedKeyStoreFile) {
        this.useTrustedKeystoreFile = useTrustedKeyStoreFile;
    }

    public String getTrustedKeystoreOnlyFile() {
        return trustedKeystoreOnlyFile;
    }

    public void setTrustedKeystoreOnlyFile(String trustedStoreOnlyFile) {
        this.trustedKeystoreOnlyFile = trustedStoreOnlyFile;
    }

    public String getTrustedKeystoreOnlyPassword() {
        return trustedKeystoreOnlyPassword;
    }

    public void setTrustedKeystoreOnlyPassword(String trustedStorePasswordOnly) {
        this.trustedKeystoreOnlyPassword = trustedStorePasswordOnly;
    }

    // Returns the stored array itself, or null when none was set, which is the init() default.
    public byte[] getWillPayload() {
        return willPayload;
    }

    public void willPayload(byte[] willPayload) {
        this.willPayload = willPayload;
    }

    // Builds a new instance from init() defaults and copies each setting through its getter.
    // willPayload is not copied, so the copy keeps null. Key algorithm and the two keystore types
    // are copied as raw values, see below. Strings are shared by reference, which is harmless
    // because they are immutable.
    public ConnectionOptions dublicate() {
        // Starts from a defaulted instance. Any field added to the class keeps its init() value in
        // the copy unless a matching set call is added here. If equals() also compares that field,
        // the copy would then no longer equal its source.
        ConnectionOptions connectionOptionsNew = new ConnectionOptions();

        connectionOptionsNew.setClientId(this.getClientId());
        connectionOptionsNew.setConnectionTimeout(this.getConnectionTimeout());
        connectionOptionsNew.setKeepAliveInterval(this.getKeepAliveInterval());
        connectionOptionsNew.setCleanSession(this.isCleanSession());
        connectionOptionsNew.setCleanStart(this.isCleanStart());
        connectionOptionsNew.setSessionExpiryInterval(this.getSessionExpiryInterval());
        connectionOptionsNew.setAutomaticReconnect(this.isAutomaticReconnect());
        connectionOptionsNew.setMaxInflight(this.getMaxInflight());

        connectionOptionsNew.setUseSimpleAuth(this.isUseSimpleAuth());
        connectionOptionsNew.setUserName(this.getUserName());
        connectionOptionsNew.setPassword(this.getPassword());

        // Both version fields are copied, so mqttVersion() on the copy resolves to the same enum
        // as on the original.
        connectionOptionsNew.setMqttVersion(this.getMqttVersion());
        connectionOptionsNew.setMqttVersionUseDefault(this.isMqttVersionUseDefault());

        connectionOptionsNew.setUseLWT(this.isUseLWT());
        connectionOptionsNew.setLwtQos(this.getLwtQos());
        connectionOptionsNew.setLwtRetained(this.isLwtRetained());
        connectionOptionsNew.setLastWillDestination(this.getLastWillDestination());
        connectionOptionsNew.setTestament(this.getTestament());

        // The order of these set calls does not matter, since each setter assigns only its own
        // field. For example, useHttpsProxy is set here and useProxy further down.
        connectionOptionsNew.setUseHttpsProxy(this.isUseHttpsProxy());
        connectionOptionsNew.setHttpsProxyHost(this.getHttpsProxyHost());
        connectionOptionsNew.setHttpsProxyPort(this.getHttpsProxyPort());
        connectionOptionsNew.setHttpProxyHost(this.getHttpProxyHost());
        connectionOptionsNew.setHttpProxyPort(this.getHttpProxyPort());
        connectionOptionsNew.setHttpProxyUser(this.getHttpProxyUser());
        connectionOptionsNew.setHttpProxyPassword(this.getHttpProxyPassword());
        connectionOptionsNew.setHttpProxyHeaderUserAgent(this.getHttpProxyHeaderUserAgent());

        connectionOptionsNew.setUseSelfCreatedCA(this.isUseSelfCreatedCA());
        connectionOptionsNew.setUseServerSignedCertificate(this.isUseServerSignedCertificate());
        connectionOptionsNew.setUseTrustedKeystoreFile(this.isUseTrustedKeystoreFile());
        connectionOptionsNew.setUseProxy(this.isUseProxy());
        connectionOptionsNew.setSslTlsProtocol(this.getSslTlsProtocol());
        connectionOptionsNew.setEnableSSLTLS(this.isEnableSSLTLS());

        connectionOptionsNew.setUseCertificateFiles(this.isUseCertificateFiles());
        connectionOptionsNew.setUseCertificateFilesCustomCA(this.isUseCertificateFilesCustomCA());
        connectionOptionsNew.setUseKeystoreFiles(this.isUseKeystoreFiles());

        connectionOptionsNew.setSelfCreatedCaFile(this.getSelfCreatedCaFile());
        connectionOptionsNew.setCaFile(this.getCaFile());
        connectionOptionsNew.setClientCertificateFile(this.getClientCertificateFile());
        connectionOptionsNew.setClientKeyFile(this.getClientKeyFile());
        connectionOptionsNew.setClientKeyPassword(this.getClientKeyPassword());

        connectionOptionsNew.setCertificateFilesPemFormat(this.isCertificateFilesPemFormat());
        connectionOptionsNew.setClientKeystoreFilesPemFormat(this.isClientKeystoreFilesPemFormat());

        connectionOptionsNew.setTrustedKeystoreOnlyFile(this.getTrustedKeystoreOnlyFile());
        connectionOptionsNew.setTrustedKeystoreOnlyPassword(this.getTrustedKeystoreOnlyPassword());
        connectionOptionsNew.setTrustedKeystoreFile(this.getTrustedKeystoreFile());
        connectionOptionsNew.setTrustedKeystoreAlias(this.getTrustedKeystoreAlias());
        connectionOptionsNew.setTrustedKeystorePassword(this.getTrustedKeystorePassword());

        connectionOptionsNew.setClientKeystoreFile(this.getClientKeystoreFile());
        connectionOptionsNew.setClientKeystorePassword(this.getClientKeystorePassword());
        connectionOptionsNew.setClientKeyPairAlias(this.getClientKeyPairAlias());
        connectionOptionsNew.setClientKeyPairPassword(this.getClientKeyPairPassword());

        // The raw values are copied, as equals() compares them; the getters read "RSA" or "JKS"
        // for empty values on both.
        connectionOptionsNew.setKeyAlgorithm(this.keyAlgorithm);
        connectionOptionsNew.setCaCertificateKeyStoreType(this.caCertificateKeyStoreType);
        connectionOptionsNew.setCertificatesKeyStoreType(this.certificatesKeyStoreType);
        connectionOptionsNew.setTrustAllHostnames(this.isTrustAllHostnames());

        // Every field that equals() compares has been copied at this point, so
        // original.equals(copy) is true straight after this call.
        return connectionOptionsNew;
    }

    @Override
    public boolean equals(Object otherObject) {
        // Starts false so that null and non-ConnectionOptions arguments fall through to return
        // false. null fails instanceof and is never this.
        boolean isEqual = false;
        // For a non-null argument, the identity test is already covered by instanceof, so the cast
        // on the next line cannot fail.
        if (otherObject instanceof ConnectionOptions || otherObject == this) {
            ConnectionOptions otherOptions = (ConnectionOptions) otherObject;
            // String fields use String.equals on this side's value, so they must be non-null here;
            // init() ensures that until a setter stores null. Each step ANDs into the running
            // result, so after the first mismatch the later comparisons are skipped.
            isEqual = this.clientId.equals(otherOptions.clientId);
            isEqual = isEqual && this.userName.equals(otherOptions.userName);
            isEqual = isEqual && this.password.equals(otherOptions.password);
            isEqual = isEqual && this.lastWillDestination.equals(otherOptions.lastWillDestination);
            isEqual = isEqual && this.testament.equals(otherOptions.testament);
            isEqual = isEqual && this.httpsProxyHost.equals(otherOptions.httpsProxyHost);
            isEqual = isEqual && this.httpsProxyPort.equals(otherOptions.httpsProxyPort);
            isEqual = isEqual && this.httpProxyHost.equals(otherOptions.httpProxyHost);
            isEqual = isEqual && this.httpProxyPort.equals(otherOptions.httpProxyPort);
            isEqual = isEqual && this.httpProxyUser.equals(otherOptions.httpProxyUser);
            isEqual = isEqual && this.httpProxyPassword.equals(otherOptions.httpProxyPassword);
            isEqual = isEqual && this.httpProxyHeaderUserAgent.equals(otherOptions.httpProxyHeaderUserAgent);
            // Raw text comparison. Two instances with mqttVersionUseDefault true and texts "3.1.1"
            // and "5.0" are unequal, even though mqttVersion() returns the same default for both.
            isEqual = isEqual && this.mqttVersion.equals(otherOptions.mqttVersion);
            isEqual = isEqual && this.sslTlsProtocol.equals(otherOptions.sslTlsProtocol);
            isEqual = isEqual && this.selfCreatedCaFile.equals(otherOptions.selfCreatedCaFile);
            isEqual = isEqual && this.caFile.equals(otherOptions.caFile);
            isEqual = isEqual && this.clientCertificateFile.equals(otherOptions.clientCertificateFile);
            isEqual = isEqual && this.clientKeyFile.equals(otherOptions.clientKeyFile);
            isEqual = isEqual && this.clientKeyPassword.equals(otherOptions.clientKeyPassword);
            isEqual = isEqual && this.trustedKeystoreOnlyFile.equals(otherOptions.trustedKeystoreOnlyFile);
            isEqual = isEqual && this.trustedKeystoreOnlyPassword.equals(otherOptions.trustedKeystoreOnlyPassword);
            isEqual = isEqual && this.trustedKeystoreFile.equals(otherOptions.trustedKeystoreFile);
            isEqual = isEqual && this.trustedKeystoreAlias.equals(otherOptions.trustedKeystoreAlias);
            isEqual = isEqual && this.trustedKeystorePassword.equals(otherOptions.trustedKeystorePassword);
            isEqual = isEqual && this.clientKeystoreFile.equals(otherOptions.clientKeystoreFile);
            isEqual = isEqual && this.clientKeystorePassword.equals(otherOptions.clientKeystorePassword);
            isEqual = isEqual && this.clientKeyPairAlias.equals(otherOptions.clientKeyPairAlias);
            isEqual = isEqual && this.clientKeyPairPassword.equals(otherOptions.clientKeyPairPassword);
            isEqual = isEqual && this.connectionTimeout == otherOptions.connectionTimeout;
            isEqual = isEqual && this.keepAliveInterval == otherOptions.keepAliveInterval;
            isEqual = isEqual && this.cleanSession == otherOptions.cleanSession;
            isEqual = isEqual && this.cleanStart == otherOptions.cleanStart;
            isEqual = isEqual && Objects.equals(this.sessionExpiryInterval, otherOptions.sessionExpiryInterval);
            isEqual = isEqual && this.automaticReconnect == otherOptions.automaticReconnect;
            isEqual = isEqual && this.maxInflight == otherOptions.maxInflight;
            isEqual = isEqual && this.mqttVersionUseDefault == otherOptions.mqttVersionUseDefault;
            isEqual = isEqual && this.lwtQos == otherOptions.lwtQos;
            isEqual = isEqual && this.lwtRetained == otherOptions.lwtRetained;
            isEqual = isEqual && this.useProxy == otherOptions.useProxy;
            isEqual = isEqual && this.useHttpsProxy == otherOptions.useHttpsProxy;
            isEqual = isEqual && this.enableSSLTLS == otherOptions.enableSSLTLS;
            isEqual = isEqual && this.useSelfCreatedCA == otherOptions.useSelfCreatedCA;
            isEqual = isEqual && this.useCertificateFiles == otherOptions.useCertificateFiles;
            isEqual = isEqual && this.useCertificateFilesCustomCA == otherOptions.useCertificateFilesCustomCA;
            isEqual = isEqual && this.certificateFilesPemFormat == otherOptions.certificateFilesPemFormat;
            isEqual = isEqual && this.useKeystoreFiles == otherOptions.useKeystoreFiles;
            isEqual = isEqual && this.clientKeystoreFilesPemFormat == otherOptions.clientKeystoreFilesPemFormat;
            isEqual = isEqual && this.useServerSignedCertificate == otherOptions.useServerSignedCertificate;
            isEqual = isEqual && this.useTrustedKeystoreFile == otherOptions.useTrustedKeystoreFile;
            isEqual = isEqual && this.useSimpleAuth == otherOptions.useSimpleAuth;
            isEqual = isEqual && this.useLWT == otherOptions.useLWT;
            // Raw fields again: keyAlgorithm "" and "RSA" compare unequal although
            // getKeyAlgorithm() returns "RSA" for both. The two store types use Objects.equals,
            // which compares null on either side without dereferencing it.
            isEqual = isEqual && this.keyAlgorithm.equals(otherOptions.keyAlgorithm);
            isEqual = isEqual && Objects.equals(this.caCertificateKeyStoreType, otherOptions.caCertificateKeyStoreType);
            isEqual = isEqual && Objects.equals(this.certificatesKeyStoreType, otherOptions.certificatesKeyStoreType);
            isEqual = isEqual && this.trustAllHostnames == otherOptions.trustAllHostnames;
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Starts at 5 and folds in each value as 43 times the running value plus that value, and
        // int overflow simply wraps. For example, cleanSession true gives 43*5+1 = 216, and then
        // cleanStart false gives 43*216+0 = 9288. Booleans add 1 or 0, and ints add themselves.
        int hashCode = 5;
        int prime = 43;
        // Only part of what equals() compares is hashed. mqttVersion, mqttVersionUseDefault,
        // useSimpleAuth, useLWT, useHttpsProxy and both HTTPS proxy strings are left out. Objects
        // that differ only in those fields share a hash, while equal objects still hash the same.
        hashCode = prime * hashCode + (cleanSession ? 1 : 0);
        hashCode = prime * hashCode + (cleanStart ? 1 : 0);
        hashCode = prime * hashCode + (lwtRetained ? 1 : 0);
        hashCode = prime * hashCode + (useProxy ? 1 : 0);
        hashCode = prime * hashCode + (enableSSLTLS ? 1 : 0);
        hashCode = prime * hashCode + (useCertificateFiles ? 1 : 0);
        hashCode = prime * hashCode + (useCertificateFilesCustomCA ? 1 : 0);
        hashCode = prime * hashCode + (certificateFilesPemFormat ? 1 : 0);
        hashCode = prime * hashCode + (useKeystoreFiles ? 1 : 0);
        hashCode = prime * hashCode + (clientKeystoreFilesPemFormat ? 1 : 0);
        hashCode = prime * hashCode + (useSelfCreatedCA ? 1 : 0);
        hashCode = prime * hashCode + (useServerSignedCertificate ? 1 : 0);
        hashCode = prime * hashCode + (useTrustedKeystoreFile ? 1 : 0);
        hashCode = prime * hashCode + (automaticReconnect ? 1 : 0);
        hashCode = prime * hashCode + maxInflight;
        hashCode = prime * hashCode + connectionTimeout;
        hashCode = prime * hashCode + keepAliveInterval;
        hashCode = prime * hashCode + lwtQos;
        // Null-safe like equals(), which tolerates a null sessionExpiryInterval.
        hashCode = prime * hashCode + Objects.hashCode(sessionExpiryInterval);
        // These calls dereference the String fields directly, so they carry the same non-null
        // precondition as equals().
        hashCode = prime * hashCode + clientId.hashCode();
        hashCode = prime * hashCode + userName.hashCode();
        hashCode = prime * hashCode + password.hashCode();
        hashCode = prime * hashCode + lastWillDestination.hashCode();
        hashCode = prime * hashCode + testament.hashCode();
        hashCode = prime * hashCode + httpProxyHost.hashCode();
        hashCode = prime * hashCode + httpProxyPort.hashCode();
        hashCode = prime * hashCode + httpProxyUser.hashCode();
        hashCode = prime * hashCode + httpProxyPassword.hashCode();
        hashCode = prime * hashCode + httpProxyHeaderUserAgent.hashCode();
        hashCode = prime * hashCode + sslTlsProtocol.hashCode();
        hashCode = prime * hashCode + selfCreatedCaFile.hashCode();
        hashCode = prime * hashCode + caFile.hashCode();
        hashCode = prime * hashCode + clientCertificateFile.hashCode();
        hashCode = prime * hashCode + clientKeyFile.hashCode();
        hashCode = prime * hashCode + clientKeyPassword.hashCode();
        hashCode = prime * hashCode + trustedKeystoreOnlyFile.hashCode();
        hashCode = prime * hashCode + trustedKeystoreOnlyPassword.hashCode();
        hashCode = prime * hashCode + trustedKeystoreFile.hashCode();
        hashCode = prime * hashCode + trustedKeystoreAlias.hashCode();
        hashCode = prime * hashCode + trustedKeystorePassword.hashCode();
        hashCode = prime * hashCode + clientKeystoreFile.hashCode();
        hashCode = prime * hashCode + clientKeystorePassword.hashCode();
        hashCode = prime * hashCode + clientKeyPairAlias.hashCode();
        hashCode = prime * hashCode + clientKeyPairPassword.hashCode();
        // keyAlgorithm is dereferenced directly, as in equals(). The two store types go through
        // Objects.hashCode, which gives 0 for null and so matches the Objects.equals check.
        hashCode = prime * hashCode + keyAlgorithm.hashCode();
        hashCode = prime * hashCode + Objects.hashCode(caCertificateKeyStoreType);
        hashCode = prime * hashCode + Objects.hashCode(certificatesKeyStoreType);
        hashCode = prime * hashCode + (trustAllHostnames ? 1 : 0);
        return hashCode;
    }

}
