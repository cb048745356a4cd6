/*
 * Remote is a static bridge that holds one Interop and forwards incoming requests, incoming
 * responses and the remote listener to it. SetInterop must run first: until a non-null Interop is
 * stored, each forwarding call returns without reaching any Interop. Each public static method
 * packs its arguments and calls handle with a fixed id, which handle reduces by a runtime modulus
 * before choosing a case. The Interop sits in a static field, so every caller in the process
 * shares it.
 */
package com.elravo.gobandroid.plugins.interop;

import hs.CharCodec;
import hs.CodePointReader;
import hs.GlyphMapper;
import hs.MaskSource;
import hs.SaltSource;
import hs.SeedSource;
import hs.StringCodec;
import hs.SymbolCodec;
import hs.TextCodec;
import hs.WordCodec;

public class Remote {
    private static final String TAG;
    private static final String NOT_INITIALIZED_ERROR;

    /**
     * Null until SetInterop runs; every forwarding case reads it.
     */
    private static Interop interop;

    static {
        // Runs once when the class is first used, before any static method body, so both constants
        // are assigned before handle runs.
        short key = (short) (SeedSource.seed() ^ 0xffffc2ae);
        short mask = (short) (SeedSource.seed() ^ 0xffff9cb9);
        int[] codes = new int["".length()];
        CodePointReader reader = new CodePointReader("");
        int length = 0;
        while (reader.hasNext()) {
            int codePoint = reader.next();
            GlyphMapper mapper = GlyphMapper.forCodePoint(codePoint);
            int offset = mapper.toOffset(codePoint);
            codes[length] = mapper.fromOffset(TextCodec.add(StringCodec.add(StringCodec.add(key, length), offset), mask));
            length = StringCodec.add(length, 1);
        }
        TAG = new String(codes, 0, length);
        NOT_INITIALIZED_ERROR = SymbolCodec.decode("", (short) StringCodec.combine(MaskSource.seed(), -28580));
    }

    public static void OnRequestReceived(int id, String endpoint, String payload, String method) {
        handle(3, new Object[]{id, endpoint, payload, method});
    }

    public static void OnResponseReceived(int id, int status, String result, String error) {
        handle(4, new Object[]{id, status, result, error});
    }

    /**
     * Call this before any forwarding; passing null detaches the bridge again.
     */
    public static void SetInterop(Interop interop) {
        handle(5, new Object[]{interop});
    }

    /**
     * SetInterop must come first; otherwise the listener is not stored anywhere and is lost.
     */
    public static void SetRemoteListener(IRemoteListener listener) {
        handle(6, new Object[]{listener});
    }

    // Ids are reduced by a runtime-computed modulus before selecting the case
    public static Object handle(int _what_, Object... args) {
        // A negative id gives a remainder of zero or below and matches no case, since % keeps the
        // dividend's sign; handle then returns null.
        switch (_what_ % (0xbd4daaab ^ SeedSource.seed())) {
            case 6: { //SetRemoteListener
                IRemoteListener listener = (IRemoteListener)args[0];
                // With no Interop the listener is discarded, and a later SetInterop does not pick
                // it up, so call order matters.
                if (interop == null) {
                    StringCodec.decodePair("", (short) SymbolCodec.combine(SaltSource.seed(), -24195),
                            (short) (SaltSource.seed() ^ 0xffff8121));
                    short shift = (short) (SaltSource.seed() ^ 0xffffa556);
                    int[] codes = new int["".length()];
                    CodePointReader reader = new CodePointReader("");
                    int length = 0;
                    while (reader.hasNext()) {
                        int codePoint = reader.next();
                        GlyphMapper mapper = GlyphMapper.forCodePoint(codePoint);
                        int offset = mapper.toOffset(codePoint);
                        codes[length] = mapper.fromOffset(CharCodec.add(shift, length) + offset);
                        length = TextCodec.add(length, 1);
                    }
                    new String(codes, 0, length);
                    return null;
                }
                // Interop keeps the listener and uses it to send outgoing requests.
                interop.SetRemoteListener(listener);
            } break;

            case 3: { //OnRequestReceived
                int id = (Integer)args[0];
                String endpoint = (String)args[1];
                String payload = (String)args[2];
                String method = (String)args[3];
                // An incoming request that arrives before SetInterop is dropped, and no response
                // is sent back for its id.
                if (interop == null) {
                    int saltSeed = SaltSource.seed();
                    short step = (short) ((saltSeed | 0xffffa111) & (~saltSeed | ~-24303));
                    int[] codes = new int["".length()];
                    CodePointReader reader = new CodePointReader("");
                    int length = 0;
                    while (reader.hasNext()) {
                        int codePoint = reader.next();
                        GlyphMapper mapper = GlyphMapper.forCodePoint(codePoint);
                        codes[length] = mapper.fromOffset(mapper.toOffset(codePoint)
                                - StringCodec.add(CharCodec.add(step, step), length));
                        int carry = 1;
                        while (carry != 0) {
                            int partial = length ^ carry;
                            carry = (length & carry) << 1;
                            length = partial;
                        }
                    }
                    new String(codes, 0, length);
                    int maskSeed = MaskSource.seed();
                    short shift = (short) ((maskSeed | 0xffff9467) & (~maskSeed | ~-27545));
                    int[] tagCodes = new int["".length()];
                    CodePointReader tagReader = new CodePointReader("");
                    int tagLength = 0;
                    while (tagReader.hasNext()) {
                        int codePoint = tagReader.next();
                        GlyphMapper mapper = GlyphMapper.forCodePoint(codePoint);
                        int offset = mapper.toOffset(codePoint);
                        int sum = shift;
                        int carry = shift;
                        while (carry != 0) {
                            int partial = sum ^ carry;
                            carry = (sum & carry) << 1;
                            sum = partial;
                        }
                        int rest = tagLength;
                        while (rest != 0) {
                            int partial = sum ^ rest;
                            rest = (sum & rest) << 1;
                            sum = partial;
                        }
                        tagCodes[tagLength] = mapper.fromOffset(TextCodec.add(sum, offset));
                        tagLength++;
                    }
                    new String(tagCodes, 0, tagLength);
                    return null;
                }
                // Interop looks up the endpoint and answers through a resolver, or faults an
                // unknown endpoint.
                interop.OnRequestReceived(id, endpoint, payload, method);
            } break;

            case 4: { //OnResponseReceived
                int requestId = (Integer)args[0];
                int status = (Integer)args[1];
                String result = (String)args[2];
                String error = (String)args[3];
                // A response with no Interop attached is discarded.
                if (interop == null) {
                    short key = (short) WordCodec.combine(SeedSource.seed(), -17787);
                    int seed = SeedSource.seed();
                    CharCodec.decodePair("", key, (short) ((seed | 0xffff977c) & (~seed | ~-26756)));
                    int saltSeed = SaltSource.seed();
                    SymbolCodec.unscramble("", (short) (~-30256 & saltSeed | ~saltSeed & ~0x762f));
                    return null;
                }
                interop.OnResponseReceived(requestId, status, result, error);
            } break;

            case 5: //SetInterop
                // The cast is to Interop, not IInterop, because the forwarding cases call
                // OnRequestReceived, OnResponseReceived and SetRemoteListener, which IInterop does
                // not declare. Another type throws ClassCastException, and null clears the bridge.
                interop = (Interop)args[0];
                break;
        }
        // Every case returns null; the results of the forwarded calls are not passed back.
        return null;
    }
}
