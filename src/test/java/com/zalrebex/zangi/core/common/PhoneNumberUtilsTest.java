/*
 * Exercises number normalisation from varied written forms, jid parsing, and per-user names
 * derived from the signed-in username kept in configuration. The second test stores that username,
 * and the After method removes it so later tests see no signed-in user.
 */
package com.zalrebex.zangi.core.common;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Numbers, jids and the per-user names that storage, contacts and chats rest on. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberUtilsTest {

    private final ConfigurationService config = ZangiEngine.getInstance().getConfigurationService();

    @After
    public void signOut() {
        // Removing the key returns getUserSpecificName and the one-argument helpers to their
        // signed-out behaviour for the next test.
        config.remove(PhoneNumberUtils.IDENTITY_USERNAME);
    }

    @Test
    public void numbersInEveryWrittenFormGiveOneUserNumber() {
        // International prefix, leading trunk 0, dashes and brackets must all reduce to 374
        // followed by the subscriber digits; the assertion message names the form that failed.
        for (String written : new String[]{"+374 77 900101", "0037477900101", "077-900-101", "(77) 900101", "37477900101"}) {
            assertEquals(written, "37477900101", PhoneNumberUtils.normalizeNumber(written, "374", false));
        }
        // Called with the region "AM" and a final argument of true, the result is expected to
        // carry a leading plus.
        assertEquals("+37477900101", PhoneNumberUtils.normalizeNumber("077900101", "AM", true));
        // A number that already carries another country code keeps it instead of getting 374.
        assertEquals("14155550123", PhoneNumberUtils.normalizeNumber("+1 415 555 0123", "374", false));
        // Input with no digits to use, an e-mail address or only dashes, gives null rather than an
        // empty string.
        assertNull(PhoneNumberUtils.normalizeNumber("ani@mail.am", "374", false));
        assertNull(PhoneNumberUtils.normalizeNumber("--", "374", false));
    }

    @Test
    public void jidsAndPerUserNames() {
        // The leading plus, the domain after "@" and the resource after "/" are all dropped.
        assertEquals("37477900101", PhoneNumberUtils.jidToNumber("+37477900101@msg.flow/phone"));
        assertEquals("37477900101", PhoneNumberUtils.normalizeJid("37477900101@Msg.Flow/phone"));
        // A jid that is not a number is only lowercased.
        assertEquals("ani@mail.am", PhoneNumberUtils.normalizeJid("Ani@Mail.AM"));

        assertEquals("zangi", PhoneNumberUtils.getUserSpecificName("zangi"));
        config.put(PhoneNumberUtils.IDENTITY_USERNAME, "37477900101", true);
        assertEquals("zangi_37477900101", PhoneNumberUtils.getUserSpecificName("zangi"));
        // Once the username is stored, the country code and the one-argument normalizeNumber
        // follow from it, so "077 900102" becomes "37477900102".
        assertEquals("374", PhoneNumberUtils.getCountryCode());
        assertEquals("37477900102", PhoneNumberUtils.normalizeNumber("077 900102"));
    }
}
