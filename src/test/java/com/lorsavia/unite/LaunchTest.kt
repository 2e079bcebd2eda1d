/*
 * Launches MainActivity under Robolectric and checks what starting the app leaves behind: the
 * high-importance VoIP notification channel, the three native modules on the React context, a
 * gesture-handler root view as the content, and the static active flag and activity reference,
 * which are set while the activity runs and cleared once it is destroyed. A second case runs in
 * night mode and expects the dark theme instead of the light one.
 */
package com.lorsavia.unite

import android.app.NotificationManager
import android.content.res.Configuration
import com.lorsavia.unite.v2.appSession.AppSessionModule
import com.lorsavia.unite.v2.logger.LoggerModule
import com.lorsavia.unite.v2.peripheralCall.PeripheralCallModule
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchRegistersModulesMakesChannelAndShowsRootView() {
        val app = TestApp.app
        // The channel is read before the activity is launched, so it already exists once the
        // application has started.
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("VoipChannel")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)

        val controller = TestApp.launch()
        val activity = controller.get()
        val context = TestApp.reactContext
        assertNotNull(context.getNativeModule(PeripheralCallModule::class.java))
        assertNotNull(context.getNativeModule(AppSessionModule::class.java))
        assertNotNull(context.getNativeModule(LoggerModule::class.java))
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!
        // The React root view is the first child of the content frame.
        assertTrue(content.getChildAt(0) is RNGestureHandlerEnabledRootView)
        assertTrue(MainActivity.isActive)
        assertSame(activity, PeripheralCallModule.mainActivity)
        assertEquals(R.style.AppTheme_Light, shadowTheme(activity))

        // Goes through pause, stop and destroy so the flag and the static activity reference are
        // cleared.
        controller.pause().stop().destroy()
        assertFalse(MainActivity.isActive)
        assertNull(PeripheralCallModule.mainActivity)
    }

    @Test
    @Config(qualifiers = "night")
    fun nightModeTakesDarkTheme() {
        val activity = TestApp.launch().get()
        assertEquals(Configuration.UI_MODE_NIGHT_YES, activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        assertEquals(R.style.AppTheme_Dark, shadowTheme(activity))
    }

    /**
     * Uses the theme resource id that the activity set, so light and dark can be told apart.
     */
    private fun shadowTheme(activity: MainActivity) = org.robolectric.Shadows.shadowOf(activity).callGetThemeResId()
}
