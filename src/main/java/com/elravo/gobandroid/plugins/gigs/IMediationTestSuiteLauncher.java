/*
 * Opens a mediation test suite using the given Android Context.
 */
package com.elravo.gobandroid.plugins.gigs;

import android.content.Context;

public interface IMediationTestSuiteLauncher {

    void launch(Context activity);
}
