/*
 * Processes OneSignal notifications as they arrive. Call-update pushes end a call that is already
 * known, and incoming-call pushes start a headless JS task and the peripheral call service. Every
 * notification is logged and then completed with OneSignal. notificationIdMap links each
 * callSetupId to an Int taken from the shared counter, so an update can find its call only after
 * the incoming push for that call has been handled. A repeated incoming push with the same
 * callSetupId is logged and dropped.
 */
package com.lorsavia.unite.v2.peripheralCall

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.Log

import com.facebook.react.HeadlessJsTaskService
import com.lorsavia.unite.v2.Util
import com.lorsavia.unite.v2.logger.Logger
import com.onesignal.OSNotificationReceivedEvent

import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

object NotificationReceivedHandler {
    /**
     * The counter starts at 0 and is read with incrementAndGet, so the first call gets id 1 and
     * the second gets id 2.
     */
    private val notificationId = AtomicInteger(0)
    private val notificationIdMap: MutableMap<String, Int> = mutableMapOf()

    fun remoteNotificationReceived(context: Context?, notificationReceivedEvent: OSNotificationReceivedEvent?) {
        val receivedNotification = notificationReceivedEvent?.notification
        val data = receivedNotification?.additionalData
        val isIncomingCallNotification = Util.isIncomingCallNotification(receivedNotification)
        val isCallUpdateNotification = Util.isCallUpdateNotification(receivedNotification)

        // The update check takes precedence over the incoming check. Without a context or
        // additionalData, nothing call-related happens, but the notification is still logged and
        // completed.
        if (context != null && data != null) {
            if (isCallUpdateNotification) {
                handleCallUpdateNotification(context, data)
            } else if (isIncomingCallNotification) {
                handleIncomingCallNotification(context, data)
            }
        }

        val sanitizedNotification = Util.sanitizeString(receivedNotification.toString())
        val logEvent = when {
            isIncomingCallNotification -> Logger.Code.INCOMING_CALL_NOTIFICATION_RECEIVED
            isCallUpdateNotification -> Logger.Code.CALL_UPDATE_NOTIFICATION_RECEIVED
            else -> Logger.Code.NOTIFICATION_RECEIVED
        }

        Logger.log(logEvent, data, sanitizedNotification)
        // Incoming call notifications are not displayed by OneSignal
        val notification = if (!isIncomingCallNotification) receivedNotification else null
        // Every received event must be completed. Passing null stops OneSignal from showing that
        // notification.
        notificationReceivedEvent!!.complete(notification)
    }

    /**
     * Starts the headless JS task with the given data.
     */
    private fun startHeadlessTask(context: Context, data: Bundle) {
        val serviceIntent = Intent(context, HeadlessJsService::class.java).apply {
            putExtra(PeripheralCallService.Extra.DATA.KEY, data)
        }

        // startService returns null when no service could be found, and the wake lock is taken
        // only when the service was started, so the device stays awake for the JS task.
        val name = context.startService(serviceIntent)
        if (name != null){
            HeadlessJsTaskService.acquireWakeLockNow(context)
        }
    }

    /**
     * Starts the peripheral call service for an incoming call.
     */
    private fun startPeripheralIncomingCall(context: Context, data: Bundle) {
        val serviceIntent = Intent(context, PeripheralCallService::class.java).apply {
            action = PeripheralCallService.Action.START_INCOMING_CALL.name
            // The id is also copied onto its own extra; Bundle.getInt gives 0 if the key is
            // absent.
            putExtra(PeripheralCallService.Extra.NOTIFICATION_ID.KEY,
                data.getInt(PeripheralCallService.Extra.NOTIFICATION_ID.KEY)
            )
            putExtra(PeripheralCallService.Extra.DATA.KEY, data)
        }

        // From API 26, a background app cannot call startService, so startForegroundService is
        // used, and the service then has to call startForeground promptly.
        if(Util.isAppInBackground(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }

    /**
     * Handles the call update notification (call ended).
     */
    private fun handleCallUpdateNotification(context: Context, data: JSONObject?) {
        // JSONObject.getString throws when the key is missing, so an update push without a
        // callSetupId ends here with an exception.
        val callSetupId = data?.getString(PeripheralCallService.Extra.CALL_SETUP_ID.KEY)
        val notificationIdForCallSetupId =
            callSetupId?.let { notificationIdMap[it] }

        // Only callSetupIds registered by handleIncomingCallNotification are acted on; any other
        // update is ignored without logging.
        if (notificationIdForCallSetupId != null) {
            val eventData = Bundle()
            eventData.putString(PeripheralCallService.Extra.CALL_SETUP_ID.KEY, callSetupId)
            eventData.putInt(PeripheralCallService.Extra.NOTIFICATION_ID.KEY,
                notificationIdForCallSetupId
            )
            eventData.putString(PeripheralCallService.Extra.ORIGIN.KEY,
                PeripheralCallService.Origin.REMOTE.name
            )
            // The REMOTE origin tells the JS side that the server ended the call, unlike the LOCAL
            // origin that ActionReceiver sets.
            PeripheralCallModule.sendEvent(PeripheralCallService.CallEvent.CALL_ENDED.NAME, eventData)

            // The cancel request reuses the same notification id that was assigned when the call
            // came in. The map entry is kept, so a later incoming push for this callSetupId is
            // still treated as a duplicate.
            Intent(context, PeripheralCallService::class.java).apply {
                putExtra(PeripheralCallService.Extra.NOTIFICATION_ID.KEY, notificationIdForCallSetupId)
                action = PeripheralCallService.Action.CANCEL_CALL.name
            }.also {
                context.startService(it)
            }
        }
    }

    /**
     * Handles the incoming call notification event.
     */
    private fun handleIncomingCallNotification(context: Context, data: JSONObject?) {
        // While a native phone call is ringing or active, the push is dropped without logging.
        if (NativeCallReceiver.lastState == TelephonyManager.CALL_STATE_IDLE) {
            // A missing ani becomes "Unknown", and a missing callerName is simply left out of the
            // bundle.
            val callerId = if (data!!.has("ani")) data.getString("ani") else "Unknown"
            val callerName = if (data.has("callerName")) data.getString("callerName") else null
            val eventData = Bundle()

            val callSetupId = data.getString(PeripheralCallService.Extra.CALL_SETUP_ID.KEY)
            val notificationIdForCallSetupId = notificationIdMap[callSetupId]

            if (notificationIdForCallSetupId == null) {
                eventData.putString(PeripheralCallService.Extra.CALL_SETUP_ID.KEY, callSetupId)
                eventData.putString(PeripheralCallService.Extra.CALLER_ID.KEY, callerId)
                if (callerName != null) {
                    eventData.putString(PeripheralCallService.Extra.CALLER_NAME.KEY, callerName)
                }
                // The id is stored before any service starts, so a second push with the same
                // callSetupId takes the duplicate branch even if the first push's start failed.
                val newNotificationId = notificationId.incrementAndGet()
                notificationIdMap[callSetupId] = newNotificationId
                eventData.putInt(PeripheralCallService.Extra.NOTIFICATION_ID.KEY, newNotificationId)

                // callSetupIds that begin with NOTIFICATION_TEST_KEY skip the JS task and the call
                // service but still emit INCOMING_CALL_DID_SHOW below.
                if (callSetupId?.startsWith("NOTIFICATION_TEST_KEY") == false) {
                    startHeadlessTask(context, eventData)
                    startPeripheralIncomingCall(context, eventData)
                }
                Log.d("PUSH_SERVICE", eventData.toString())
                // The JS side receives the same bundle given to the services, including the new
                // notification id.
                PeripheralCallModule.sendEvent(PeripheralCallService.CallEvent.INCOMING_CALL_DID_SHOW.NAME, eventData)
            } else {
                Logger.log(Logger.Code.DUPLICATE_INCOMING_CALL_NOTIFICATION_RECEIVED, data, "Duplicate notification with callSetupId '$callSetupId' ignored!")
            }
        }
    }
}
