/*
 * Turns the telephony state carried by each phone-state broadcast into one of six call callbacks,
 * chosen from the new state and the one before it. The last state, the start time, the incoming
 * flag and the number live in the companion object, so the steps of one call stay linked across
 * broadcasts. For example, ringing then off-hook then idle gives received, then answered, then
 * incoming ended; ringing then idle gives a missed call; off-hook from idle then idle gives
 * outgoing started, then outgoing ended.
 */
package com.lorsavia.unite.v2.peripheralCall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

import java.util.Date

/**
 * Turns PHONE_STATE broadcasts into call callbacks. A state equal to the last one is no change.
 */
abstract class NativeCallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any extra other than the three known states, including a missing one, returns here,
        // before the number or the last state is touched.
        val state = when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
            TelephonyManager.EXTRA_STATE_RINGING -> TelephonyManager.CALL_STATE_RINGING
            TelephonyManager.EXTRA_STATE_OFFHOOK -> TelephonyManager.CALL_STATE_OFFHOOK
            TelephonyManager.EXTRA_STATE_IDLE -> TelephonyManager.CALL_STATE_IDLE
            else -> return
        }
        // The number is saved before the duplicate check, so a repeated state can still fill in a
        // number that arrived late; a broadcast without the extra keeps the earlier number.
        intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)?.let { savedNumber = it }

        if (state == lastState) {
            return
        }
        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> {
                isIncoming = true
                // Taken at ring time; if the call is missed, onMissedCall gets this time.
                callStartTime = Date()
                onIncomingCallReceived(context, savedNumber, callStartTime)
            }
            // Off-hook after ringing answers the incoming call; off-hook from idle is an outgoing call.
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                isIncoming = lastState == TelephonyManager.CALL_STATE_RINGING
                // The start is reset on answer, so the end callback measures from pickup, not from
                // the first ring.
                callStartTime = Date()
                if (isIncoming) {
                    onIncomingCallAnswered(context, savedNumber, callStartTime)
                } else {
                    onOutgoingCallStarted(context, savedNumber, callStartTime)
                }
            }
            else -> when {
                // Ringing straight to idle: no one picked up, and no end time is passed.
                lastState == TelephonyManager.CALL_STATE_RINGING -> onMissedCall(context, savedNumber, callStartTime)
                // Reached after off-hook; isIncoming still holds what the off-hook branch set.
                isIncoming -> onIncomingCallEnded(context, savedNumber, callStartTime, Date())
                else -> onOutgoingCallEnded(context, savedNumber, callStartTime, Date())
            }
        }
        // Updated only after a callback has run, so a callback that reads getLastState sees the
        // state before this broadcast.
        lastState = state
    }

    abstract fun onIncomingCallReceived(ctx: Context?, number: String?, start: Date?)

    abstract fun onIncomingCallAnswered(ctx: Context?, number: String?, start: Date?)

    abstract fun onIncomingCallEnded(ctx: Context?, number: String?, start: Date?, end: Date?)

    abstract fun onOutgoingCallStarted(ctx: Context?, number: String?, start: Date?)

    abstract fun onOutgoingCallEnded(ctx: Context?, number: String?, start: Date?, end: Date?)

    abstract fun onMissedCall(ctx: Context?, number: String?, start: Date?)

    companion object {
        // Kept here, as the system makes a new receiver for each broadcast.
        @JvmField
        var lastState = TelephonyManager.CALL_STATE_IDLE
        // Null until the first ringing or off-hook state, so a missed-call or end callback can get
        // a null start only before that.
        private var callStartTime: Date? = null
        private var isIncoming = false
        private var savedNumber: String? = null

        // Gives Java callers the same value as the @JvmField property.
        fun getLastState(): Int {
            return lastState
        }
    }
}
