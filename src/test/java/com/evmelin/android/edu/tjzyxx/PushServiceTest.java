/*
 * Robolectric tests of the push service from start to finish. They cover fetching missed messages
 * at start and on makeup, handling an arriving message only once, withdrawals, quiet groups, the
 * dummy service setting and the user's own messages, group lookup, account changes, the foreground
 * notification and routing by push tag. Before each test a receiver collects RECEIVER broadcasts,
 * alice signs in with nickname Ally, the service starts, and the test waits until "ME" is bound on
 * the server. message builds the server's message, arrive hands a bundle to Push.notifyService as
 * an engine would, and foreText reads the foreground text, or null when it is gone.
 */
package com.evmelin.android.edu.tjzyxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.evmelin.android.edu.tjzyxx.data.Group;
import com.evmelin.android.edu.tjzyxx.data.Message;
import com.evmelin.android.edu.tjzyxx.push.Push;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest extends TestSupport {
    /**
     * Package and activity class joined by ":"; a message with this launcher is notified, and
     * clicking it opens MainActivity.
     */
    static final String LAUNCHER = "com.evmelin.android.edu.tjzyxx:com.evmelin.android.edu.tjzyxx.MainActivity";
    /**
     * Action that a message with an empty launcher and this receiver is broadcast to instead of
     * being notified.
     */
    static final String RECEIVER = "COM.EXAMPLE.SCHOOL.RECEIVER";

    NotificationManager nm;
    Message store;
    List<Intent> received = new ArrayList<Intent>();

    @Before
    public void signInAndStart() throws Exception {
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        store = Message.getInstance(app);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(RECEIVER));
        signIn("alice", "T1", "Ally");
        startService();
        waitFor(() -> server.getBinding("ME"));
    }

    /** A message as the school sends it: body holds its group, sender and time. */
    static JSONObject message(String mid, String group, String sender) throws Exception {
        JSONObject body = new JSONObject().put("type", "chat").put("name", "Class " + group)
                .put("id", group).put("sender", sender).put("ctd", 1700000000000L);
        return new JSONObject().put("mid", mid).put("target", "*").put("title", "News")
                .put("body", body.toString()).put("launcher", LAUNCHER).put("sender", sender);
    }

    void arrive(String msg, String engine, JSONObject payload) {
        Bundle bundle = new Bundle();
        bundle.putString(Push.BUNDLE_FROM_PUSH_MSG_KEY, msg);
        bundle.putString(Push.BUNDLE_FROM_PUSH_ENG_KEY, engine);
        // With no payload, the service fetches the message from the server by its id, as the first
        // arrival test relies on.
        if (payload != null) {
            bundle.putString(Push.BUNDLE_FROM_PUSH_PAYLOAD_KEY, payload.toString());
        }
        Push.notifyService(app, bundle);
    }

    Notification waitForNotification(int id) throws Exception {
        return waitFor(() -> shadowOf(nm).getNotification(id));
    }

    String foreText() {
        Notification fore = shadowOf(nm).getNotification(Notifier.NOTIFY_FORE_ID);
        return fore == null ? null : shadowOf(fore).getContentText().toString();
    }

    @Test
    public void missedMessagesAreFetchedSavedAndNotifiedOrBroadcast() throws Exception {
        server.send("alice", message("MID00000101", "G1", "bob"));
        server.send("alice", message("MID00000102", "G1", "bob").put("launcher", "").put("receiver", RECEIVER));
        // Idling through the startup delay lets the first poll fetch both messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.RULE_SERVICE_POOLING_STARTUP));

        Notification notification = waitForNotification(101);
        // The notification text is the message body; both sides are parsed again so that key order
        // does not matter.
        assertEquals(new JSONObject(message("MID00000101", "G1", "bob").getString("body")).toString(),
                new JSONObject(shadowOf(notification).getContentText().toString()).toString());
        // The click intent opens MainActivity and carries the message id.
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.evmelin.android.edu.tjzyxx.MainActivity", click.getComponent().getClassName());
        assertEquals("MID00000101", click.getStringExtra(Push.BUNDLE_FROM_NOTIFI_MID_KEY));
        // Message 102 has no launcher, so it arrives as a broadcast to RECEIVER rather than as a
        // notification.
        Intent broadcast = waitFor(() -> received.isEmpty() ? null : received.get(0));
        assertEquals("MID00000102", broadcast.getStringExtra(Push.BUNDLE_FROM_NOTIFI_MID_KEY));
        // Both messages are saved whichever way they were delivered.
        assertEquals(2, store.queryByUserType("alice", "chat", "G1", "").size());

        server.send("alice", message("MID00000103", "G1", "bob"));
        // makeup fetches message 103 without waiting for the next poll.
        Push.makeup(app);
        waitForNotification(103);
        assertTrue(store.isExist("MID00000103"));
    }

    @Test
    public void arrivalRetrievesSavesOnceAndIgnoresWhatItMust() throws Exception {
        server.send("alice", message("MID00000201", "G1", "bob"));
        // Arriving through the self engine with no payload fetches, saves and notifies the
        // message.
        arrive("MID00000201:*", Push.APP_PUSH_ENG_SELF, null);
        waitForNotification(201);
        assertEquals("MID00000201", store.queryCoutentByUserType("alice", "chat", "G1", 0, 10).get(0).split("\\|")[0]);

        // After the cancel, a second arrival of 201 with a payload must not notify again or save a
        // second row, as checked below.
        nm.cancel(201);
        arrive("MID00000201:*", Push.APP_PUSH_ENG_NONE, message("MID00000201", "G1", "bob"));
        // The withdrawal's body replaces 201's content; 202 itself is neither stored nor notified.
        JSONObject withdraw = message("MID00000202", "G1", "bob")
                .put("operation", "[{\"type\":\"withdraw\",\"mid\":\"MID00000201\"}]").put("body", "{\"text\":\"gone\"}");
        arrive("MID00000202:*", Push.APP_PUSH_ENG_NONE, withdraw);
        waitFor(() -> store.queryContent("").get(0).contains("gone"));
        settle();
        assertEquals(1, store.queryContent("").size());
        assertNull(shadowOf(nm).getNotification(201));
        assertNull(shadowOf(nm).getNotification(202));

        // Ignored: a target package that is not installed, an id with no ":" part, and any message
        // after sign-out; the store still holds one row.
        arrive("MID00000203:com.example.missing", Push.APP_PUSH_ENG_NONE, message("MID00000203", "G1", "bob"));
        arrive("MID00000204", Push.APP_PUSH_ENG_NONE, message("MID00000204", "G1", "bob"));
        settle();
        signIn("", "", "");
        arrive("MID00000205:*", Push.APP_PUSH_ENG_NONE, message("MID00000205", "G1", "bob"));
        settle();
        assertEquals(1, store.queryContent("").size());
    }

    @Test
    public void quietGroupDummyServiceAndOwnMessagesNotifyQuietlyOrNot() throws Exception {
        // Group GQ has status Q, so its message gets lights only, while G1 gets sound, vibration
        // and lights.
        server.setGroups("alice", new JSONArray("[{\"id\":\"GQ\",\"name\":\"Quiet\",\"status\":\"Q\"},{\"id\":\"G1\",\"name\":\"Loud\"}]"));
        arrive("MID00000301:*", Push.APP_PUSH_ENG_NONE, message("MID00000301", "GQ", "bob"));
        assertEquals(Notification.DEFAULT_LIGHTS, waitForNotification(301).defaults);
        arrive("MID00000302:*", Push.APP_PUSH_ENG_NONE, message("MID00000302", "G1", "bob"));
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS,
                waitForNotification(302).defaults);

        // With the dummy service on, even a G1 message gets lights only.
        Push.setDummyService(config, "ON");
        arrive("MID00000303:*", Push.APP_PUSH_ENG_NONE, message("MID00000303", "G1", "bob"));
        assertEquals(Notification.DEFAULT_LIGHTS, waitForNotification(303).defaults);

        // A message whose sender equals this device's id is saved but not notified.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        arrive("MID00000304:*", Push.APP_PUSH_ENG_NONE, message("MID00000304", "G1", "device-7"));
        waitFor(() -> store.isExist("MID00000304"));
        settle();
        assertNull(shadowOf(nm).getNotification(304));
    }

    @Test
    public void unknownGroupIsFetchedKnownGroupOnlyEmitsUpdate() throws Exception {
        Group groups = Group.getInstance(app);
        // The server knows G7 but the local list is empty, so an arrival in G7 must fetch and
        // store the groups.
        server.setGroups("alice", new JSONArray("[{\"id\":\"G7\",\"name\":\"Seven\",\"status\":\"A\"}]"));
        assertNull(groups.get("alice", "G7"));
        arrive("MID00000401:*", Push.APP_PUSH_ENG_NONE, message("MID00000401", "G7", "bob"));
        waitForNotification(401);
        assertEquals("Seven", groups.get("alice", "G7").get("name"));
        assertEquals("A", groups.getStatus("alice", "G7"));
        // An unknown group's status reads as "".
        assertEquals("", groups.getStatus("alice", "G8"));

        // The server renames G7, but since G7 is already stored no fetch happens; the old name
        // stays and only a group update event is sent.
        server.setGroups("alice", new JSONArray("[{\"id\":\"G7\",\"name\":\"Renamed\"}]"));
        shadowOf(app).clearBroadcastIntents();
        arrive("MID00000402:*", Push.APP_PUSH_ENG_NONE, message("MID00000402", "G7", "bob"));
        waitForNotification(402);
        assertEquals("Seven", groups.get("alice", "G7").get("name"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Helper.APP_EVENT_ACTION.equals(i.getAction())
                && "group".equals(i.getStringArrayExtra(Helper.APP_EVENT_ARGS)[0])));
    }

    @Test
    public void accountReRegistersEnginesAndSignOutResetsForeground() throws Exception {
        // The foreground text shows the nickname when one is set.
        assertEquals("Ally", waitFor(this::foreText));
        // Signing in as bob and registering moves the ME binding to bob.
        signIn("bob", "T2", "");
        Push.register(app, "bob");
        waitFor(() -> "bob".equals(server.getBinding("ME")));

        // Unregistering sets the foreground text back to the signed-out text.
        Push.unregister(app, "bob");
        waitFor(() -> "Not signed in".equals(foreText()));
    }

    @Test
    public void foregroundTurnsOffAndOnAndCleanClearsMessages() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        // An OFF request sent by another package is ignored: the foreground notification stays.
        app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(Push.APP_PUSH_RECEIVER).putExtra(Push.BUNDLE_FROM_PUSH_FORE_KEY, "OFF"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ally", waitFor(this::foreText));
        arrive("MID00000501:*", Push.APP_PUSH_ENG_NONE, message("MID00000501", "G1", "bob"));
        waitForNotification(501);

        // OFF removes the foreground notification; ON after a sign-in with no nickname shows the
        // name alice.
        Push.setForeService(config, app, "OFF");
        waitFor(() -> foreText() == null);
        signIn("alice", "T1", "");
        Push.setForeService(config, app, "ON");
        assertEquals("alice", waitFor(this::foreText));

        // clear removes message notifications but leaves the foreground one.
        Push.clear(app);
        waitFor(() -> shadowOf(nm).getNotification(501) == null);
        assertEquals("alice", foreText());
    }

    @Test
    public void pushTagSendsOtherAppsMessagesToTheirReceiver() throws Exception {
        // Sets the push tag and resets the loaded receiver alias, so routing depends only on the
        // tag.
        Push.setPushTag(config, "TJZYXX");
        Push.isAliasLoaded = false;
        Push.APP_PUSH_RECEIVER_ALIAS = "";
        shadowOf(app).clearBroadcastIntents();
        // The part of the id between the dashes is compared with the tag: OTHER goes to
        // APP_PUSH_RECEIVER_PRE plus OTHER, while TJZYXX goes to this app's own receiver.
        Push.notifyService(app, Push.BUNDLE_FROM_PUSH_MSG_KEY, "MID1-OTHER-2:*");
        Push.notifyService(app, Push.BUNDLE_FROM_PUSH_MSG_KEY, "MID1-TJZYXX-2:*");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(Push.APP_PUSH_RECEIVER_PRE + "OTHER", sent.get(0).getAction());
        assertEquals(Push.APP_PUSH_RECEIVER, sent.get(1).getAction());
    }
}
