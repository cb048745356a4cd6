/*
 * Stand-in for the string-hiding helper of the same name that interop uses. It decodes nothing:
 * given text comes back as it was given.
 */
package hs;

public final class CharCodec {
    public static String decodeMasked(String text, short key, short mask) {
        return text;
    }

    public static String decodePair(String text, short key, short mask) {
        return text;
    }

    public static int add(int a, int b) {
        return a + b;
    }
}
