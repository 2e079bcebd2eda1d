/*
 * Gives React Native one PeripheralCallModule built on the supplied application context, so JS
 * code can call that module.
 */
package com.lorsavia.unite.v2.peripheralCall

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class PeripheralCallPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(PeripheralCallModule(reactContext))
    }
}
