/*
 * Stand-in for the string-hiding helper of the same name that interop uses. It decodes nothing:
 * given text comes back as it was given.
 */
package hs;

public final class WordCodec {
    public static int combine(int seed, int key) {
        return seed ^ key;
    }

    public static String unscramble(String text, short key) {
        return text;
    }

    public static String decode(String text, short key) {
        return text;
    }
}
