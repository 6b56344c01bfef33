package com.evvemex.sdk.pays.utils;

import android.content.res.Resources;

import androidx.annotation.RawRes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the PIN requests: the payload under AES-128/CBC/PKCS5Padding, and the AES key
 * under RSA OAEP with SHA-256 as both the digest and the MGF1 digest.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    /**
     * Reads an X.509 certificate (PEM or DER) from a raw resource. A resource that holds none is
     * a packaging fault, so it fails with IllegalStateException.
     */
    public static X509Certificate readKeyResource(Resources resources, @RawRes int rawId) {
        try (InputStream in = resources.openRawResource(rawId)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (CertificateException | IOException e) {
            throw new IllegalStateException("Cannot read the certificate resource " + rawId, e);
        }
    }

    /**
     * Returns bits / 8 random bytes; 128 bits give the 16 bytes of an AES-128 key or IV.
     */
    public static byte[] generateRandomBytes(SecureRandom random, int bits) {
        byte[] bytes = new byte[bits / 8];
        random.nextBytes(bytes);
        return bytes;
    }

    public static byte[] encryptData(byte[] secret, byte[] iv, String data)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The key's X.509 SubjectPublicKeyInfo (DER) bytes.
     */
    public static byte[] encodePublicKey(PublicKey publicKey) {
        return publicKey.getEncoded();
    }

    /**
     * The parameters are given explicitly because providers differ on the MGF1 digest that the
     * name "OAEPWithSHA-256AndMGF1Padding" implies.
     */
    public static byte[] encryptSecret(PublicKey publicKey, byte[] secret)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return cipher.doFinal(secret);
    }
}
