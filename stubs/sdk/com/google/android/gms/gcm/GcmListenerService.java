package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Google Cloud Messaging's listener service: a push service whose client needs Google
 * Play services, not served by any registry here. Starting the service with a message intent
 * delivers it: onStartCommand hands the intent's extras, without the EXTRA_FROM sender extra, to
 * onMessageReceived(from, data) on the calling (main) thread, then stops this start. The other
 * callbacks are there for subclasses to override; no push server here ever sends those events.
 */
public abstract class GcmListenerService extends Service {

    /** Intent extra naming the sender of the message; every other extra is the message data. */
    public static final String EXTRA_FROM = "from";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
                String from = data.getString(EXTRA_FROM);
                data.remove(EXTRA_FROM);
                onMessageReceived(from, data);
            }
        } finally {
            stopSelfResult(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, String error) {
    }
}
