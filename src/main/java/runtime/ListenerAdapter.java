/*
 * Adapts AppsFlyer's conversion listener to C#'s AppsflyerListener. Map payloads become JSON
 * object text, and error strings pass through unchanged.
 */
package runtime;

import com.appsflyer.AppsFlyerConversionListener;
import com.elravo.gobandroid.plugins.appsflyer.AppsflyerListener;
import com.elravo.gobandroid.plugins.appsflyer.Plugin;

import org.json.JSONObject;

import java.util.Map;

/**
 * Hands AppsFlyer's attribution callbacks to C#'s listener, with the data as JSON text.
 */
public final class ListenerAdapter implements AppsFlyerConversionListener {
    private final AppsflyerListener listener;

    public ListenerAdapter(Plugin plugin, AppsflyerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConversionDataSuccess(Map<String, Object> conversionData) {
        // new JSONObject(Map) turns each entry into a field, so a map holding campaign to spring
        // arrives as {"campaign":"spring"}.
        listener.OnConversionDataSuccess(new JSONObject(conversionData).toString());
    }

    @Override
    public void onConversionDataFail(String error) {
        listener.OnConversionDataFail(error);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData) {
        listener.OnAppOpenAttribution(new JSONObject(attributionData).toString());
    }

    @Override
    public void onAttributionFailure(String error) {
        listener.OnAttributionFailure(error);
    }
}
