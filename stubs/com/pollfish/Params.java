/*
 * Stand-in for the Pollfish surveys SDK's start options (an ad service). The SDK has a listener
 * interface for each survey event; the stand-in takes a Runnable for each.
 */
package com.pollfish;

public final class Params {
    final String apiKey;
    final Runnable received;
    final Runnable notAvailable;
    final Runnable opened;
    final Runnable completed;
    final Runnable closed;

    private Params(Builder builder) {
        apiKey = builder.apiKey;
        received = builder.received;
        notAvailable = builder.notAvailable;
        opened = builder.opened;
        completed = builder.completed;
        closed = builder.closed;
    }

    public static final class Builder {
        private final String apiKey;
        private Runnable received;
        private Runnable notAvailable;
        private Runnable opened;
        private Runnable completed;
        private Runnable closed;

        public Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        /**
         * The flag is ignored here; in Pollfish, reward mode keeps the survey from showing on its
         * own until the app calls show().
         */
        public Builder rewardMode(boolean rewardMode) {
            return this;
        }

        public Builder pollfishSurveyReceivedListener(Runnable listener) {
            received = listener;
            return this;
        }

        public Builder pollfishSurveyNotAvailableListener(Runnable listener) {
            notAvailable = listener;
            return this;
        }

        public Builder pollfishOpenedListener(Runnable listener) {
            opened = listener;
            return this;
        }

        public Builder pollfishSurveyCompletedListener(Runnable listener) {
            completed = listener;
            return this;
        }

        public Builder pollfishClosedListener(Runnable listener) {
            closed = listener;
            return this;
        }

        public Params build() {
            return new Params(this);
        }
    }
}
