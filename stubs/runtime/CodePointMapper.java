/*
 * Stand-in for the helper of the same name that the appsflyer plugin uses. It maps nothing: a
 * code point's value is the code point itself.
 */
package runtime;

public final class CodePointMapper {
    private static final CodePointMapper IDENTITY = new CodePointMapper();

    public static CodePointMapper forCodePoint(int codePoint) {
        return IDENTITY;
    }

    public int toValue(int codePoint) {
        return codePoint;
    }

    public int fromValue(int offset) {
        return offset;
    }
}
