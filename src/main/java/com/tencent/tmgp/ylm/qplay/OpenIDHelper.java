/*
 * Builds and reads the encrypted handshake strings exchanged with the music app during
 * authorisation, using RSAUtils with two embedded Base64 keys. getEncryptString signs the caller's
 * nonce with the app key, puts nonce and signature into one JSON object and encrypts it with the
 * music app's key. decryptQQMEncryptString turns the music app's Base64 reply back into text, and
 * checkQMSign checks the music app's signature over a nonce. All three methods are static and keep
 * no state, and each turns any exception into a logged null or false instead of throwing.
 */
package com.tencent.tmgp.ylm.qplay;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * QQ音乐授权的加解密: the app signs its nonce with its own private key and encrypts it for QQ Music
 * with QQ Music's public key; QQ Music's answer comes back encrypted with the app's public key and
 * signed with QQ Music's private key.
 */
public class OpenIDHelper {
    private static final String TAG = "OpenIDHelper";

    // 本应用的私钥 (PKCS#8, Base64)
    private static final String APP_PRIVATE_KEY = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgDJLbBRHSVY6R/fI5XOTxUEweF0JsNzGRefUsTc2ohT3wzEVvypunBPafihJjZBvehYkTysuAkWzTRuHZPE0Js94iHfEAAgeXvU7syxX8AJm3Fe3ijh35IYc4b6Hmd4qkMYNQCHChK0bp5co87elvQp7sLp+lliMT+uSoaOlFGd7jjKdsPVYaAKRSVWfQQDi3CiBFroxa+qHnCW0Lqi9WMZGLg9bW3eGqkDPuv5sE/Gvep/+85boLYken97iNqk1mOZKD2niO0pIJU2lf6q80to05evnXaPnY1M9dWQXYWzwLidXeh5QWzu6whxAruZKa5wNmWvsBEdVr2JPL0nrA1sLj4RrnGZbv8T7jHOppTDIV+DOWIPhJ++3fekt/SsdO89c0UBSkoouRWiiznvHAJz7radlZoCishq8Zh96GPs5zFa0IskFmKNvOBL1dq9AxmAYELflFEndqhaxbwHY57HJYKfNVhTorsWSnP+1rPen8LJApt8BqhwRZipURnYgxVG/B/Y3Jgu5jTct+d/UPYInJOJYiDyLIGx3Lj6Ic5xZNf/Tlm3NQSf/xfsmoSxnoW9c4uGrVdHaSRxxfqXPEU9m6cqqTx1lvdnpsyrdjVALZ+7ahN/GqJ97b3ACG/ySIo9uflx73dEXSztC8nwC7KfmgTh5mPnmHuNAKdIbY26F7335llIo0HTKnEFL5GJBw9rMCR60BnOQuYP2vb0FBdhU5ETsJxmrVHDPGmWiIFxPU2HDmYOhqKSDLHRUjPvOOHFbswKE4yuFZOnk5NpPQV48L4gmgljOX6LAn==";

    // QQ音乐的公钥 (X.509, Base64)
    private static final String QQ_MUSIC_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCOKMcisErpo++7z3T+pXiwA1tJ3bjubeWNxEMhy30L7nQFwbdYrXNB3VDG4DqrvF8h6m5iAU549iHNs5DDmX1kxzhoNzcr5VKdOm/pdIPOE79xmtf79iZlxed8EFKeaEEtPvHngVwOCOfItVYhF+7bdeDeBLt3+az945yxEPnYCQIDAQAB";

    /**
     * Returns Base64 of {"nonce","sign"} encrypted with QQ Music's public key, or null on failure.
     */
    public static String getEncryptString(String nonce) {
        // Any failure falls to the catch and yields null, including a null nonce (getBytes throws
        // NullPointerException) or a key that RSAUtils rejects.
        try {
            JSONObject json = new JSONObject();
            json.put("nonce", nonce);
            // The signature covers the UTF-8 bytes of the nonce alone, so the sign field vouches
            // for nothing else in the JSON.
            json.put("sign", RSAUtils.sign(nonce.getBytes(StandardCharsets.UTF_8), APP_PRIVATE_KEY));
            // The whole JSON text, nonce and sign together, goes through a single
            // encryptByPublicKey call with the music app's key.
            byte[] encrypted = RSAUtils.encryptByPublicKey(json.toString().getBytes(StandardCharsets.UTF_8), QQ_MUSIC_PUBLIC_KEY);
            // Base64.DEFAULT wraps long output into lines, and replies are decoded with the same
            // DEFAULT flag.
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "getEncryptString failed: " + e);
            return null;
        }
    }

    /**
     * Decrypts QQ Music's answer with the app's private key; null when it can't.
     */
    public static String decryptQQMEncryptString(String encryptString) {
        try {
            // Decoding and decryption happen in one expression, so malformed Base64 and ciphertext
            // not made for the app key both end in the catch.
            byte[] decrypted = RSAUtils.decryptByPrivateKey(Base64.decode(encryptString, Base64.DEFAULT), APP_PRIVATE_KEY);
            // The bytes are read as UTF-8, the same charset used to build the outgoing JSON.
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "decryptQQMEncryptString failed: " + e);
            return null;
        }
    }

    /**
     * Verifies QQ Music's sign over the nonce with QQ Music's public key; false when it can't.
     */
    public static boolean checkQMSign(String sign, String nonce) {
        try {
            // The nonce's UTF-8 bytes are checked against the music app's public key, and sign is
            // handed to RSAUtils exactly as received.
            return RSAUtils.verify(nonce.getBytes(StandardCharsets.UTF_8), QQ_MUSIC_PUBLIC_KEY, sign);
        } catch (Exception e) {
            Log.e(TAG, "checkQMSign failed: " + e);
            // A signature that fails the check and a thrown error both give false, so only the log
            // tells them apart.
            return false;
        }
    }
}
