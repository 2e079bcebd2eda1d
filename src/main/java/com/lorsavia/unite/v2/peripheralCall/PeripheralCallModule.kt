/*
 * Bridges JavaScript to a call notification service, window lock-screen flags, audio focus and
 * native phone-state changes. Native sources (local broadcasts, CallReceiver and tel: intents from
 * the activity) all go through sendEvent. sendEvent emits to JS after a short delay once a module
 * has set the companion's reactContext, and buffers by event name before that. JavaScript drains
 * that buffer with onLoadWithEvents. Most state lives in the companion, so it is shared by every
 * instance created across reloads. abandonAudioFocus releases only what the latest
 * requestAudioFocus obtained.
 */
package com.lorsavia.unite.v2.peripheralCall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.lorsavia.unite.MainActivity
import com.lorsavia.unite.v2.Util

import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * Only the AudioManager, the focus request and its listener are per instance; the context, buffer,
 * receivers and activity are shared through the companion.
 */
class PeripheralCallModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    private val audioManager: AudioManager
    /**
     * Only requestAudioFocus sets this, and only on API 26+, so abandonAudioFocus checks
     * isInitialized and does nothing if no request was made.
     */
    private lateinit var focusRequest: AudioFocusRequest
    // Below API 26 focus is released by the listener it was requested with, so the same one is kept.
    private val focusListener = AudioManager.OnAudioFocusChangeListener { }

    init {
        // Setting the shared context here is what switches sendEvent from buffering to emitting,
        // for events from every source.
        reactContext = context
        audioManager = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val callAnsweredReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                // A broadcast without a DATA bundle still produces the event, with an empty map as
                // its payload.
                val data = intent.getBundleExtra(PeripheralCallService.Extra.DATA.KEY) ?: Bundle()

                sendEvent(PeripheralCallService.CallEvent.INCOMING_CALL_ANSWERED.NAME, data)
            }
        }
        val callDeclinedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                // Declines reach JS under the same event name as a call that ended, so the name
                // alone does not tell them apart.
                val data = intent.getBundleExtra(PeripheralCallService.Extra.DATA.KEY)
                        ?: Bundle()

                sendEvent(PeripheralCallService.CallEvent.CALL_ENDED.NAME, data)
            }
        }

        // A new module (a JS reload) replaces the last one's receivers, so each event is sent once.
        receivers.forEach { LocalBroadcastManager.getInstance(reactContext).unregisterReceiver(it) }
        // Stored in the companion so the next instance can find and unregister them.
        receivers = listOf(callAnsweredReceiver, callDeclinedReceiver)
        // Each receiver listens for an action equal to the event name it passes on to JS.
        LocalBroadcastManager.getInstance(reactContext).registerReceiver(callAnsweredReceiver, IntentFilter(PeripheralCallService.CallEvent.INCOMING_CALL_ANSWERED.NAME))
        LocalBroadcastManager.getInstance(reactContext).registerReceiver(callDeclinedReceiver, IntentFilter(PeripheralCallService.CallEvent.CALL_ENDED.NAME))
    }

    @ReactMethod
    fun emit(event: String, data: ReadableMap) {
        // The JS map is turned into a Bundle so it takes the same delayed sendEvent path as native
        // events; nothing is sent if the conversion yields null.
        val bundle = Arguments.toBundle(data)

        if (bundle != null) {
            sendEvent(event, bundle)
        }
    }

    @ReactMethod
    fun clearEvents(event: String) {
        // Qualified with Companion because an unqualified call would resolve to this same method
        // and recurse.
        Companion.clearEvents(event)
    }

    @ReactMethod
    fun clearAllEvents() {
        // Resolves to the companion's no-argument overload, which replaces the whole buffer.
        clearEvents()
    }

    @ReactMethod
    fun onLoadWithEvents(cb: Callback) {
        val map = WritableNativeMap()
        // Each buffered event becomes one key; a buffered callRequested with callerId 555 gives
        // {callRequested: {callerId: "555"}}.
        for ((key, value) in Companion.events) {
            map.putMap(key, Arguments.fromBundle(value))
        }
        // Cleared before the callback, so a second call returns an empty map.
        clearEvents()
        cb.invoke(map)
    }

    @ReactMethod
    fun startCall(notificationId: Int, callerId: String) {
        // Nothing is started while the app is in the foreground.
        if (Util.isAppInBackground(context)) {
            val intent = Intent(reactContext, PeripheralCallService::class.java)
            val bundle = Bundle()

            bundle.putInt(PeripheralCallService.Extra.NOTIFICATION_ID.KEY, notificationId)
            bundle.putString(PeripheralCallService.Extra.CALLER_ID.KEY, callerId)

            intent.putExtra(PeripheralCallService.Extra.DATA.KEY, bundle)
            intent.action = PeripheralCallService.Action.START_ONGOING_CALL.name

            // On API 26+ a background app must use startForegroundService; older versions use a
            // plain start.
            if (Util.isAppInBackground(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactContext.startForegroundService(intent)
            } else {
                reactContext.startService(intent)
            }
        }
    }

    @ReactMethod
    fun cancelCall(notificationId: Int) {
        // Unlike startCall, the id goes straight onto the intent rather than inside a DATA bundle,
        // and the service is started whatever the app state.
        val intent = Intent(reactContext, PeripheralCallService::class.java)

        intent.putExtra(PeripheralCallService.Extra.NOTIFICATION_ID.KEY, notificationId)
        intent.action = PeripheralCallService.Action.CANCEL_CALL.name

        reactContext.startService(intent)
    }

    @ReactMethod
    fun updateDisplayName(notificationId: Int, callerId: String) {
        val intent = Intent(reactContext, PeripheralCallService::class.java)

        // Uses the same flat extras as cancelCall, not the DATA bundle that startCall uses.
        intent.action = PeripheralCallService.Action.UPDATE_DISPLAY_NAME.name
        intent.putExtra(PeripheralCallService.Extra.NOTIFICATION_ID.KEY, notificationId)
        intent.putExtra(PeripheralCallService.Extra.CALLER_ID.KEY, callerId)

        reactContext.startService(intent)
    }

    @ReactMethod
    fun pinScreen() {
        // Window flags are changed on the UI thread; if mainActivity is null, nothing changes.
        reactContext.runOnUiQueueThread {
            try {
                mainActivity?.window?.addFlags(
                        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON or
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )

                // On API 27+ the activity methods are called as well as the window flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    try {
                        mainActivity?.setTurnScreenOn(true)
                        mainActivity?.setShowWhenLocked(true)
                    } catch (nsme: NoSuchMethodError) {
                        // Only logs; the window flags set above stay in place.
                        Log.v(name, "Enable setTurnScreenOn and setShowWhenLocked is not present on device!")
                    }
                }
            } catch (ex: Exception) {}
        }
    }

    @ReactMethod
    fun unpinScreen() {
        reactContext.runOnUiQueueThread {
            // Clears the same five flags that pinScreen adds and reverses the API 27+ activity
            // settings.
            mainActivity?.window?.clearFlags(
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON or
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                try {
                    mainActivity?.setTurnScreenOn(false)
                    mainActivity?.setShowWhenLocked(false)
                } catch (ignore: NoSuchMethodError) {}
            }
        }
    }

    @ReactMethod
    fun requestAudioFocus() {
        // These attributes are used only by the API 26+ request; the older call names the ring
        // stream instead.
        val audioAttrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A new request is built on every call and overwrites the field, so abandonAudioFocus
            // releases only the latest one.
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(audioAttrs)
                    .setOnAudioFocusChangeListener { }
                    .setAcceptsDelayedFocusGain(true)
                    .build()
        }

        // Neither branch passes a result back to JS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) audioManager.requestAudioFocus(focusRequest) else audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
        // Routes the hardware volume keys to the voice-call stream until abandonAudioFocus
        // restores the default.
        mainActivity?.volumeControlStream = AudioManager.STREAM_VOICE_CALL
    }

    @ReactMethod
    fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (::focusRequest.isInitialized) audioManager.abandonAudioFocusRequest(focusRequest)
        } else {
            audioManager.abandonAudioFocus(focusListener)
        }
        mainActivity?.volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE
    }

    @ReactMethod
    fun getNativeCallState(callback: Callback) {
        // Passes whatever NativeCallReceiver last recorded, unchanged.
        callback.invoke(NativeCallReceiver.getLastState())
    }

    override fun getName(): String {
        // JS looks the module up by this name.
        return "PeripheralCallModule"
    }

    companion object {
        /**
         * Keyed by event name, so a second buffered event with the same name replaces the first.
         */
        private var events = mutableMapOf<String, Bundle>()
        private var envName = "UNKNOWN"
        /**
         * Assigned outside this class; the screen and volume-stream methods skip their window and
         * activity changes while it is null.
         */
        var mainActivity: MainActivity? = null
        private lateinit var reactContext: ReactApplicationContext
        /**
         * Starts empty, so the first instance's unregister loop has nothing to remove.
         */
        private var receivers = listOf<BroadcastReceiver>()

        /**
         * Emission is deferred by 200 ms on a new non-daemon Timer thread, so the JS side gets the
         * event off the calling thread; each call starts its own timer, which ends once it has sent.
         */
        fun sendEvent(event: String, data: Bundle) {
            // Events raised before the module exists are kept until onLoadWithEvents
            if (::reactContext.isInitialized) {
                val delayTimer = Timer("waitForApp", false)

                delayTimer.schedule(object : TimerTask() {
                    override fun run() {
                        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(event, Arguments.fromBundle(data))
                        delayTimer.cancel()
                    }
                }, 200)
            } else {
                // Overwrites any earlier buffered event of the same name.
                events[event] = data
            }
        }

        fun clearEvents(event: String) {
            events.remove(event)
        }

        fun clearEvents() {
            // A fresh map replaces the old one, dropping every buffered event.
            events = mutableMapOf()
        }

        /**
         * Uses the lateinit reactContext, so a module instance must have been created before this
         * is called.
         */
        fun destroy() {
            clearEvents()

            val intent = Intent(reactContext, PeripheralCallService::class.java)

            intent.action = PeripheralCallService.Action.DESTROY.name

            // Uses startForegroundService on API 26+ whether or not the app is in the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactContext.startForegroundService(intent)
            } else {
                reactContext.startService(intent)
            }
        }

        fun handleIntentFromActivity(intent: Intent?) {
            if (intent != null && intent.data != null) {
                // A match at index 0 means the URI starts with tel:, ignoring case; for
                // tel:5551234, substring(4) gives 5551234. URIs with other schemes send nothing.
                if (intent.data.toString().indexOf("tel:",0, true) == 0) {
                    val callerId = intent.data.toString().substring(4)
                    val data = Bundle()

                    data.putString("callerId", callerId)
                    sendEvent("callRequested", data)
                }
            } else {
                Log.d("intent received", "null intent received")
            }
        }
    }

    /**
     * Maps phone-state callbacks onto sendEvent with empty payloads, so the number and times are
     * never sent. An answered incoming call and a started outgoing call both send ONGOING_CALL,
     * and both kinds of ending send CALL_ENDED. Ringing and missed calls send nothing.
     */
    class CallReceiver : NativeCallReceiver() {
        override fun onIncomingCallReceived(ctx: Context?, number: String?, start: Date?) {}

        override fun onIncomingCallAnswered(ctx: Context?, number: String?, start: Date?) {
            val data = Bundle()

            sendEvent(PeripheralCallService.CallEvent.ONGOING_CALL.NAME, data)
        }

        override fun onIncomingCallEnded(ctx: Context?, number: String?, start: Date?, end: Date?) {
            val data = Bundle()

            sendEvent(PeripheralCallService.CallEvent.CALL_ENDED.NAME, data)
        }

        override fun onOutgoingCallStarted(ctx: Context?, number: String?, start: Date?) {
            val data = Bundle()

            sendEvent(PeripheralCallService.CallEvent.ONGOING_CALL.NAME, data)
        }

        override fun onOutgoingCallEnded(ctx: Context?, number: String?, start: Date?, end: Date?) {
            val data = Bundle()

            sendEvent(PeripheralCallService.CallEvent.CALL_ENDED.NAME, data)
        }

        override fun onMissedCall(ctx: Context?, number: String?, start: Date?) {}
    }
}
