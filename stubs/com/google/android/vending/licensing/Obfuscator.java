/*
 * Stand-in for the Play licensing library's obfuscator type (the store's licence service).
 */
package com.google.android.vending.licensing;

public interface Obfuscator {
}
