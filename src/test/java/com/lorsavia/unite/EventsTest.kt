/*
 * Checks how outside triggers turn into events for JS: tel links opening MainActivity,
 * configuration changes broadcast by the activity, events queued by PeripheralCallModule before
 * any module exists, and phone-state broadcasts. Queued events are read through onLoadWithEvents
 * rather than the emitter, and a reflective reset of the module's static context stands for a new
 * process.
 */
package com.lorsavia.unite

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.telephony.TelephonyManager
import com.facebook.react.bridge.WritableNativeMap
import com.lorsavia.unite.v2.peripheralCall.PeripheralCallModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    private val app = TestApp.app

    private fun tel(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    @Test
    fun dialLinkAsksJsForACall() {
        val dial = Intent(Intent.ACTION_DIAL, Uri.parse("tel:555123"))
        // ACTION_DIAL with a tel link resolves to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(dial, 0)!!.activityInfo.name)

        val js = TestApp.listen()
        val activity = TestApp.launch(tel("tel:555123"))
        assertEquals("555123", js.expect("callRequested")["callerId"])
        // The scheme is matched without case, and the callerId is the part after the colon.
        activity.newIntent(tel("TEL:777"))
        assertEquals("777", js.expect("callRequested")["callerId"])
        // A link whose scheme is not tel, even one that contains "tel:", sends nothing, and an
        // empty intent sends nothing either.
        activity.newIntent(tel("http://example.org/tel:1"))
        activity.newIntent(Intent())
        js.expectNone()
    }

    @Test
    fun configurationChangeIsBroadcast() {
        val activity = TestApp.launch()
        val night = Configuration(activity.get().resources.configuration)
        // The night bit is set and the UI type stays normal, so only the night mode changes.
        night.uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
        activity.configurationChange(night)
        // The activity sends the new Configuration as the "newConfig" extra of an
        // "onConfigurationChanged" broadcast; the last one is taken.
        val sent = shadowOf(app).broadcastIntents.last { it.action == "onConfigurationChanged" }
        val newConfig = sent.getParcelableExtra("newConfig", Configuration::class.java)!!
        assertEquals(Configuration.UI_MODE_NIGHT_YES, newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    /**
     * The callback gets a map keyed by pending event name; only the names are compared.
     */
    private fun loadEvents(module: PeripheralCallModule) = (TestApp.answer(module::onLoadWithEvents) as Map<*, *>).keys

    /** As in a new process: no module has been made yet. */
    private fun noModuleYet() {
        // With a null receiver, Field.set writes the static field, so sendEvent sees no module and
        // has to queue.
        PeripheralCallModule::class.java.getDeclaredField("reactContext").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun eventsWaitForTheModuleAndAreDeliveredOnce() {
        noModuleYet()
        PeripheralCallModule.sendEvent("callRequested", Bundle())
        PeripheralCallModule.sendEvent("callEnded", Bundle())
        PeripheralCallModule.sendEvent("ongoingCall", Bundle())
        val js = TestApp.listen()
        val module = TestApp.reactContext.getNativeModule(PeripheralCallModule::class.java)!!
        module.clearEvents("callEnded")
        // Clearing one name leaves the other two; the first load gives them and empties the queue,
        // so the second load is empty.
        assertEquals(setOf("callRequested", "ongoingCall"), loadEvents(module))
        assertEquals(emptySet<Any>(), loadEvents(module))
        // Queued events go only to the load callback, never to the emitter; emit sends straight to
        // JS.
        js.expectNone()
        module.emit("custom", WritableNativeMap().apply { put("k", "v") })
        assertEquals("v", js.expect("custom")["k"])

        noModuleYet()
        PeripheralCallModule.sendEvent("callRequested", Bundle())
        module.clearAllEvents()
        // clearAllEvents drops an event that was queued after the module existed.
        assertEquals(emptySet<Any>(), loadEvents(module))
    }

    private fun phone(state: String) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
        // Runs the registered receiver, which gets the broadcast on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun phoneCallStateReachesJs() {
        val js = TestApp.listen()
        val module = TestApp.reactContext.getNativeModule(PeripheralCallModule::class.java)!!
        phone(TelephonyManager.EXTRA_STATE_RINGING)
        // Ringing alone sends nothing to JS.
        js.expectNone()
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK)
        js.expect("ongoingCall")
        // The module reports the last telephony state, here off-hook.
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, TestApp.answer(module::getNativeCallState))
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        js.expect("callEnded")

        // A missed call sends nothing; an outgoing call starts and ends.
        phone(TelephonyManager.EXTRA_STATE_RINGING)
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        js.expectNone()
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK)
        js.expect("ongoingCall")
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        js.expect("callEnded")
        assertEquals(TelephonyManager.CALL_STATE_IDLE, TestApp.answer(module::getNativeCallState))
    }
}
