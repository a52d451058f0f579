/*
 * Robolectric tests for the Message store. They cover saving pushed messages, reading them back
 * per user and conversation, marking them read, withdrawing, the user's own temporary messages,
 * and opening a version-one database. message builds the map that save takes: owner alice, a
 * msgid, a JSON body with type chat, group id and sender bob plus an optional ctd time, and an
 * operation. column picks one field from each row, and msgEvents counts app events whose first
 * argument is "msg".
 */
package com.evmelin.android.edu.tjzyxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;

import com.evmelin.android.edu.tjzyxx.data.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageTest extends TestSupport {
    Message store;

    @Before
    public void openStore() {
        store = Message.getInstance(app);
    }

    HashMap<String, String> message(String mid, String group, Object ctd, String operation) throws Exception {
        JSONObject body = new JSONObject().put("type", "chat").put("name", "Class").put("id", group).put("sender", "bob");
        // A null ctd leaves the time out of the body, which the fallback test relies on.
        if (ctd != null) {
            body.put("ctd", ctd);
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("owner", "alice");
        params.put("msgid", mid);
        params.put("body", body.toString());
        params.put("operation", operation);
        return params;
    }

    List<String> column(List<HashMap<String, String>> rows, String key) {
        List<String> values = new ArrayList<String>();
        for (HashMap<String, String> row : rows) {
            values.add(row.get(key));
        }
        return values;
    }

    long msgEvents() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> Helper.APP_EVENT_ACTION.equals(i.getAction())
                && "msg".equals(i.getStringArrayExtra(Helper.APP_EVENT_ARGS)[0])).count();
    }

    @Test
    public void savedMessagesReadBackPerConversation() throws Exception {
        // save returns the conversation id taken from the body.
        assertEquals("G1", store.save(message("M1", "G1", 1000L, "")));
        store.save(message("M2", "G1", 2000L, ""));
        store.save(message("M3", "G2", 3000L, ""));
        // Saved with the true flag and a null operation; this message still counts among the four
        // msg events but, as the unread count below shows, is not stored as unread.
        store.save(message("M0", "G1", 500L, null), true);
        assertEquals(4, msgEvents());
        // Saving an existing msgid again sends no event, so the count stays at 4.
        store.save(message("M2", "G1", 2000L, ""));
        assertEquals(4, msgEvents());

        // "Alice" finds alice's messages, so the owner match ignores case; the conversation with
        // the newest message, G2 at 3000, comes first.
        assertEquals(Arrays.asList("G2", "G1"), column(store.queryLastContentByUser("Alice"), "cateid"));
        // G2 has one unread message and G1 has two (M1 and M2); M0 is not counted.
        assertEquals(Arrays.asList("1", "2"), column(store.queryUnreadCountByUser("alice"), "count"));
        // Rows come newest first, and each content string starts with its msgid before "|": offset
        // 0 limit 2 starts at M2, and offset 1 limit 1 gives M1.
        assertEquals(Arrays.asList("M2", "M1"), Arrays.asList(store.queryCoutentByUserType("alice", "chat", "G1", 0, 2).get(0).split("\\|")[0],
                store.queryCoutentByUserType("alice", "chat", "G1", 1, 1).get(0).split("\\|")[0]));
        // Empty filters list every message of the user, newest sent time first, down to M0 at 500.
        assertEquals(Arrays.asList("M3", "M2", "M1", "M0"), column(store.queryByUserType("alice", "", "", ""), "msgid"));
        assertEquals(Arrays.asList("M2", "M1"), column(store.queryByUserType("alice", "chat", "G1", Message.STATUS_UNREAD), "msgid"));
        // Another owner sees none of alice's messages.
        assertEquals(0, store.queryByUserType("bob", "", "", "").size());
    }

    @Test
    public void messagesFromAVersionOneDatabaseStayListed() throws Exception {
        // Builds a version-one table with no status column, and an owner stored as ALICE; the
        // store must bring it up to date and still list M1 for "alice".
        SQLiteDatabase old = app.openOrCreateDatabase(Message.SQL_DB_NAME, 0, null);
        old.execSQL("CREATE TABLE messages (id INTEGER primary key autoincrement, msgid VARCHAR(64), type VARCHAR(32), cate VARCHAR(128), cateid VARCHAR(128), sender VARCHAR(128), owner VARCHAR(128), content TEXT, received INTEGER, sent INTEGER)");
        old.execSQL("INSERT INTO messages (msgid, type, cateid, owner, content, sent) VALUES ('M1', 'chat', 'G1', 'ALICE', '{}', 1000)");
        old.setVersion(1);
        old.close();
        assertEquals(Arrays.asList("M1"), column(store.queryByUserType("alice", "", "", ""), "msgid"));
    }

    @Test
    public void readUnreadMarksOnlyWhatItsFiltersName() throws Exception {
        store.save(message("M1", "G1", 1000L, ""));
        store.save(message("M2", "G1", 2000L, ""));
        store.save(message("M3", "G2", 3000L, ""));
        store.save(message("M4", "G3", 4000L, ""));

        // A named msgid marks only that message; "*" as the msgid marks the whole G2 conversation,
        // and "*" in every filter marks all of alice's messages.
        store.readUnreadByUser("alice", "chat", "G1", "M2");
        assertEquals(Arrays.asList("M4", "M3", "M1"), column(store.queryByUserType("alice", "", "", Message.STATUS_UNREAD), "msgid"));
        store.readUnreadByUser("alice", "chat", "G2", "*");
        assertEquals(Arrays.asList("M4", "M1"), column(store.queryByUserType("alice", "", "", Message.STATUS_UNREAD), "msgid"));
        store.readUnreadByUser("alice", "*", "*", "*");
        assertEquals(0, store.queryByUserType("alice", "", "", Message.STATUS_UNREAD).size());
    }

    @Test
    public void withdrawReplacesTheContentAndMarksItRead() throws Exception {
        store.save(message("M1", "G1", 1000L, ""));
        // The withdraw operation names M1, and the new body replaces M1's content.
        HashMap<String, String> withdraw = message("M9", "G1", 2000L, "[{\"type\":\"withdraw\",\"mid\":\"M1\"}]");
        withdraw.put("body", "withdrawn");
        // A withdrawal returns no conversation id, marks M1 read, and is not stored as a message
        // of its own.
        assertEquals("", store.save(withdraw));

        HashMap<String, String> row = store.queryByUserType("alice", "", "", "").get(0);
        assertEquals("withdrawn", row.get("content"));
        assertEquals(Message.STATUS_READ, row.get("status"));
        assertFalse(store.isExist("M9"));
    }

    @Test
    public void ownMessagesAreSavedReadAndDeletedByTildeOrGroup() throws Exception {
        // Messages the user sends are saved already read.
        store.saveTemp("alice", "T1", "G1", new JSONObject().put("type", "chat").put("id", "G1").toString());
        store.saveTemp("alice", "T2", "G1", new JSONObject().put("type", "chat").put("id", "G1").toString());
        store.save(message("M3", "G2", 3000L, ""));
        assertEquals(Arrays.asList(Message.STATUS_READ, Message.STATUS_READ), column(store.queryByUserType("alice", "", "G1", ""), "status"));

        // A msgid prefixed with "~" deletes that message instead of saving it; cleanGroupMsg then
        // removes everything in G2.
        store.saveTemp("alice", "~T1", "G1", "");
        assertEquals(Arrays.asList("T2"), column(store.queryByUserType("alice", "", "G1", ""), "msgid"));
        store.cleanGroupMsg("alice", "G2");
        assertEquals(Arrays.asList("T2"), column(store.queryByUserType("alice", "", "", ""), "msgid"));
    }

    @Test
    public void missingOrBadTimeFallsBackToTheReceiveTime() throws Exception {
        // A missing ctd and a non-numeric one ("soon") both make the sent time equal the receive
        // time, and the message is still saved.
        store.save(message("M1", "G1", null, ""));
        store.save(message("M2", "G1", "soon", ""));
        for (HashMap<String, String> row : store.queryByUserType("alice", "", "", "")) {
            assertEquals(row.get("received"), row.get("sent"));
        }
        assertTrue(store.isExist("M2"));
        assertFalse(store.isExist("M7"));
    }
}
