/* Stand-in for the certificate SDK's crypto engine (the SDK itself can't be had): JDK X.509 parsing. */
package cn.org.bjca.wsecx.core;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public final class SecEngine {
    private static final SecEngine INSTANCE = new SecEngine();

    public static SecEngine getInstance() {
        return INSTANCE;
    }

    /** The DER SubjectPublicKeyInfo of the public key in a DER X.509 certificate. */
    public byte[] getPubKeyByCert(byte[] certificate) throws CertificateException {
        return CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey().getEncoded();
    }
}
