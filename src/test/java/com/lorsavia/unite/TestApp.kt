package com.lorsavia.unite

import android.content.Intent
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Plays the JavaScript app's part: listens to the events the app sends to JS. */
class JsEvents : DeviceEventManagerModule.RCTDeviceEventEmitter {
    private val queue = LinkedBlockingQueue<Pair<String, Any?>>()

    override fun emit(eventName: String, data: Any?) {
        queue.put(eventName to data)
    }

    /** The next event, waiting up to two seconds; the app sends events 200 ms late. */
    fun next(): Pair<String, Any?>? = queue.poll(2, TimeUnit.SECONDS)

    fun expect(name: String): Map<*, *> {
        val event = next()
        assertEquals(name, event?.first)
        return event!!.second as Map<*, *>
    }

    fun expectNone() {
        assertEquals(null, queue.poll(500, TimeUnit.MILLISECONDS))
    }
}

object TestApp {
    val app get() = RuntimeEnvironment.getApplication() as MainApplication

    /** The React context, made as HeadlessJsTaskService makes it when there is none yet. */
    val reactContext: ReactContext
        get() = (app as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext

    fun listen(): JsEvents {
        return JsEvents().also {
            reactContext.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java, it)
        }
    }

    /** What a native method hands its JS callback. */
    fun answer(call: (Callback) -> Unit): Any? {
        var value: Any? = null
        call(Callback { args -> value = args[0] })
        return value
    }

    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent ?: launcher).setup()
    }
}
