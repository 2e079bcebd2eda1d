package com.onesignal

import android.content.Context
import org.json.JSONObject

/** Plays OneSignal's part when a push arrives, as the SDK does. */
object Push {
    /** What the app completed the push with (null: nothing shown), or NOT_COMPLETED. */
    val NOT_COMPLETED = OSNotification()

    fun receive(context: Context, id: String, data: JSONObject): OSNotification? {
        OSNotificationController.setupNotificationServiceExtension(context)
        val payload = JSONObject().put("alert", "Call").put("custom", JSONObject().put("i", id).put("a", data).toString())
        val notification = OSNotification(payload)
        var completedWith: OSNotification? = NOT_COMPLETED
        val controller = object : OSNotificationController(context, notification, payload, false, false, System.currentTimeMillis() / 1000) {
            override fun processNotification(original: OSNotification?, notification: OSNotification?) {
                completedWith = notification
            }
        }
        OneSignal.remoteNotificationReceivedHandler.remoteNotificationReceived(context, controller.notificationReceivedEvent)
        // complete() hands the notification on from a thread of its own.
        val deadline = System.currentTimeMillis() + 2000
        while (completedWith === NOT_COMPLETED && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return completedWith
    }
}
