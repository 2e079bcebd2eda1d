/*
 * Runs PeripheralCallService under Robolectric by sending it start intents by hand, or through
 * intents that PeripheralCallModule starts, then checks the foreground notification, the buttons
 * in its custom view, the activity or service started or stopped, and the JS events. The helpers
 * form a chain: incoming builds the intent, send delivers it, shown reads the foreground
 * notification, view inflates its layout, and text or click read or press a widget inside it.
 * JsEvents is installed again before each test on the React context that TestApp shares, so events
 * from earlier tests don't reach the new listener.
 */
package com.lorsavia.unite

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.lorsavia.unite.v2.peripheralCall.PeripheralCallModule
import com.lorsavia.unite.v2.peripheralCall.PeripheralCallService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class CallNotificationTest {
    private val app = TestApp.app
    private lateinit var js: JsEvents
    private lateinit var module: PeripheralCallModule

    @Before
    fun start() {
        js = TestApp.listen()
        // The non-null assertion fails at once if the package did not register the module.
        module = TestApp.reactContext.getNativeModule(PeripheralCallModule::class.java)!!
    }

    /**
     * callSetupId is derived from the id: 11 becomes "s11", which the answer test expects back.
     */
    private fun incoming(id: Int, callerId: String) = Intent(app, PeripheralCallService::class.java)
        .setAction(PeripheralCallService.Action.START_INCOMING_CALL.name)
        .putExtra("notificationId", id)
        .putExtra("data", Bundle().apply { putString("callerId", callerId); putString("callSetupId", "s$id") })

    /**
     * Flags 0 and start id 1; the result is the same controller, so calls can be chained.
     */
    private fun ServiceController<PeripheralCallService>.send(intent: Intent) = withIntent(intent).startCommand(0, 1)

    private val ServiceController<PeripheralCallService>.shown get() = shadowOf(get()).lastForegroundNotification

    /**
     * Inflates the notification's RemoteViews into a throwaway FrameLayout, so its widgets can be
     * found and clicked like normal views.
     */
    private fun Notification.view(): View = contentView.apply(app, FrameLayout(app))

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun nextStarted() = shadowOf(app).nextStartedService

    private fun click(view: View, button: Int) {
        view.findViewById<Button>(button)!!.performClick()
        // Runs the main-thread work the click posted before the test looks at its effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun incomingCallShowsInForegroundOnceAndTimesOut() {
        val service = Robolectric.buildService(PeripheralCallService::class.java).create().send(incoming(7, "555123"))
        assertEquals(7, shadowOf(service.get()).lastForegroundNotificationId)
        assertEquals("VoipChannel", service.shown.channelId)
        val view = service.shown.view()
        assertEquals("555123", view.text(R.id.text))
        assertEquals("Answer", view.text(R.id.answer))
        assertEquals("Decline", view.text(R.id.decline))

        service.send(incoming(8, "555999"))
        // A second incoming call while the first is still shown does not take over the foreground
        // notification; the id stays 7.
        assertEquals(7, shadowOf(service.get()).lastForegroundNotificationId)

        // A call whose service has stopped (answered, declined) leaves no timeout behind.
        Robolectric.buildService(PeripheralCallService::class.java).create().send(incoming(9, "555777")).destroy()
        // Counts close-dialog broadcasts; taking the count before the wait means only the
        // timeout's broadcast can raise it.
        val closes = { shadowOf(app).broadcastIntents.count { it.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS } }
        val closed = closes()

        assertFalse(shadowOf(service.get()).isForegroundStopped)
        // Waits up to 17 s of real time, polling every 50 ms and running the main looper each
        // time, until the service leaves the foreground by itself.
        val deadline = System.currentTimeMillis() + 17000
        while (!shadowOf(service.get()).isForegroundStopped && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        // The close broadcast can arrive after foreground stops, so there is one more wait; closed
        // + 1 also shows that call 9, whose service was destroyed, sent none.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(closed + 1, closes())
    }

    @Test
    fun answerOpensAppAndTellsJs() {
        val service = Robolectric.buildService(PeripheralCallService::class.java).create().send(incoming(11, "555123"))
        click(service.shown.view(), R.id.answer)
        // Answering brings MainActivity up and stops the call service.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val event = js.expect("incomingCallAnswered")
        assertEquals("s11", event["callSetupId"])
        assertEquals("LOCAL", event["origin"])
        assertEquals(PeripheralCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
    }

    @Test
    fun declineAndEndTellJsTheCallEnded() {
        val service = Robolectric.buildService(PeripheralCallService::class.java).create().send(incoming(12, "555123"))
        click(service.shown.view(), R.id.decline)
        assertEquals("LOCAL", js.expect("callEnded")["origin"])
        assertEquals(PeripheralCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Declining opens no activity.
        assertNull(shadowOf(app).nextStartedActivity)
        service.destroy()

        // The ongoing call copies the incoming intent, so it carries id 13 and setup id "s13", and
        // only the action changes.
        val ongoing = Intent(incoming(13, "555123")).setAction(PeripheralCallService.Action.START_ONGOING_CALL.name)
        click(Robolectric.buildService(PeripheralCallService::class.java).create().send(ongoing).shown.view(), R.id.end)
        assertEquals("s13", js.expect("callEnded")["callSetupId"])
    }

    @Test
    fun startCallShowsOngoingCallOnlyInBackground() {
        module.startCall(20, "555123")
        // On the first call the screen is still interactive, and no service starts.
        assertNull(nextStarted())

        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        module.startCall(20, "555123")
        val start = nextStarted()
        // With the screen off, the module asks for an ongoing-call notification instead.
        assertEquals(PeripheralCallService.Action.START_ONGOING_CALL.name, start.action)
        val service = Robolectric.buildService(PeripheralCallService::class.java).create().send(start)
        assertEquals("VoipChannelOngoing", service.shown.channelId)
        assertEquals("555123", service.shown.view().text(R.id.text))
        assertEquals("End", service.shown.view().text(R.id.end))
    }

    @Test
    fun cancelRenameAndDestroy() {
        val service = Robolectric.buildService(PeripheralCallService::class.java).create().send(incoming(30, "555123"))
        module.updateDisplayName(30, "Ada")
        // The rename reaches the service only as a started intent, so it is delivered by hand; the
        // new text is then read from NotificationManager under id 30.
        service.send(nextStarted())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("Ada", notifications.getNotification(30).view().text(R.id.text))

        module.cancelCall(30)
        service.send(nextStarted())
        // After a cancel the same service can take the foreground again with a new call, id 31.
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        service.send(incoming(31, "555999"))
        assertEquals(31, shadowOf(service.get()).lastForegroundNotificationId)

        PeripheralCallModule.destroy()
        // destroy works through the service too: the intent it starts makes the service stop
        // itself.
        service.send(nextStarted())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }
}
