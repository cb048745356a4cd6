/*
 * Stand-in for the Play licensing library's AES obfuscator (the store's licence service); this
 * stand-in stores no licence, so nothing is obfuscated.
 */
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
