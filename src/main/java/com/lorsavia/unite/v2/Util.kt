/*
 * Shared helpers for the call features. They decide whether the app counts as visible, create the
 * notification channel, and start the headless JavaScript service for a call. They also classify
 * OneSignal payloads, format strings, report version data, and read or write React Native
 * AsyncStorage directly in its SQLite table. The AsyncStorage helpers let native code share values
 * with JavaScript, such as the flag NotificationsService reads.
 */
package com.lorsavia.unite.v2

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.modules.storage.AsyncLocalStorageUtil
import com.facebook.react.modules.storage.ReactDatabaseSupplier
import com.lorsavia.unite.v2.peripheralCall.HeadlessJsService
import com.lorsavia.unite.v2.peripheralCall.PeripheralCallService
import com.onesignal.OSNotification
import org.json.JSONObject

object Util {

	/**
	 * The app counts as background unless its own process is foreground and the screen is
	 * unlocked, so a foreground app behind the lock screen returns true.
	 */
	fun isAppInBackground(context: Context): Boolean {
		val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
		val runningProcess = am.runningAppProcesses
		if (runningProcess != null) {
			for (processInfo in runningProcess) {
				if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName == context.packageName) {
					return isScreenLocked(context)
				}
			}
		}
		// Also reached when the process list is null or holds no foreground entry for this
		// package.
		return true
	}

	fun isAppOnForeground(context: Context): Boolean {
		return !isAppInBackground(context)
	}

	/**
	 * Makes the incoming-call channel at start, so it exists before the first call arrives.
	 */
	fun createNotificationChannel(context: Context) {
		// Notification channels exist only from Android 8.0; earlier versions need none.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val channel = NotificationChannel(
				PeripheralCallService.PushChannel.INCOMING.ID,
				PeripheralCallService.PushChannel.INCOMING.NAME,
				NotificationManager.IMPORTANCE_HIGH
			)
			context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
		}
	}

	fun isScreenLocked(context: Context): Boolean {
		val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
		val isKeyguardActive = keyguardManager.inKeyguardRestrictedInputMode()
		val screenOn = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
			(context.getSystemService(Context.POWER_SERVICE) as PowerManager).isScreenOn
		} else {
			(context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
		}
		// Locked means the keyguard is showing or the screen is off, so an unlocked but dark
		// screen also counts as locked.
		return isKeyguardActive || !screenOn
	}

	/**
	 * Copies ani, callSetupId and callerName from the payload into the intent for
	 * HeadlessJsService; callerName travels as the "name" extra.
	 */
	fun startBackgroundService(context: Context, data: JSONObject) {
		try {
			val svc = Intent(context, HeadlessJsService::class.java)
			// getString throws if a key is missing; the catch logs it and no service starts.
			svc.putExtra("ani", data.getString("ani"))
			svc.putExtra("callSetupId", data.getString("callSetupId"))
			svc.putExtra("name", data.getString("callerName"))
			val componentName = context.startService(svc)
			if (componentName != null) {
				// The wake lock is taken only when the service start returned a component.
				HeadlessJsTaskService.acquireWakeLockNow(context)
			}
		} catch (err: Exception) {
			Log.e("startBackgroundService", err.toString())
		}
	}

	/**
	 * An incoming call carries "ani" without "status", while a call update carries both.
	 */
	fun isIncomingCallNotification(notification: OSNotification?): Boolean {
		return notification?.additionalData!!.has("ani") && !notification.additionalData!!.has("status")
	}

	fun isCallUpdateNotification(notification: OSNotification?): Boolean {
		return notification?.additionalData!!.has("ani") && notification.additionalData!!.has("status")
	}

	/**
	 * Backslashes are removed first so the escaped newlines added at the end keep theirs, and CRLF
	 * becomes LF before each LF turns into a backslash followed by n. For example, say "hi"
	 * followed by CRLF and bye ends as say 'hi'\nbye.
	 */
	fun sanitizeString(str: String): String {
		return str.replace("\\", "")
			.replace("\t", "")
			.replace("\"", "'")
			.replace("\r\n", "\n") // Replace CRLF with LF
			.replace("\n", "\\n") // Replace LF with \n
	}

	fun getUnixTimestamp(): Long {
		// Integer division drops the milliseconds, so 12999 ms gives 12.
		return System.currentTimeMillis() / 1000L
	}

	fun getOSVersion(): String? {
		return Build.VERSION.RELEASE
	}

	fun getAppVersion(context: Context): String? {
		// Stays "n/a" when the package lookup fails.
		var appVersion: String? = "n/a"
		try {
			appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
		} catch (ignored: PackageManager.NameNotFoundException) {
		}
		return appVersion
	}

	fun getAppBuild(context: Context): Long {
		// Stays -1 when the package lookup fails; from Android 9 the full long version code is
		// used.
		var appBuild: Long = -1
		try {
			appBuild = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
			} else {
				context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toLong()
			}
		} catch (ignored: PackageManager.NameNotFoundException) {
		}
		return appBuild
	}

	fun setItemToAsyncStorage(context: Context, key: String, value: String) {
		val dbHelper = ReactDatabaseSupplier.getInstance(context)
		// INSERT OR REPLACE overwrites any existing value for the key in AsyncStorage's table.
		val statement = dbHelper?.get()?.compileStatement("INSERT OR REPLACE INTO catalystLocalStorage VALUES (?, ?);")!!
		try {
			try {
				dbHelper?.get()?.beginTransaction()
				statement.clearBindings()
				statement.bindString(1, key)
				statement.bindString(2, value)
				statement.execute()
				// Without this mark, endTransaction rolls the insert back, so a failed bind or
				// execute leaves the table unchanged.
				dbHelper?.get()?.setTransactionSuccessful()
			} catch (e: java.lang.Exception) {
				Log.w("setItemToAsyncStorage", e.toString(), e)
			}
		} finally {
			try {
				// Runs in finally so the transaction is closed and the statement released even
				// after an error, which is logged rather than thrown.
				dbHelper?.get()?.endTransaction()
			} catch (e: java.lang.Exception) {
				Log.w("setItemToAsyncStorage", e.toString(), e)
			}
			statement.close()
		}
	}


	fun getItemFromAsyncStorage(context: Context, key: String): String? {
		val dbHelper = ReactDatabaseSupplier.getInstance(context)
		// Reads from the same table that setItemToAsyncStorage writes.
		return AsyncLocalStorageUtil.getItemImpl(dbHelper.get(), key);
	}
}
