/*
 * React Native bridge module that fills AppSession and hands its values back to JavaScript.
 * Building the module creates a fresh random correlation id and records the Android ID and app
 * version. setEnvironment then copies the environment values from JavaScript. The getters return
 * stored values through callbacks. AppSession is a singleton, so each new module instance
 * overwrites the correlation id that Logger later reads.
 */
package com.lorsavia.unite.v2.appSession

import android.provider.Settings

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.lorsavia.unite.v2.Util

import java.util.UUID

class AppSessionModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

  /**
   * The correlation id changes whenever a module instance is created, so log entries sent under
   * one instance share one id.
   */
  init {
    AppSession.correlationId = UUID.randomUUID().toString()
    AppSession.deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    AppSession.appVersion = Util.getAppVersion(context)
  }

  @ReactMethod
  fun setEnvironment(name: String, env: ReadableMap) {
    AppSession.EnvConfig.NAME = name;
    AppSession.EnvConfig.MESSENGER_URL = env.getString("MESSENGER_URL")
    AppSession.EnvConfig.API_GATEWAY_URL = env.getString("API_GATEWAY_URL")
    AppSession.EnvConfig.AUTH_SERVICE_URL = env.getString("AUTH_SERVICE_URL");
    AppSession.EnvConfig.WEBRTC_SOCKET_INTERFACE = env.getString("WEBRTC_SOCKET_INTERFACE");
    AppSession.EnvConfig.SIP_ENDPOINT = env.getString("SIP_ENDPOINT");
    AppSession.EnvConfig.LOGGER_URL = env.getString("LOGGER_URL");
    AppSession.EnvConfig.LOGGER_API_KEY = env.getString("LOGGER_API_KEY");
    AppSession.EnvConfig.AUTH_CLIENT_URL = env.getString("AUTH_CLIENT_URL");
    AppSession.EnvConfig.AUTH_CLIENT_TOKEN = env.getString("AUTH_CLIENT_TOKEN");
    AppSession.EnvConfig.ONESIGNAL_MOBILE_ID = env.getString("ONESIGNAL_MOBILE_ID");
    AppSession.EnvConfig.ONESIGNAL_VOIP_ID = env.getString("ONESIGNAL_VOIP_ID");
  }

  @ReactMethod
  fun getCorrelationId(callback: Callback) {
    callback.invoke(AppSession.correlationId)
  }

  @ReactMethod
  fun getDeviceId(callback: Callback) {
    callback.invoke(AppSession.deviceId)
  }

  @ReactMethod
  fun getAppVersion(callback: Callback) {
    callback.invoke(AppSession.appVersion)
  }

  /**
   * JavaScript reaches this module under this name.
   */
  override fun getName(): String {
    return "AppSessionModule"
  }
}
