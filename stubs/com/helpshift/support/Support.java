/*
 * Stand-in for Helpshift Support (a support service). The FAQ screen stand-in is a plain screen:
 * opening it begins a support session and closing it ends it; its "contact us" starts a
 * conversation, which stays active until the player ends it. The unread count is the number of
 * agent replies not yet seen. The delegate hears each of these as Helpshift tells it.
 */
package com.helpshift.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.helpshift.Core;
import com.helpshift.HelpshiftUser;
import com.helpshift.conversation.activeconversation.model.ActionType;
import com.helpshift.delegate.AuthenticationFailureReason;

import java.io.File;

public class Support {
    public interface Delegate {
        void sessionBegan();

        void sessionEnded();

        void newConversationStarted(String newConversationMessage);

        void conversationEnded();

        void userRepliedToConversation(String newMessage);

        void displayAttachmentFile(File file);

        void displayAttachmentFile(Uri uri);

        void didReceiveNotification(int newIssueCount);

        void authenticationFailed(HelpshiftUser user, AuthenticationFailureReason reason);

        void userClickOnAction(ActionType actionType, String value);

        void userCompletedCustomerSatisfactionSurvey(int rating, String feedback);
    }

    static Delegate delegate;
    static boolean conversationActive;
    static int unread;

    public static void setDelegate(Delegate newDelegate) {
        delegate = newDelegate;
    }

    public static boolean isConversationActive() {
        return conversationActive;
    }

    public static void showFAQs(Activity activity, ApiConfig config) {
        if (!Core.isInstalled()) {
            return;
        }
        System.out.println("  [helpshift] FAQs: metadata " + config.metadata + ", custom issue fields "
                + config.describeFields() + ", contact us " + config.enableContactUs);
        activity.startActivity(new Intent(activity, FaqActivity.class).putExtra("contact_us", config.enableContactUs));
    }

    public static void getNotificationCount(Handler success, Handler failure) {
        if (!Core.isInstalled()) {
            failure.sendMessage(failure.obtainMessage());
            return;
        }
        Bundle count = new Bundle();
        count.putInt("value", unread);
        Message message = success.obtainMessage();
        message.obj = count;
        success.sendMessage(message);
    }
}
