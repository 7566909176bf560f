/*
 * Converts JSON text to nested ArrayList and Dictionary values and back. The private helpers
 * recurse into each other, so arrays and objects at any depth become ArrayList and Dictionary, and
 * serialize does the reverse; other values pass through as they are. The public methods return
 * null instead of throwing when input is null, cannot be parsed or is of an unsupported type.
 */
package com.altero.pugpig.util;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPJSONSerialization {

    private static ArrayList arrayListFromJsonArray(JSONArray jsonArray) throws JSONException{

        ArrayList list = new ArrayList();

        for (int i = 0; i < jsonArray.length(); i++) {
            //deal with JSON arrays within arrays
            Object obj = jsonArray.get(i);
            // For example, [1,[2],{"a":3}] gives a list of 1, a list holding 2, and a Dictionary
            // mapping a to 3.
            if (obj instanceof JSONArray) {
                list.add(arrayListFromJsonArray((JSONArray) obj));
            } else if (obj instanceof JSONObject) {
                list.add(dictionaryFromJsonObject((JSONObject) obj));
            } else {
                // Scalars stay as org.json gives them, so a JSON null is kept as JSONObject.NULL
                // rather than Java null.
                list.add(obj);
            }
        }
        return list;
    }

    public static ArrayList deserializeArrayList(String json) {

        if (json != null) {
            try {
                // Text that is valid JSON but not an array, such as an object, throws here and is
                // logged, giving null.
                return arrayListFromJsonArray(new JSONArray(json));

            } catch (Exception e) {
                PPLog.Log("JSON deserialise arraylist error: %s", e.getMessage());
            }
        }

        return null;
    }


    public static Dictionary deserializeDictionary(String json) {

        if (json != null) {
            try {
                return dictionaryFromJsonObject(new JSONObject(json));

            } catch (Exception e) {
                PPLog.Log("JSON deserialise dictionary error: %s", e.getMessage());
            }
        }

        return null;
    }


    private static Dictionary dictionaryFromJsonObject(JSONObject jsonObject) throws JSONException {

        Dictionary dictionary = new Dictionary();
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = jsonObject.get(key);

            if (value instanceof JSONArray) {
                dictionary.setObject(arrayListFromJsonArray((JSONArray) value), key);
            } else if (value instanceof JSONObject) {
                dictionary.setObject(dictionaryFromJsonObject((JSONObject) value), key);
            } else {
                dictionary.setObject(value, key);
            }
        }

        return dictionary;
    }

    private static JSONArray jsonArrayFromArrayList(ArrayList arrayList) {

        JSONArray jsonArray = new JSONArray();

        for (Object obj : arrayList) {
            if (obj instanceof ArrayList) {
                jsonArray.put(jsonArrayFromArrayList((ArrayList) obj));
            } else if (obj instanceof Dictionary) {
                jsonArray.put(jsonObjectFromDictionary((Dictionary) obj));
            } else {
                jsonArray.put(obj);
            }

        }

        return jsonArray;
    }

    private static JSONObject jsonObjectFromDictionary(Dictionary dictionary) {

        JSONObject jsonObj = new JSONObject();

        ArrayList keys = dictionary.allKeys();

        // Every key must be a String, because the loop casts each one.
        for (String key : (ArrayList<String>) keys) {
            Object value = dictionary.objectForKey(key);

            try {
                if (value instanceof ArrayList) {
                    jsonObj.put(key, jsonArrayFromArrayList((ArrayList) value));
                }
                else if (value instanceof Dictionary) {
                    jsonObj.put(key, jsonObjectFromDictionary((Dictionary) value));
                }
                else {
                    jsonObj.put(key, value);
                }
            } catch (JSONException je) {
                PPLog.Log("JSON object mapping error: %s", je.getMessage());
            }
        }

        return jsonObj;
    }

    public static String serialize(Object objectToSerialiaze) {

        String jsonStr = null;

        // Only Dictionary and ArrayList roots are accepted; a String or number root is logged and
        // gives null.
        if (objectToSerialiaze instanceof Dictionary) {

            jsonStr = jsonObjectFromDictionary((Dictionary) objectToSerialiaze).toString();
        }
        else if (objectToSerialiaze instanceof ArrayList) {

            jsonStr = jsonArrayFromArrayList((ArrayList) objectToSerialiaze).toString();
        }
        else {

            PPLog.Log("JSON serialize does not support this object type: %s", objectToSerialiaze == null ? "NULL" : objectToSerialiaze.getClass());
        }

        return jsonStr;
    }
}
