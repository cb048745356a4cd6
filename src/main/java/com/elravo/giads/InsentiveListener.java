package com.elravo.giads;

import com.elravo.giads.rewarded.AdsDisplayer;

/**
 * The game's listener for incentives: a hook matched and this displayer is ready to show.
 */
public interface InsentiveListener {
    void ShowInsentive(AdsDisplayer displayer);
}
