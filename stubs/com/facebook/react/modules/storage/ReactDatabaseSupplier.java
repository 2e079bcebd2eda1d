// Stand-in for React Native AsyncStorage's database: the SQLite file that JS's AsyncStorage writes.
package com.facebook.react.modules.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReactDatabaseSupplier extends SQLiteOpenHelper {
  private static ReactDatabaseSupplier instance;

  private ReactDatabaseSupplier(Context context) {
    super(context, "RKStorage", null, 1);
  }

  public static synchronized ReactDatabaseSupplier getInstance(Context context) {
    if (instance == null) {
      instance = new ReactDatabaseSupplier(context.getApplicationContext());
    }
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
  }

  /**
   * Does nothing here, while React Native's drops and recreates the database when the version
   * changes.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

  public synchronized SQLiteDatabase get() {
    return getWritableDatabase();
  }
}
