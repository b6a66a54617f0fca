/*
 * Exercises StreamsAdapter's section headers and PrivateUsersAdapter's checkbox selection,
 * together with the action bar title it sets and how the selection behaves through filtering. It
 * also exercises Singleton.getHeartColor. The adapters are built directly on JSON arrays and read
 * through getView on a plain ListView, so no server data is needed. launch() only supplies a live
 * activity for contexts and the action bar.
 */
package com.calmetec.katamba;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.calmetec.katamba.adapters.PrivateUsersAdapter;
import com.calmetec.katamba.adapters.StreamsAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The stream lists' adapters and the hearts' colours. */
public class StreamAdaptersTest extends AppTestCase {

    @Test
    public void streamsAdapterHeadsEachRunOfOneType() throws Exception {
        launch();
        JSONArray streams = new JSONArray();
        for (String type : new String[]{"live", "live", "replay", "replay", "live"}) {
            streams.put(new JSONObject().put("type", type));
        }
        StreamsAdapter adapter = new StreamsAdapter(activity, R.layout.stream_listview_item, streams);
        ListView list = new ListView(activity);
        View row = null;
        StringBuilder headers = new StringBuilder();
        for (int position = 0; position < streams.length(); position++) {
            // One row view is passed back in each time, so a row that showed a header must hide it
            // again when reused for a row that needs none.
            row = adapter.getView(position, row, list); // one row recycled throughout, as a list does
            boolean header = row.findViewById(R.id.headerLabelContanierView).getVisibility() == View.VISIBLE;
            headers.append(header ? text(row, R.id.headerLabelTextView) : "-").append(' ');
        }
        // Trace: 0 "Live", 1 "-", 2 "Replays", 3 "-", 4 "Live".
        assertEquals("Live - Replays - Live ", headers.toString());
    }

    @Test
    public void privateUsersSelectionsSetTheTitleAndSurviveFiltering() throws Exception {
        launch();
        JSONArray followers = new JSONArray();
        for (String name : new String[]{"bob", "carl", "dave"}) {
            followers.put(new JSONObject().put("userId", "id-" + name).put("username", name).put("fullName", name.toUpperCase()));
        }
        PrivateUsersAdapter adapter = new PrivateUsersAdapter(activity, R.layout.private_user_listview_item, followers);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        // Dave is selected before bob, so the selected ids come back in click order:
        // "id-dave,id-bob".
        checkBox(list, 2).performClick(); // dave
        checkBox(list, 0).performClick(); // bob
        // The title counts the selected users, here 2.
        assertEquals("Private Broadcast (2)", activity.actionBar.getTitle().toString());
        assertEquals("id-dave,id-bob", adapter.getSelectedValues());
        // A second click on dave unchecks him, leaving only bob and the count 1.
        checkBox(list, 2).performClick();
        assertEquals("Private Broadcast (1)", activity.actionBar.getTitle().toString());

        // The filter leaves one row, carl. That row's position 0 now stands for carl, not bob.
        adapter.getFilter().filter("CA"); // matches carl's full name
        waitFor(() -> adapter.getCount() == 1);
        // Carl was never chosen, so the row at filtered position 0 must be unchecked. The checks
        // follow the user, not the position.
        assertEquals(false, checkBox(list, 0).isChecked());
        checkBox(list, 0).performClick();
        adapter.getFilter().filter("");
        waitFor(() -> adapter.getCount() == 3);
        // After clearing the filter, bob stays checked from before and carl is checked from the
        // filtered list, while dave stays unchecked.
        assertEquals("true true false", checkBox(list, 0).isChecked() + " " + checkBox(list, 1).isChecked()
                + " " + checkBox(list, 2).isChecked());
        // Bob, selected first, comes before carl, selected later.
        assertEquals("id-bob,id-carl", adapter.getSelectedValues());
        assertEquals("Private Broadcast (2)", activity.actionBar.getTitle().toString());
    }

    @Test
    public void heartColourIsOrangeForOwnLikesAndOneOfTwelveForOthers() {
        launch();
        Set<Integer> twelve = new HashSet<>();
        int[][] rgb = {{255, 0, 0}, {255, 128, 0}, {255, 255, 0}, {128, 255, 0}, {0, 255, 0}, {0, 255, 128},
                {0, 255, 255}, {0, 128, 255}, {0, 0, 255}, {127, 0, 255}, {255, 0, 255}, {255, 0, 127}};
        for (int[] c : rgb) {
            twelve.add(Color.rgb(c[0], c[1], c[2]));
        }
        Set<Integer> seen = new HashSet<>();
        // The loop stops as soon as all twelve colours have been seen. It gives up after 1000
        // draws, and the final assertion then reports which colours never came.
        for (int i = 0; i < 1000 && seen.size() < 12; i++) {
            assertEquals(Color.rgb(248, 127, 0), activity.st.getHeartColor(false));
            int colour = activity.st.getHeartColor(true);
            // The colour in hex is the failure message, so an unexpected value is easy to read.
            assertTrue(Integer.toHexString(colour), twelve.contains(colour));
            seen.add(colour);
        }
        assertEquals(twelve, seen);
    }

    private CheckBox checkBox(ListView list, int position) {
        // A null convertView makes a fresh row each time. Clicking its checkbox still reaches the
        // adapter's listener for that position.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.checkBox);
    }
}
