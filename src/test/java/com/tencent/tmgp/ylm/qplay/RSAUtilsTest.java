/*
 * Signs, verifies and encrypts a 300-byte message with a freshly generated key pair, in both key
 * directions, and checks that OpenIDHelper refuses an encrypted string and a sign that did not
 * come from the QQ Music side.
 */
package com.tencent.tmgp.ylm.qplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/** RSA key pairs, sign and verify, and block-wise encryption by either key. */
@RunWith(RobolectricTestRunner.class)
public class RSAUtilsTest {
    @Test
    public void signVerifyAndEncryptAMessageLongerThanOneBlockBothWays() throws Exception {
        Map<String, Object> keys = RSAUtils.genKeyPair();
        String publicKey = RSAUtils.getPublicKey(keys);
        String privateKey = RSAUtils.getPrivateKey(keys);
        byte[] message = new byte[300];
        Arrays.fill(message, (byte) 'q');
        // A different last byte shows that the final, partial block is decrypted back into place.
        message[299] = '!';

        String sign = RSAUtils.sign(message, privateKey);
        assertTrue(RSAUtils.verify(message, publicKey, sign));
        byte[] changed = message.clone();
        changed[0] = 'Q';
        assertFalse(RSAUtils.verify(changed, publicKey, sign));

        byte[] byPublic = RSAUtils.encryptByPublicKey(message, publicKey);
        // Each output block is 128 bytes, and 300 bytes need exactly three blocks.
        assertEquals(3 * 128, byPublic.length);
        assertArrayEquals(message, RSAUtils.decryptByPrivateKey(byPublic, privateKey));
        assertArrayEquals(message, RSAUtils.decryptByPublicKey(RSAUtils.encryptByPrivateKey(message, privateKey), publicKey));
    }

    @Test
    public void openIdHelperRejectsWhatQQMusicDidNotSend() throws Exception {
        String encryptedForQQMusic = OpenIDHelper.getEncryptString("1765000000000");
        // The helper's own outgoing string is not accepted as an incoming one, and the helper
        // gives null for it instead of throwing.
        assertNull(OpenIDHelper.decryptQQMEncryptString(encryptedForQQMusic));
        assertFalse(OpenIDHelper.checkQMSign(RSAUtils.sign("1".getBytes(StandardCharsets.UTF_8), RSAUtils.getPrivateKey(RSAUtils.genKeyPair())), "1"));
    }
}
