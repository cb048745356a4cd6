/*
 * Stand-in for the helper of the same name that interop uses. It maps nothing: a code point's
 * offset is the code point itself.
 */
package hs;

public final class GlyphMapper {
    private static final GlyphMapper IDENTITY = new GlyphMapper();

    public static GlyphMapper forCodePoint(int codePoint) {
        return IDENTITY;
    }

    public int toOffset(int codePoint) {
        return codePoint;
    }

    public int fromOffset(int offset) {
        return offset;
    }
}
