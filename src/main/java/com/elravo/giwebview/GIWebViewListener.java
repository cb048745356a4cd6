package com.elravo.giwebview;

import org.json.JSONObject;

/**
 * The game's listener for the web view: shown, closed, its result, the page's events, and the
 * data the page asks for (none by default).
 */
public interface GIWebViewListener {
    void OnShowed();

    void OnClosed();

    void OnResult(boolean show);

    void OnEvent(String type, JSONObject data);

    default String OnDataRequested(String scope) {
        return null;
    }
}
