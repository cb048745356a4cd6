package com.elravo.giads;

/**
 * Told when the preroll video ended, played through or not.
 */
public interface PrerollListener {
    void OnPrerollEnded(boolean played);
}
