/*
 * Wraps the AppsFlyer SDK for one host Activity. Public and private methods each forward a numeric
 * id and their arguments to one of two switch methods, which reduce the id modulo 0xcdf99bbf XOR
 * SeedSourceA.seed() to pick a case. The case with Init's argument layout sets debug logging, the
 * app id and the GCM project number through the private wrappers, registers a conversion listener,
 * records the app launch, starts tracking, and then completes the caller's task. Other cases set
 * the customer user id, record a named event whose parameter keys become strings, and send
 * deep-link data.
 */
package com.elravo.gobandroid.plugins.appsflyer;

import android.app.Activity;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.elravo.gobandroid.plugins.common.ITaskCompletor;
import com.elravo.gobandroid.plugins.common.VoidTaskResult;

import java.util.HashMap;
import java.util.Map;

import runtime.SeedSourceA;
import runtime.CodePointMapper;
import runtime.IntMathA;
import runtime.ConstantSourceA;
import runtime.IntOpsA;
import runtime.SeedSourceB;
import runtime.IntOpsB;
import runtime.CodePointIterator;
import runtime.ListenerAdapter;
import runtime.StringOpsA;
import runtime.ConstantSourceB;
import runtime.ShortOpsA;

public final class Plugin {
    private static final String TAG;

    /**
     * The Activity given to the constructor. Cases pass it to the SDK for listener registration,
     * event tracking, GCM setup and launch tracking, and pass its Application to startTracking.
     */
    private final Activity _context;

    static {
        TAG = StringOpsA.decode("", (short) StringOpsA.mix(ConstantSourceA.value(), -20375));
    }

    /**
     * Static counterpart of dispatch for a call that needs no Plugin instance. Any remainder
     * without a case returns null. Java's % gives a remainder with the sign of the id, whatever
     * the sign of the divisor.
     */
    public static Object dispatchStatic(int methodId, Object... args) {
        switch (methodId % (0xcdf99bbf ^ SeedSourceA.seed())) {
            case 8: {
                // args[0] must be an Activity. Any other type throws ClassCastException, and an
                // empty args array throws ArrayIndexOutOfBoundsException.
                Activity activity = (Activity) args[0];
                // the decoded texts below are built and then dropped
                short key = (short) ShortOpsA.mix(ConstantSourceA.value(), -20832);
                int seed = ConstantSourceA.value();
                // (seed | C) & (~seed | ~C) equals seed ^ C: a bit survives only where exactly one
                // side has it. For seed 5 (0101) and C 3 (0011) this gives 0111 & 1110 = 0110 = 6
                // = 5 ^ 3. Here both masks are the same 32-bit value, once in hex and once in
                // decimal.
                short shift = (short) ((seed | 0xffffec92) & (~seed | ~-4974));
                int[] codes = new int["".length()];
                CodePointIterator iterator = new CodePointIterator("");
                int length = 0;
                while (iterator.hasNext()) {
                    int codePoint = iterator.next();
                    CodePointMapper mapper = CodePointMapper.forCodePoint(codePoint);
                    int value = mapper.toValue(codePoint);
                    codes[length] = mapper.fromValue(IntMathA.add(IntOpsB.add(key, length) + value, shift));
                    length = IntOpsA.add(length, 1);
                }
                new String(codes, 0, length);
                StringBuilder builder = new StringBuilder();
                int nextSeed = SeedSourceB.seed();
                // ~C & seed | ~seed & C is the other spelling of seed ^ C, with 0x59ba and 22970
                // being the same number.
                short nextKey = (short) (~22970 & nextSeed | ~nextSeed & 0x59ba);
                int shiftSeed = SeedSourceB.seed();
                short nextShift = (short) ((shiftSeed | 0x1e04) & (~shiftSeed | ~7684));
                int[] nextCodes = new int["".length()];
                CodePointIterator nextIterator = new CodePointIterator("");
                int nextLength = 0;
                while (nextIterator.hasNext()) {
                    int codePoint = nextIterator.next();
                    CodePointMapper mapper = CodePointMapper.forCodePoint(codePoint);
                    nextCodes[nextLength] = mapper.fromValue(IntOpsA.add(nextKey + nextLength, mapper.toValue(codePoint)) - nextShift);
                    nextLength = IntOpsA.add(nextLength, 1);
                }
                // StringBuilder.append renders a null data string as "null", so an Intent without
                // data does not stop the SDK call below.
                builder.append(new String(nextCodes, 0, nextLength)).append(activity.getIntent().getDataString()).toString();
                // Passes the Activity itself to sendDeepLinkData, whereas AppsFlyerLibProxy passes
                // the Activity's Intent to setDeepLinkData.
                AppsFlyerLib.getInstance().sendDeepLinkData(activity);
                return null;
            }
            default:
                return null;
        }
    }

    /**
     * Public static entry for deep links. It forwards 601064 and the Activity to dispatchStatic,
     * whose only non-default case reads a single Activity argument.
     */
    public static void SendDeepLinkData(final Activity activity) {
        dispatchStatic(601064, activity);
    }

    /**
     * Public pass-through to the private switch; the result and any exception are those of the
     * selected case.
     */
    public Object invoke(int methodId, Object... args) {
        return dispatch(methodId, args);
    }

    /**
     * Arguments are read by position and cast, so each caller must supply them in the order its
     * case reads them. Cases ending in break, and ids with no case, return null; cases 6 and 7
     * return a converted map and a listener adapter.
     */
    private Object dispatch(int methodId, Object... args) {
        switch (methodId % (0xcdf99bbf ^ SeedSourceA.seed())) {
            case 1: {
                String appId = (String) args[0];
                String devKey = (String) args[1];
                String gcmProjectNumber = (String) args[2];
                // Unboxing args[3] throws NullPointerException if it is null.
                boolean isDebug = (boolean) args[3];
                ITaskCompletor taskCompletor = (ITaskCompletor) args[4];
                AppsflyerListener appsFlyerListener = (AppsflyerListener) args[5];
                // the decoded texts below are built and then dropped
                short key = (short) IntOpsA.mix(SeedSourceA.seed(), -7214);
                int seed = SeedSourceA.seed();
                // Again seed ^ C, since 0xffff9110 and -28400 are equal.
                short shift = (short) ((seed | 0xffff9110) & (~seed | ~-28400));
                int[] codes = new int["".length()];
                CodePointIterator iterator = new CodePointIterator("");
                int length = 0;
                while (iterator.hasNext()) {
                    int codePoint = iterator.next();
                    CodePointMapper mapper = CodePointMapper.forCodePoint(codePoint);
                    codes[length] = mapper.fromValue(IntOpsA.add(mapper.toValue(codePoint) - IntOpsB.add(key, length),
                            shift));
                    // (length & 1) + (length | 1) equals length + 1 because AND plus OR equals the
                    // sum. For length 2 this gives 0 + 3 = 3; for length 3 it gives 1 + 3 = 4.
                    length = (length & 1) + (length | 1);
                }
                new String(codes, 0, length);
                short nextKey = (short) IntOpsA.mix(SeedSourceB.seed(), 14558);
                int[] nextCodes = new int["".length()];
                CodePointIterator nextIterator = new CodePointIterator("");
                int nextLength = 0;
                while (nextIterator.hasNext()) {
                    int codePoint = nextIterator.next();
                    CodePointMapper mapper = CodePointMapper.forCodePoint(codePoint);
                    // (nextKey & nextLength) + (nextKey | nextLength) is nextKey + nextLength: the
                    // AND adds back the shared bits that the OR counts once.
                    nextCodes[nextLength] = mapper.fromValue(IntOpsA.add((nextKey & nextLength) + (nextKey | nextLength), mapper.toValue(codePoint)));
                    nextLength = IntMathA.add(nextLength, 1);
                }
                new String(nextCodes, 0, nextLength);
                // Debug logging, app id and GCM project number are set, and the listener is
                // registered with _context, before the launch is recorded and tracking starts. The
                // task is completed only after every step returns, so an exception in any step
                // leaves taskCompletor uncompleted.
                SetIsDebug(isDebug);
                SetAppId(appId);
                SetGCMProjectNumber(gcmProjectNumber);
                AppsFlyerConversionListener conversionListener = GetConversionDataListener(appsFlyerListener);
                AppsFlyerLib.getInstance().registerConversionListener(_context, conversionListener);
                // devKey, not appId, reaches both TrackAppLaunch and StartTracking, and goes on as
                // the string argument of the SDK's trackAppLaunch and startTracking.
                TrackAppLaunch(devKey);
                StartTracking(devKey);
                taskCompletor.completeWithResult(VoidTaskResult.Value);
                break;
            }
            case 2: {
                String userId = (String) args[0];
                ITaskCompletor taskCompletor = (ITaskCompletor) args[1];
                // the decoded texts below are built and then dropped
                short key = (short) IntOpsA.mix(ConstantSourceB.value(), -11816);
                int[] codes = new int["".length()];
                CodePointIterator iterator = new CodePointIterator("");
                int length = 0;
                while (iterator.hasNext()) {
                    int codePoint = iterator.next();
                    CodePointMapper mapper = CodePointMapper.forCodePoint(codePoint);
                    int value = mapper.toValue(codePoint);
                    // This loop adds key to itself using XOR for the sum and a shifted AND for the
                    // carry, until no carry remains. For key 3: partial 0 and carry 6, then
                    // partial 6 and carry 0, so doubled ends at 6.
                    int doubled = key;
                    int carry = key;
                    while (carry != 0) {
                        int partial = doubled ^ carry;
                        carry = (doubled & carry) << 1;
                        doubled = partial;
                    }
                    // The offset becomes 3 * key, and the next loop adds length the same way. For
                    // key 1 and length 2: doubled 2, offset 3, then 5.
                    int offset = doubled + key;
                    int step = length;
                    while (step != 0) {
                        int partial = offset ^ step;
                        step = (offset & step) << 1;
                        offset = partial;
                    }
                    // (offset & value) + (offset | value) equals offset + value. For example, 5
                    // and 3 give 1 + 7 = 8.
                    codes[length] = mapper.fromValue((offset & value) + (offset | value));
                    length = IntMathA.add(length, 1);
                }
                new String(codes, 0, length);
                ShortOpsA.decode("",
                        (short) IntOpsA.mix(ConstantSourceB.value(), -23084));
                // Sets the SDK's customer user id, then completes the task with
                // VoidTaskResult.Value.
                AppsFlyerLib.getInstance().setCustomerUserId(userId);
                taskCompletor.completeWithResult(VoidTaskResult.Value);
                break;
            }
            case 3: {
                String name = (String) args[0];
                // Unchecked cast: any HashMap passes, whatever its key and value types.
                HashMap<Object, Object> params = (HashMap<Object, Object>) args[1];
                ITaskCompletor taskCompletor = (ITaskCompletor) args[2];
                // the decoded texts below are built and then dropped
                int seed = SeedSourceB.seed();
                // seed ^ 0xe30, using the same OR/AND form, where 0xe30 equals 3632.
                short key = (short) ((seed | 0xe30) & (~seed | ~3632));
                int[] codes = new int["".length()];
                CodePointIterator iterator = new CodePointIterator("");
                int length = 0;
                while (iterator.hasNext()) {
                    int codePoint = iterator.next();
                    CodePointMapper mapper = CodePointMapper.forCodePoint(codePoint);
                    codes[length] = mapper.fromValue(mapper.toValue(codePoint)
                            - IntOpsA.add(IntMathA.add(key, key), length));
                    length = IntOpsA.add(length, 1);
                }
                new String(codes, 0, length);
                int nextSeed = ConstantSourceB.value();
                IntOpsA.decode("", (short) ((nextSeed | 0xffffbea2) & (~nextSeed | ~-16734)));
                // Keys become strings before trackEvent. A null params turns into an empty map
                // instead of failing.
                Map<String, Object> map = ConvertArgumentsMap(params);
                AppsFlyerLib.getInstance().trackEvent(_context, name, map);
                taskCompletor.completeWithResult(VoidTaskResult.Value);
                break;
            }
            case 6: {
                HashMap<Object, Object> source = (HashMap<Object, Object>) args[0];
                // With a null source this case returns an empty map, so trackEvent does not
                // receive null from this path.
                if (source == null)
                    return new HashMap<String, Object>(0);
                // Presized to the source's entry count. Keys are turned into strings with
                // toString, so a null key throws NullPointerException. Two keys with equal
                // toString collapse into one entry, and whichever is iterated last wins.
                HashMap<String, Object> result = new HashMap<>(source.size());
                for (Object item : source.entrySet()) {
                    // Entries of a HashMap's entrySet are Map.Entry objects, so every entry of the
                    // cast source passes this check.
                    if (item instanceof Map.Entry) {
                        Map.Entry<?, ?> entry = (Map.Entry) item;
                        result.put(entry.getKey().toString(), entry.getValue());
                    }
                }
                return result;
            }
            case 7: {
                AppsflyerListener listener = (AppsflyerListener) args[0];
                // Builds a ListenerAdapter from this Plugin and the listener.
                // GetConversionDataListener casts the result to AppsFlyerConversionListener, so
                // any other type would throw ClassCastException there.
                return new ListenerAdapter(this, listener);
            }
            case 9: {
                String appId = (String) args[0];
                // the decoded texts below are built and then dropped
                IntOpsB.decode("", (short) ShortOpsA.mix(SeedSourceB.seed(), 4952),
                        (short) StringOpsA.mix(SeedSourceB.seed(), 13713));
                int seed = ConstantSourceB.value();
                // seed ^ C again, with 0xffff83b8 and -31816 being the same value.
                short key = (short) ((seed | 0xffff83b8) & (~seed | ~-31816));
                int[] codes = new int["".length()];
                CodePointIterator iterator = new CodePointIterator("");
                int length = 0;
                while (iterator.hasNext()) {
                    int codePoint = iterator.next();
                    CodePointMapper mapper = CodePointMapper.forCodePoint(codePoint);
                    codes[length] = mapper.fromValue(IntOpsA.add((key & length) + (key | length), mapper.toValue(codePoint)));
                    // Adds 1 to length by XOR and shifted carry. From 3 (011): partial 2 and carry
                    // 2, then partial 0 and carry 4, then partial 4 and carry 0, leaving 4.
                    int carry = 1;
                    while (carry != 0) {
                        int partial = length ^ carry;
                        carry = (length & carry) << 1;
                        length = partial;
                    }
                }
                new String(codes, 0, length);
                // Sets the app id on the SDK singleton; Init reaches this case through SetAppId.
                AppsFlyerLib.getInstance().setAppId(appId);
                break;
            }
            case 10: {
                String gcmProjectNumber = (String) args[0];
                // the decoded texts below are built and then dropped
                IntOpsA.unmask("", (short) (ConstantSourceB.value() ^ 0xffffab5d));
                short key = (short) IntOpsA.mix(ConstantSourceA.value(), -6527);
                int[] codes = new int["".length()];
                CodePointIterator iterator = new CodePointIterator("");
                int length = 0;
                while (iterator.hasNext()) {
                    int codePoint = iterator.next();
                    CodePointMapper mapper = CodePointMapper.forCodePoint(codePoint);
                    int value = mapper.toValue(codePoint);
                    // The same carry loop as in the user-id case, leaving doubled equal to key +
                    // key.
                    int doubled = key;
                    int carry = key;
                    while (carry != 0) {
                        int partial = doubled ^ carry;
                        carry = (doubled & carry) << 1;
                        doubled = partial;
                    }
                    // (doubled & length) + (doubled | length) is doubled + length, which is
                    // combined with value.
                    codes[length] = mapper.fromValue(IntMathA.add((doubled & length) + (doubled | length), value));
                    length = IntOpsB.add(length, 1);
                }
                new String(codes, 0, length);
                // Passes _context with the project number. SetGCMProjectNumber's parameter is
                // named appId, but Init fills it with gcmProjectNumber.
                AppsFlyerLib.getInstance().setGCMProjectNumber(_context, gcmProjectNumber);
                break;
            }
            case 11: {
                boolean isDebug = (boolean) args[0];
                // the decoded texts below are built and then dropped
                int seed = ConstantSourceA.value();
                ShortOpsA.unmask("",
                        (short) (~-16637 & seed | ~seed & ~0x40fc));
                short key = (short) StringOpsA.mix(ConstantSourceA.value(), -23339);
                int[] codes = new int["".length()];
                CodePointIterator iterator = new CodePointIterator("");
                int length = 0;
                while (iterator.hasNext()) {
                    int codePoint = iterator.next();
                    CodePointMapper mapper = CodePointMapper.forCodePoint(codePoint);
                    int value = mapper.toValue(codePoint);
                    // Two carry loops add key twice onto key, so offset ends at 3 * key. For key
                    // 2: 4 after the first loop and 6 after the second.
                    int offset = key;
                    int carry = key;
                    while (carry != 0) {
                        int partial = offset ^ carry;
                        carry = (offset & carry) << 1;
                        offset = partial;
                    }
                    int addend = key;
                    while (addend != 0) {
                        int partial = offset ^ addend;
                        addend = (offset & addend) << 1;
                        offset = partial;
                    }
                    codes[length] = mapper.fromValue(value - (offset + length));
                    length = IntOpsA.add(length, 1);
                }
                new String(codes, 0, length);
                // Turns SDK debug logging on or off. Init calls this before any other SDK setup.
                AppsFlyerLib.getInstance().setDebugLog(isDebug);
                break;
            }
            case 12: {
                String link = (String) args[0];
                // the decoded texts below are built and then dropped
                int seed = ConstantSourceB.value();
                // seed ^ C, with 0xffffcdce equal to -12850.
                short key = (short) ((seed | 0xffffcdce) & (~seed | ~-12850));
                short shift = (short) ShortOpsA.mix(ConstantSourceB.value(), -23229);
                int[] codes = new int["".length()];
                CodePointIterator iterator = new CodePointIterator("");
                int length = 0;
                while (iterator.hasNext()) {
                    int codePoint = iterator.next();
                    CodePointMapper mapper = CodePointMapper.forCodePoint(codePoint);
                    codes[length] = mapper.fromValue(mapper.toValue(codePoint) - IntOpsB.add(key, length) - shift);
                    length++;
                }
                new String(codes, 0, length);
                StringOpsA.decode("", (short) ShortOpsA.mix(ConstantSourceB.value(), -32583));
                // startTracking receives the Activity's Application, reached through _context,
                // which therefore must not be null here.
                AppsFlyerLib.getInstance().startTracking(_context.getApplication(), link);
                break;
            }
            case 13: {
                String link = (String) args[0];
                // the decoded texts below are built and then dropped
                IntMathA.decode("", (short) (SeedSourceA.seed() ^ 0xffffa828),
                        (short) StringOpsA.mix(SeedSourceA.seed(), -15670));
                short key = (short) IntOpsA.mix(SeedSourceB.seed(), 8370);
                short shift = (short) StringOpsA.mix(SeedSourceB.seed(), 8064);
                int[] codes = new int["".length()];
                CodePointIterator iterator = new CodePointIterator("");
                int length = 0;
                while (iterator.hasNext()) {
                    int codePoint = iterator.next();
                    CodePointMapper mapper = CodePointMapper.forCodePoint(codePoint);
                    int value = mapper.toValue(codePoint);
                    int offset = IntMathA.add(key, length);
                    // (offset & value) + (offset | value) - shift is offset + value - shift. For
                    // offset 6, value 3 and shift 1: 2 + 7 - 1 = 8.
                    codes[length] = mapper.fromValue((offset & value) + (offset | value) - shift);
                    length = IntOpsB.add(length, 1);
                }
                new String(codes, 0, length);
                // Records an app launch for _context with the given string, which Init supplies as
                // devKey.
                AppsFlyerLib.getInstance().trackAppLaunch(_context, link);
                break;
            }
        }
        // The shared exit for every case that ends in break and for ids that match no case.
        return null;
    }

    /**
     * Keeps the Activity for all later SDK calls made through this instance.
     */
    public Plugin(Activity context) {
        _context = context;
    }

    /**
     * Forwards the six arguments, in the order the setup case reads them.
     */
    public void Init(final String appId, final String devKey, final String gcmProjectNumber, final boolean isDebug, final ITaskCompletor taskCompletor, final AppsflyerListener appsFlyerListener) {
        dispatch(212875, appId, devKey, gcmProjectNumber, isDebug, taskCompletor, appsFlyerListener);
    }

    private void SetIsDebug(boolean isDebug) {
        dispatch(106448, isDebug);
    }

    private void SetAppId(String appId) {
        dispatch(338103, appId);
    }

    private void SetGCMProjectNumber(String appId) {
        dispatch(144013, appId);
    }

    /**
     * Casts the switch's result. A null result, as from an unmatched id, passes through as null.
     */
    private AppsFlyerConversionListener GetConversionDataListener(AppsflyerListener appsFlyerListener) {
        return (AppsFlyerConversionListener) dispatch(463321, appsFlyerListener);
    }

    private void TrackAppLaunch(String appId) {
        // Despite the parameter name, Init passes devKey here.
        dispatch(300541, appId);
    }

    private void StartTracking(String appId) {
        dispatch(219147, appId);
    }

    public void setCustomerUserId(final String userId, final ITaskCompletor taskCompletor) {
        // The selected case sets the SDK's customer user id and then completes the task.
        dispatch(106439, userId, taskCompletor);
    }

    public void trackRichEvent(final String name, final HashMap params, final ITaskCompletor taskCompletor) {
        // params is a raw HashMap. Its keys are converted with toString before the event is
        // tracked, and then the task completes.
        dispatch(200355, name, params, taskCompletor);
    }

    private Map<String, Object> ConvertArgumentsMap(HashMap<Object, Object> params) {
        // Unchecked cast of the switch's result. The converting case returns a HashMap keyed by
        // String.
        return (Map<String, Object>) dispatch(150270, params);
    }
}
