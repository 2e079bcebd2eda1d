/*
 * Feeds push payloads to Push.receive and checks the result: incoming calls that send
 * incomingCallDidShow and start HeadlessJsService plus the call service, repeated or test pushes,
 * pushes dropped while the phone rings or when the "@unite:USE_JSSIP" flag is off, updates that
 * end a known call, and other pushes that are shown as they are. The started getter pops the next
 * started-service intent on each read, so the order of reads matters, and clearStartedServices
 * empties that queue. The flag is set to "1" before each test.
 */
package com.lorsavia.unite

import android.content.Intent
import android.os.Bundle
import android.telephony.TelephonyManager
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.appregistry.AppRegistry
import com.lorsavia.unite.v2.Util
import com.lorsavia.unite.v2.peripheralCall.HeadlessJsService
import com.lorsavia.unite.v2.peripheralCall.NativeCallReceiver
import com.lorsavia.unite.v2.peripheralCall.PeripheralCallService
import com.onesignal.Push
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = TestApp.app
    private val started get() = shadowOf(app).nextStartedService
    private lateinit var js: JsEvents

    @Before
    fun start() {
        js = TestApp.listen()
        Util.setItemToAsyncStorage(app, "@unite:USE_JSSIP", "1")
    }

    /**
     * ani becomes callerId in the JS event, and callerName keeps its name.
     */
    private fun call(id: String) = JSONObject().put("ani", "555123").put("callSetupId", id).put("callerName", "Ada")

    private fun logged(code: String) = ShadowLog.getLogsForTag("UniteMobileLogger").any { it.msg == code }

    /**
     * nanoTime makes every id new, so no call is taken as a repeat of one from another test.
     */
    private fun newId() = "call-${System.nanoTime()}"

    @Test
    fun incomingCallPushStartsCallAndTellsJs() {
        val id = newId()
        // An incoming-call push returns null and shows no notification of its own.
        assertNull(Push.receive(app, "p1", call(id)))
        val event = js.expect("incomingCallDidShow")
        assertEquals(id, event["callSetupId"])
        assertEquals("555123", event["callerId"])
        assertEquals("Ada", event["callerName"])
        val notificationId = event["notificationId"] as Int
        assertEquals(HeadlessJsService::class.java.name, started.component!!.className)
        // The second read gives the next intent, the call-service start; the first read was
        // HeadlessJsService.
        val callService = started
        assertEquals(PeripheralCallService.Action.START_INCOMING_CALL.name, callService.action)
        assertEquals(notificationId, callService.getIntExtra("notificationId", -1))
        assertEquals(id, callService.getBundleExtra("data")!!.getString("callSetupId"))
        assertTrue(logged("INCOMING_CALL_NOTIFICATION_RECEIVED"))

        // The next call gets the next notification id.
        Push.receive(app, "p2", call(newId()))
        // Notification ids go up by one per call, so the next call gets the id plus one.
        assertEquals(notificationId + 1, js.expect("incomingCallDidShow")["notificationId"])
    }

    @Test
    fun repeatedTestAndDroppedIncomingCallPushes() {
        val id = newId()
        Push.receive(app, "p1", call(id))
        js.expect("incomingCallDidShow")
        // Drops the intents from the first call so later null checks see only new ones.
        shadowOf(app).clearStartedServices()

        Push.receive(app, "p2", call(id))
        // The same callSetupId a second time is only logged, and JS gets nothing.
        assertTrue(logged("DUPLICATE_INCOMING_CALL_NOTIFICATION_RECEIVED"))
        js.expectNone()

        // Test-key ids still reach JS but start no service.
        Push.receive(app, "p3", call("NOTIFICATION_TEST_KEY-${System.nanoTime()}"))
        js.expect("incomingCallDidShow")
        assertNull(started)

        // While the phone is ringing, an incoming-call push is dropped: nothing is sent and
        // nothing starts.
        NativeCallReceiver.lastState = TelephonyManager.CALL_STATE_RINGING
        try {
            assertNull(Push.receive(app, "p4", call(newId())))
            js.expectNone()
            assertNull(started)
        } finally {
            // lastState is static and shared across tests, so it goes back to idle even if an
            // assertion fails.
            NativeCallReceiver.lastState = TelephonyManager.CALL_STATE_IDLE
        }

        Util.setItemToAsyncStorage(app, "@unite:USE_JSSIP", "0")
        // With the flag off, receive returns NOT_COMPLETED and sends nothing.
        assertSame(Push.NOT_COMPLETED, Push.receive(app, "p5", call(newId())))
        js.expectNone()
    }

    @Test
    fun callUpdatePushEndsKnownCallOnly() {
        val id = newId()
        Push.receive(app, "p1", call(id))
        val notificationId = js.expect("incomingCallDidShow")["notificationId"]
        shadowOf(app).clearStartedServices()

        Push.receive(app, "p2", call(id).put("status", "ended"))
        val event = js.expect("callEnded")
        assertEquals(id, event["callSetupId"])
        // The end event carries the notification id of the first push, and the service gets a
        // CANCEL_CALL for that id.
        assertEquals(notificationId, event["notificationId"])
        assertEquals("REMOTE", event["origin"])
        val cancel = started
        assertEquals(PeripheralCallService.Action.CANCEL_CALL.name, cancel.action)
        assertEquals(notificationId, cancel.getIntExtra("notificationId", -1))

        Push.receive(app, "p3", call(newId()).put("status", "ended"))
        js.expectNone()
        // An ended status for an unknown id does nothing.
        assertNull(started)
    }

    @Test
    fun otherPushIsLoggedAndShown() {
        val shown = Push.receive(app, "news-1", JSONObject().put("article", "42"))
        // Any other push is shown under its own push id.
        assertEquals("news-1", shown!!.notificationId)
        assertTrue(logged("NOTIFICATION_RECEIVED"))
        js.expectNone()
    }

    @Test
    fun headlessTaskGetsPushDataAndWakeLock() {
        var task: Pair<String, WritableMap>? = null
        // Catches the headless task's key and data in place of the JS AppRegistry.
        TestApp.reactContext.setJSModule(AppRegistry::class.java, AppRegistry { _, key, data -> task = key to data })
        // A service run that ended has let its wake lock go.
        Robolectric.buildService(HeadlessJsService::class.java).create().destroy()

        Util.startBackgroundService(app, call("c-1"))
        val intent = started
        Robolectric.buildService(HeadlessJsService::class.java, intent).create().startCommand(0, 1)
        assertEquals("UniteMobileBackgroundMessagingService", task!!.first)
        // The task data renames callerName to name.
        assertEquals(mapOf("ani" to "555123", "callSetupId" to "c-1", "name" to "Ada"), task!!.second)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        Util.startBackgroundService(app, JSONObject().put("ani", "555123").put("callSetupId", "c-2"))
        // A payload without callerName starts no service.
        assertNull(started)
    }

    @Test
    fun asyncStorageReadsWhatWasWritten() {
        Util.setItemToAsyncStorage(app, "k", "one")
        Util.setItemToAsyncStorage(app, "k", "two")
        // A second write to the same key replaces the first, and a missing key reads as null.
        assertEquals("two", Util.getItemFromAsyncStorage(app, "k"))
        assertNull(Util.getItemFromAsyncStorage(app, "absent"))
    }
}
