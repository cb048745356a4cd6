/*
 * Stand-in for Helpshift's install settings (a support service).
 */
package com.helpshift;

public class InstallConfig {
    final boolean inAppNotification;
    final boolean inboxPolling;
    final boolean defaultFallbackLanguage;
    final int screenOrientation;

    InstallConfig(Builder builder) {
        inAppNotification = builder.inAppNotification;
        inboxPolling = builder.inboxPolling;
        defaultFallbackLanguage = builder.defaultFallbackLanguage;
        screenOrientation = builder.screenOrientation;
    }

    @Override
    public String toString() {
        return "InstallConfig{inAppNotification=" + inAppNotification + ", inboxPolling=" + inboxPolling
                + ", defaultFallbackLanguage=" + defaultFallbackLanguage + ", screenOrientation=" + screenOrientation + "}";
    }

    public static class Builder {
        private boolean inAppNotification;
        private boolean inboxPolling;
        private boolean defaultFallbackLanguage;
        private int screenOrientation;

        public Builder setEnableInAppNotification(boolean enable) {
            inAppNotification = enable;
            return this;
        }

        public Builder setEnableInboxPolling(boolean enable) {
            inboxPolling = enable;
            return this;
        }

        public Builder setEnableDefaultFallbackLanguage(boolean enable) {
            defaultFallbackLanguage = enable;
            return this;
        }

        public Builder setScreenOrientation(int orientation) {
            screenOrientation = orientation;
            return this;
        }

        public InstallConfig build() {
            return new InstallConfig(this);
        }
    }
}
