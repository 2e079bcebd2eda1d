/*
 * Receives OneSignal remote notifications and passes them to NotificationReceivedHandler only when
 * the JavaScript side has switched the feature on. The switch is read straight from the SQLite
 * database behind React Native AsyncStorage, so it can be checked from native code. The key
 * "@unite:USE_JSSIP" must hold exactly "1".
 */
package com.lorsavia.unite

import android.app.NotificationChannel
import android.app.Service
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.modules.storage.AsyncLocalStorageUtil
import com.facebook.react.modules.storage.ReactDatabaseSupplier
import com.lorsavia.unite.v2.Util
import com.lorsavia.unite.v2.peripheralCall.NotificationReceivedHandler
import com.onesignal.OSNotificationReceivedEvent
import com.onesignal.OneSignal

@Suppress("PropertyName")
class NotificationsService : Service(), OneSignal.OSRemoteNotificationReceivedHandler {
  var ERR_TAG: String = "lorsavia call"
  private var mNotificationManager: NotificationManagerCompat? = null
  private var mNotificationChannel: NotificationChannel? = null
  private var readableDatabase: SQLiteDatabase? = null

  /**
   * Returns null, so clients cannot bind to this service.
   */
  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  private fun startSvc(context: Context, intent: Intent, isAlert: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isAlert && !Util.isAppOnForeground(context)) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }


  override fun remoteNotificationReceived(context: Context, notificationReceivedEvent: OSNotificationReceivedEvent) {
	val storageDB = ReactDatabaseSupplier.getInstance(context);
	readableDatabase = storageDB.readableDatabase
	val database = readableDatabase
	if (database != null) {
		val useJSSIP = AsyncLocalStorageUtil.getItemImpl(database, "@unite:USE_JSSIP");
		
		// A missing value or any value other than "1", such as "0", leaves the notification
		// unhandled here.
		if (useJSSIP != null && useJSSIP == "1") {
			NotificationReceivedHandler.remoteNotificationReceived(
				context, 
				notificationReceivedEvent
			)
		}
	}
  }

  companion object {
    /**
     * Action string for incoming-call update intents.
     */
    var INCOMING_CALL_UPDATE: String = "com.lorsavia.unite.incomingCallUpdate"
  }
}
