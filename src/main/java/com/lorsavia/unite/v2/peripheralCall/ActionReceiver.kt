/*
 * Handles a broadcast that carries a call response action, a data bundle and a call type. It marks
 * the bundle as having a local origin, brings MainActivity forward when the call was answered or
 * is ongoing, and re-sends the action with the bundle through LocalBroadcastManager to listeners
 * in the same process. Whenever the intent has extras, it then closes system dialogs and stops
 * PeripheralCallService, even if no action was present.
 */
package com.lorsavia.unite.v2.peripheralCall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lorsavia.unite.MainActivity

open class ActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        intent.extras?.let {
            val action = intent.getStringExtra(PeripheralCallService.Extra.CALL_RESPONSE_ACTION.KEY)
            val data = intent.getBundleExtra(PeripheralCallService.Extra.DATA.KEY)
            // Defaulting to an empty string makes the ONGOING comparison simply fail instead of
            // dealing with null.
            val callType = intent.getStringExtra(PeripheralCallService.Extra.CALL_TYPE.KEY) ?: ""
            action?.let {
                performClickAction(context, it, callType, data)
            }
            context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            context.stopService(Intent(context, PeripheralCallService::class.java))
        }
    }

    private fun performClickAction(context: Context, action: String, callType: String, data: Bundle?) {
        // The bundle is changed in place before it is forwarded, so listeners see the LOCAL
        // origin; a null bundle is passed on as null.
        data?.putString(PeripheralCallService.Extra.ORIGIN.KEY, PeripheralCallService.Origin.LOCAL.name)

        if (action == PeripheralCallService.CallEvent.INCOMING_CALL_ANSWERED.NAME || callType == PeripheralCallService.PushType.ONGOING.name) {
            try {
                val activityIntent = Intent(context, MainActivity::class.java)
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(activityIntent)
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }
        }
        if (action == PeripheralCallService.CallEvent.CALL_ENDED.NAME) {
            context.stopService(Intent(context, PeripheralCallService::class.java))
            context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        }
        // The action string becomes the local intent action, so listeners subscribe by event name.
        val intent = Intent(action)
        intent.putExtra(PeripheralCallService.Extra.DATA.KEY, data)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
