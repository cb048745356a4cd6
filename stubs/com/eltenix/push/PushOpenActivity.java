/*
 * Stand-in for the ElteNix push SDK's screen that a tapped push opens (outside service): it hands
 * the push to the SDK's PushImplementation and closes.
 */
package com.eltenix.push;

import android.app.Activity;
import android.os.Bundle;

import com.eltenix.push.logic.PushImplementation;

public class PushOpenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushImplementation.onHandle(this);
        finish();
    }
}
