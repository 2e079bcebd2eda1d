package com.lorsavia.unite

import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.lorsavia.unite.v2.Util
import com.lorsavia.unite.v2.appSession.AppSessionModule
import com.onesignal.Push
import logcollector.LogCollector
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example (mvn -q test -Dtest=StartApp): launches the app from its launcher intent, sets
 * the environment as JS does at start, hands it an incoming-call push and prints what it sends to
 * JS and to the log-collector stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        LogCollector("start-key").use { collector ->
            val activity = TestApp.launch().get()
            println("Started ${activity.componentName.flattenToShortString()}")
            TestApp.reactContext.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java,
                DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> println("JS <- $name $data") })
            val env = WritableNativeMap()
            env["LOGGER_URL"] = collector.url
            env["LOGGER_API_KEY"] = "start-key"
            TestApp.reactContext.getNativeModule(AppSessionModule::class.java)!!.setEnvironment("dev", env)
            Util.setItemToAsyncStorage(activity, "@unite:USE_JSSIP", "1")

            Push.receive(activity, "start-push", JSONObject().put("ani", "555123").put("callSetupId", "start-${System.nanoTime()}").put("callerName", "Ada"))
            Thread.sleep(500)
            collector.bodies.forEach { println("Log collector <- $it") }
        }
    }
}
