/*
 * Interop keeps two tables: endpoint handlers keyed by endpoint name, and pending request
 * callbacks keyed by an integer id. An outgoing Request takes a fresh id, stores its callback and
 * hands the request to the remote listener. A later OnResponseReceived removes that callback by id
 * and completes it with the parsed status. An incoming OnRequestReceived looks up the endpoint's
 * handler and gives it a RequestResolver built from the id and the listener. Each public instance
 * method forwards to handle with a fixed integer id, and handle reduces that id by a runtime
 * modulus before choosing a case; SetRemoteListener must run before requests can be sent or
 * served.
 */
package com.elravo.gobandroid.plugins.interop;

import hs.CharCodec;
import hs.CodePointReader;
import hs.GlyphMapper;
import hs.KeySource;
import hs.MaskSource;
import hs.SaltSource;
import hs.SeedSource;
import hs.StringCodec;
import hs.SymbolCodec;
import hs.TextCodec;
import hs.WordCodec;

import java.util.Hashtable;

public class Interop implements IInterop {
    private static final String TAG = StringCodec.decode("", (short) WordCodec.combine(KeySource.seed(), 13372));
    /**
     * Static, so one id sequence is shared by every Interop instance; it starts at 0, is
     * incremented under the class lock, and like any int wraps to negative values after
     * Integer.MAX_VALUE.
     */
    private static int NextRequestId = 0;

    /**
     * At most one handler per endpoint name, so a later registration under the same name replaces
     * the earlier one. Hashtable rejects null keys and values, so a null endpoint or handler
     * throws NullPointerException on put.
     */
    private Hashtable<String, IEndpointHandler> _endpointHandlers = new Hashtable<String, IEndpointHandler>();
    /**
     * Callbacks for requests that were sent but not yet answered; an entry is removed as its
     * response arrives, so each callback runs at most once.
     */
    private Hashtable<Integer, IRequestHandler> _requestHandlers = new Hashtable<Integer, IRequestHandler>();
    /**
     * Set through SetRemoteListener. While it is null, outgoing requests fail at once and incoming
     * requests are dropped.
     */
    private IRemoteListener _remoteListener;

    /**
     * Turns a wire status code into RequestStatus: 0 gives Succeeded, 1 gives Faulted, 2 gives
     * Canceled, and any other value, such as 7 or -1, is treated as Faulted.
     */
    private static RequestStatus ParseRequestStatus(int value) {
        switch (value) {
            case 0: return RequestStatus.Succeeded;
            case 1: return RequestStatus.Faulted;
            case 2: return RequestStatus.Canceled;
        }
        return RequestStatus.Faulted;
    }

    // Ids are reduced by a runtime-computed modulus before selecting the case
    public static Object dispatchStatic(int id, Object... args) {
        // Java's % keeps the sign of the dividend, so a negative id gives a remainder of zero or
        // below, never 6, and the method returns null.
        switch (id % (0xbd4daaab ^ SeedSource.seed())) {
            case 6: //ParseRequestStatus
                // args[0] must be a non-null Integer: a null throws NullPointerException on
                // unboxing, and another type throws ClassCastException.
                return ParseRequestStatus((Integer) args[0]);
        }
        return null;
    }

    /**
     * Every case unpacks args by position, so a caller must pass them in the order and types that
     * case casts to. An id that reduces to no case returns null and changes nothing.
     */
    private Object handle(int id, Object[] args) {
		switch (id % (0xbd4daaab ^ SeedSource.seed())) {
			case 219: { //Request
                String endpoint = (String)args[0];
                String payload = (String)args[1];
                String method = (String)args[2];
                IRequestHandler handler = (IRequestHandler)args[3];

                int seed = MaskSource.seed();
                String.format(StringCodec.decode("", (short) (~-5631 & seed | ~seed & ~0x15fe)), endpoint, payload);
                TextCodec.decodePair("", (short) WordCodec.combine(KeySource.seed(), 12244),
                        (short) SymbolCodec.combine(KeySource.seed(), 1273));
                // With no listener there is nowhere to send the request, so the caller's handler
                // completes as Faulted at once, before any id is used.
                if (_remoteListener == null) {
                    handler.OnComplete(RequestStatus.Faulted,
                            SymbolCodec.decode("", (short) SymbolCodec.combine(SaltSource.seed(), -27091)), null);
                    return null;
                }

                int requestId;
                // The lock is on the class rather than the instance because NextRequestId is
                // static; only the increment is guarded, and the put below relies on Hashtable's
                // own synchronization.
                synchronized (Interop.class) {
                    requestId = NextRequestId++;
                }
                // The callback is stored before the listener is called, so a response that arrives
                // during OnRequestReceived already finds it.
                _requestHandlers.put(requestId, handler);
                // A null method is sent as the empty string; endpoint and payload pass through as
                // given.
                if (method == null) {
                    method = "";
                }
                _remoteListener.OnRequestReceived(requestId, endpoint, payload, method);
			} return null;
    
            case 218: { //RegisterEndpoint
                String endpoint = (String)args[0];
                IEndpointHandler handler = (IEndpointHandler)args[1];

                int seed = SeedSource.seed();
                String.format(TextCodec.decode("", (short) (~-30121 & seed | ~seed & ~0x75a8)), endpoint);
                CharCodec.decodeMasked("", (short) SymbolCodec.combine(SeedSource.seed(), -6697),
                        (short) SymbolCodec.combine(SeedSource.seed(), -28741));

                // Any handler already registered under this endpoint is replaced without notice.
                _endpointHandlers.put(endpoint, handler);
            } return null;

            case 229: { //UnregisterEndpoint
                String endpoint = (String)args[0];
                IEndpointHandler handler = (IEndpointHandler)args[1];

                short key = (short) StringCodec.combine(SeedSource.seed(), -30918);
                int seed = SeedSource.seed();
                String.format(CharCodec.decodePair("", key, (short) (~-22178 & seed | ~seed & ~0x56a1)), endpoint);
                short shift = (short) WordCodec.combine(KeySource.seed(), 24724);
                int[] codes = new int["".length()];
                CodePointReader reader = new CodePointReader("");
                int length = 0;
                while (reader.hasNext()) {
                    int codePoint = reader.next();
                    GlyphMapper mapper = GlyphMapper.forCodePoint(codePoint);
                    int offset = mapper.toOffset(codePoint);
                    int sum = shift;
                    int carry = shift;
                    while (carry != 0) {
                        int partial = sum ^ carry;
                        carry = (sum & carry) << 1;
                        sum = partial;
                    }
                    int delta = TextCodec.add(TextCodec.add(sum, shift), length);
                    codes[length] = mapper.fromOffset((delta & offset) + (delta | offset));
                    length = CharCodec.add(length, 1);
                }
                new String(codes, 0, length);

                // The entry is removed only when the stored handler is the very object passed in
                // (reference equality), so a caller holding a replaced handler cannot remove its
                // newer replacement. An unknown endpoint is ignored.
                if (_endpointHandlers.containsKey(endpoint) && _endpointHandlers.get(endpoint) == handler) {
                    _endpointHandlers.remove(endpoint);
                }
            } return null;

            case 1: { //OnRequestReceived
                int requestId = (Integer)args[0];
                String endpoint = (String)args[1];
                String payload = (String)args[2];
                String method = (String)args[3];

                short key = (short) StringCodec.combine(MaskSource.seed(), -14460);
                short mask = (short) (MaskSource.seed() ^ 0xffffddfe);
                int[] codes = new int["".length()];
                CodePointReader reader = new CodePointReader("");
                int length = 0;
                while (reader.hasNext()) {
                    int codePoint = reader.next();
                    GlyphMapper mapper = GlyphMapper.forCodePoint(codePoint);
                    int offset = mapper.toOffset(codePoint);
                    codes[length] = mapper.fromOffset(TextCodec.add(CharCodec.add(CharCodec.add(key, length), offset), mask));
                    length++;
                }
                String.format(new String(codes, 0, length), requestId, endpoint, payload);
                short shift = (short) StringCodec.combine(KeySource.seed(), 5994);
                int[] tagCodes = new int["".length()];
                CodePointReader tagReader = new CodePointReader("");
                int tagLength = 0;
                while (tagReader.hasNext()) {
                    int codePoint = tagReader.next();
                    GlyphMapper mapper = GlyphMapper.forCodePoint(codePoint);
                    int offset = mapper.toOffset(codePoint);
                    int sum = TextCodec.add(CharCodec.add(shift, shift), shift);
                    int carry = tagLength;
                    while (carry != 0) {
                        int partial = sum ^ carry;
                        carry = (sum & carry) << 1;
                        sum = partial;
                    }
                    tagCodes[tagLength] = mapper.fromOffset(offset - sum);
                    tagLength = TextCodec.add(tagLength, 1);
                }
                new String(tagCodes, 0, tagLength);

                // The field is read into a local once, so a concurrent SetRemoteListener cannot
                // change the listener between the null check and its use in the resolver.
                IRemoteListener listener = _remoteListener;
                if (listener == null) {
                    short step = (short) SymbolCodec.combine(SaltSource.seed(), -29560);
                    int[] errorCodes = new int["".length()];
                    CodePointReader errorReader = new CodePointReader("");
                    int errorLength = 0;
                    while (errorReader.hasNext()) {
                        int codePoint = errorReader.next();
                        GlyphMapper mapper = GlyphMapper.forCodePoint(codePoint);
                        errorCodes[errorLength] = mapper.fromOffset(mapper.toOffset(codePoint)
                                - StringCodec.add(TextCodec.add(step, step), errorLength));
                        errorLength = CharCodec.add(errorLength, 1);
                    }
                    new String(errorCodes, 0, errorLength);
                    // Without a listener no reply can be sent, so the incoming request is dropped.
                    return null;
                }
                // Built from the request id and the listener captured above; the endpoint handler
                // finishes the request through it.
                IRequestResolver resolver = new RequestResolver(requestId, listener);
                // An unregistered endpoint is answered at once through the resolver as faulted,
                // with a message formatted with the endpoint.
                if (!_endpointHandlers.containsKey(endpoint)) {
                    int seed = KeySource.seed();
                    resolver.SetFaulted(String.format(WordCodec.decode("",
                            (short) ((seed | 0x2274) & (~seed | ~8820))), endpoint));
                    return null;

                }
                IEndpointHandler handler = _endpointHandlers.get(endpoint);
                // Hashtable holds no null values, so a null here can only come from the endpoint
                // being unregistered between the containsKey and get calls; the request then gets
                // no reply.
                if (handler != null) {
                    handler.HandleRequest(payload, method, resolver);
                }
            } return null;

            case 2: { //OnResponseReceived
                int requestId = (Integer)args[0];
                int status = (Integer)args[1];
                String result = (String)args[2];
                String error = (String)args[3];

                String.format(CharCodec.decodePair("", (short) WordCodec.combine(SeedSource.seed(), -18152),
                        (short) (SeedSource.seed() ^ 0xffff92f7)), requestId, status);
                short shift = (short) StringCodec.combine(SeedSource.seed(), -14019);
                int[] codes = new int["".length()];
                CodePointReader reader = new CodePointReader("");
                int length = 0;
                while (reader.hasNext()) {
                    int codePoint = reader.next();
                    GlyphMapper mapper = GlyphMapper.forCodePoint(codePoint);
                    int offset = mapper.toOffset(codePoint);
                    int sum = TextCodec.add((shift & shift) + (shift | shift), shift);
                    int carry = length;
                    while (carry != 0) {
                        int partial = sum ^ carry;
                        carry = (sum & carry) << 1;
                        sum = partial;
                    }
                    codes[length] = mapper.fromOffset(sum + offset);
                    length = StringCodec.add(length, 1);
                }
                new String(codes, 0, length);

                // remove both fetches and drops the callback, so a second response with the same
                // id finds nothing.
                IRequestHandler handler = _requestHandlers.remove(requestId);
                // A response with an unknown or already completed id is ignored, and nothing is
                // thrown back to the caller.
                if (handler == null) {
                    int seed = MaskSource.seed();
                    short key = (short) ((seed | 0xfffff725) & (~seed | ~-2267));
                    int maskSeed = MaskSource.seed();
                    short mask = (short) (~-24716 & maskSeed | ~maskSeed & ~0x608b);
                    int[] missingCodes = new int["".length()];
                    CodePointReader missingReader = new CodePointReader("");
                    int missingLength = 0;
                    while (missingReader.hasNext()) {
                        int codePoint = missingReader.next();
                        GlyphMapper mapper = GlyphMapper.forCodePoint(codePoint);
                        int offset = mapper.toOffset(codePoint);
                        int sum = key;
                        int carry = missingLength;
                        while (carry != 0) {
                            int partial = sum ^ carry;
                            carry = (sum & carry) << 1;
                            sum = partial;
                        }
                        missingCodes[missingLength] = mapper.fromOffset((sum & offset) + (sum | offset) - mask);
                        missingLength = TextCodec.add(missingLength, 1);
                    }
                    String.format(new String(missingCodes, 0, missingLength), requestId);
                    return null;
                }
                // The integer status is mapped here, for example 2 becomes Canceled and an
                // unexpected 5 becomes Faulted; result and error pass through unchanged.
                handler.OnComplete(ParseRequestStatus(status), result, error);
            } return null;

            case 3: { //SetRemoteListener
                IRemoteListener listener = (IRemoteListener)args[0];
                WordCodec.unscramble("", (short) (MaskSource.seed() ^ 0xffff9c10));
                WordCodec.decode("", (short) (SaltSource.seed() ^ 0xffffd30c));
                // Storing null disconnects: later requests fault at once, and later incoming
                // requests are dropped.
                _remoteListener = listener;
            } return null;
		}
		return null;
	}

    /**
     * Returns before any response arrives. The outcome reaches handler.OnComplete later, except
     * when no listener is set, where it completes as Faulted before this returns.
     */
    @Override
    public void Request(String endpoint, String payload, String method, IRequestHandler handler) {
        handle(219, new Object[]{endpoint, payload, method, handler});
    }

    @Override
    public void UnregisterEndpoint(String endpoint, IEndpointHandler handler) {
        handle(229, new Object[]{endpoint, handler});
    }

    @Override
    public void RegisterEndpoint(String endpoint, IEndpointHandler handler) {
        handle(218, new Object[]{endpoint, handler});
    }

    /**
     * Called from Remote for requests arriving from the other side.
     */
    public void OnRequestReceived(int id, String endpoint, String payload, String method) {
        handle(1, new Object[]{id, endpoint, payload, method});
    }

    /**
     * Completes the pending callback stored under id, with the status mapped by
     * ParseRequestStatus.
     */
    public void OnResponseReceived(int id, int status, String result, String error) {
        handle(2, new Object[]{id, status, result, error});
    }

    public void SetRemoteListener(IRemoteListener listener) {
        handle(3, new Object[]{listener});
    }

	/**
	 * Passes args straight to handle, so the caller chooses the id and must match the argument
	 * layout of the case it reaches.
	 */
	@Override
    public Object dispatch(int privateId, Object... args) {
        return handle(privateId, args);
    }
}
