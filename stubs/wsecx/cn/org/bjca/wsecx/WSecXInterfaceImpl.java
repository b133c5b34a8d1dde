/*
 * Stand-in for the certificate SDK's software key store (the SDK itself can't be had). It keeps a
 * PKCS#12 key store in the app's private files, protected by the user PIN, and does the RSA,
 * X.509 and PKCS#10 work with the JDK and BouncyCastle. Keys are chosen by alias and key use
 * (1 or 2). login answers 0 ok, 11 PIN format wrong, 12 user type wrong, 13 locked,
 * 25 PIN not initialised, else the tries left.
 */
package cn.org.bjca.wsecx;

import android.content.Context;

import cn.org.bjca.wsecx.exceptions.AliasErrorException;
import cn.org.bjca.wsecx.exceptions.GetCertificateException;
import cn.org.bjca.wsecx.exceptions.KeyUseException;
import cn.org.bjca.wsecx.exceptions.P10Exception;
import cn.org.bjca.wsecx.exceptions.RSAKeyPairException;
import cn.org.bjca.wsecx.exceptions.RSAPriKeyDecryptException;
import cn.org.bjca.wsecx.exceptions.RSAPubKeyEncryptException;
import cn.org.bjca.wsecx.exceptions.SetCertificateException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;

public class WSecXInterfaceImpl {
    static final int MAX_TRIES = 6;

    private final File stateFile;
    private final File storeFile;
    /** The PIN of the current login: it opens the key store. */
    private char[] pin;

    public WSecXInterfaceImpl(Context context) {
        this(context, "wsecx");
    }

    WSecXInterfaceImpl(Context context, String name) {
        File dir = context.getFilesDir();
        stateFile = new File(dir, name + ".properties");
        storeFile = new File(dir, name + ".p12");
    }

    // ---- PIN ----

    private Properties state() {
        Properties p = new Properties();
        if (stateFile.exists()) {
            try (InputStream in = new FileInputStream(stateFile)) {
                p.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return p;
    }

    private void saveState(Properties p) throws IOException {
        stateFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(stateFile)) {
            p.store(out, null);
        }
    }

    private static boolean pinFormatOk(byte[] pin) {
        if (pin == null || pin.length < 6 || pin.length > 16) {
            return false;
        }
        for (byte b : pin) {
            if (b < 0x21 || b > 0x7e) {
                return false;
            }
        }
        return true;
    }

    private static String hash(String salt, byte[] pin) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt.getBytes(StandardCharsets.US_ASCII));
            return Base64.getEncoder().encodeToString(md.digest(pin));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setPin(Properties p, byte[] newPin) throws IOException {
        String salt = Long.toHexString(new SecureRandom().nextLong());
        p.setProperty("salt", salt);
        p.setProperty("pin", hash(salt, newPin));
        p.setProperty("tries", Integer.toString(MAX_TRIES));
        saveState(p);
    }

    /** Checks a PIN against the stored one, counting the tries; 0 when it matches. */
    private int checkPin(Properties p, byte[] given, int userType) {
        if (userType != 0 && userType != 1) {
            return 12;
        }
        if (!pinFormatOk(given)) {
            return 11;
        }
        if (p.getProperty("pin") == null) {
            return 25;
        }
        int tries = Integer.parseInt(p.getProperty("tries"));
        if (tries <= 0) {
            return 13;
        }
        try {
            if (hash(p.getProperty("salt"), given).equals(p.getProperty("pin"))) {
                p.setProperty("tries", Integer.toString(MAX_TRIES));
                saveState(p);
                return 0;
            }
            p.setProperty("tries", Integer.toString(--tries));
            saveState(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tries > 0 ? tries : 13;
    }

    public int login(byte[] userPin, int userType) {
        int result = checkPin(state(), userPin, userType);
        if (result == 0) {
            pin = new String(userPin, StandardCharsets.US_ASCII).toCharArray();
        }
        return result;
    }

    /** Sets the first PIN (oldPin is then not needed) or changes it, re-protecting the key store. */
    public int changePin(byte[] oldPin, byte[] newPin, int userType) {
        Properties p = state();
        if (userType != 0 && userType != 1) {
            return 12;
        }
        if (!pinFormatOk(newPin)) {
            return 11;
        }
        try {
            if (p.getProperty("pin") == null) {
                storeFile.delete();
            } else {
                int result = checkPin(p, oldPin, userType);
                if (result != 0) {
                    return result;
                }
                char[] old = new String(oldPin, StandardCharsets.US_ASCII).toCharArray();
                KeyStore ks = load(old);
                char[] fresh = new String(newPin, StandardCharsets.US_ASCII).toCharArray();
                for (String alias : Collections.list(ks.aliases())) {
                    if (ks.isKeyEntry(alias)) {
                        ks.setKeyEntry(alias, ks.getKey(alias, old), fresh, ks.getCertificateChain(alias));
                    }
                }
                pin = fresh;
                save(ks);
            }
            setPin(p, newPin);
            pin = new String(newPin, StandardCharsets.US_ASCII).toCharArray();
            return 0;
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** Empties the key store and sets a new user PIN. */
    public int ClearKeyStoreAndSetUserPin(byte[] userPin) throws IOException, P10Exception {
        if (!pinFormatOk(userPin)) {
            throw new P10Exception("PIN format wrong");
        }
        storeFile.delete();
        setPin(state(), userPin);
        pin = new String(userPin, StandardCharsets.US_ASCII).toCharArray();
        return 0;
    }

    // ---- key store ----

    private KeyStore load(char[] password) throws IOException, GeneralSecurityException {
        if (password == null) {
            throw new IOException("not logged in");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (storeFile.exists()) {
            try (InputStream in = new FileInputStream(storeFile)) {
                ks.load(in, password);
            }
        } else {
            ks.load(null, password);
        }
        return ks;
    }

    private KeyStore load() throws IOException {
        try {
            return load(pin);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void save(KeyStore ks) throws IOException {
        try (OutputStream out = new FileOutputStream(storeFile)) {
            ks.store(out, pin);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String slot(String alias, int keyUse) throws AliasErrorException, KeyUseException {
        if (alias == null || alias.trim().isEmpty() || alias.contains("#")) {
            throw new AliasErrorException("alias wrong: " + alias);
        }
        if (keyUse != 1 && keyUse != 2) {
            throw new KeyUseException("key use wrong: " + keyUse);
        }
        return alias + "#" + keyUse;
    }

    /**
     * The slot of the alias's key pair for the key use. A use that holds no key of its own
     * reaches the alias's other key pair.
     */
    private static String keySlot(KeyStore ks, String alias, int keyUse)
            throws AliasErrorException, KeyUseException, GeneralSecurityException {
        String slot = slot(alias, keyUse);
        if (ks.isKeyEntry(slot)) {
            return slot;
        }
        String other = slot(alias, 3 - keyUse);
        if (ks.isKeyEntry(other)) {
            return other;
        }
        throw new AliasErrorException("no key for " + alias + " use " + keyUse);
    }

    private PrivateKey privateKey(String alias, int keyUse)
            throws IOException, AliasErrorException, KeyUseException {
        KeyStore ks = load();
        try {
            return (PrivateKey) ks.getKey(keySlot(ks, alias, keyUse), pin);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static X509Certificate selfSigned(KeyPair pair, String alias) throws GeneralSecurityException {
        try {
            X500Name name = new X500Name("CN=" + alias);
            long now = System.currentTimeMillis();
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate());
            return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                    BigInteger.valueOf(now), new Date(now - 60000L), new Date(now + 3650L * 86400000L), name,
                    pair.getPublic()).build(signer));
        } catch (Exception e) {
            throw new GeneralSecurityException(e);
        }
    }

    public int generateRsaKeyPair(String alias, int keyUse, int bits) throws IOException, RSAKeyPairException {
        try {
            String slot = slot(alias, keyUse);
            KeyStore ks = load();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits);
            KeyPair pair = generator.generateKeyPair();
            ks.setKeyEntry(slot, pair.getPrivate(), pin, new Certificate[] {selfSigned(pair, alias)});
            save(ks);
            return 0;
        } catch (AliasErrorException | KeyUseException | GeneralSecurityException e) {
            throw new RSAKeyPairException(e.getMessage());
        }
    }

    public int generateRsaKeyPair(int alias, int keyUse, int bits) throws RSAKeyPairException {
        try {
            return generateRsaKeyPair(String.valueOf(alias), keyUse, bits);
        } catch (IOException e) {
            throw new RSAKeyPairException(e.getMessage());
        }
    }

    // ---- certificates ----

    private static X509Certificate parse(String base64) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
    }

    public int setCertificate(String alias, int keyUse, String certificate)
            throws IOException, SetCertificateException, AliasErrorException, KeyUseException {
        String slot = slot(alias, keyUse);
        KeyStore ks = load();
        try {
            X509Certificate cert = parse(certificate);
            if (ks.isKeyEntry(slot)) {
                ks.setKeyEntry(slot, ks.getKey(slot, pin), pin, new Certificate[] {cert});
            } else {
                ks.setCertificateEntry(slot, cert);
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SetCertificateException(e.getMessage());
        }
        save(ks);
        return 0;
    }

    public String getCertificate(String alias, int keyUse) throws GetCertificateException, KeyUseException {
        try {
            KeyStore ks = load();
            String slot = slot(alias, keyUse);
            // A certificate written for the use without a key of its own stays that use's.
            Certificate cert = ks.getCertificate(ks.isCertificateEntry(slot) ? slot : keySlot(ks, alias, keyUse));
            if (cert == null) {
                throw new GetCertificateException("no certificate for " + alias + " use " + keyUse);
            }
            return Base64Encode(cert.getEncoded());
        } catch (IOException | AliasErrorException | GeneralSecurityException e) {
            throw new GetCertificateException(e.getMessage());
        }
    }

    /** Imports the key and certificate of a PKCS#12 opened with its password. */
    public int setP12Certificate(String alias, int keyUse, byte[] p12, byte[] password)
            throws IOException, AliasErrorException, KeyUseException, SetCertificateException {
        String slot = slot(alias, keyUse);
        KeyStore ks = load();
        try {
            char[] pwd = new String(password, StandardCharsets.US_ASCII).toCharArray();
            KeyStore source = KeyStore.getInstance("PKCS12");
            source.load(new ByteArrayInputStream(p12), pwd);
            for (String name : Collections.list(source.aliases())) {
                if (source.isKeyEntry(name)) {
                    ks.setKeyEntry(slot, source.getKey(name, pwd), pin, source.getCertificateChain(name));
                    save(ks);
                    return 0;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new SetCertificateException(e.getMessage());
        }
        throw new SetCertificateException("no key in the PKCS#12");
    }

    public String genP10CertRequest(String alias, int keyUse)
            throws KeyUseException, AliasErrorException, P10Exception {
        try {
            KeyStore ks = load();
            String slot = keySlot(ks, alias, keyUse);
            PublicKey publicKey = ks.getCertificate(slot).getPublicKey();
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA")
                    .build((PrivateKey) ks.getKey(slot, pin));
            return Base64Encode(new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=" + alias), publicKey)
                    .build(signer).getEncoded());
        } catch (IOException | GeneralSecurityException | OperatorCreationException e) {
            throw new P10Exception(e.getMessage());
        }
    }

    /** A KeyStore of the stored keys under their plain aliases, each opened with the user PIN. */
    public KeyStore test() throws IOException, GeneralSecurityException {
        KeyStore source = load();
        KeyStore view = KeyStore.getInstance("PKCS12");
        view.load(null, pin);
        for (String slot : Collections.list(source.aliases())) {
            String alias = slot.substring(0, slot.lastIndexOf('#'));
            if (source.isKeyEntry(slot)) {
                view.setKeyEntry(alias, source.getKey(slot, pin), pin, source.getCertificateChain(slot));
            }
        }
        return view;
    }

    // ---- RSA ----

    private static String signatureAlgorithm(int algorithm) throws GeneralSecurityException {
        if (algorithm == 26) {
            return "SHA1withRSA";
        }
        throw new GeneralSecurityException("algorithm not supported: " + algorithm);
    }

    /** Encrypts with the certificate's key; a null certificate means the store's newest key. */
    public String RSAPubKeyEncrypt(byte[] data, String certificate) throws RSAPubKeyEncryptException {
        try {
            PublicKey key;
            if (certificate == null) {
                KeyStore ks = load();
                String newest = null;
                for (String slot : Collections.list(ks.aliases())) {
                    if (ks.isKeyEntry(slot) && (newest == null
                            || ks.getCreationDate(slot).after(ks.getCreationDate(newest)))) {
                        newest = slot;
                    }
                }
                if (newest == null) {
                    throw new RSAPubKeyEncryptException("no key in the store");
                }
                key = ks.getCertificate(newest).getPublicKey();
            } else {
                key = parse(certificate).getPublicKey();
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64Encode(cipher.doFinal(data));
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new RSAPubKeyEncryptException(e.getMessage());
        }
    }

    public byte[] RSAPriKeyDecrypt(String cipherText, String alias, int keyUse)
            throws IOException, RSAPriKeyDecryptException, AliasErrorException, KeyUseException {
        Key key = privateKey(alias, keyUse);
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(Base64Decode(cipherText));
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            throw new RSAPriKeyDecryptException(String.valueOf(e.getMessage()));
        }
    }

    public String RSASign(String alias, int keyUse, byte[] data, int algorithm)
            throws IOException, AliasErrorException, KeyUseException, GeneralSecurityException {
        Signature signature = Signature.getInstance(signatureAlgorithm(algorithm));
        signature.initSign(privateKey(alias, keyUse));
        signature.update(data);
        return Base64Encode(signature.sign());
    }

    /** 0 when the signature over data verifies with the certificate's key, else 1. */
    public int RSAVerify(byte[] data, String signatureText, int algorithm, String certificate)
            throws GeneralSecurityException {
        Signature signature = Signature.getInstance(signatureAlgorithm(algorithm));
        signature.initVerify(parse(certificate).getPublicKey());
        signature.update(data);
        return signature.verify(Base64Decode(signatureText)) ? 0 : 1;
    }

    public String Base64Encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public byte[] Base64Decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
