/*
 * Holds three PEM-encoded X.509 certificates as public string constants. In each, the Base64 body
 * sits between the standard BEGIN and END CERTIFICATE marker lines and is wrapped with explicit
 * "\n" breaks. No code in this class reads or checks them; they are plain text for callers to
 * parse.
 */
package de.zentevex.mqttfx.license;

/**
 * The class has only static constants and is never meant to hold state.
 */
public class DemoLicenseProvider {

    /**
     * Unlike the two constants below it, this string has no newline after the END marker line. A
     * PEM reader that splits on lines sees the same content, but an exact string comparison or
     * concatenation with another PEM block does not.
     */
    public static final String VALID_CERT = "-----BEGIN CERTIFICATE-----\n" +
            "MIIFsjCCA5oCCQCbn0nDrib6OTANBgkqhkiG9w0BAQ0FADCBqTELMAkGA1UEBhMC\n" +
            "REUxEDAOBgNVBAgMB0JhdmFyaWExETAPBgNVBAcMCEVybGFuZ2VuMRcwFQYDVQQK\n" +
            "DA5Tb2Z0YmxhZGUgR21iSDEZMBcGA1UECwwQd3d3LnNvZnRibGFkZS5kZTEcMBoG\n" +
            "A1UEAwwTU29mdGJsYWRlIFJvb3QgQ0EgMTEjMCEGCSqGSIb3DQEJARYUY29udGFj\n" +
            "dEBzb2Z0YmxhZGUuZGUwHhcNMjAxMDIyMTkxNzQyWhcNMjExMDIyMTkxNzQyWjCB\n" +
            "izELMAkGA1UEBhMCREUxEDAOBgNVBAgMB0JhdmFyaWExDzANBgNVBAcMBk11bmlj\n" +
            "aDEXMBUGA1UECgwOY29kZWNlbnRyaWMgQUcxGzAZBgNVBAMMEkVpbnplbHBsYXR6\n" +
            "IExpemVuejEjMCEGCSqGSIb3DQEJARYUcGV0ZXJAY29kZWNlbnRyaWMuZGUwggIi\n" +
            "MA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQDhZBygJN/RgByfQ870f/QN9K5B\n" +
            "bgo7a6+xh3hjng7rd5K9CdG9i+Cdzdyxdm/6A1JcfD13/ffzVeSJV8OB6UKkGwJ8\n" +
            "JP0NXY8NHo8M2f0WDnweZP57ihpcf14LPYAW8Ht58ARNw5K87oovgM6fbCz8ODl5\n" +
            "zdIOOCYmo/btQHtBvUYU9q08qKDq3IrsjwSOBM1FRxMCkm8ICedLqOLd2Ji5AUVe\n" +
            "WdPok0UTtnMpvddWgIuBVkgIWtpqJf40QG6Lru1BvHjs4dxr0tpRhMEgYq7n7wFq\n" +
            "tW2DIn6UpeKmoAyW4KJ59hNAxaus37Xg0fhfhTuyhtYfrFPzavCUK+/biwnObrQi\n" +
            "T6YrLXNwx+mO//K1Gx3z2qvBX9sGfgtqbjmq+tSMioGH8GddCP+1qmbaa7hJ6O+w\n" +
            "fhUavfInGsEZccWrC9B/xGAnKISlgaND+EqZ/VClBMxEx7xs2BkUz81Nk4BSlaEC\n" +
            "AZ+YtuqT5JwqKRFrWprThFt4HtwgQVfKJPaGsqgEJ5rF/hHWn18wR1b/TLnwY7/O\n" +
            "AJy4ci0XNJbMDocwGT/0Y/ps5u6tML+Q77jZ/qFNkr6V+JtlW6cN/iKqXYkLLAv3\n" +
            "As3cM5GP+ja0psHx7twyYz+RYXojhbT7kbdiFrh8QN4LhyP3cfOIitre62y9BlGP\n" +
            "hVDWmLcPGUz7f6bbcQIDAQABMA0GCSqGSIb3DQEBDQUAA4ICAQATtupQ7cVosbyI\n" +
            "SD/nf1gRGoi9n7bybqLBrqm2h6MzSsqeEDbwF9k03k7+o9Yb1wlndHQfuz4vbOhm\n" +
            "90ym2BP/aCTkAvwy7bZDzo0niwpm9bntVcZCpDzgEZIEIxj6BdUH2tnTDxiuIYj0\n" +
            "xNI+LeOhd/+BM9F31/Q1pf4KOWb9qQi7Kstg3Z7XB7lU8FsUs1rnM8mIgtm6Vjx6\n" +
            "AVGXQFSmgspKhZeQ4DV36+msS1t/2GP8gdA19NGjBy9JCPyJHyAkJA2bz7JAV8Tj\n" +
            "vDZu14maA4KPzs5CqjwuKAIR71cM5rojkDvgdwgAFtrkf23kuqmjBiBqcEh/WfVx\n" +
            "C5bOx8Kfx1oIsaZ3NxxCWsUyhaONSCfUu2sc5Z1UPvBUGynGkwmat3bAyn0qC65P\n" +
            "6d8WItLShaLpM7joeunjeJqxEfOcAy8/b9WjL5VljOIg9Yj3c6bITMuXlan/xHHe\n" +
            "5DrQ614Q5p/DKIE+Cu4Bb1+TvVs0k0CQVQ/P2i984WLq5rUVQoYs4Ha5IroPyuDf\n" +
            "TBD3Gz1Led4fRKWOos8ge7fRfpGpFMF1cYXXHaKqIzgHdrm2PAEHO9mBNRYPHwNN\n" +
            "PETZGdZHB/SvU/Z6poafT3szbhtFgcLcJ2Mb7iJYlQc32ZeRT3kQ3V+jcAjMvl7o\n" +
            "RnLEzmlHk/JsKBxKEekJJy9yGb3FFA==\n" +
            "-----END CERTIFICATE-----";

    /**
     * The final "\n" after the END marker lets this string be appended to other PEM text without
     * joining two marker lines.
     */
    public static final String INVALID_CERT_DATE = "-----BEGIN CERTIFICATE-----\n" +
            "MIIFvjCCA6YCCQCbn0nDrib6OjANBgkqhkiG9w0BAQ0FADCBqTELMAkGA1UEBhMC\n" +
            "REUxEDAOBgNVBAgMB0JhdmFyaWExETAPBgNVBAcMCEVybGFuZ2VuMRcwFQYDVQQK\n" +
            "DA5Tb2Z0YmxhZGUgR21iSDEZMBcGA1UECwwQd3d3LnNvZnRibGFkZS5kZTEcMBoG\n" +
            "A1UEAwwTU29mdGJsYWRlIFJvb3QgQ0EgMTEjMCEGCSqGSIb3DQEJARYUY29udGFj\n" +
            "dEBzb2Z0YmxhZGUuZGUwHhcNMjAxMTA2MTAzODQwWhcNMjAxMTA3MTAzODQwWjCB\n" +
            "lzELMAkGA1UEBhMCREUxEDAOBgNVBAgMB0JBVkFSSUExETAPBgNVBAcMCEVybGFu\n" +
            "Z2VuMRUwEwYDVQQKDAxwZXRlckBwYW4uZGUxGDAWBgNVBAsMD0NPTVBBTlkgTElD\n" +
            "RU5TRTEVMBMGA1UEAwwMRGVtbyBDb21wYW55MRswGQYJKoZIhvcNAQkBFgxwZXRl\n" +
            "ckBwYW4uZGUwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQDYKHnFbQ9E\n" +
            "WWqW1hjJdJrbK/SJaIPYvsRoSd5sd0Nzj0RpK2OLaBHuy64pMIJbqJ8Gir/lZ6ps\n" +
            "qNT3n6non2X/LjayRfPTzttY39kkH8S/B3z8CsapuBXYRofOIjKdQQFIODWmG8ZK\n" +
            "zXmBl2J1qQ/khy8Mqu8vL2AdmZ4AmM6TUyhce2OKEzA34dJBc46PpdAENtBAkq+N\n" +
            "8eO7ZTvq2mwCBnrF7P5GU9kL0JmhSr+77np+aUn2bk419z1HfVKJqn09JzWajc6c\n" +
            "Q3KDwQz7MwG1Y0UKToFTDyf3vHBl4yQ68njl92ls+gmnfgFnXJihod6jNdZMyotp\n" +
            "lHvKn8rFX8EHg7Wg9tmO3I3oslUXfzr9Hkm75P89cpolCBNR8YXqK6AoS9K6y9Wz\n" +
            "6r2FJ1vH+JLpzHnG3ajxZU/AZ5y1AU42OltnrjIHWfERDDozj0IGMt8q0GrJ+hFD\n" +
            "Q7R5Zr6NTAqyrCkyoSSjBcDNvIbBvl4UMfgvGm3mwiAGZM8ItJh6O5NJtRUDhJn/\n" +
            "HYwXo1U2XJpqZMLRNq5okE2cE8LwNCMoI0HcN0uDFbsnCrMSbWejh9ocuPQ+eKLz\n" +
            "bs14bgXfomEZoMBRnZWI/obZ9QNR/OFiQqcGWnOB7kvbN1jzwXOZS4Z7PoJ0Gz+x\n" +
            "WUMgMP3zmIDFtQ6sFEC0Qhk+1FY8yKP6KQIDAQABMA0GCSqGSIb3DQEBDQUAA4IC\n" +
            "AQAGrKT4xmknrZvGmM1rzqngs4AktCUzqcnm/MvNnGjTKUb5Fu2uFjKgn5LckE0Q\n" +
            "YRvMEfjCI4uIKYdccleBoswED2hz4/KXBL8ID6VelrFws3Ofyt9LVjoPLUolsJZZ\n" +
            "dXUhzSKUHaxeV4MTjBBZEP5syoCvD098XIuSq6PSPgYLDhDzgscIG+LYBHwgSQyV\n" +
            "SCkDLE3vEIoFZNV7Vzz+RtIhM4/5dGRX9fnZgci9aRdAIi1hZ4eK7Mdi3AFvtInZ\n" +
            "ahYE0DM41nIp9yXiOXf+J6VuhKzyT68n15Q1NCE12PSGbPSAf2gpnLSH9Mg11AnP\n" +
            "N2BugEctG4s0xDwGu2n2YOYs4AJWECPJYae2/OYyNoq5IxDq9ff3LS7nO/7jx+2o\n" +
            "VWwnkxFMmZdXpvw3INxrTXBzv7itk2dsm3rmlfZf8gN78XYvORUynjc22NmREV2k\n" +
            "3CQg5V290FJCu/GX7A5NA3vMNQKrj8M/fHTF8UxKqAOXVS7ojhQaEfkEI2jAS2yz\n" +
            "bzoXSyHrSszO/ajRBDQIgM+UBYTZ3MThffCKakGFtN7XtdtGKQTV8y0beAf43OTy\n" +
            "AF33HlX/792nV0P8M2UQZ/ylxennBC/+fX7yxP/qGI+XYJtjO1sbmsoV3k3JCyUo\n" +
            "JbuN6U18ZvIh8UTBvqQvHPtt9KuMeJg7ao6rJwUkbLJmZg==\n" +
            "-----END CERTIFICATE-----\n";

    /**
     * This string follows the same layout as the two above, with a trailing newline like
     * INVALID_CERT_DATE; only the encoded body differs.
     */
    public static final String INVALID_CERT_WRONG_CA = "-----BEGIN CERTIFICATE-----\n" +
            "MIIFJjCCAw4CCQCUF/cRDE7i9jANBgkqhkiG9w0BAQ0FADBkMQswCQYDVQQGEwJE\n" +
            "RTEQMA4GA1UECAwHQmF2YXJpYTERMA8GA1UEBwwIRXJsYW5nZW4xETAPBgNVBAoM\n" +
            "CEFDTUUgQ29wMR0wGwYJKoZIhvcNAQkBFg5wZXRlckBhY21lLmJpejAeFw0yMDEy\n" +
            "MDMwOTA1MzZaFw0yMTEyMDMwOTA1MzZaMEYxCzAJBgNVBAYTAkRFMRAwDgYDVQQI\n" +
            "DAdCYXZhcmlhMREwDwYDVQQHDAhFcmxhbmdlbjESMBAGA1UECgwJQUNNRSBDb3Jw\n" +
            "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAt0OJ61Evrq8kPmMBDFek\n" +
            "h69+kkWYXSiZyxR3CQXI0740CIlgyO+d14au+qYRHKSAXNDv83woberSRSC2Y4uo\n" +
            "712DQnUznw1J+UGMnSDP5Se59l+Pe56CQjoZtItnf9vvzIj4ku9trG8DN5/4LMiB\n" +
            "Mnsw1bvnTSmRBPoy5poPOvbL3clYasXCKSWO6EthQ2fBeYm4AH/2RumDQrLJLpxk\n" +
            "UO+B62zrlLeAqDaipGL199rxKgbbIB+Ku2ewkH5POHdAk5OEJNSExF7O/YD0Z50k\n" +
            "DWjjw6ftYEoLAb1BPZ8TdHt9pUaGQak2L86iyZ8YxYDOXNcr/5ivbX+TUP4YaGU7\n" +
            "O7vwYogIkjxf1zKPjA3gI/REnE9WAP6J/ttVSm3YjeB6duQ5l8I2ql99ufsONjiT\n" +
            "1FkDZlzltmDBMZnhGgL4v/6SvJ5wOvR+cJyFMrfjDniozZbUqnFlXCb2lG2ubFwo\n" +
            "FyXgxRqmmImnaBtMYUzrxaofL9BRDUFzJ/uQRxmTIP1K6sf8LdWM1kb+oUpYTFEe\n" +
            "qzu0Z328tnUU1pR10D9RK234aF7sDEXyKHARrUVh8YduDlDCDMOL3f9I53oW42Ox\n" +
            "+TzGSZlJn9thfPYOkL92SM81eSB0daYXtIuDan47NTYANApMJhzDie/dj9TCW1Iy\n" +
            "sagwOksJjyUM5eoE7BfBWScCAwEAATANBgkqhkiG9w0BAQ0FAAOCAgEAIS5fU4QV\n" +
            "sFpZ314h6UPT63MJBMc/YpTCbmv8P5Gqb1SeNR9+5ZHsU27BsbVkUxCIVYycXLhQ\n" +
            "lBRaxp6lREVlbwGHu/qvPHtMPNkKPsR/S30WbZDw7SYEversTdPd5KgI8Ltjj3RA\n" +
            "3YE4ZoYFAZQiLOZXVwqyr9TSqoSLAwrkx9t0dfQIQT1Cz+FFN02FYg4Vaca21iOe\n" +
            "jphaMMU8LohzBhAPoct5CF4VKJoFj8h8KaYfOIv77QAoAYsByy2C4qFlR/6dd0Ob\n" +
            "kJ1GEBvgnyaQ9uYW6O8JJYzR/cCF3swe2xVgxcq9E2X7SknLBIyE4gZ41Ep6S+Bl\n" +
            "gh7f/jYcNYDuTQUENhSgDojLEYine+dA/3/qASUmjP3zLpoKIc4c5JRi3cFUf0Lw\n" +
            "Obm1M4nt6+DRbDiKXoDRPhFnYV4dwBjBdhII3akxhF6Y0wTsSK93A5svUTjcSDR2\n" +
            "JqKzn2CxFYk3zolxuZdU8gBEmcM0OTaA+CkH0a3XYh4Q+CrGIJbq6AaA1KPhvqdd\n" +
            "CbW1p5x8f+sOfUryrjXNsmD2lporueLngSQL216hhtcpDitvsW3iyXSVloxMmOVM\n" +
            "V/FwL/Cvg5/ys0RazNIzuH2w86+v3vI12Zkyh5UTyHd3PuTbAvWvhB77RNad40hk\n" +
            "QTzSk8bgujYLZUoiwU/6BwC5qWDMNe82Hcw=\n" +
            "-----END CERTIFICATE-----\n";
}
