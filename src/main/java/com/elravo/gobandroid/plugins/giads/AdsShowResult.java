/*
 * Immutable wrapper carrying a single integer state set at construction.
 */
package com.elravo.gobandroid.plugins.giads;

public final class AdsShowResult {
    public AdsShowResult (int state)
    {
        State = state;
    }

    public final int State;
}
