package com.evmelin.android.edu.tjzyxx;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HelperPush {

    /**
     * The top-level fields of a JSON object reply as strings (a nested object or array as its
     * JSON text); an empty map when the reply is not a JSON object.
     */
    public static HashMap<String, String> parseBizJSON(String content) {
        // Any JSONException leaves this map empty. A reply that is a JSON array therefore gives no
        // fields either.
        HashMap<String, String> result = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(content);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A JSON null becomes a null value, so get() returns null for it, the same as for
                // an absent key.
                result.put(key, json.isNull(key) ? null : json.get(key).toString());
            }
        } catch (JSONException e) {
            // not a JSON object: no fields
        }
        return result;
    }
}
