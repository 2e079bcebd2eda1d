/*
 * Gives React Native one LoggerModule built on the supplied application context, so JS code can
 * call that module.
 */
package com.lorsavia.unite.v2.logger

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class LoggerPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(LoggerModule(reactContext))
    }
}
