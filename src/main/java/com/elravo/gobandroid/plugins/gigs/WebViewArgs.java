/*
 * Holds a webview request: a URL, whether to show a close button, and an optional title.
 */
package com.elravo.gobandroid.plugins.gigs;

final class WebViewArgs {
    final boolean showCloseButton;
    final String title;
    final String url;

    WebViewArgs(boolean showCloseButton, String title, String url) {
        this.showCloseButton = showCloseButton;
        this.title = title;
        this.url = url;
    }
}
