/*
 * Stand-in for the string-hiding helper of the same name that the appsflyer plugin uses. It
 * decodes nothing: given text comes back as it was given.
 */
package runtime;

public final class ShortOpsA {
    public static int mix(int seed, int key) {
        return seed ^ key;
    }

    public static String decode(String text, short key) {
        return text;
    }

    public static String unmask(String text, short key) {
        return text;
    }
}
