/*
 * Checks VoiceMailInfo.parseSettings. A reply whose result is "success" adds one VoiceMailInfo to
 * the given list. A failed result, an unreadable flag and a null reply each make it return false.
 */
package com.elvalio.itelmobiledialer.voiceMail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VoiceMailInfoTest {

    @Test
    public void parsesASuccessfulViewAndRefusesOthers() {
        ArrayList<VoiceMailInfo> list = new ArrayList<>();
        // The two flags come in different JSON forms: callForwardEnable as the string "false" and
        // voiceMailEnable as a real boolean. Both are accepted.
        assertTrue(VoiceMailInfo.parseSettings("{\"result\":\"success\",\"callForwardEnable\":\"false\",\"voiceMailEnable\":true,"
                + "\"voiceMailCondition\":\"BUSY,NO_ANSWER\",\"voiceEmail\":\"a@b.c\",\"voicePassword\":\"1234\"}", list));
        VoiceMailInfo info = list.get(0);
        assertFalse(info.callForwardEnabled);
        assertTrue(info.voiceMailEnabled);
        assertEquals("BUSY,NO_ANSWER", info.voiceMailCondition);
        assertEquals("a@b.c", info.voiceEmail);
        assertEquals("1234", info.voicePassword);
        // callForwardNumber is absent from the reply, so it reads as an empty string rather than
        // null.
        assertEquals("", info.callForwardNumber);

        assertFalse(VoiceMailInfo.parseSettings("{\"result\":\"failed\"}", list));
        assertTrue(list.isEmpty());
        assertFalse(VoiceMailInfo.parseSettings("{\"result\":\"success\",\"voiceMailEnable\":\"sometimes\"}", list));
        assertFalse(VoiceMailInfo.parseSettings(null, list));
    }
}
