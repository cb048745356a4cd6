/*
 * Stand-in for Google Sign-In's options (a sign-in service).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions("games", null, null);

    final String scope;
    final String idTokenClientId;
    final String serverAuthCodeClientId;

    private GoogleSignInOptions(String scope, String idTokenClientId, String serverAuthCodeClientId) {
        this.scope = scope;
        this.idTokenClientId = idTokenClientId;
        this.serverAuthCodeClientId = serverAuthCodeClientId;
    }

    public static class Builder {
        private final String scope;
        private String idTokenClientId;
        private String serverAuthCodeClientId;

        /**
         * Only the scope is copied; the SDK's builder also carries over the given options' id
         * token and server auth code requests.
         */
        public Builder(GoogleSignInOptions options) {
            scope = options.scope;
        }

        public Builder requestIdToken(String clientId) {
            idTokenClientId = clientId;
            return this;
        }

        public Builder requestServerAuthCode(String clientId) {
            serverAuthCodeClientId = clientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scope, idTokenClientId, serverAuthCodeClientId);
        }
    }
}
