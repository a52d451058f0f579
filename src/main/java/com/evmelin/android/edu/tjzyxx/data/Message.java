/*
 * Keeps a local history of chat messages in one SQLite table, reached through a single instance
 * from getInstance, which also builds the static MagicSQLite helper that prepareDB takes its
 * database handle from. save turns an incoming message map into a row, reading type, category,
 * sender and send time from the JSON body through parse, or applies withdraw operations to earlier
 * rows. The query methods read rows back as maps or as msgid|content strings, and readUnreadByUser
 * moves UNREAD rows to the read status. Most changes are announced through Helper.emitAppEvent as
 * updateInfo events.
 */
package com.evmelin.android.edu.tjzyxx.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.tjzyxx.Config;
import com.evmelin.android.edu.tjzyxx.Helper;

import java.util.ArrayList;
import java.util.HashMap;

import net.himagic.android.utils.MagicSQLite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores chat messages per owner in one local SQLite table. Owners are stored upper-cased, and
 * every method that filters by owner upper-cases the user it is given. Reads and writes on the
 * shared handle run inside synchronized(this).
 */
public class Message {
  private final String LOG_TAG = Config.APP_LOG_TAG;
  private static Message instance;
  private SQLiteDatabase database;
  private static MagicSQLite magicSQLite;
  public static final int SQL_DB_VERSION = 2;
  public static final String SQL_DB_NAME = "messages.db";
  public static final String SQL_DB_TABLE_MESSAGES = "messages";
  /**
   * Schema script handed to MagicSQLite. The table is keyed by an autoincrement id and msgid is
   * not unique, so save keeps one row per message and owner by deleting before it inserts;
   * received holds System.currentTimeMillis() values.
   */
  public static final String SQL_DB_SETUP = "CREATE TABLE IF NOT EXISTS " + SQL_DB_TABLE_MESSAGES + " (id INTEGER primary key autoincrement, msgid VARCHAR(64), type VARCHAR(32), status VARCHAR(32), cate VARCHAR(128), cateid VARCHAR(128), sender VARCHAR(128), owner VARCHAR(128), content TEXT, received INTEGER, sent INTEGER);" +
                                            "CREATE INDEX IF NOT EXISTS idx_msgid ON " + SQL_DB_TABLE_MESSAGES + "(msgid);" +
                                            "CREATE INDEX IF NOT EXISTS idx_owner ON " + SQL_DB_TABLE_MESSAGES + "(owner);" +
                                            "CREATE INDEX IF NOT EXISTS idx_type ON " + SQL_DB_TABLE_MESSAGES + "(type);" +
                                            "CREATE INDEX IF NOT EXISTS idx_sent ON " + SQL_DB_TABLE_MESSAGES + "(sent);";
  /**
   * Upgrade script passed to MagicSQLite alongside the version number. It adds the status column
   * to older tables, with the read status for the rows already there, and indexes it, since every
   * list query filters on status.
   */
  public static final String SQL_DB_CLEANUP = "ALTER TABLE " + SQL_DB_TABLE_MESSAGES + " ADD status VARCHAR(32) DEFAULT '';" +
                                              "CREATE INDEX IF NOT EXISTS idx_status ON " + SQL_DB_TABLE_MESSAGES + "(status);";

  /**
   * The read status is the empty string, which is also what the upgrade script gives rows that
   * existed before. The SQL in this class spells out 'UNREAD' and 'WITHDRAW' literally, so these
   * constants and those strings must change together.
   */
  public static final String STATUS_READ = "";
  public static final String STATUS_UNREAD = "UNREAD";
  public static final String STATUS_WITHDRAW = "WITHDRAW";
  public static final String STATUS_TEMP = "TEMP";
  public static final String STATUS_DISCARD = "DISCARD";
  private Context context;

  public Message(Context context) {
    this.context = context;
  }

  /**
   * Builds the single instance lazily under the class lock, and later calls keep the context from
   * the first call. The MagicSQLite helper is assigned only here, so prepareDB relies on
   * getInstance having run at least once.
   */
  public synchronized static Message getInstance(Context context) {
    if(instance == null) {
      Log.d(Config.APP_LOG_TAG, "[Message:getInstance]To create Message...");
      instance = new Message(context);
      magicSQLite = new MagicSQLite(context, Message.SQL_DB_NAME, Message.SQL_DB_VERSION, Message.SQL_DB_SETUP, Message.SQL_DB_CLEANUP);
    }
    return instance;
  }

  /**
   * Fetches a handle from magicSQLite.toSet() when none was fetched yet or the last one was
   * closed; every read and write calls this before touching database.
   */
  private void prepareDB() {
    if(database == null || !database.isOpen())
      database = magicSQLite.toSet();
  }

  /**
   * Matches msgid for every owner, so a message stored for any user counts.
   */
  public boolean isExist(String msgId) {
    ArrayList<String> result = queryContent("SELECT msgid, content FROM " + Message.SQL_DB_TABLE_MESSAGES + " WHERE msgid=?", new String[]{String.valueOf(msgId)});
    return result.size() > 0;
  }

  /**
   * Deletes the user's row with that msgid, upper-casing user to match how save stores owners.
   * Returns true whenever delete did not throw, including when no row matched, and unlike
   * cleanGroupMsg it emits no event.
   */
  public boolean cleanMsg(String user, String msgId) {
    boolean result = false;
    this.prepareDB();
    synchronized(this) {
      String sql = "DELETE FROM " + Message.SQL_DB_TABLE_MESSAGES + " WHERE owner='" + user + "' AND msgid='" + msgId + "';";
      System.out.println("sql=" + sql);
      try {
        this.database.delete(Message.SQL_DB_TABLE_MESSAGES, "owner=? AND msgid=?", new String[]{user.toUpperCase(), String.valueOf(msgId)});
        result = true;
      }
      catch(Exception ex) {
        Log.w(Config.APP_LOG_TAG, "[Message:cleanMsg]Got exception when cleaning message " + ex.getMessage());
        ex.printStackTrace();
      }
    }
    return result;
  }

  /**
   * Removes all of the user's messages in one conversation, matched by cateid. The updateInfo msg
   * event is emitted after the lock is released, whether or not the delete succeeded.
   */
  public boolean cleanGroupMsg(String user, String groupId) {
    boolean result = false;
    this.prepareDB();
    synchronized(this) {
      String sql = "DELETE FROM " + Message.SQL_DB_TABLE_MESSAGES + " WHERE owner='" + user + "' AND cateid='" + groupId + "';";
      System.out.println("sql=" + sql);
      try {
        this.database.delete(Message.SQL_DB_TABLE_MESSAGES, "owner=? AND cateid=?", new String[]{user.toUpperCase(), String.valueOf(groupId)});
        result = true;
      }
      catch(Exception ex) {
        Log.w(Config.APP_LOG_TAG, "[Message:cleanGroupMsg]Got exception when cleaning group messages " + ex.getMessage());
        ex.printStackTrace();
      }
    }
    Helper.emitAppEvent(this.context, "updateInfo", "msg", "");
    return result;
  }

  public ArrayList<HashMap<String, String>> queryLastContentByUser(String user) {
    // One row per (type, cateid) conversation, with rows marked WITHDRAW left out. With max(sent),
    // SQLite takes each group's other columns from its newest row.
    return this.query("SELECT *, max(sent) FROM " + Message.SQL_DB_TABLE_MESSAGES + " WHERE owner=? AND status<>'WITHDRAW' GROUP BY type, cateid ORDER BY sent DESC", new String[]{user.toUpperCase()});
  }

  public ArrayList<HashMap<String, String>> queryUnreadCountByUser(String user) {
    // The count column is the number of UNREAD rows in each (type, cateid) group, whose other
    // columns come from its newest unread row. query() copies count into the map only when that
    // column exists.
    return this.query("SELECT *, count(*) as count, max(sent) FROM " + Message.SQL_DB_TABLE_MESSAGES + " WHERE status='UNREAD' AND owner=? GROUP BY type, cateid ORDER BY sent DESC", new String[]{user.toUpperCase()});
  }

  /**
   * type, cateId and msgId each narrow the update only when non-empty and not "*", so "*" or ""
   * for all three marks every unread row of the user as read; type "group", cateId "g1", msgId "*"
   * clears one conversation. The read event carries type and cateId as given, wildcards included.
   */
  public void readUnreadByUser(String user, String type, String cateId, String msgId) {
    this.prepareDB();
    synchronized(this) {
      ArrayList<String> args = new ArrayList<String>();
      args.add(user.toUpperCase());
      String sql = "UPDATE " + Message.SQL_DB_TABLE_MESSAGES + " SET status='' WHERE owner=? AND status='UNREAD' ";
      if(!TextUtils.isEmpty(type) && !type.equals("*")) {
        sql += " AND type=? ";
        args.add(type);
      }
      if(!TextUtils.isEmpty(cateId) && !cateId.equals("*")) {
        sql += " AND cateid=? ";
        args.add(cateId);
      }
      if(!TextUtils.isEmpty(msgId) && !msgId.equals("*")) {
        sql += " AND msgid=? ";
        args.add(msgId);
      }
      Log.w(Config.APP_LOG_TAG, "[Message:readUnreadByUser] " + sql);
      // The arguments were collected in the same order the placeholders were appended, starting
      // with the owner.
      Cursor cursor = this.database.rawQuery(sql, args.toArray(new String[0]));
      if(cursor != null && cursor.moveToFirst()) {
        cursor.close();
      }
      else {
        Log.w(Config.APP_LOG_TAG, "[Message:readUnreadByUser] query failed");
        if(cursor != null)
          cursor.close();
      }
    }
    Helper.emitAppEvent(this.context, "updateInfo", "read", type, cateId);
  }

  /**
   * An empty type, cateId or status drops that filter; unlike readUnreadByUser, "*" is matched
   * literally. WITHDRAW rows are always left out, and rows come newest first.
   */
  public ArrayList<HashMap<String, String>> queryByUserType(String user, String type, String cateId, String status) {
    ArrayList<String> args = new ArrayList<String>();
    args.add(user.toUpperCase());
    String query = "SELECT * FROM " + Message.SQL_DB_TABLE_MESSAGES + " WHERE owner=? AND status<>'WITHDRAW' ";
    if(!TextUtils.isEmpty(type)) {
      query += " AND type=? ";
      args.add(type);
    }
    if(!TextUtils.isEmpty(cateId)) {
      query += " AND cateid=? ";
      args.add(cateId);
    }
    if(!TextUtils.isEmpty(status)) {
      query += " AND status=? ";
      args.add(status);
    }
    query += " ORDER BY sent DESC ";
    return this.query(query, args.toArray(new String[0]));
  }

  /**
   * Pages one conversation newest first: from is the row offset and count the page size, so from
   * 20 and count 10 return the 21st to 30th newest rows. Each entry is msgid|content.
   */
  public ArrayList<String> queryCoutentByUserType(String user, String type, String cateId, int from, int count) {
    return this.queryContent("SELECT * FROM " + Message.SQL_DB_TABLE_MESSAGES + " WHERE owner=? AND type=? AND cateid=? AND status<>'WITHDRAW' ORDER BY sent DESC limit " + from + "," + count,
                             new String[]{user.toUpperCase(), String.valueOf(type), String.valueOf(cateId)});
  }

  /**
   * Runs caller-built SQL with no bound arguments, so values must already be in the string; an
   * empty string returns every row, newest first.
   */
  public ArrayList<HashMap<String, String>> query(String prefer) {
    return this.query(prefer, null);
  }

  /**
   * The SQL must yield msgid, type, cate, cateid, sender, received, sent, content and status. A
   * missing column makes getString fail, and the catch then ends the loop, returning only the rows
   * built so far. When prefer is empty, selectionArgs are dropped because the fallback SQL has no
   * placeholders.
   */
  private ArrayList<HashMap<String, String>> query(String prefer, String[] selectionArgs) {
    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
    this.prepareDB();
    synchronized(this) {
      String sql = TextUtils.isEmpty(prefer) ? "SELECT * FROM " + Message.SQL_DB_TABLE_MESSAGES + " ORDER BY sent DESC" : prefer;
      Cursor cursor = this.database.rawQuery(sql, TextUtils.isEmpty(prefer) ? null : selectionArgs);
      if(cursor != null && cursor.moveToFirst()) {
        while(!cursor.isAfterLast()) {
          try {
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("msgid", cursor.getString(cursor.getColumnIndex("msgid")));
            item.put("type", cursor.getString(cursor.getColumnIndex("type"))); 
            item.put("cate", cursor.getString(cursor.getColumnIndex("cate")));
            item.put("cateid", cursor.getString(cursor.getColumnIndex("cateid")));
            item.put("sender", cursor.getString(cursor.getColumnIndex("sender")));
            item.put("received", cursor.getString(cursor.getColumnIndex("received"))); 
            item.put("sent", cursor.getString(cursor.getColumnIndex("sent")));
            item.put("content", cursor.getString(cursor.getColumnIndex("content")));
            item.put("status", cursor.getString(cursor.getColumnIndex("status")));
            int countIdx = cursor.getColumnIndex("count");
            // SELECT * puts id at index 0, so a selected count column always has a positive index.
            if(countIdx > 0)
              item.put("count", cursor.getString(countIdx));
            result.add(item);
            cursor.moveToNext();
          }
          catch(Exception ex) {
            // One unreadable row ends the whole read here, whereas queryContent logs and skips it.
            break;
          }
        }
        cursor.close();
      }
      else if(cursor != null)
        cursor.close();
    }
    return result;
  }

  public ArrayList<String> queryContent(String prefer) {
    return this.queryContent(prefer, null);
  }

  /**
   * Joins msgid and content with "|", so msgid 42 with content {"a":1} gives 42|{"a":1}.
   */
  private ArrayList<String> queryContent(String prefer, String[] selectionArgs) {
    ArrayList<String> result = new ArrayList<String>();
    this.prepareDB();
    synchronized(this) {
      String sql = TextUtils.isEmpty(prefer) ? "SELECT * FROM " + Message.SQL_DB_TABLE_MESSAGES + " ORDER BY sent DESC" : prefer;
      Cursor cursor = this.database.rawQuery(sql, TextUtils.isEmpty(prefer) ? null : selectionArgs);
      if(cursor != null && cursor.moveToFirst()) {
        while(!cursor.isAfterLast()) {
          try {
            result.add(cursor.getString(cursor.getColumnIndex("msgid")) + "|" + cursor.getString(cursor.getColumnIndex("content")));
          }
          catch(Exception ex) {
            // moveToNext sits outside the try, so a bad row is skipped and the loop still
            // advances.
            Log.w(Config.APP_LOG_TAG, "[Message:queryContent]Found bad cloumn index:" + cursor.getColumnIndex("content"));
          }
          cursor.moveToNext();
        }
        cursor.close();
      }
      else {
        Log.d(Config.APP_LOG_TAG, "[Message:queryContent]Found nothing");
        if(cursor != null)
          cursor.close();
      }
    }
    return result;
  }

  /**
   * A msgid starting with "~" deletes the stored message named by the rest, so "~42" removes msgid
   * 42 for user. Any other msgid is saved as the user's own message, with the read status.
   */
  public void saveTemp(String user, String msgid, String groupid, String content) {
    if(msgid.startsWith("~"))
      cleanMsg(user, msgid.substring(1));
    else {
      HashMap<String, String> message = new HashMap<String, String>();
      message.put("body", content);
      message.put("msgid", msgid);
      message.put("owner", user);
      this.save(message, true);
    }
  }

  public String save(HashMap<String, String> params) {
    return this.save(params, false);
  }

  /**
   * Maps the body's JSON keys type, name, id and sender to columns type, cate, cateid and sender,
   * using "" for absent keys, and copies ctd as a long into sent.
   * {"type":"group","id":"g1","ctd":1234} gives type group, cateid g1, cate "", sender "" and sent
   * "1234". A body that is not a JSON object yields an empty map; if a later getter throws, the
   * keys already set stay.
   */
  public HashMap<String, String> parse(String content) {
    HashMap<String, String> result = new HashMap<String, String>();
    HashMap<String, String> keyMap = new HashMap<String, String>();
    keyMap.put("type", "type");
    keyMap.put("name", "cate");
    keyMap.put("id", "cateid");
    keyMap.put("sender", "sender");
    try {
      JSONObject json = new JSONObject(content);
      for(String key: keyMap.keySet()) {
        if(json.has(key))
          result.put(keyMap.get(key), json.getString(key));
        else
          result.put(keyMap.get(key), "");
      }
      // try to get sent in millis
      result.put("sent", json.has("ctd") ? ("" + json.getLong("ctd")) : "");
    }
    catch(JSONException ex) {
      Log.w(Config.APP_LOG_TAG, "[Message:parse]Got exception when parsing message " + ex.getMessage());
    }
    return result;
  }

  public boolean isOperationMsg(String operationStr) {
    return (!TextUtils.isEmpty(operationStr) && !operationStr.equals("[]"));
  }

  /**
   * Applies an operation list or stores one message, and returns the stored message's cateid, or
   * "" for operations and for messages without one. isMyself chooses the read status over UNREAD
   * and tags the emitted event with self.
   */
  public String save(HashMap<String, String> params, boolean isMyself) {
    String groupId = "";
    String content = params.get("body");
    ContentValues cv = new ContentValues();
    cv.put("content", content);
    Long currentTime;

    this.prepareDB();

    // check operation
    String operationStr = params.get("operation");
    Log.d(Config.APP_LOG_TAG, "[Message:save] operationStr=" + operationStr);
    if(this.isOperationMsg(operationStr)) {
      // An exception on any entry abandons the rest of the array.
      try {
        JSONArray operations = new JSONArray(operationStr);
        for(int i = 0; i < operations.length(); i++) {
          JSONObject operation = operations.getJSONObject(i);
          // Only withdraw entries act; any other type is skipped. The target is matched by msgid
          // for every owner, and gets this message's body as content and the read status.
          if(operation.getString("type").equals("withdraw")) {
            String withdrawMID = operation.getString("mid");
            if(!TextUtils.isEmpty(withdrawMID)) {
              synchronized(this) {
                cv.put("status", "");
                this.database.updateWithOnConflict(SQL_DB_TABLE_MESSAGES, cv, "msgid = ?", new String[]{withdrawMID}, SQLiteDatabase.CONFLICT_IGNORE);
                Helper.emitAppEvent(this.context, "updateInfo", "msg", withdrawMID + "|" + content, isMyself ? "self" : "");
              }
            }
            else {
              Log.w(Config.APP_LOG_TAG, "[Message:withdraw] NOTHING");
            }
          }
        }
      } catch (Exception ex) {
        Log.w(Config.APP_LOG_TAG, "[Message:operation]Got exception when operating message " + ex.getMessage());
      }
    }
    else {
      currentTime = System.currentTimeMillis();
      cv.put("status", isMyself ? "" : "UNREAD");
      HashMap<String, String> jsonMsg = this.parse(content);
      for(String k: jsonMsg.keySet())
        cv.put(k, jsonMsg.get(k));
      // params must hold owner, since it is upper-cased with no null check; upper-casing here is
      // what lets the owner filters elsewhere match.
      cv.put("owner", params.get("owner").toUpperCase());
      cv.put("msgid", params.get("msgid"));
      cv.put("received", currentTime);
      // sent falls back to the receive time when ctd is absent or Long.parseLong rejects it.
      if(TextUtils.isEmpty(jsonMsg.get("sent")))
        cv.put("sent", currentTime);
      else {
        try {
          cv.put("sent", Long.parseLong(jsonMsg.get("sent"), 10));
        }
        catch(Exception ex) {
          Log.w(Config.APP_LOG_TAG, "[Message:save] parseLong 'sent' failed, " + jsonMsg.get("sent"));
          cv.put("sent", currentTime);
        }
      }
      if(!TextUtils.isEmpty(cv.getAsString("cateid")))
        groupId = cv.getAsString("cateid");
      synchronized(this) {
        try {
          // Deleting the earlier row with the same msgid and owner before inserting keeps one row
          // per message and owner, and a resave replaces its status and content.
          int deletedCount = this.database.delete(SQL_DB_TABLE_MESSAGES, "msgid=? AND owner=?", new String[]{String.valueOf(cv.get("msgid")), String.valueOf(cv.get("owner"))});
          this.database.insert(Message.SQL_DB_TABLE_MESSAGES, null, cv);
          Log.w(Config.APP_LOG_TAG, "[Message:save]deletedCount = " + deletedCount);
          // The event fires only when nothing was deleted, so resaving a known message updates its
          // row without one.
          if(deletedCount == 0)
            Helper.emitAppEvent(this.context, "updateInfo", "msg", params.get("msgid") + "|" + content, isMyself ? "self" : "");
        }
        catch(Exception ex) {
          Log.w(Config.APP_LOG_TAG, "[Message:save]Got exception when insert message " + ex.getMessage());
        }
      }
    }
    return groupId;
  }

  /**
   * Closes this object's handle when the garbage collector finalizes it; prepareDB would fetch a
   * new handle if the object were used again.
   */
  @Override
  public void finalize() {
    Log.d(Config.APP_LOG_TAG, "[Message:finalize] Message Instance");
    try {
      if(this.database != null && this.database.isOpen())
        this.database.close();
    }
    catch(Exception ex) {
      Log.w(Config.APP_LOG_TAG, "[Message:finalize]Got exception when finalizing message " + ex.getMessage());
    }
  }
}
