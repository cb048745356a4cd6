/*
 * Converts strings to and from Base64 as UTF-8, in the standard and URL-safe alphabets, and gives
 * a hex MD5 digest.
 */
package com.elravo.giservices.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * The Base64 form in which the GI server takes and gives data.
 */
public class GIUtils {
    public static String Encode(String data) {
        return Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The MIME decoder skips line breaks and other characters outside the alphabet, so wrapped
     * text still decodes.
     */
    public static String Decode(String data) {
        return new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
    }

    public static String EncodeURLSafe(String data) {
        return Base64.getUrlEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }

    public static String DecodeURLSafe(String data) {
        // The URL decoder rejects stray whitespace, so the input is trimmed first.
        return new String(Base64.getUrlDecoder().decode(data.trim()), StandardCharsets.UTF_8);
    }

    public static String GetMD5Hash(String data) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8));
            // The 1 makes the 16 bytes a positive number, and %032x pads it with leading zeros to
            // exactly 32 hex digits.
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            // Without MD5 the caller gets an empty string, not an exception.
            return "";
        }
    }
}
