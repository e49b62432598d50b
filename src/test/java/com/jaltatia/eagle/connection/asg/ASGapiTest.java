/*
 * Checks that ASGapi turns a key and a challenge into the expected response, and rejects a
 * malformed challenge or key.
 */
package com.jaltatia.eagle.connection.asg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ASGapiTest {

    @Test
    public void responseIsComputedFromKeyAndChallenge() throws Exception {
        // the key of ASGapi.main's example scrambles to bytes that windows-1252 cannot carry
        assertEquals("3009560", new ASGapi("10446710304776044160").asgGetResponse("1234567"));
        // A dash inside the challenge is accepted along with the seven digits.
        assertEquals("3332948", new ASGapi("32323232323232323200").asgGetResponse("123-4567"));
    }

    @Test
    public void invalidChallengeOrKeyIsRejected() throws Exception {
        ASGapi asg = new ASGapi("10446710304776044160");
        // A letter or only six digits are refused with ASGInvalidChallengeException.
        for (String challenge : new String[] { "12a4567", "123456" }) {
            try {
                asg.asgGetResponse(challenge);
                fail(challenge);
            } catch (ASGInvalidChallengeException expected) {
            }
        }
        try {
            // Nineteen digits, one short of the twenty in the valid keys, fails already in the
            // constructor.
            new ASGapi("1044671030477604416");
            fail("short key");
        } catch (ASGInvalidSecretKeyException expected) {
        }
    }
}
