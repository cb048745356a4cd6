/*
 * Stand-in for a Nearby message (a Play-services host feature).
 */
package com.google.android.gms.nearby.messages;

public class Message {
    private final byte[] content;

    public Message(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}
