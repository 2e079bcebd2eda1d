/*
 * Gives React Native one AppSessionModule built on the supplied application context, so JS code
 * can call that module.
 */
package com.lorsavia.unite.v2.appSession

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class AppSessionPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(AppSessionModule(reactContext))
    }
}
