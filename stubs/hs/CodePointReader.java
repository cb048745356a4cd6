/*
 * Stand-in for the helper of the same name that interop uses: walks the code points of a string.
 */
package hs;

public final class CodePointReader {
    private final String text;
    private int index;

    public CodePointReader(String text) {
        this.text = text;
    }

    public boolean hasNext() {
        return index < text.length();
    }

    public int next() {
        int codePoint = text.codePointAt(index);
        index += Character.charCount(codePoint);
        return codePoint;
    }
}
