/*
 * Stand-in for the string-hiding helper of the same name that interop uses. It decodes nothing:
 * given text comes back as it was given.
 */
package hs;

public final class StringCodec {
    public static String decode(String text, short key) {
        return text;
    }

    public static int combine(int seed, int key) {
        return seed ^ key;
    }

    public static int add(int a, int b) {
        return a + b;
    }

    public static String decodePair(String text, short key, short mask) {
        return text;
    }
}
