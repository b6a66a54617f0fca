/*
 * Checks two list adapters' display rules without the server. Rows are built as JSON in memory,
 * and each adapter is asked for every row's view. The visibility of one child view per row is
 * written into a string, so a single assertion covers the whole list. The @Before step logs in as
 * ann, and the adapters compare each senderId against her id, held in me.
 */
package com.calmetec.katamba;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.calmetec.katamba.adapters.ChatAdapter;
import com.calmetec.katamba.adapters.MessagesAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

public class MessageRulesTest extends AppTestCase {

    /**
     * The logged-in user's id; rows sent with it count as own messages.
     */
    private String me;

    @Before
    public void logIn() throws Exception {
        String[] ann = user("ann");
        me = ann[0];
        launchAs(ann);
    }

    @Test
    public void chatShowsDayHeaderWhereTheDayChangesAndAvatarOnTheLastOfARun() throws Exception {
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.MARCH, 4, 12, 0, 0);
        // one is a fixed noon in epoch seconds, matching the seconds-as-string "sent" field. two
        // adds 24 * 3600 = 86400 seconds, which is noon on the next day.
        long one = day.getTimeInMillis() / 1000, two = one + 24 * 3600;
        // Senders in order: other, me, other, other, me on the next day, other on the next day.
        JSONArray chat = new JSONArray().put(chat("2", one)).put(chat(me, one + 60)).put(chat("2", one + 120))
                .put(chat("2", one + 180)).put(chat(me, two)).put(chat("2", two + 60));
        BaseAdapter adapter = new ChatAdapter(activity, chat);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < chat.length(); i++) {
            View row = adapter.getView(i, null, new ListView(activity));
            View avatar = row.findViewById(R.id.imageView);
            // Own rows have no imageView, so they add nothing after their day mark. Trace: row 0
            // is the first of the day and last of its run (D, A). Row 1 is own (-). Row 2 is
            // followed by the same sender (-a). Row 3 is followed by me (-A). Row 4 starts a new
            // day (D). Row 5 is last (-A).
            rows.append(row.findViewById(R.id.dayTextView).getVisibility() == View.VISIBLE ? "D" : "-")
                    .append(avatar == null ? "" : avatar.getVisibility() == View.VISIBLE ? "A" : "a").append(' ');
        }
        // D: the day header shows; A: the avatar shows, a: its place is kept empty.
        assertEquals("DA - -a -A D -A ", rows.toString());
        // Row 4 is the first row of the second day. Its header gives a two-digit day of month and
        // the month's name.
        assertEquals("05 March", text(adapter.getView(4, null, new ListView(activity)), R.id.dayTextView));
    }

    @Test
    public void conversationIsMarkedUnreadOnlyWhenReceivedIsZeroFromAnotherSender() throws Exception {
        // Only a row from someone else with received "0" gets the mark. An own row with "0" and a
        // foreign row with "1" get none, which gives "N--".
        JSONArray rows = new JSONArray().put(row("2", "0")).put(row("2", "1")).put(row(me, "0"));
        MessagesAdapter adapter = new MessagesAdapter(activity, R.layout.message_listview_item, rows);
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            View mark = adapter.getView(i, null, new ListView(activity)).findViewById(R.id.newIndicatorView);
            marks.append(mark.getVisibility() == View.VISIBLE ? "N" : "-");
        }
        assertEquals("N--", marks.toString());
    }

    /**
     * A chat message. "sent" is epoch seconds written as a string, and the avatar URL is empty.
     */
    private static JSONObject chat(String senderId, long sent) throws Exception {
        return new JSONObject().put("senderId", senderId).put("message", "m").put("sent", Long.toString(sent)).put("avatarUrl", "");
    }

    /**
     * A conversation row whose userId is always "2".
     */
    private static JSONObject row(String senderId, String received) throws Exception {
        return new JSONObject().put("userId", "2").put("senderId", senderId).put("received", received).put("message", "m");
    }
}
