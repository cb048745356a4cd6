/*
 * Forwards Helpshift's Support.Delegate callbacks to the IEventListener given at construction, one
 * to one for session, conversation, reply and notification events. Both attachment-display
 * callbacks are reported as OnMetaDataUpdated, and the file or URI is dropped. Authentication
 * failures, action clicks and satisfaction survey results are received but not passed on.
 * Plugin.SetDelegates installs an instance.
 */
package com.elravo.gobandroid.plugins.helpshift;

import android.net.Uri;

import com.helpshift.HelpshiftUser;
import com.helpshift.conversation.activeconversation.model.ActionType;
import com.helpshift.delegate.AuthenticationFailureReason;
import com.helpshift.support.Support;

import java.io.File;

class HelpshiftSupportDelegate implements Support.Delegate {

    private final IEventListener _eventListener;

    public HelpshiftSupportDelegate(IEventListener eventListener) {
        _eventListener = eventListener;
    }

    @Override
    public void sessionBegan() {
        _eventListener.OnSessionBegan();
    }

    @Override
    public void sessionEnded() {
        _eventListener.OnSessionEnded();
    }

    @Override
    public void newConversationStarted(String newConversationMessage) {
        _eventListener.OnNewConversationStarted(newConversationMessage);
    }

    @Override
    public void conversationEnded() {
        _eventListener.OnConversationEnded();
    }

    @Override
    public void userRepliedToConversation(String newMessage) {
        _eventListener.OnUserRepliedToConversation(newMessage);
    }

    @Override
    public void displayAttachmentFile(File file) {
        // The file is not handed over; the listener only learns that something changed.
        _eventListener.OnMetaDataUpdated();
    }

    @Override
    public void displayAttachmentFile(Uri uri) {
        _eventListener.OnMetaDataUpdated();
    }

    @Override
    public void didReceiveNotification(int newIssueCount) {
        // newIssueCount is passed unchanged as the listener's count.
        _eventListener.OnNotificationReceived(newIssueCount);
    }

    @Override
    public void authenticationFailed(HelpshiftUser helpshiftUser, AuthenticationFailureReason authenticationFailureReason) {
    }

    @Override
    public void userClickOnAction(ActionType actionType, String value) {
    }

    @Override
    public void userCompletedCustomerSatisfactionSurvey(int rating, String feedback) {
    }
}
