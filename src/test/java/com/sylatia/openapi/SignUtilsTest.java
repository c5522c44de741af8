/*
 * Tests the signing helpers of SignUtils with a fresh key pair per test: plain strings, string
 * maps, object maps, and lists with a timestamp. Several asserts compare a helper's signature with
 * sign over an explicit string, which pins the exact text each helper signs, such as keys sorted
 * and joined as a=1&b=2. These equality checks rely on sign giving the same output for the same
 * key and text.
 */
package com.sylatia.openapi;

import com.sylatia.openapi.common.utils.KeyResolver;
import com.sylatia.openapi.common.utils.SignUtils;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SignUtilsTest {

    private final KeyResolver keys = SignUtils.generateKeyPair();

    @Test
    void stringAndStringMapSignaturesVerify() {
        String sign = SignUtils.sign("content", keys.getPrivateKey());
        assertTrue(SignUtils.verify("content", sign, keys.getPublicKey()));
        // The test expects verify to accept a signature in which each + is replaced by _zq.
        assertTrue(SignUtils.verify("content", sign.replace("+", "_zq"), keys.getPublicKey()));
        assertFalse(SignUtils.verify("contenT", sign, keys.getPublicKey()));

        Map<String, String> map = new HashMap<>();
        map.put("b", "2");
        map.put("a", "1");
        String mapSign = SignUtils.signStringMap(map, keys.getPrivateKey());
        assertEquals(SignUtils.sign("a=1&b=2", keys.getPrivateKey()), mapSign);
        // The signature was made over a=1&b=2, so verifyStringMap must leave sign_val out of the
        // signed text for this to pass.
        map.put("sign_val", mapSign);
        assertTrue(SignUtils.verifyStringMap(map, keys.getPublicKey()));
        map.put("a", "3");
        // Changing a after signing must fail verification against the stored signature.
        assertFalse(SignUtils.verifyStringMap(map, mapSign, keys.getPublicKey()));
    }

    @Test
    void objectMapSignsItsScalarValuesOnly() {
        Map<String, Object> map = new HashMap<>();
        map.put("n", 7);
        map.put("empty", null);
        map.put("nested", Arrays.asList(1, 2));
        String sign = SignUtils.signObjectMap(map, keys.getPrivateKey());
        // The list value is dropped and the null kept as the text null, giving empty=null&n=7.
        assertEquals(SignUtils.sign("empty=null&n=7", keys.getPrivateKey()), sign);
        assertTrue(SignUtils.verifyObjectMap(map, sign, keys.getPublicKey()));
        map.put("n", 8);
        assertFalse(SignUtils.verifyObjectMap(map, sign, keys.getPublicKey()));
    }

    @Test
    void listSignatureCoversTimestampAndItems() {
        Map<String, Object> item = new HashMap<>();
        item.put("z", 1);
        item.put("a", 2);
        List<Object> list = Arrays.asList("x", item);
        String sign = SignUtils.signList(100L, list, keys.getPrivateKey());
        // Items become compact JSON with map keys sorted, a before z, followed by the timestamp,
        // so changing either breaks verification.
        assertEquals(SignUtils.sign("list_data=[\"x\",{\"a\":2,\"z\":1}]&timestamp=100", keys.getPrivateKey()), sign);
        assertTrue(SignUtils.verifyList(100L, list, sign, keys.getPublicKey()));
        assertFalse(SignUtils.verifyList(101L, list, sign, keys.getPublicKey()));
    }

    @Test
    void keysReadBackFromText() throws Exception {
        KeyResolver other = SignUtils.generateKeyPair();
        // readKeys replaces other's generated pair with the text of keys, so its private key must
        // equal keys' and its signatures verify with keys' public key.
        other.readKeys(keys.getPublicKey(), keys.getPrivateKey());
        assertEquals(keys.getPrivateKey(), other.getPrivateKey());
        assertTrue(SignUtils.verify("c", SignUtils.sign("c", other.getPrivateKey()), keys.getPublicKey()));
    }
}
