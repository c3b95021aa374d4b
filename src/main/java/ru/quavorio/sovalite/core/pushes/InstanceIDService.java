/*
 * Receives Firebase Cloud Messaging messages and only logs the sender and the data payload.
 */
package ru.quavorio.sovalite.core.pushes;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.quavorio.sovalite.utils.Logger;

public class InstanceIDService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Logger.d("sova", "FCM From " + message.getFrom() + ", data: " + message.getData());
    }
}
