/*
 * Sets up the process-wide React Native host. It registers the autolinked packages plus the app's
 * call, session and logger packages, and loads the JavaScript from the "app.bundle" asset with
 * developer support turned off. At start it initialises SoLoader and creates the incoming-call
 * notification channel.
 */
package com.lorsavia.unite

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.soloader.SoLoader
import com.lorsavia.unite.v2.Util
import com.lorsavia.unite.v2.appSession.AppSessionPackage
import com.lorsavia.unite.v2.logger.LoggerPackage
import com.lorsavia.unite.v2.peripheralCall.PeripheralCallPackage

class MainApplication : Application(), ReactApplication {

    private val mReactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport(): Boolean = false

        override fun getPackages(): List<ReactPackage> {
            val packages = PackageList(this).packages
            // These are added after the autolinked list, so these native modules are registered on
            // top of it.
            packages.add(PeripheralCallPackage())
            packages.add(AppSessionPackage())
            packages.add(LoggerPackage())
            return packages
        }

        override fun getBundleAssetName(): String {
            return "app.bundle"
        }

        override fun getJSMainModuleName(): String {
            return "index"
        }
    }

    override fun getReactNativeHost(): ReactNativeHost {
        return mReactNativeHost
    }

    override fun onCreate() {
        super.onCreate()
        // This must run before React Native loads its native libraries.
        SoLoader.init(this, false)
        Util.createNotificationChannel(this)
    }
}
