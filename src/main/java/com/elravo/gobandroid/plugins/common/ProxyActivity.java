/*
 * Intermediate activity that launches a forwarded intent for a result and sends that result back
 * as an app-local broadcast tagged with the caller's request ID. ProxyActivityRunner starts it
 * with the REQUEST_ID and INTENT extras and listens for CallbackAction. The proxy finishes after
 * sending the broadcast, or at once when its parameters are invalid. The ID is kept in a field so
 * the result can be matched when the forwarded activity returns.
 */
package com.elravo.gobandroid.plugins.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class ProxyActivity extends Activity {

    public static final String CallbackAction = "com.elravo.gobandroid.plugins.CALLBACK";

    /**
     * RequestIdExtrasKey and CallbackRequestIdExtrasKey share the string "REQUEST_ID"; the first
     * is used on the launching intent and the second on the callback broadcast.
     */
    public static final String RequestIdExtrasKey = "REQUEST_ID";
    public static final String ForwardIntentExtrasKey = "INTENT";
    public static final String CallbackRequestIdExtrasKey = "REQUEST_ID";
    public static final String CallbackResultCodeExtrasKey = "RESULT_CODE";
    public static final String CallbackDataExtrasKey = "DATA";

    private static final String TAG = "GobPlugins";

    /**
     * Private request code that marks the forwarded launch in onActivityResult.
     */
    private static final int ForwardRequestCode = 9001;

    /**
     * Read again from the intent on every onCreate, so it survives recreation without saved state.
     */
    private int _requestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Parameters params = getParametersFromIntent(getIntent());

        if (params != null) {
            _requestId = params.requestId;
            // A recreated proxy launched the forwarded intent before; its result comes back here.
            if (savedInstanceState == null) {
                startActivityForResult(params.forwardIntent, ForwardRequestCode);
            }
        } else {
            Log.e(TAG, "Invalid parameters");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ForwardRequestCode) {
            Intent callbackIntent = new Intent();
            callbackIntent.setAction(CallbackAction);
            // setPackage limits delivery to receivers in this app, such as the one
            // ProxyActivityRunner registers.
            callbackIntent.setPackage(getPackageName());
            callbackIntent.putExtra(CallbackRequestIdExtrasKey, _requestId);
            callbackIntent.putExtra(CallbackResultCodeExtrasKey, resultCode);
            // data may be null when the forwarded activity returned none; it is passed on as it
            // is.
            callbackIntent.putExtra(CallbackDataExtrasKey, data);
            sendBroadcast(callbackIntent);
            finish();
        }
    }

    private Parameters getParametersFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }

        Bundle extras = intent.getExtras();

        if (extras == null) {
            return null;
        }

        // A missing key gives 0 from getInt, which passes the negative check, so only explicitly
        // negative IDs are rejected.
        int requestId = extras.getInt(RequestIdExtrasKey);

        if (requestId < 0) {
            return null;
        }

        Object forwardIntent = extras.get(ForwardIntentExtrasKey);

        if (forwardIntent == null) {
            return null;
        }

        if (!(forwardIntent instanceof Intent)) {
            return null;
        }

        Intent target = (Intent)forwardIntent;
        // Clears URI grant flags so that launching the target passes on no URI permissions carried
        // by the incoming intent.
        target.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        return new Parameters(requestId, target);
    }

    /**
     * Validated pair of a request ID and the target intent.
     */
    private static class Parameters {

        public final int requestId;

        public final Intent forwardIntent;

        public Parameters(int requestId, Intent forwardIntent) {
            this.requestId = requestId;
            this.forwardIntent = forwardIntent;
        }
    }
}
