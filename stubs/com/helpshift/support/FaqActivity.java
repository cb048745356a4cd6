/*
 * Stand-in for Helpshift's FAQ screen (a support service): a plain screen with a "contact us"
 * button when the game allows it, which starts a conversation.
 */
package com.helpshift.support;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FaqActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("FAQ");
        layout.addView(title);
        if (getIntent().getIntExtra("contact_us", 0) != 0) {
            Button contactUs = new Button(this);
            contactUs.setText("Contact us");
            // A click marks the conversation active and reports a fixed first message at once;
            // Helpshift instead opens its conversation screen and reports what the player types.
            contactUs.setOnClickListener(v -> {
                Support.conversationActive = true;
                if (Support.delegate != null) {
                    Support.delegate.newConversationStarted("Contact from the FAQ screen");
                }
            });
            layout.addView(contactUs);
        }
        setContentView(layout);
        if (Support.delegate != null) {
            Support.delegate.sessionBegan();
        }
    }

    @Override
    protected void onDestroy() {
        if (Support.delegate != null) {
            Support.delegate.sessionEnded();
        }
        super.onDestroy();
    }
}
