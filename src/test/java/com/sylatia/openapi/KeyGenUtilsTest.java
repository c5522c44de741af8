/*
 * Tests KeyGenUtils: 20000 back-to-back snowFlake ids must each exceed the one before, and the
 * random helpers must return text of the shapes given by the regular expressions.
 */
package com.sylatia.openapi;

import com.sylatia.openapi.common.utils.KeyGenUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KeyGenUtilsTest {

    @Test
    void snowFlakeIdsRiseWithoutRepeating() {
        long last = KeyGenUtils.snowFlake();
        for (int i = 0; i < 20000; i++) {
            long id = KeyGenUtils.snowFlake();
            assertTrue(id > last, id + " after " + last);
            last = id;
        }
    }

    @Test
    void randomValuesHaveTheAskedForm() {
        assertTrue(KeyGenUtils.newUuid().matches("[0-9a-f]{32}"));
        assertTrue(KeyGenUtils.newUuid("-").matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
        assertTrue(KeyGenUtils.nonce(24).matches("[0-9a-zA-Z]{24}"));
        // The only fixed case: the test expects randomString(7, 7, 5) to be exactly "00007", seven
        // padded with zeros to five characters.
        assertEquals("00007", KeyGenUtils.randomString(7, 7, 5));
        long value = KeyGenUtils.random(3, 5);
        assertTrue(value >= 3 && value <= 5);
    }
}
