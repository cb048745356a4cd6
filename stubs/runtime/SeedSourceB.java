/*
 * Stand-in for the value source of the same name that the appsflyer plugin uses.
 */
package runtime;

public final class SeedSourceB {
    public static int seed() {
        return 0;
    }
}
