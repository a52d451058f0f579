/*
 * Robolectric tests for the third-party push engines the service starts. A keyed Xinge engine gets
 * a token that is bound to the signed-in user and then used to fetch messages; keyed Baidu and
 * Sina engines are started; the Sina receive service logs each event it gets. pushStore opens the
 * Push preferences, where each engine's uid is kept under APP_PUSH_ENG_UID plus the engine name.
 * signIn, startService, waitFor, settle, server and config come from TestSupport.
 */
package com.evmelin.android.edu.tjzyxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.evmelin.android.edu.tjzyxx.push.Push;
import com.evmelin.android.edu.tjzyxx.push.SinaMsgRecvService;
import com.sina.push.receiver.PushMsgRecvService;
import com.tencent.android.tpush.XGPushBaseReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushEngineTest extends TestSupport {

    SharedPreferences pushStore() {
        return app.getSharedPreferences(Push.APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    @Test
    public void xingeTokenIsBoundAndItsMessagesAreRetrievedWithIt() throws Exception {
        signIn("alice", "T1", "");
        // Fixes the device id so the token registration has a known device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        // The engine's key and id are stored under their prefix plus the engine name, as Config
        // reads them.
        config.setValue(Config.CONF_PUSH_KEY + Push.APP_PUSH_ENG_XINGE, "xg-key");
        config.setValue(Config.CONF_PUSH_ID + Push.APP_PUSH_ENG_XINGE, "2100");
        startService();

        String uid = waitFor(() -> pushStore().getString(Push.APP_PUSH_ENG_UID + Push.APP_PUSH_ENG_XINGE, null));
        // The stored uid carries the XG prefix in front of the engine's token.
        assertTrue(uid.startsWith("XG") && uid.length() > 10);
        assertEquals("alice", waitFor(() -> server.getBinding(uid)));

        server.send("alice", PushServiceTest.message("MID00000601", "G1", "bob"));
        // A push carrying only the message id makes the service fetch the message from the server
        // and notify it as id 601.
        app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_CONTENT, "MID00000601:*"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(601));

        // A failed registration (code 1) with token "bad" must neither bind XGbad on the server
        // nor replace the uid already stored.
        app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(app.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_TYPE, XGPushBaseReceiver.TYPE_REGISTER)
                .putExtra(XGPushBaseReceiver.EXTRA_CODE, 1).putExtra(XGPushBaseReceiver.EXTRA_TOKEN, "bad"));
        settle();
        assertNull(server.getBinding("XGbad"));
        assertEquals(uid, pushStore().getString(Push.APP_PUSH_ENG_UID + Push.APP_PUSH_ENG_XINGE, null));
    }

    @Test
    public void keyedEnginesStartAndAStoredUidKeepsTheMeEngineOff() throws Exception {
        signIn("alice", "T1", "");
        config.setValue(Config.CONF_PUSH_KEY + Push.APP_PUSH_ENG_BAIDU, "bd-key");
        config.setValue(Config.CONF_PUSH_KEY + Push.APP_PUSH_ENG_SINA, "sn-key");
        // A Baidu uid stored before start is used for binding at once.
        pushStore().edit().putString(Push.APP_PUSH_ENG_UID + Push.APP_PUSH_ENG_BAIDU, "BD42").commit();
        startService();

        // The Baidu engine must have been started with the configured key.
        assertEquals("bd-key", com.baidu.android.pushservice.PushManager.apiKey);
        // The Sina engine is started as a service that resolves to SinaMsgRecvService.
        Intent sina = waitFor(() -> shadowOf(app).getNextStartedService());
        assertEquals(SinaMsgRecvService.class.getName(),
                app.getPackageManager().resolveService(sina, 0).serviceInfo.name);
        // Registering binds the stored BD42 uid to alice, and no self-engine "ME" binding appears.
        Push.register(app, "alice");
        assertEquals("alice", waitFor(() -> server.getBinding("BD42")));
        assertNull(server.getBinding("ME"));
    }

    @Test
    public void sinaServiceLogsTheStandInsEvents() throws Exception {
        config.setValue(Config.CONF_PUSH_KEY + Push.APP_PUSH_ENG_SINA, "sn-key");
        startService();
        List<Intent> events = new ArrayList<Intent>();
        // Collects every service start from the engine so each can be replayed into
        // SinaMsgRecvService.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            events.add(next);
        }
        // Adds one received message of type 1002 with app id, message id and JSON.
        events.add(new Intent(PushMsgRecvService.ACTION_RECEIVE).putExtra(PushMsgRecvService.EXTRA_TYPE, 1002)
                .putExtra(PushMsgRecvService.EXTRA_APPID, "sn-key").putExtra(PushMsgRecvService.EXTRA_MSGID, "M9")
                .putExtra(PushMsgRecvService.EXTRA_JSON, "{}"));
        // Clears earlier logs so only the replayed events are checked.
        ShadowLog.clear();
        SinaMsgRecvService service = Robolectric.buildService(SinaMsgRecvService.class).create().get();
        for (Intent event : events) {
            service.onStartCommand(event, 0, 1);
        }

        StringBuilder logs = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Config.APP_LOG_TAG)) {
            logs.append(item.msg).append('\n');
        }
        // The logs must show a bind result with code 1, an id of 36 hex digits and dashes, and the
        // received message's fields.
        assertTrue(logs.toString(), logs.indexOf("onBind:ActionResult[code=1") >= 0);
        assertTrue(logs.toString(), logs.toString().matches("(?s).*onAid: [0-9a-f-]{36}\n.*"));
        assertTrue(logs.toString(), logs.indexOf("onMessage: [appid=sn-key,msgID=M9,srcJson={}") >= 0);
    }
}
