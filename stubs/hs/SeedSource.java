/*
 * Stand-in for the seed source of the same name that interop uses.
 */
package hs;

public final class SeedSource {
    /**
     * Makes 0xbd4daaab ^ seed() equal 2087, above every case id that Interop and Remote use.
     */
    public static int seed() {
        return 0xbd4da28c;
    }
}
