/*
 * Static checks and conversions for user input and display: non-empty text, mobile numbers, ID
 * card numbers with their check character, lock names, MD5 hex hashing, date text and elapsed
 * time. Each method is independent.
 */
package com.lorletro.beegoingwl.support;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Validator
{
    /**
     * Seventeen weights matched by position to the first seventeen digits, and eleven check
     * characters indexed by the weighted sum mod 11.
     */
    private static final int[] ID_CARD_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] ID_CARD_CHECKS = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    public static boolean isNotEmpty(String value)
    {
        return value != null && value.length() > 0;
    }

    // 11 digits: 1, then 3-9, then 9 digits
    public static boolean isMobileNumber(String phone)
    {
        // matches needs the whole string to fit, so spaces or a country prefix fail.
        return phone != null && phone.matches("1[3-9][0-9]{9}");
    }

    // 17 digits and the ISO 7064 MOD 11-2 check character (X or x for 10)
    public static boolean isValidIdCard(String idNumber)
    {
        if (idNumber == null || !idNumber.matches("[0-9]{17}[0-9Xx]"))
        {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++)
        {
            sum += (idNumber.charAt(i) - '0') * ID_CARD_WEIGHTS[i];
        }
        // The weighted sum picks the check character: a sum with remainder 2 requires 'X', and
        // remainder 0 requires '1'. Lower-case x is accepted by upper-casing.
        return Character.toUpperCase(idNumber.charAt(17)) == ID_CARD_CHECKS[sum % 11];
    }

    // A lock advertises its bike number: "BG" and 6 digits
    public static boolean isSmartLock(String name)
    {
        // BG100001 matches, while BG12345 or bg100001 does not.
        return name != null && name.matches("BG[0-9]{6}");
    }

    // Lower-case hex MD5 of the UTF-8 bytes
    public static String hash(String value)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
            {
                // Masking gives a value from 0 to 255, so each byte becomes exactly two hex digits
                // and an MD5 gives 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static String formatDateTime(long millis)
    {
        // A new formatter is built on each call, since SimpleDateFormat keeps state between uses.
        return new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA).format(new Date(millis));
    }

    // Milliseconds since orderTime
    public static long parseTimeMillis(long orderTime)
    {
        // Negative if orderTime lies after the current clock.
        return System.currentTimeMillis() - orderTime;
    }

    // Whole minutes of a chronometer text "MM:SS" or "H:MM:SS"
    public static long parseElapsedMinutes(String text)
    {
        String[] parts = text.split(":");
        long minutes = 0;
        // The last part, the seconds, is skipped. "12:34" gives 12 and "1:05:30" gives 1*60+5 =
        // 65. Text without a colon gives 0.
        for (int i = 0; i < parts.length - 1; i++)
        {
            minutes = minutes * 60 + Long.parseLong(parts[i].trim());
        }
        return minutes;
    }
}
