/*
 * A fresh EC P-256 key pair with a self-signed X.509 certificate, made at run time for one direct
 * link. Its fingerprint, 64 lowercase hex digits of the SHA-256 over the certificate's DER bytes,
 * is what the peer pins.
 */
package dev.sydetor.multiplayer.direct;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.HexFormat;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Self-signed certificate and key for the DTLS session, pinned by fingerprint. */
final class SelfSignedCertificate {

    private final KeyPair keys;
    private final X509Certificate certificate;
    final String fingerprint;

    private SelfSignedCertificate(KeyPair keys, X509Certificate certificate) throws Exception {
        this.keys = keys;
        this.certificate = certificate;
        this.fingerprint = fingerprint(certificate);
    }

    /** Valid from a minute ago for one day, so small clock skew between peers does not matter. */
    static SelfSignedCertificate generate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=sydetor-direct");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                new BigInteger(64, new SecureRandom()), new Date(now - 60_000L),
                new Date(now + 86_400_000L), name, keys.getPublic());
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
        return new SelfSignedCertificate(keys, certificate);
    }

    static String fingerprint(X509Certificate certificate) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
    }

    /** An in-memory store holding the one key entry, protected by the given password. */
    KeyStore keyStore(char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("direct", keys.getPrivate(), password, new Certificate[] { certificate });
        return store;
    }
}
