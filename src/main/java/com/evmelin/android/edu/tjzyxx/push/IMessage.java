/*
 * Contract for checking, storing and clearing received push messages, which EduPush implements.
 */
package com.evmelin.android.edu.tjzyxx.push;

import java.util.HashMap;

public interface IMessage {

	public abstract boolean existMessage(String mid);

	public abstract void saveMessage(HashMap<String, String> mapMessage);

	public abstract void cleanMessage(String timetoken);

}
