/*
 * Stand-in for the value source of the same name that the appsflyer plugin uses.
 */
package runtime;

public final class ConstantSourceA {
    public static int value() {
        return 0;
    }
}
