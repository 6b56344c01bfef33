/*
 * PIN calls of the card issuer's API stand-in (see IssuerApiServer): initiate (the OTP is sent),
 * check (the phone number), verify OTP, set PIN, fetch PIN.
 * The OTP and PIN calls arrive encrypted: an AES-128/CBC payload whose key is wrapped with RSA OAEP
 * (SHA-256) to one of the SDK's public keys; the matching private keys are this stand-in's resources.
 */
package com.evvemex.stubs.api;

import com.evvemex.stubs.api.IssuerApiServer.Call;
import com.evvemex.stubs.api.IssuerApiServer.IssuerError;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okio.ByteString;
import okio.Okio;

class PinRoutes implements IssuerApiServer.Routes {
    private static final String[] PRIVATE_KEYS = {"/pin_management_private.pk8", "/pin_management_private_beta.pk8"};
    private final IssuerState state;
    private final SecureRandom random = new SecureRandom();

    PinRoutes(IssuerState state) {
        this.state = state;
    }

    @Override
    public MockResponse serve(Call call) throws Exception {
        if (call.is("POST", "/v2/pin/check")) {
            return IssuerApiServer.json(Collections.singletonMap("phoneNumber", call.account().phoneNumber));
        }
        if (call.is("POST", "/v2/pin/initiate")) {
            // A new operation replaces any open one; its code is "sent" to the card holder's phone.
            IssuerState.Account account = call.account();
            account.pinOperationId = UUID.randomUUID().toString();
            account.pinOtp = String.format(Locale.US, "%06d", random.nextInt(1_000_000));
            return IssuerApiServer.json(Collections.singletonMap("operationId", account.pinOperationId));
        }
        if (call.is("POST", "/v2/pin/otp")) {
            open(call, call.account());
            return IssuerApiServer.json(true);
        }
        if (call.is("POST", "/v2/pin/set")) {
            IssuerState.Account account = call.account();
            String pin = open(call, account).pin;
            if (weak(pin)) {
                throw new IssuerError(400, null, "99");
            }
            account.pin = pin;
            account.pinOperationId = null;
            account.pinOtp = null;
            return IssuerApiServer.json(true);
        }
        if (call.is("POST", "/v2/pin/fetch")) {
            IssuerState.Account account = call.account();
            if (account.pin == null) {
                throw new IssuerError(404, "No PIN is set for this card");
            }
            return IssuerApiServer.json(Collections.singletonMap("pin", account.pin));
        }
        return null;
    }

    /** The decrypted payload, once its operation and code are the open ones of the account. */
    private Payload open(Call call, IssuerState.Account account) throws Exception {
        Operation operation = call.body(Operation.class);
        Payload payload = IssuerApiServer.GSON.fromJson(decrypt(operation), Payload.class);
        if (account.pinOperationId == null || !account.pinOperationId.equals(operation.operationId)
                || !account.pinOtp.equals(payload.otp)) {
            throw new IssuerError(400, "The verification code is not valid");
        }
        return payload;
    }

    private String decrypt(Operation operation) throws Exception {
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        RSAPublicKey publicKey = (RSAPublicKey) rsa.generatePublic(new X509EncodedKeySpec(hex(operation.publicKey)));
        RSAPrivateKey privateKey = null;
        for (String name : PRIVATE_KEYS) {
            try (InputStream in = getClass().getResourceAsStream(name)) {
                RSAPrivateKey candidate = (RSAPrivateKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(readAll(in)));
                if (candidate.getModulus().equals(publicKey.getModulus())) {
                    privateKey = candidate;
                }
            }
        }
        if (privateKey == null) {
            throw new IssuerError(400, "Unknown public key");
        }
        Cipher unwrap = Cipher.getInstance("RSA/ECB/OAEPPadding");
        unwrap.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] secret = unwrap.doFinal(hex(operation.secret));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"), new IvParameterSpec(hex(operation.iv)));
        return new String(aes.doFinal(hex(operation.data)), StandardCharsets.UTF_8);
    }

    /** The issuer's PIN rule: no repeated (1111) or consecutive (1234, 4321) digits. */
    private static boolean weak(String pin) {
        boolean same = true;
        boolean up = true;
        boolean down = true;
        for (int i = 1; i < pin.length(); i++) {
            int step = pin.charAt(i) - pin.charAt(i - 1);
            same &= step == 0;
            up &= step == 1;
            down &= step == -1;
        }
        return same || up || down;
    }

    private static byte[] hex(String value) {
        return ByteString.decodeHex(value).toByteArray();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        return Okio.buffer(Okio.source(in)).readByteArray();
    }

    private static class Operation {
        String operationId;
        String publicKey;
        String secret;
        String iv;
        String data;
    }

    private static class Payload {
        String otp;
        String pin;
    }
}
