/*
 * A foreground service that shows an incoming or ongoing call notification and sends its button
 * taps back as broadcasts. onStartCommand picks a handler from the intent's action name. Starting
 * a call creates its channel, builds a notification with a custom RemoteViews layout and makes the
 * service foreground under the notification id. The fields activeIncomingCall and
 * activeOngoingCall hold the shown ids, initialIntent keeps the extras used later to rename the
 * caller, and incomingCallTimeout cancels an unanswered incoming call after 15 seconds. Button
 * taps fire PendingIntents with the CALL_EVENT action, and onCreate registers a receiver for that
 * action that onDestroy unregisters.
 */
package com.lorsavia.unite.v2.peripheralCall

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.lorsavia.unite.MainActivity
import com.lorsavia.unite.R
import com.lorsavia.unite.v2.logger.Logger

import java.util.Timer
import java.util.TimerTask

class PeripheralCallService : Service() {
    /**
     * onStartCommand compares the intent action with these names as strings. CALL_EVENT is only
     * the action of the button intents and the receiver filter; onStartCommand has no handler for
     * it.
     */
    enum class Action {
        CALL_EVENT,
        START_INCOMING_CALL,
        START_ONGOING_CALL,
        CANCEL_CALL,
        UPDATE_DISPLAY_NAME,
        DESTROY,
    }

    /**
     * KEY is the string used as an intent or bundle key. Wherever NOTIFICATION_ID is read without
     * being present, 120 is used.
     */
    enum class Extra(val KEY: String) {
        DATA("data"),
        CALLER_ID("callerId"),
        CALLER_NAME("callerName"),
        CALL_RESPONSE_ACTION("callResponseAction"),
        CALL_SETUP_ID("callSetupId"),
        NOTIFICATION_ID("notificationId"),
        CALL_TYPE("callType"),
        ORIGIN("origin"),
    }

    /**
     * NAME is stored under CALL_RESPONSE_ACTION in each button intent.
     */
    enum class CallEvent(val NAME: String) {
        INCOMING_CALL_DID_SHOW("incomingCallDidShow"),
        INCOMING_CALL_ANSWERED("incomingCallAnswered"),
        CALL_ENDED("callEnded"),
        ONGOING_CALL("ongoingCall"),
    }

    enum class PushType {
        INCOMING,
        ONGOING,
    }

    enum class Origin {
        LOCAL,
        REMOTE,
    }

    enum class PushChannel(val ID: String, val NAME: String) {
        INCOMING("VoipChannel", "Incoming VoIP Calls"),
        ONGOING("VoipChannelOngoing", "Ongoing VoIP Calls"),
    }


    /**
     * These values are PendingIntent request codes. The button intents differ only in extras,
     * which do not count when intents are matched, so separate codes keep answer and decline from
     * collapsing into one PendingIntent under FLAG_UPDATE_CURRENT.
     */
    enum class PushCode(val CODE: Int) {
        INCOMING_ANSWER(1200),
        INCOMING_END(1201),
        ONGOING_END(1202),
    }

    /**
     * Returning null means the service cannot be bound and is driven only through start commands.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }


    //region Lifecycle
    private var initialIntent: Intent? = null
    /**
     * Assigned only in _notificationBase, so cancel and notify through it do nothing until a
     * notification has been built once.
     */
    private var notificationManager: NotificationManager? = null
    private var incomingCallTimeout: Timer? = null

    /**
     * Notification id of the shown incoming call, or null. It blocks a second incoming call and
     * decides whether doDestroy kills the process.
     */
    private var activeIncomingCall: Int? = null
    private var activeOngoingCall: Int? = null

    // The same instance must be used to register and unregister
    private val actionReceiver = ActionReceiver()


    //endregion


    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // An intent without an action is ignored. Any unknown action falls through to starting an
        // incoming call.
        if (intent.getAction() != null) {
            val action = intent.getAction()
            if (action == Action.UPDATE_DISPLAY_NAME.name) {
                this.doUpdateDisplayName(intent)
            } else if (action == Action.CANCEL_CALL.name) {
                this.doCancelCall(intent)
            } else if (action == Action.START_INCOMING_CALL.name) {
                this.doStartIncomingCall(intent)
            } else if (action == Action.START_ONGOING_CALL.name) {
                this.doStartOngoingCall(intent)
            } else if (action == Action.DESTROY.name) {
                this.doDestroy()
            } else {
                this.doStartIncomingCall(intent)
            }
        }

        // The system does not recreate the service on its own after the process is killed.
        return START_NOT_STICKY
    }

    override fun onCreate() {
        super.onCreate()

        // Register the BroadcastReceiver
        val filter = IntentFilter().apply {
            addAction(Action.CALL_EVENT.name)
        }
        // Registered on the application context, so it is unregistered there too, with the same
        // actionReceiver instance.
        ContextCompat.registerReceiver(
            applicationContext,
            actionReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onDestroy() {
        super.onDestroy()

        this._stopForeground()
        // A stopped service's timeout must not cancel a later call or clear its queued events.
        this.incomingCallTimeout?.cancel()

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
        // Catching it lets onDestroy run more than once.
        try {
            this.applicationContext.unregisterReceiver(actionReceiver)
            Log.d("PeripheralCallService", "receiver unregistered")
        } catch (error: IllegalArgumentException) {
            Log.d("PeripheralCallService: error", "receiver already unregistered")
        }
    }


    //region Utilities
    private fun doStartIncomingCall(intent: Intent) {
        // Ignore a new incoming call while one is already shown
        if (this.activeIncomingCall != null) {
            return
        }

        val notificationId = intent.getIntExtra(Extra.NOTIFICATION_ID.KEY, 120)

        // Kept for doUpdateDisplayName. An intent with no extras leaves the previous initialIntent
        // in place.
        if (intent.extras != null) {
            this.initialIntent = intent
        }

        this._createChannelIncoming()

        val data = intent.getBundleExtra(Extra.DATA.KEY)
        // With no DATA bundle an empty one is used, so the caller text becomes null.
        val notification = this._createIncomingCallNotification(data ?: Bundle())

        // Set before going foreground, so even when the notification failed to build (null), later
        // incoming starts are ignored until a cancel clears it.
        this.activeIncomingCall = notificationId

        notification?.let {
            this._startForeground(notificationId, it)
        }

        Logger.log(
            Logger.Code.FOREGROUND_NOTIFICATION_STARTED, notificationId.toString()
        )

        // Stops any previous timer so only one timeout is pending at a time.
        this.incomingCallTimeout?.cancel()

        // Cancel the incoming call if it is not handled within 15 seconds
        val task = object : TimerTask() {
            override fun run() {
                // Call state is kept on the main thread, where the service's commands run.
                Handler(Looper.getMainLooper()).post { this@PeripheralCallService.doCancelCall(intent) }
            }
        }
        // This reuses the starting intent, so the timeout cancels the same notification id. The
        // Timer thread is not a daemon and ends when the timer is cancelled. 15000 ms matches the
        // notification's own setTimeoutAfter.
        this.incomingCallTimeout = Timer("incomingCallTimeout", false).apply { schedule(task, 15000) }
    }

    /**
     * Unlike incoming calls there is no guard here: a later start replaces activeOngoingCall and
     * the foreground notification.
     */
    private fun doStartOngoingCall(intent: Intent) {
        val notificationId = intent.getIntExtra(Extra.NOTIFICATION_ID.KEY, 120)

        if (intent.extras != null) {
            this.initialIntent = intent
        }

        this._createChannelOngoing()

        val notificationData = intent.getBundleExtra(
            Extra.DATA.KEY
        )

        val notification = _createOngoingCallNotification(notificationData ?: Bundle())

        this.activeOngoingCall = notificationId

        notification?.let {
            this._startForeground(notificationId, it)
        }
    }

    private fun doCancelCall(intent: Intent) {
        // Queued module events are dropped first, before any teardown.
        PeripheralCallModule.clearEvents()
        // Removes whichever notification currently keeps the service foreground.
        this._stopForeground()

        this.incomingCallTimeout?.cancel()

        // Broadcasts ACTION_CLOSE_SYSTEM_DIALOGS before the notification is cancelled.
        val closeDialogsIntent = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        this.applicationContext.sendBroadcast(closeDialogsIntent)

        val incomingNotificationId = intent.getIntExtra(Extra.NOTIFICATION_ID.KEY, 120)
        this.notificationManager?.cancel(incomingNotificationId)

        // Only one slot is cleared. If both ids are equal, for example both the default 120, only
        // the incoming one is cleared and the ongoing call stays marked.
        if (incomingNotificationId == this.activeIncomingCall) {
            this.activeIncomingCall = null
        } else if (incomingNotificationId == this.activeOngoingCall) {
            this.activeOngoingCall = null
        }

        // With no activity attached the service stops itself. The incoming slot was already
        // cleared above when the id matched, so doDestroy then does not kill the process.
        if (PeripheralCallModule.mainActivity == null) {
            this.doDestroy()
        }
    }

    private fun doUpdateDisplayName(intent: Intent) {
        // Renaming needs a stored start intent that had extras.
        if (this.initialIntent == null) {
            return
        }

        // The caller id from this intent is written into the stored DATA bundle, which is then put
        // back into initialIntent so later rebuilds see the new name.
        val data = this.initialIntent?.getBundleExtra(Extra.DATA.KEY)

        data?.putString(
            Extra.CALLER_ID.KEY, intent.getStringExtra(
                Extra.CALLER_ID.KEY
            )
        )
        this.initialIntent?.putExtra(Extra.DATA.KEY, data)

        val notificationId =
            intent.getIntExtra(Extra.NOTIFICATION_ID.KEY, 120)

        // Only the incoming notification is rebuilt. Notifying under the same id replaces its
        // content in place, while an ongoing notification keeps its old text.
        if (notificationId == this.activeIncomingCall) {
            val notification = this._createIncomingCallNotification(
                this.initialIntent?.getBundleExtra(
                    Extra.DATA.KEY
                ) ?: Bundle()
            )
            this.notificationManager?.notify(notificationId, notification)
        }
    }

    private fun doDestroy() {
        // Read before teardown. The process is killed only while an incoming call is still marked
        // active.
        val shouldRestartApp = (this.activeIncomingCall != null)

        this._stopForeground()
        this.stopSelf()

        if (shouldRestartApp) {
            Process.killProcess(Process.myPid())
        }
    }

    //endregion

    //region Foreground Service

    private fun _startForeground(id: Int, notification: Notification) {
        this.startForeground(id, notification)
    }

    private fun _stopForeground() {
        this.stopForeground(true)
    }


    //endregion

    //region Notifications

    private fun _createChannelIncoming() {
        this._channelBase(PushType.INCOMING)
    }

    private fun _createChannelOngoing() {
        this._channelBase(PushType.ONGOING)
    }

    private fun _channelBase(type: PushType) {
        var channel: NotificationChannel? = null
        // Channels exist only on Android O and later. On older versions NotificationCompat ignores
        // the channel id passed to its builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (type == PushType.INCOMING) {
                channel = NotificationChannel(
                    PushChannel.INCOMING.ID,
                    PushChannel.INCOMING.NAME,
                    NotificationManager.IMPORTANCE_HIGH
                )
                channel.setShowBadge(true)
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
                channel.setDescription("Incoming Call Notifications")
                // The pattern means 0 ms delay, then 1000 ms on and 1000 ms off.
                channel.setVibrationPattern(longArrayOf(0, 1000, 1000))
                channel.enableVibration(true)
            } else {
                channel = NotificationChannel(
                    PushChannel.ONGOING.ID,
                    PushChannel.ONGOING.NAME,
                    NotificationManager.IMPORTANCE_HIGH
                )
                channel.setShowBadge(true)
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
                channel.setDescription("Ongoing Call Notifications")
                channel.enableVibration(false)
            }

            val notificationManager = this.applicationContext.getSystemService(
                NotificationManager::class.java
            )
            // Called on every start. Creating a channel whose id already exists does not change
            // its importance.
            notificationManager?.createNotificationChannel(channel)
        }
    }

    private fun _createIncomingCallNotification(data: Bundle): Notification? {
        return this._notificationBase(PushType.INCOMING, data)
    }

    private fun _createOngoingCallNotification(data: Bundle): Notification? {
        return this._notificationBase(PushType.ONGOING, data)
    }

    private fun _notificationBase(type: PushType, data: Bundle): Notification? {
        // The manager that doCancelCall and doUpdateDisplayName use is set only here.
        this.notificationManager =
            this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        try {
            val intentMain = Intent(getApplicationContext(), MainActivity::class.java)

            // Both notification types use request code 1202 with the same intent, so they share
            // one PendingIntent that opens MainActivity.
            val pendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                1202,
                intentMain,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

            var channelID = if (type == PushType.INCOMING)
                PushChannel.INCOMING.ID else PushChannel.ONGOING.ID
            var builder: NotificationCompat.Builder? = null

            if (data != null) {
                builder = NotificationCompat.Builder(this, channelID)
                    .setSmallIcon(R.drawable.ic_call)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setFullScreenIntent(pendingIntent, true)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)

                if (type == PushType.INCOMING) {
                    this._configureIncomingNotification(builder, data)
                } else {
                    this._configureOngoingNotification(builder, data)
                }
            }

            // Any exception while building is printed and null is returned. Callers then skip
            // startForeground but still record the active id.
            return builder?.build()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }


    fun _configureIncomingNotification(
        builder: NotificationCompat.Builder,
        data: Bundle
    ) {
        builder.setSound(null)
        // Matches the 15000 ms timer in doStartIncomingCall, so the notification and the call
        // state expire together.
        builder.setTimeoutAfter(15000) // Automatically dismiss after 15 seconds
        builder.setSilent(true)

        val answerPendingIntent = this._createNotificationAction(
            CallEvent.INCOMING_CALL_ANSWERED,
            PushType.INCOMING,
            data,
            PushCode.INCOMING_ANSWER.CODE
        )

        val endPendingIntent = this._createNotificationAction(
            CallEvent.CALL_ENDED,
            PushType.INCOMING,
            data,
            PushCode.INCOMING_END.CODE
        )

        // The incoming_call layout shows the caller id in text, and its answer and decline views
        // fire the two broadcasts.
        val customView = RemoteViews(getPackageName(), R.layout.incoming_call)

        customView.setTextViewText(R.id.text, data.getString(Extra.CALLER_ID.KEY))
        customView.setOnClickPendingIntent(R.id.answer, answerPendingIntent)
        customView.setOnClickPendingIntent(R.id.decline, endPendingIntent)

        builder.setContent(customView)
    }

    fun _configureOngoingNotification(
        builder: NotificationCompat.Builder,
        data: Bundle
    ) {
        builder.setVibrate(null)
        builder.setTimeoutAfter(-1)
        builder.setContentTitle("Ongoing Call")
        // Ongoing call notifications are grouped under the "ONGOING_CALL" key.
        builder.setGroup("ONGOING_CALL")

        val endPendingIntent = this._createNotificationAction(
            CallEvent.CALL_ENDED,
            PushType.ONGOING,
            data,
            PushCode.ONGOING_END.CODE
        )

        val customView = RemoteViews(getPackageName(), R.layout.ongoing_call)

        customView.setTextViewText(R.id.text, data.getString(Extra.CALLER_ID.KEY))
        customView.setOnClickPendingIntent(R.id.end, endPendingIntent)

        builder.setContent(customView)
    }


    /**
     * Builds an explicit broadcast to ActionReceiver with the CALL_EVENT action that onCreate
     * registered. The event name, push type name and data bundle travel as extras. Callers pass a
     * distinct requestCode so each button keeps its own PendingIntent.
     */
    fun _createNotificationAction(
        event: CallEvent, pushType: PushType, data: Bundle, requestCode: Int
    ): PendingIntent? {
        val intent = Intent(this.applicationContext, ActionReceiver::class.java)
        intent.putExtra(
            Extra.CALL_RESPONSE_ACTION.KEY,
            event.NAME
        )
        intent.putExtra(
            Extra.CALL_TYPE.KEY,
            pushType.name
        )
        // The data bundle is passed along so the receiver gets the same caller details the
        // notification showed.
        intent.putExtra(Extra.DATA.KEY, data)
        intent.setAction(Action.CALL_EVENT.name)

        return PendingIntent.getBroadcast(
            this.applicationContext,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
    //endregion
}
