package com.valbenia.engbird.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.valbenia.engbird.MainApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Local store of the saved sensors and their history, in SQLite on the application context.
 * Table device keeps the sensors in the order they were first saved; device_value keeps each map
 * entry with its Java type; history keeps the temp and hum records, datelines in seconds.
 */
public class SimpleDB {
    private static final String DB_NAME = "simple_db.db";
    private static final int DB_VERSION = 1;

    private static final String KIND_TEMP = "temp";
    private static final String KIND_HUM = "hum";

    private static DBHelper dbHelper;
    private static Context dbContext;

    private static class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE device (id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT NOT NULL UNIQUE)");
            db.execSQL("CREATE TABLE device_value (mac TEXT NOT NULL, name TEXT NOT NULL, type TEXT NOT NULL, value TEXT, PRIMARY KEY (mac, name))");
            db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT NOT NULL, kind TEXT NOT NULL, dateline INTEGER NOT NULL, value REAL NOT NULL)");
            db.execSQL("CREATE INDEX history_mac_kind_dateline ON history (mac, kind, dateline)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * The helper is made on first use, and made again if the application context has changed.
     */
    private static synchronized SQLiteDatabase getDB() {
        Context context = MainApplication.getContext();
        if (dbHelper == null || dbContext != context) {
            if (dbHelper != null) {
                dbHelper.close();
            }
            dbHelper = new DBHelper(context);
            dbContext = context;
        }
        return dbHelper.getWritableDatabase();
    }

    /**
     * Never null: an unknown address gives an empty map.
     */
    public static Map<String, Object> getDevice(String mac) {
        Map<String, Object> map = new HashMap<>();
        if (mac == null) {
            return map;
        }
        Cursor cursor = getDB().query("device_value", new String[]{"name", "type", "value"},
                "mac = ?", new String[]{mac}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                map.put(cursor.getString(0), toValue(cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return map;
    }

    /**
     * Replaces the stored map of this address with the given one. A new address is added at the
     * end of the device list.
     */
    public static void saveDevice(String mac, Map<String, Object> map) {
        SQLiteDatabase db = getDB();
        db.beginTransaction();
        try {
            ContentValues device = new ContentValues();
            device.put("mac", mac);
            db.insertWithOnConflict("device", null, device, SQLiteDatabase.CONFLICT_IGNORE);
            db.delete("device_value", "mac = ?", new String[]{mac});
            if (map != null) {
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    Object value = entry.getValue();
                    ContentValues row = new ContentValues();
                    row.put("mac", mac);
                    row.put("name", entry.getKey());
                    row.put("type", typeOf(value));
                    row.put("value", value == null ? null : String.valueOf(value));
                    db.insert("device_value", null, row);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The saved sensors, in the order they were first saved.
     */
    public static ArrayList<Map<String, Object>> getDeviceList() {
        ArrayList<String> macs = new ArrayList<>();
        Cursor cursor = getDB().query("device", new String[]{"mac"}, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                macs.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        for (String mac : macs) {
            list.add(getDevice(mac));
        }
        return list;
    }

    /**
     * Removes the sensor, its map and its history.
     */
    public static void delDevice(String mac) {
        SQLiteDatabase db = getDB();
        String[] args = new String[]{mac};
        db.beginTransaction();
        try {
            db.delete("device", "mac = ?", args);
            db.delete("device_value", "mac = ?", args);
            db.delete("history", "mac = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static ArrayList<Map<String, Object>> getDeviceHistoryDataOfTemp(String mac) {
        return getHistory(mac, KIND_TEMP);
    }

    public static ArrayList<Map<String, Object>> getDeviceHistoryDataOfHum(String mac) {
        return getHistory(mac, KIND_HUM);
    }

    public static void saveDeviceHistoryDataOfTemp(String mac, ArrayList<Map<String, Object>> list) {
        saveHistory(mac, KIND_TEMP, list);
    }

    public static void saveDeviceHistoryDataOfHum(String mac, ArrayList<Map<String, Object>> list) {
        saveHistory(mac, KIND_HUM, list);
    }

    public static void delDeviceHistoryDataOfTemp(String mac) {
        delHistory(mac, KIND_TEMP);
    }

    public static void delDeviceHistoryDataOfHum(String mac) {
        delHistory(mac, KIND_HUM);
    }

    /**
     * Records {"dateline": Long seconds, "value": Float}, oldest first.
     */
    private static ArrayList<Map<String, Object>> getHistory(String mac, String kind) {
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        Cursor cursor = getDB().query("history", new String[]{"dateline", "value"},
                "mac = ? AND kind = ?", new String[]{mac, kind}, null, null, "dateline, id");
        try {
            while (cursor.moveToNext()) {
                Map<String, Object> item = new HashMap<>();
                item.put("dateline", Long.valueOf(cursor.getLong(0)));
                item.put("value", Float.valueOf(cursor.getFloat(1)));
                list.add(item);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Appends the records to what is stored; callers delete the old ones first.
     */
    private static void saveHistory(String mac, String kind, ArrayList<Map<String, Object>> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        SQLiteDatabase db = getDB();
        SQLiteStatement statement = db.compileStatement("INSERT INTO history (mac, kind, dateline, value) VALUES (?, ?, ?, ?)");
        db.beginTransaction();
        try {
            for (Map<String, Object> item : list) {
                if (item == null) continue;
                statement.clearBindings();
                statement.bindString(1, mac);
                statement.bindString(2, kind);
                statement.bindLong(3, ((Number) item.get("dateline")).longValue());
                statement.bindDouble(4, ((Number) item.get("value")).floatValue());
                statement.executeInsert();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }
    }

    private static void delHistory(String mac, String kind) {
        getDB().delete("history", "mac = ? AND kind = ?", new String[]{mac, kind});
    }

    private static String typeOf(Object value) {
        if (value == null) return "null";
        if (value instanceof Integer) return "Integer";
        if (value instanceof Long) return "Long";
        if (value instanceof Float) return "Float";
        if (value instanceof Double) return "Double";
        if (value instanceof Boolean) return "Boolean";
        // Any other type is kept as its text.
        return "String";
    }

    private static Object toValue(String type, String value) {
        switch (type) {
            case "null":
                return null;
            case "Integer":
                return Integer.valueOf(value);
            case "Long":
                return Long.valueOf(value);
            case "Float":
                return Float.valueOf(value);
            case "Double":
                return Double.valueOf(value);
            case "Boolean":
                return Boolean.valueOf(value);
            default:
                return value;
        }
    }
}
