/*
 * Tests push handling. Each push is delivered by starting GcmService with the extras a push
 * carries. A local broadcast receiver registered before each test records what is broadcast, and
 * the shadowed NotificationManager lists what was posted. Message and stream pushes broadcast
 * getMessages or getStreams and post a notification that opens MainActivity with the push's type
 * and, for streams, its objectId. While the "inMessagesFragment" preference is "1", a message push
 * posts nothing, and a follow push posts but broadcasts nothing.
 */
package com.calmetec.katamba;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.calmetec.katamba.base.GcmService;
import com.calmetec.katamba.base.MainActivity;
import com.calmetec.katamba.base.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestCase {

    /**
     * Broadcast actions in the order received, compared as one string through toString.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter("getMessages");
        // Both actions are registered, so a push that sends the wrong one, or an extra one, shows
        // up in heard.
        filter.addAction("getStreams");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void messageAndStreamPushesPostNotificationsAndBroadcast() {
        push("message", "bob: hi", "2");
        assertEquals("[getMessages]", heard.toString());
        // The saved intent of the notification's PendingIntent is what tapping the notification
        // would start.
        Intent opens = shadowOf(posted("bob: hi").contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("message", opens.getStringExtra("type"));

        push("stream", "bob is live", "7");
        assertEquals("[getMessages, getStreams]", heard.toString());
        // Two notifications, so the stream push did not replace the message one.
        assertEquals(2, notifications().size());
        Intent opensStream = shadowOf(posted("bob is live").contentIntent).getSavedIntent();
        assertEquals("stream", opensStream.getStringExtra("type"));
        assertEquals("7", opensStream.getStringExtra("objectId"));
    }

    @Test
    public void messageWhileInMessagesPostsNothingAndFollowBroadcastsNothing() {
        // The preference value the test sets to stand for the messages screen being open.
        PrefUtils.saveToPrefs(app, "inMessagesFragment", "1");
        push("message", "bob: hi", "2");
        assertEquals("[getMessages]", heard.toString());
        assertTrue(notifications().isEmpty());

        push("follow", "bob follows you", "2");
        assertEquals(1, notifications().size());
        assertNotNull(posted("bob follows you"));
        assertEquals("[getMessages]", heard.toString());
    }

    /** Delivers a push as the messaging service would, a moment after the last one. */
    private void push(String type, String message, String objectId) {
        // Runs the main looper a second ahead, which also runs any work from the previous push
        // that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent intent = new Intent(app, GcmService.class).putExtra("from", "gcm").putExtra("type", type)
                .putExtra("message", message).putExtra("objectId", objectId);
        // Creates the service and hands it the intent with flags 0 and start id 1, as the system
        // would.
        Robolectric.buildService(GcmService.class, intent).create().startCommand(0, 1);
        // Local broadcasts are delivered through the main looper, so idling here lets heard fill
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification posted(String text) {
        for (Notification notification : notifications()) {
            // Matches on the notification's EXTRA_TEXT. If nothing matches, null is returned.
            if (text.equals(notification.extras.getString(Notification.EXTRA_TEXT))) {
                return notification;
            }
        }
        return null;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
