/*
 * Parses one license certificate from text and answers whether it is genuine and still current,
 * plus the holder details in its subject. Parsing happens in the constructor, so unparsable text
 * makes of fail with CertificateException. isAuthentic checks the certificate against the CA from
 * ZentevexCA, isValid adds a whole-days-left test, and getStatusString maps that result to one of
 * two strings. The holder getters read fixed positions of the subject through SubjectPrincipal.
 */
package de.zentevex.mqttfx.license;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

public class MqttFXLicense {

    private static final String CA_PUBKEY_SHA256 = "ed2bb24abc3b9dc4ce30c3e73082c2cfbbcdcbeee823921a31b7b79d82dd9082";
    private final X509Certificate licenseCertificate;
    private final String certString;

    /**
     * getCertString returns the trimmed text; a null argument throws NullPointerException from
     * trim.
     */
    private MqttFXLicense(final String certString) throws CertificateException {
        this.certString = certString.trim();
        this.licenseCertificate = createLicenseCertificate(certString);
    }

    public static MqttFXLicense of(final String certString) throws CertificateException {
        return new MqttFXLicense(certString);
    }

    public IssuerPrincipal getIssuerPrincipal() {
        return IssuerPrincipal.of(getLicenseCertificate().getIssuerDN());
    }

    public SubjectPrincipal getSubjectPrincipal() {
        return SubjectPrincipal.of(getLicenseCertificate().getSubjectDN());
    }

    public X509Certificate getLicenseCertificate() {
        return licenseCertificate;
    }

    public LocalDateTime validUntil() {
        return getLicenseCertificate().getNotAfter().toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();
    }

    public LocalDateTime validFrom() {
        return getLicenseCertificate().getNotBefore().toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();
    }

    /**
     * There are three gates, and any failure or exception gives false. The hex digest of the CA
     * key must match CA_PUBKEY_SHA256, checkValidity throws when now is outside the certificate's
     * notBefore/notAfter, and verify throws unless the CA key checks the signature.
     */
    public boolean isAuthentic() {
        try {
            if (!CA_PUBKEY_SHA256.equals(LicenseIntegrity.sha256Hex(ZentevexCA.get().getPublicKey().getEncoded()))) {
                return false;
            }
            licenseCertificate.checkValidity();
            licenseCertificate.verify(ZentevexCA.get().getPublicKey());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * DAYS.between truncates, so with 23 hours left daysRemaining is 0 and this is false even
     * though checkValidity still passes.
     */
    public boolean isValid() {
        return isAuthentic() && daysRemaining() > 0;
    }

    public long daysRemaining() {
        return ChronoUnit.DAYS.between(LocalDateTime.now(), validUntil());
    }

    public String getCertString() {
        return certString;
    }

    private X509Certificate createLicenseCertificate(String certString) throws CertificateException {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        // Uses the platform default charset, unlike ZentevexCA, which decodes as UTF-8.
        ByteArrayInputStream bytes = new ByteArrayInputStream(certString.getBytes());
        X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(bytes);
        return certificate;
    }

    /**
     * Returns the value of the second comma-separated subject entry, as read by
     * SubjectPrincipal.getCN.
     */
    public String getLicenseType() {
        return getSubjectPrincipal().getCN();
    }

    public String getEmailAddress() {
        return getSubjectPrincipal().getEmailAddress();
    }

    public String getCompany() {
        return getSubjectPrincipal().getOrganisation();
    }

    public String getStatusString() {
        if (isValid()) {
            return "REGISTERED COPY";
        }
        return "UNREGISTERED COPY";
    }

}
