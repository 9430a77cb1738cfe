/*
 * Recursively converts org.json trees into plain Java collections: objects become HashMaps, arrays
 * become ArrayLists, and all other values are kept as they are. The two methods call each other
 * for nested values. For example, {"a":[1,{"b":2}]} becomes a map with key a holding the list [1,
 * {b=2}]. Key order is not kept, because HashMap is used.
 */
package com.tormerio.account.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    public static Map<String, Object> JSONObjectToMap(JSONObject jsonObject) {
        // A null input gives null rather than an empty map.
        if (jsonObject == null)
            return null;

        Iterator<String> keys = jsonObject.keys();
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            while(keys.hasNext()) {
                String key = keys.next();
                // JSON null values come back as the JSONObject.NULL sentinel and are stored as is,
                // not as Java null.
                Object object = jsonObject.get(key);
                if (object instanceof JSONObject) {
                    map.put(key, JSONObjectToMap((JSONObject)object));
                } else if(object instanceof JSONArray) {
                    map.put(key, JSONArrayToMap((JSONArray)object));
                } else {
                    map.put(key, object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Returns a list in the same order as the array. Indexes stay within length, so opt never
     * returns null for a missing slot.
     */
    public static ArrayList<Object> JSONArrayToMap(JSONArray jsonArray) {
        if (jsonArray == null)
            return null;

        ArrayList<Object> arrayList = new ArrayList<Object>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object object = jsonArray.opt(i);
            if (object instanceof JSONObject) {
                arrayList.add(JSONObjectToMap((JSONObject) object));
            } else if (object instanceof JSONArray) {
                arrayList.add(JSONArrayToMap((JSONArray) object));
            }else {
                arrayList.add(object);
            }
        }

        return arrayList;
    }
}
