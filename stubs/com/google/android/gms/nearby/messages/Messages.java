/*
 * Stand-in for Nearby Messages (a Play-services host feature). All clients of this process share
 * one neighbourhood: a message one client publishes is found by the subscribers of every other
 * client, and lost when it is unpublished. A client that is not connected gets API_NOT_CONNECTED.
 */
package com.google.android.gms.nearby.messages;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Messages {
    private final Map<Message, GoogleApiClient> published = new LinkedHashMap<>();
    private final Map<MessageListener, GoogleApiClient> subscribed = new LinkedHashMap<>();

    private static PendingResult<Status> answer(GoogleApiClient client) {
        return new PendingResult<>(client != null && client.isConnected()
                ? new Status(ConnectionsStatusCodes.STATUS_OK) : new Status(ConnectionsStatusCodes.API_NOT_CONNECTED));
    }

    public synchronized PendingResult<Status> publish(GoogleApiClient client, Message message) {
        if (client != null && client.isConnected()) {
            published.put(message, client);
            for (Map.Entry<MessageListener, GoogleApiClient> subscriber : new ArrayList<>(subscribed.entrySet())) {
                if (subscriber.getValue() != client) {
                    // Listeners of other clients hear of the message at once, inside this call on
                    // the caller's thread; real Nearby reports finds later, through its service.
                    subscriber.getKey().onFound(message);
                }
            }
        }
        return answer(client);
    }

    public synchronized PendingResult<Status> unpublish(GoogleApiClient client, Message message) {
        if (published.remove(message) != null) {
            for (Map.Entry<MessageListener, GoogleApiClient> subscriber : new ArrayList<>(subscribed.entrySet())) {
                if (subscriber.getValue() != client) {
                    subscriber.getKey().onLost(message);
                }
            }
        }
        return answer(client);
    }

    public synchronized PendingResult<Status> subscribe(GoogleApiClient client, MessageListener listener) {
        if (client != null && client.isConnected()) {
            subscribed.put(listener, client);
            List<Map.Entry<Message, GoogleApiClient>> present = new ArrayList<>(published.entrySet());
            for (Map.Entry<Message, GoogleApiClient> message : present) {
                if (message.getValue() != client) {
                    listener.onFound(message.getKey());
                }
            }
        }
        return answer(client);
    }

    public synchronized PendingResult<Status> unsubscribe(GoogleApiClient client, MessageListener listener) {
        subscribed.remove(listener);
        return answer(client);
    }
}
