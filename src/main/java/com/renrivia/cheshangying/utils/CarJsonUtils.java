/*
 * Turns chosen car maps into JSON array text and keeps a static copy of an order's item list; the
 * two methods share no state.
 */
package com.renrivia.cheshangying.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class CarJsonUtils {

    /** The items of the order being submitted; nothing reads them back yet. */
    private static ArrayList<Map<String, String>> savedItems = new ArrayList<Map<String, String>>();

    /**
     * The chosen cars as a JSON array text, one object per map.
     */
    public static String toJson(ArrayList<Map<String, Object>> cars) {
        JSONArray array = new JSONArray();
        for (Map<String, Object> car : cars) {
            // Each map becomes one object with the same keys, and the array keeps the list's
            // order, so element i of the text matches cars.get(i).
            array.put(new JSONObject(car));
        }
        return array.toString();
    }

    /**
     * Keeps a copy of the order's items in memory.
     */
    public static void saveItems(ArrayList<Map<String, String>> items) {
        // The list is copied, so later changes to the caller's list are not seen, but the maps
        // inside are shared with the caller.
        savedItems = new ArrayList<Map<String, String>>(items);
    }
}
