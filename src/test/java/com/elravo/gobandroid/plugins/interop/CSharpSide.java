package com.elravo.gobandroid.plugins.interop;

/**
 * The C# side of the bridge for tests outside this package: it answers every call from Java
 * with a plain success.
 */
public final class CSharpSide {
    public static void answerOk() {
        Bridge.setRequestSyncHandler((endpoint, input) -> InteropResult.Ok("{\"isOk\":1}"));
    }
}
