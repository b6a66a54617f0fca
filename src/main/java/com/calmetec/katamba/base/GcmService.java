/*
 * Handles incoming Google Cloud Messaging pushes. It reads the payload's type, message and option
 * strings, then builds a notification that opens MainActivity with those strings as extras.
 * Depending on type, it shows that notification, broadcasts a local action, or both. A flag read
 * before parsing decides whether a message push is shown. The other GCM callbacks only print a
 * line to standard output through sendNotification.
 */
package com.calmetec.katamba.base;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.calmetec.katamba.R;
import com.google.android.gms.gcm.GcmListenerService;

public class GcmService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {

        // Both flags are read with "0" passed as the default; for message pushes, any other
        // inMessagesFragment value suppresses the notification.
        String inMessagesFragment = PrefUtils.getFromPrefs(getApplicationContext(), "inMessagesFragment", "0");
        String inForeground = PrefUtils.getFromPrefs(getApplicationContext(), "inForeground", "0");

        // This runs before the empty check, so even an empty push prints a line; sendNotification
        // only writes to standard output.
        sendNotification("Received GCM Message: " + data.toString());

        if (!data.isEmpty()) {

            // A missing key becomes an empty string, so none of these values is null and the
            // switch on type cannot throw.
            String type = data.getString("type")!=null ? data.getString("type") : "";
            String message = data.getString("message")!=null ? data.getString("message") : "";
            String objectId = data.getString("objectId")!=null ? data.getString("objectId") : "";
            String badge = data.getString("badge")!=null ? data.getString("badge") : "";
            String sound = data.getString("sound")!=null ? data.getString("sound") : "";
            String vibrate = data.getString("vibrate")!=null ? data.getString("vibrate") : "";

            if (type != null) {

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                Intent myintent = new Intent(GcmService.this, MainActivity.class);
                myintent.putExtra("message", message);
                myintent.putExtra("type", type);
                myintent.putExtra("objectId", objectId);
                myintent.putExtra("badge", badge);
                myintent.putExtra("sound", sound);
                myintent.putExtra("vibrate", vibrate);

                // Masking keeps the low 28 bits of the clock, so the id is a non-negative int from
                // 0 to 268435455. It is both the request code and the notification id, so separate
                // pushes neither replace each other nor share one PendingIntent.
                int iUniqueId = (int) (System.currentTimeMillis() & 0xfffffff);
                PendingIntent contentIntent = PendingIntent.getActivity(GcmService.this, iUniqueId, myintent, PendingIntent.FLAG_ONE_SHOT);

                Uri alarmSound = null;
                // Sound is set only for stream pushes whose sound value is exactly "default";
                // otherwise null is passed and no sound is chosen.
                if (sound != null && type.equals("stream") && sound.equals("default")) {
                    alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }

                // The pattern is a delay followed by a vibration time in milliseconds. "default"
                // gives no delay and 300 ms; anything else stays {0, 0}.
                long[] pattern = { 0, 0 };
                if (vibrate != null && vibrate.equals("default")) {
                    pattern[0] = 0;
                    pattern[1] = 300;
                }

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(GcmService.this)
                                .setSmallIcon(R.drawable.ic_stat)
                                .setContentIntent(contentIntent)
                                .setContentTitle("Katamba")
                                .setContentText(message)
                                .setSound(alarmSound)
                                .setAutoCancel(true)
                                .setLights(Color.YELLOW, 500, 500)
                                .setVibrate(pattern);

                Intent in = null;

                // For stream, notify and broadcast getStreams. For message, broadcast getMessages
                // and notify only when inMessagesFragment is "0". For follow, notify only. Any
                // other type, including the empty default, does nothing.
                switch (type) {
                    case "stream":

                        in = new Intent("getStreams");
                        mNotificationManager.notify(iUniqueId, mBuilder.build());

                        break;
                    case "message":

                        in = new Intent("getMessages");

                        if (inMessagesFragment.equals("0")) {
                            mNotificationManager.notify(iUniqueId, mBuilder.build());
                        }

                        break;
                    case "follow":

                        mNotificationManager.notify(iUniqueId, mBuilder.build());
                        break;
                }

                // Only receivers registered in this process for the action name get the broadcast.
                if (in != null) {
                    LocalBroadcastManager.getInstance(GcmService.this).sendBroadcast(in);
                }
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        sendNotification("Deleted messages on server");
    }

    @Override
    public void onMessageSent(String msgId) {
        sendNotification("Upstream message sent. Id=" + msgId);
    }

    @Override
    public void onSendError(String msgId, String error) {
        sendNotification("Upstream message send error. Id=" + msgId + ", error" + error);
    }

    private void sendNotification(String msg) {
        System.out.println(msg);
    }

}
