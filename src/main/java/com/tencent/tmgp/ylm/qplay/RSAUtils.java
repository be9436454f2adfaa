/*
 * Provides stateless static RSA helpers: key-pair generation, SHA256withRSA signing and
 * verification, and PKCS#1-padded encryption and decryption in both key directions. Every method
 * that takes a key string Base64-decodes it, then parses private keys as PKCS#8 and public keys as
 * X.509, the same encodings getPrivateKey and getPublicKey produce from the map genKeyPair
 * returns. The four chunked cipher methods cut their input into fixed-size pieces, run one doFinal
 * per piece and concatenate the outputs. Data encrypted with one key of a pair is decrypted by the
 * matching method for the other key.
 */
package com.tencent.tmgp.ylm.qplay;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * RSA 加密、签名
 */
public class RSAUtils {

    public static final String KEY_ALGORITHM = "RSA";

    public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * Map keys under which genKeyPair stores the two keys and from which getPublicKey and
     * getPrivateKey read them back.
     */
    private static final String PUBLIC_KEY = "RSAPublicKey";

    private static final String PRIVATE_KEY = "RSAPrivateKey";

    /**
     * Chunk sizes for a 1024-bit key: each RSA block is 1024 / 8 = 128 bytes, and PKCS#1 v1.5
     * padding takes 11 of them, leaving 128 - 11 = 117 bytes of plaintext per block. Both values
     * hold only for that key size, which is the one genKeyPair uses.
     */
    private static final int MAX_DECRYPT_BLOCK = 128;
    private static final int MAX_ENCRYPT_BLOCK = 117;

    /**
     * With RSA, ECB mode handles a single block per doFinal, which is why the cipher methods chunk
     * their input themselves.
     */
    private static final String CIHPER_KEY = "RSA/ECB/PKCS1Padding";

    /**
     * 获取密钥对
     * @return Map<String, Object> 对象
     * @throws Exception 异常
     */
    public static Map<String, Object> genKeyPair()
            throws Exception {
        KeyPairGenerator keyPairGen =
                KeyPairGenerator.getInstance(KEY_ALGORITHM);
        // The 1024-bit modulus is the size that MAX_DECRYPT_BLOCK and MAX_ENCRYPT_BLOCK are set
        // for.
        keyPairGen.initialize(1024);
        KeyPair keyPair = keyPairGen.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        // Holds exactly two entries; values are typed Object, so getPublicKey and getPrivateKey
        // cast them back to Key.
        Map<String, Object> keyMap = new HashMap<String, Object>(2);
        keyMap.put(PUBLIC_KEY, publicKey);
        keyMap.put(PRIVATE_KEY, privateKey);
        return keyMap;
    }

    /**
     * 签名
     * @param data byte[]对象
     * @param key 私钥
     * @return 返回签名串
     * @throws Exception 异常
     */
    public static String sign(byte[] data, String key) throws Exception {
        // The key string must be Base64 of a PKCS#8 private key; a malformed string or encoding
        // makes decode or generatePrivate throw, and the exception propagates to the caller.
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(privateKey);
        signature.update(data);
        // Base64.DEFAULT wraps the output every 76 characters and appends a newline, so the
        // returned signature carries those line breaks; verify decodes them back without trouble.
        return Base64.encodeToString(signature.sign(), Base64.DEFAULT);
    }

    /**
     * 校验签名
     * @param data byte[]数组
     * @param key 相应的公钥
     * @param sign 签名串
     * @return true/false
     * @throws Exception 异常
     */
    public static boolean verify(byte[] data, String key, String sign)
            throws Exception {

        // Expects Base64 of an X.509 public key, the form getPublicKey returns.
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        X509EncodedKeySpec x509EncodedKeySpec =
                new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);

        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initVerify(publicKey);
        signature.update(data);
        // A mismatched signature gives false, while a malformed key or signature string throws
        // instead.
        return signature.verify(Base64.decode(sign, Base64.DEFAULT));
    }

    /**
     * 解密
     * @param encryptedData byte[]
     * @param key 私钥
     * @return byte[]
     * @throws Exception 异常
     */
    public static byte[] decryptByPrivateKey(byte[] encryptedData, String key)
            throws Exception {
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
        Cipher cipher = Cipher.getInstance(CIHPER_KEY);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // An empty input skips the loop and returns an empty array without calling the cipher.
        int inputLen = encryptedData.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offSet = 0;
        byte[] cache;
        int i = 0;
        // Works through 128-byte ciphertext blocks: the 384 bytes produced by encrypting 250 bytes
        // are read at offsets 0, 128 and 256 and yield 117 + 117 + 16 = 250 plaintext bytes again.
        while (inputLen - offSet > 0) {
            if (inputLen - offSet > MAX_DECRYPT_BLOCK) {
                cache = cipher.doFinal(encryptedData, offSet,
                        MAX_DECRYPT_BLOCK);
            } else {
                cache = cipher.doFinal(encryptedData, offSet, inputLen
                        - offSet);
            }
            out.write(cache, 0, cache.length);
            i++;
            // The offset is recomputed from the chunk count, so after chunk i it is i times the
            // block size.
            offSet = i * MAX_DECRYPT_BLOCK;
        }
        byte[] decryptedData = out.toByteArray();
        out.close();
        return decryptedData;
    }

    /**
     * Decrypts a Base64 ciphertext in one doFinal call, so the input must be a single 128-byte
     * block holding at most 117 plaintext bytes; the bytes become text in the platform's default
     * charset.
     */
    public static String testDecryptByJavaPrivKey(String privKey, String data) throws Exception {
        // The same padding as the encrypting methods: a bare "RSA" would leave it to the provider,
        // and Android's default is no padding.
        Cipher cipher = Cipher.getInstance(CIHPER_KEY);
        byte[] edata = Base64.decode(data, Base64.DEFAULT);
        PrivateKey prikey = testGetPrivateKey(privKey);
        cipher.init(Cipher.DECRYPT_MODE, prikey);
        byte[] decryptedData = cipher.doFinal(edata);
        return new String(decryptedData);
    }

    /**
     * Parses PKCS#8 the same way sign does.
     */
    public static PrivateKey testGetPrivateKey(String privateKeyString) throws Exception {
        byte[] privateKeyData = Base64.decode(privateKeyString, Base64.DEFAULT);
        PKCS8EncodedKeySpec privatePKCS8 = new PKCS8EncodedKeySpec(privateKeyData);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        return keyFactory.generatePrivate(privatePKCS8);
    }

    /**
     * 解密
     * @param encryptedData byte[]
     * @param key 公钥
     * @return 返回解密之后的 byte[]
     * @throws Exception 异常
     */
    public static byte[] decryptByPublicKey(byte[] encryptedData, String key)
            throws Exception {
        // Mirror of decryptByPrivateKey for data that encryptByPrivateKey produced with the
        // matching private key; the chunking is identical.
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        X509EncodedKeySpec x509EncodedKeySpec =
                new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);
        Cipher cipher = Cipher.getInstance(CIHPER_KEY);
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        int inputLen = encryptedData.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offSet = 0;
        byte[] cache;
        int i = 0;
        while (inputLen - offSet > 0) {
            if (inputLen - offSet > MAX_DECRYPT_BLOCK) {
                cache = cipher.doFinal(encryptedData, offSet,
                        MAX_DECRYPT_BLOCK);
            } else {
                cache = cipher.doFinal(encryptedData, offSet, inputLen
                        - offSet);
            }
            out.write(cache, 0, cache.length);
            i++;
            offSet = i * MAX_DECRYPT_BLOCK;
        }
        byte[] decryptedData = out.toByteArray();
        out.close();
        return decryptedData;
    }

    /**
     * 加密
     * @param data byte[]数组
     * @param key 秘钥
     * @return byte[]
     * @throws Exception 异常
     */
    public static byte[] encryptByPublicKey(byte[] data, String key)
            throws Exception {
        // 对公钥解密
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        X509EncodedKeySpec x509EncodedKeySpec =
                new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);

        // 对数据加密
        Cipher cipher = Cipher.getInstance(CIHPER_KEY);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // Example: 250 bytes are encrypted in pieces at offsets 0, 117 and 234 of 117, 117 and 16
        // bytes. Each piece becomes a full 128-byte block, giving 384 bytes, a multiple of 128 as
        // the decrypt methods need.
        int inputLen = data.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offSet = 0;
        byte[] cache;
        int i = 0;
        while (inputLen - offSet > 0) {
            if (inputLen - offSet > MAX_ENCRYPT_BLOCK) {
                cache = cipher.doFinal(data, offSet, MAX_ENCRYPT_BLOCK);
            } else {
                cache = cipher.doFinal(data, offSet, inputLen - offSet);
            }
            out.write(cache, 0, cache.length);
            i++;
            offSet = i * MAX_ENCRYPT_BLOCK;
        }
        byte[] encryptedData = out.toByteArray();
        out.close();
        return encryptedData;
    }

    /**
     * 加密
     * @param data byte[]数组
     * @param key 秘钥
     * @return byte[] 加密数据
     * @throws Exception 异常
     */
    public static byte[] encryptByPrivateKey(byte[] data, String key) throws Exception {
        // 对密钥解密
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
        // 对数据加密
        Cipher cipher = Cipher.getInstance(CIHPER_KEY);
        // Output from the private key is recovered only by decryptByPublicKey with the matching
        // public key.
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        int inputLen = data.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offSet = 0;
        byte[] cache;
        int i = 0;
        while (inputLen - offSet > 0) {
            if (inputLen - offSet > MAX_ENCRYPT_BLOCK) {
                cache = cipher.doFinal(data, offSet, MAX_ENCRYPT_BLOCK);
            } else {
                cache = cipher.doFinal(data, offSet, inputLen - offSet);
            }
            out.write(cache, 0, cache.length);
            i++;
            offSet = i * MAX_ENCRYPT_BLOCK;
        }
        byte[] encryptedData = out.toByteArray();
        out.close();
        return encryptedData;
    }

    /**
     * 获取私钥
     * @param keyMap 密钥对
     * @return 返回私钥
     * @throws Exception 异常
     */
    public static String getPrivateKey(Map<String, Object> keyMap)
            throws Exception {
        // The key must come from a map built by genKeyPair; a missing entry yields null and the
        // getEncoded call then throws. For an RSA private key getEncoded gives PKCS#8 bytes, the
        // format sign and the private-key methods parse.
        Key key = (Key) keyMap.get(PRIVATE_KEY);
        return Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);
    }

    /**
     * 获取公钥
     * @param keyMap 密钥对
     * @return 返回公钥
     * @throws Exception 异常
     */
    public static String getPublicKey(Map<String, Object> keyMap)
            throws Exception {
        // getEncoded on an RSA public key gives X.509 bytes, the format verify and the public-key
        // methods parse.
        Key key = (Key) keyMap.get(PUBLIC_KEY);
        return Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);
    }

}
