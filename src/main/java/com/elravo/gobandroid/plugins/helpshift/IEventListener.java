/*
 * Callbacks the host implements to receive Helpshift support events, delivered through
 * HelpshiftSupportDelegate once SetDelegates registers it.
 */
package com.elravo.gobandroid.plugins.helpshift;

public interface IEventListener {
    void OnSessionBegan();
    void OnSessionEnded();
    void OnNewConversationStarted(String message);
    void OnConversationEnded();
    void OnUserRepliedToConversation(String message);
    void OnMetaDataUpdated();
    void OnNotificationReceived(int count);
    void OnCheckIfConversationActive(boolean isActive);
}
