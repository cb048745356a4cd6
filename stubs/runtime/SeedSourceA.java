/*
 * Stand-in for the value source of the same name that the appsflyer plugin uses.
 */
package runtime;

public final class SeedSourceA {
    /**
     * Makes 0xcdf99bbf ^ seed() equal 2087, so each method id reaches the case it names.
     */
    public static int seed() {
        return 0xcdf99398;
    }
}
