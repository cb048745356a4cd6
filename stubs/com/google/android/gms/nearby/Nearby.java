/*
 * Stand-in for Nearby's entry class (a Play-services host feature).
 */
package com.google.android.gms.nearby;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.nearby.messages.Messages;

public final class Nearby {
    public static final Api MESSAGES_API = new Api("Nearby.MESSAGES_API");
    public static final Messages Messages = new Messages();
}
