/*
 * Stand-in for the seed source of the same name that interop uses.
 */
package hs;

public final class SaltSource {
    public static int seed() {
        return 0;
    }
}
