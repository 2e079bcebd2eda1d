// Stand-in for React Native AsyncStorage's reader: one key's value, or null.
package com.facebook.react.modules.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class AsyncLocalStorageUtil {
  public static String getItemImpl(SQLiteDatabase db, String key) {
    try (Cursor cursor = db.query("catalystLocalStorage", new String[] {"value"}, "key=?",
        new String[] {key}, null, null, null)) {
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    }
  }
}
