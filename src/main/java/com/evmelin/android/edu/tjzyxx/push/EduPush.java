/*
 * Links the generic push layer to the app's login and message stores. Push's user, token and
 * nickname hooks are answered from Authentication, and the IMessage calls are passed to the
 * Message store. After a message is saved, the Group store is checked for the group that save
 * returned. Dummy detection reads the user's status string for the message's group.
 */
package com.evmelin.android.edu.tjzyxx.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.tjzyxx.Config;
import com.evmelin.android.edu.tjzyxx.auth.Authentication;
import com.evmelin.android.edu.tjzyxx.data.Group;
import com.evmelin.android.edu.tjzyxx.data.Message;

import java.util.HashMap;

import net.himagic.android.utils.MagicContext;
import net.himagic.android.utils.MagicSQLite;

public class EduPush extends Push implements IMessage {
	public static final String APP_LOG_TAG = Config.APP_LOG_TAG;

	private Context context;
	private MagicContext magicContext;
	private MagicSQLite magicSQLite;
    private Authentication auth;
    private Message dataMessager;
    private Group dataGroup;

	public EduPush(Context context) {
		super(context);
		this.context = context;
		this.magicContext = new MagicContext(context.getApplicationContext());
		this.magicContext.appStorage(APP_PREFERENCES, Context.MODE_MULTI_PROCESS);
        this.auth = Authentication.getInstance(context);
        this.dataMessager = Message.getInstance(context);
        this.dataGroup = Group.getInstance(context);
	}
	
	@Override
	public boolean existMessage(String mid) {
        return this.dataMessager.isExist(mid);
	}

	@Override
	public void saveMessage(HashMap<String, String> mapMessage) {
		// A missing sender becomes an empty string because isMyself calls equals on it. The save
		// is then told whether this device sent the message.
		String from = mapMessage.containsKey("sender") ? mapMessage.get("sender") : "";
		String group = this.dataMessager.save(mapMessage, this.isMyself(from));
        String to = this.auth.getName();
        Log.d(Config.APP_LOG_TAG, "[EduPush:saveMessage] group is " + group);

        // A null lookup means this user has no local record of the message's group, so the whole
        // group list is fetched with the current credentials and config. Otherwise the store is
        // only asked to emit an update notice.
        HashMap<String, String> hashGroup = this.dataGroup.get(to, group);
        if (hashGroup == null) {
            Log.d(Config.APP_LOG_TAG,  "[EduPush:saveMessage] to update group");
            this.dataGroup.update(this.auth, this.appConfig);
        } else {
            this.dataGroup.emitUpdateInfo();
        }
	}

	@Override
	public void cleanMessage(String timetoken) {
	}

	@Override
	public boolean isSilentMessage(HashMap<String, String> mapMessage) {
		String operation = mapMessage.get("operation");
		return this.dataMessager.isOperationMsg(operation);
	}

	@Override
	public boolean isDummyMessage(String msgid) {
		boolean isDummy = false;
		HashMap<String, String> hashMessage = this.dataMessager.parse(msgid);
        String group = hashMessage.get("cateid");
		String username = this.auth.getName();
		String status = this.dataGroup.getStatus(username, group);
		// The status is wrapped in bars, but the check matches a Q anywhere. For example, status
		// AQ becomes |AQ| and marks the message dummy. An empty or null status never does.
		if (!TextUtils.isEmpty(status)) {
			status = "|" + status + "|";
			if (status.indexOf("Q") != -1) {
				isDummy = true;
			}
		}
		Log.d(Config.APP_LOG_TAG, "[EduPush:isDummyMessage]" + group + ", " + status + ", " + isDummy);
		return isDummy;
	}

    @Override
    public String getUsername() {
        return this.auth.getName();
    }

    @Override
    public String getToken() {
        return this.auth.getToken();
    }

    @Override
    public String getCurrentNickname() {
        return this.auth.getNickname();
    }
}
