/*
 * Stand-in for Helpshift's conversation action types (a support service).
 */
package com.helpshift.conversation.activeconversation.model;

public enum ActionType {
    LINK
}
