/*
 * Stand-in for the string-hiding helper of the same name that the appsflyer plugin uses. It
 * decodes nothing: given text comes back as it was given.
 */
package runtime;

public final class IntOpsB {
    public static int add(int a, int b) {
        return a + b;
    }

    public static String decode(String text, short key, short mask) {
        return text;
    }
}
