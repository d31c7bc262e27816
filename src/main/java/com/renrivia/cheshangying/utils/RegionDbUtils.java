/*
 * Each public method runs one parameterised query through a shared helper. The helper opens the
 * database file read-only, turns every row into a map and closes everything before returning, so
 * nothing stays open between a province lookup and the city query that follows it.
 */
package com.renrivia.cheshangying.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads provinces, cities and counties from the copied region database, table
 * sys_region(id, name, parent_id, level): level 1 province (parent_id "0"), 2 city, 3 county.
 * Each row comes back as a map with the String keys "id" and "name".
 */
public class RegionDbUtils {

    public static List<Map<String, Object>> getProvinces(File db) {
        return query(db, "SELECT id, name FROM sys_region WHERE level = ? ORDER BY id", "1");
    }

    public static List<Map<String, Object>> getCities(String provinceId, File db) {
        // Cities and counties use the same query with only the parent id changed. The level column
        // is not checked, so any row whose parent_id matches is returned.
        return query(db, "SELECT id, name FROM sys_region WHERE parent_id = ? ORDER BY id", provinceId);
    }

    public static List<Map<String, Object>> getCounties(String cityId, File db) {
        return query(db, "SELECT id, name FROM sys_region WHERE parent_id = ? ORDER BY id", cityId);
    }

    private static List<Map<String, Object>> query(File db, String sql, String arg) {
        List<Map<String, Object>> regions = new ArrayList<Map<String, Object>>();
        // Opening happens before the try, so a missing or unreadable file throws before there is
        // anything to close.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{arg});
            while (cursor.moveToNext()) {
                Map<String, Object> region = new HashMap<String, Object>();
                // Ids are read as text whatever the column type, matching the String parameters of
                // getCities and getCounties.
                region.put("id", cursor.getString(0));
                region.put("name", cursor.getString(1));
                regions.add(region);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return regions;
    }
}
