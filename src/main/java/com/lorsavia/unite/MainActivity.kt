/*
 * Hosts the React Native screen registered as "lorsavia" and links it to native call handling. On
 * creation it picks a light or dark theme, shows the splash screen, marks itself active, and hands
 * itself and its launch intent to PeripheralCallModule. Later intents reach the same module
 * through onNewIntent. onDestroy clears the active flag and the module's reference, and
 * configuration changes are rebroadcast to any listener of the "onConfigurationChanged" action.
 */
package com.lorsavia.unite

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactRootView
import com.lorsavia.unite.v2.peripheralCall.PeripheralCallModule
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView
import org.devio.rn.splashscreen.SplashScreen

class MainActivity : ReactActivity() {

    override fun createReactActivityDelegate(): ReactActivityDelegate {
        return object : ReactActivityDelegate(this, mainComponentName) {
            /**
             * The root view is a gesture-handler view, so touch gestures reach the JavaScript
             * gesture library.
             */
            override fun createRootView(): ReactRootView {
                return RNGestureHandlerEnabledRootView(this@MainActivity)
            }
        }
    }

    override fun onCreate(savedInstanceBundle: Bundle?) {
        // The theme is set before super.onCreate so the views are built with it; if night mode is
        // undefined, neither branch matches and the manifest theme stays.
        val isLightTheme = applicationContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO
        val isDarkTheme = applicationContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        when {
            isLightTheme -> setTheme(R.style.AppTheme_Light)
            isDarkTheme -> setTheme(R.style.AppTheme_Dark)
        }
        SplashScreen.show(this)
        MainActivity.isActive = true
        super.onCreate(savedInstanceBundle)
        
        
        // This is cleared again in onDestroy, so the module keeps no destroyed activity.
        PeripheralCallModule.mainActivity = this
        PeripheralCallModule.handleIntentFromActivity(this.intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handles intents delivered to this already running instance rather than to a new one.
        PeripheralCallModule.handleIntentFromActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        MainActivity.isActive = false
        PeripheralCallModule.mainActivity = null
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig);
        val intent = Intent("onConfigurationChanged");
        // Configuration is Parcelable, so receivers can read it back from the "newConfig" extra.
        intent.putExtra("newConfig", newConfig);
        this.sendBroadcast(intent)
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component. e.g. "lorsavia"
     */
    override fun getMainComponentName(): String {
        return "lorsavia"
    }

    companion object {
        /**
         * True from onCreate until onDestroy of this activity.
         */
        var isActive: Boolean = false
    }
}
