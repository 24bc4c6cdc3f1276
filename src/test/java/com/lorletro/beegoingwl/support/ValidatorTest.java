/*
 * Plain JUnit checks of Validator's static helpers: mobile number and ID card formats, lock names,
 * chronometer minutes, date formatting and hashing.
 */
package com.lorletro.beegoingwl.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

public class ValidatorTest {

    @Test
    public void mobileNumberNeedsElevenDigitsStartingOneThreeToNine() {
        assertTrue(Validator.isMobileNumber("13812345678"));
        // The second digit 2 falls outside the allowed 3 to 9.
        assertFalse(Validator.isMobileNumber("12812345678"));
        assertFalse(Validator.isMobileNumber("1381234567"));
        assertFalse(Validator.isMobileNumber("1381234567a"));
        assertFalse(Validator.isMobileNumber(""));
    }

    @Test
    public void idCardChecksItsLastCharacter() {
        assertTrue(Validator.isValidIdCard("11010519491231002X"));
        // This is the same body as the accepted number with a different last character, so only
        // the check character rejects it.
        assertFalse(Validator.isValidIdCard("110105194912310021"));
        assertFalse(Validator.isValidIdCard("11010519491231002"));
        assertTrue(Validator.isValidIdCard("440524188001010014"));
    }

    @Test
    public void smartLockNameIsBgAndSixDigits() {
        assertTrue(Validator.isSmartLock("BG123456"));
        assertFalse(Validator.isSmartLock("BG12345"));
        assertFalse(Validator.isSmartLock("XX123456"));
        assertFalse(Validator.isSmartLock(null));
    }

    @Test
    public void elapsedMinutesReadsChronometerText() {
        // Seconds are dropped, not rounded: 05:59 gives 5.
        assertEquals(5, Validator.parseElapsedMinutes("05:59"));
        assertEquals(0, Validator.parseElapsedMinutes("00:30"));
        // An hour part counts as 60 minutes: 1:02:10 gives 60 + 2 = 62.
        assertEquals(62, Validator.parseElapsedMinutes("1:02:10"));
    }

    @Test
    public void dateTimeAndHash() {
        Calendar calendar = Calendar.getInstance();
        // set leaves the current milliseconds in place, which is harmless because the format only
        // goes down to minutes.
        calendar.set(2024, Calendar.MARCH, 5, 9, 7, 0);
        assertEquals("2024年03月05日 09:07", Validator.formatDateTime(calendar.getTimeInMillis()));
        // This is the standard lower-case hex MD5 of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Validator.hash("abc"));
    }
}
