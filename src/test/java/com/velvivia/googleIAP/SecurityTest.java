/*
 * Signs purchase JSON with a freshly generated 1024-bit RSA key and checks that
 * Security.verifyPurchase accepts the matching signature. Changed data, an empty signature and a
 * different key must each give false.
 */
package com.velvivia.googleIAP;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.velvivia.game.Interface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Test
    public void onlyAValidSignatureUnderTheKeyVerifies() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // Base64.DEFAULT puts line breaks into long output, so verifyPurchase has to decode a key
        // written with them.
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
        String data = "{\"productId\":\"deck1\",\"purchaseToken\":\"t1\"}";

        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);

        assertTrue(Security.verifyPurchase(key, data, signature));
        assertFalse(Security.verifyPurchase(key, data.replace("deck1", "deck2"), signature));
        assertFalse(Security.verifyPurchase(key, data, ""));
        // The signature was made with the generated key, not the app's embedded one, so it must be
        // refused.
        assertFalse(Security.verifyPurchase(Interface.base64EncodedPublicKey, data, signature));
    }
}
