/*
 * Tests the conversations list and the chat against the test server. Messages are put on the
 * server through the send API using the sender's token. The screens are reached from the profile's
 * messages action, and results are checked both in the list on screen and by asking the server
 * directly. Because the same list id serves both screens, each step waits for the expected row
 * count before it reads rows. The last part checks that an overlapping pull to refresh and push
 * broadcast do not add the same message twice.
 */
package com.calmetec.katamba;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.calmetec.katamba.messages.ChatFragment;
import com.calmetec.katamba.messages.MessagesFragment;
import com.calmetec.katamba.profile.ProfileFragment;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MessagesTest extends AppTestCase {

    @Test
    public void conversationsListServerRowsAndSwipeDeletesOne() throws Exception {
        // Carl sends after bob, and the list shows him at row 0, so the newer conversation comes
        // first.
        String[] ann = user("ann"), bob = user("bob"), carl = user("carl");
        send(bob, ann, "hi ann");
        send(carl, ann, "hello from carl");
        openMessages(ann);
        waitFor(() -> messages().getCount() == 2);
        assertEquals("Messages(2)", activity.actionBar.getTitle().toString());
        assertEquals("CARL", text(row(R.id.messagesListView, 0), R.id.fullNameTextView));
        assertEquals("hi ann", text(row(R.id.messagesListView, 1), R.id.messageTextView));
        // Opens the swipe menu on carl's row and taps its first item, which deletes the
        // conversation. Only bob's conversation should then remain, on screen and on the server.
        assertTrue(((SwipeMenuListView) messages()).showMenu(0));
        assertTrue(((SwipeMenuListView) messages()).clickMenuItem(0));
        waitFor(() -> messages().getCount() == 1);
        assertEquals("BOB", text(row(R.id.messagesListView, 0), R.id.fullNameTextView));
        // With an empty userId the call returns ann's conversation list, not one chat.
        assertEquals(1, call("/messages/messages.php", "userId", "", "authToken", ann[1]).getJSONArray("messages").length());
    }

    @Test
    public void chatShowsConversationSendsAndFetchesOnlyNewerMessages() throws Exception {
        String[] ann = user("ann"), bob = user("bob");
        send(bob, ann, "hi ann");
        openMessages(ann);
        waitFor(() -> messages().getCount() == 1);
        tapRow(R.id.messagesListView, 0);
        // Waiting only for ChatFragment could read the old conversations list, which has the same
        // id and also one row. Requiring both conditions ensures the chat's own rows are loaded.
        waitFor(() -> top() instanceof ChatFragment && messages().getCount() == 1);
        assertEquals("BOB", activity.actionBar.getTitle().toString());
        assertEquals("hi ann", text(row(R.id.messagesListView, 0), R.id.messageTextView));
        type(R.id.messageText, "hi bob");
        click(R.id.sendButton);
        waitFor(() -> messages().getCount() == 2);
        assertEquals("hi bob", text(row(R.id.messagesListView, 1), R.id.messageTextView));
        // Seen from bob's side with count "0", row 1 is ann's reply, and its senderId is ann's id.
        JSONArray bobSees = call("/messages/messages.php", "userId", ann[0], "count", "0", "authToken", bob[1]).getJSONArray("messages");
        assertEquals("hi bob", bobSees.getJSONObject(1).getString("message"));
        assertEquals(ann[0], bobSees.getJSONObject(1).getString("senderId"));

        send(bob, ann, "bye");
        // The same broadcast a push sends. The chat fetches messages newer than its last one, so
        // the count goes from 2 to 3 and nothing already shown is added again.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("getMessages"));
        waitFor(() -> messages().getCount() == 3);
        assertEquals("bye", text(row(R.id.messagesListView, 2), R.id.messageTextView));

        // A pull to refresh and a push's broadcast at about the same time add the new message once.
        send(bob, ann, "one more");
        ((ChatFragment) top()).onRefresh();
        // The sync broadcast is handled at once on this thread, while the refresh's request may
        // still be running.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("getMessages"));
        // Waiting for at least 4 and then settling lets a late duplicate arrive, which would show
        // up as 5.
        waitFor(() -> messages().getCount() >= 4);
        settle();
        assertEquals(4, messages().getCount());
    }

    /**
     * The messages entry is an action view on the profile's toolbar, not a plain item. So this
     * waits until the menu holds it and then clicks the view itself.
     */
    private void openMessages(String[] user) {
        launchAs(user);
        menu(R.id.action_profile);
        waitFor(() -> top() instanceof ProfileFragment && activity.toolbar.getMenu().findItem(R.id.action_messages) != null);
        assertTrue(activity.toolbar.getMenu().findItem(R.id.action_messages).getActionView().performClick());
        waitFor(() -> top() instanceof MessagesFragment);
    }

    /** The messages list on screen: conversations or the chat's messages. */
    private ListView messages() {
        return view(R.id.messagesListView);
    }

    /**
     * Sends as from, using from's token, to to's user id.
     */
    private void send(String[] from, String[] to, String message) throws Exception {
        call("/messages/send.php", "userId", to[0], "message", message, "authToken", from[1]);
    }
}
