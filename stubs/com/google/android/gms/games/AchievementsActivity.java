/*
 * Stand-in for Play Games' achievements screen (a sign-in service): a plain list of the unlocked
 * achievements, closed by the player.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AchievementsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView list = new TextView(this);
        list.setText("Achievements: " + getIntent().getStringArrayListExtra("unlocked"));
        setContentView(list);
    }
}
