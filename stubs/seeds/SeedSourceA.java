/*
 * Stand-in for the seed source that ElteNixPluginCustomEventParams uses.
 */
package seeds;

public final class SeedSourceA {
    /**
     * Makes 0xcdf99bbf ^ getSeed() equal 2087, so each operation id reaches the case it names.
     */
    public static int getSeed() {
        return 0xcdf99398;
    }
}
