/*
 * Checks the session and logging modules once JS has set the environment: values from AppSession,
 * log entries posted to a local LogCollector that checks the API key, the Logger module's promise
 * results, the five window flags behind pinScreen, and audio focus for voice calls. setEnvironment
 * always goes through AppSessionModule, with SIP_ENDPOINT fixed, as JS would call it.
 */
package com.lorsavia.unite

import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeMap
import com.lorsavia.unite.v2.appSession.AppSession
import com.lorsavia.unite.v2.appSession.AppSessionModule
import com.lorsavia.unite.v2.logger.Logger
import com.lorsavia.unite.v2.logger.LoggerModule
import com.lorsavia.unite.v2.peripheralCall.PeripheralCallModule
import logcollector.LogCollector
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = TestApp.app

    private fun setEnvironment(url: String?, key: String) {
        // The logger URL may be null, which the last case uses to force a failed delivery.
        val env = WritableNativeMap().apply { put("LOGGER_URL", url); put("LOGGER_API_KEY", key); put("SIP_ENDPOINT", "sip:x") }
        TestApp.reactContext.getNativeModule(AppSessionModule::class.java)!!.setEnvironment("dev", env)
    }

    @Test
    fun sessionAnswersItsValues() {
        // getDeviceId gives back this ANDROID_ID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // Port 1 on localhost has no collector; the values here do not depend on it.
        setEnvironment("http://127.0.0.1:1/logs", "k")
        val module = TestApp.reactContext.getNativeModule(AppSessionModule::class.java)!!
        assertEquals("dev", AppSession.EnvConfig.NAME)
        assertEquals("sip:x", AppSession.EnvConfig.SIP_ENDPOINT)
        assertEquals(AppSession.correlationId, TestApp.answer(module::getCorrelationId))
        assertEquals("device-1", TestApp.answer(module::getDeviceId))
        assertEquals("1.0", TestApp.answer(module::getAppVersion))
    }

    @Test
    fun logsReachTheCollectorWithTheKey() {
        // The collector accepts only "key-1" and is closed at the end of the block.
        LogCollector("key-1").use { collector ->
            setEnvironment(collector.url, "key-1")
            Logger.log(Logger.Code.NOTIFICATION_RECEIVED, JSONObject().put("a", 1), "trace-1", Logger.Level.TRACE)
            // Each request body is a JSON array of entries; exactly one request is expected, with
            // the entry first.
            val log = JSONArray(collector.bodies.single()).getJSONObject(0)
            assertEquals("dev", log.getString("env"))
            assertEquals(AppSession.correlationId, log.getString("correlation-id"))
            // app-id is the device id as a string.
            assertEquals(AppSession.deviceId.toString(), log.getString("app-id"))
            assertEquals("1.0", log.getString("app-version"))
            assertEquals("Android", log.getString("platform"))
            assertEquals("TRACE", log.getString("level"))
            assertEquals(1, log.getJSONObject("data").getInt("a"))
            assertEquals("NOTIFICATION_RECEIVED", log.getString("message"))
            assertEquals("trace-1", log.getString("trace"))

            val results = mutableListOf<String>()
            // Records each result in order, so both posts can be checked in one list.
            val promise = object : Promise {
                override fun resolve(value: Any?) { results.add("resolved $value") }
                override fun reject(code: String, message: String) { results.add("rejected") }
            }
            val logger = TestApp.reactContext.getNativeModule(LoggerModule::class.java)!!
            logger.post("[]", promise)
            setEnvironment(collector.url, "wrong")
            logger.post("[]", promise)
            // The right key resolves with "OK"; after the key changes to "wrong", the same post is
            // rejected.
            assertEquals(listOf("resolved OK", "rejected"), results)
        }
        // With no logger URL, delivery fails and is written to the Android log instead.
        setEnvironment(null, "key-1")
        Logger.log(Logger.Code.NOTIFICATION_RECEIVED, "{}")
        assertTrue(ShadowLog.getLogsForTag("UniteMobileLogger").any { it.msg == "Log delivery failed!" })
    }

    @Test
    fun pinScreenSetsAndClearsWindowFlags() {
        val window = TestApp.launch().get().window
        val module = TestApp.reactContext.getNativeModule(PeripheralCallModule::class.java)!!
        val flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
        module.pinScreen()
        shadowOf(Looper.getMainLooper()).idle()
        // All five flags are set after the posted work runs.
        assertEquals(flags, window.attributes.flags and flags)
        module.unpinScreen()
        shadowOf(Looper.getMainLooper()).idle()
        // unpinScreen clears all five.
        assertEquals(0, window.attributes.flags and flags)
    }

    @Test
    fun audioFocusForVoiceCalls() {
        val activity = TestApp.launch().get()
        val module = TestApp.reactContext.getNativeModule(PeripheralCallModule::class.java)!!
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        module.abandonAudioFocus()
        module.requestAudioFocus()
        val request = audio.lastAudioFocusRequest.audioFocusRequest
        // Exclusive transient focus, for voice communication.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE, request.focusGain)
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, request.audioAttributes.usage)
        // While focus is held, the volume keys control the call stream.
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.volumeControlStream)
        module.abandonAudioFocus()
        // The same request is abandoned, and the volume keys go back to the default stream.
        assertEquals(request, audio.lastAbandonedAudioFocusRequest)
        assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, activity.volumeControlStream)
    }
}
