/*
 * Stand-in for the Play licensing library's expansion-file policy (the store's licence service);
 * this stand-in keeps no licence answer, so there is nothing to reset.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class APKExpansionPolicy implements Policy {
    public APKExpansionPolicy(Context context, Obfuscator obfuscator) {
    }

    public void resetPolicy() {
    }
}
