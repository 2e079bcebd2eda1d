/*
 * Process-wide mutable holder for session identity and environment settings, written by
 * AppSessionModule and read by Logger for each log entry.
 */
package com.lorsavia.unite.v2.appSession

object AppSession {
    var correlationId: String? = null
    var deviceId: String? = null
    var appVersion: String? = null

    /**
     * Every field stays null until setEnvironment copies it from the map JavaScript passes in.
     */
    object EnvConfig {
        var NAME: String? = null;
        var MESSENGER_URL: String? = null;
        var API_GATEWAY_URL: String? = null;
        var AUTH_SERVICE_URL: String? = null;
        var WEBRTC_SOCKET_INTERFACE: String? = null;
        var SIP_ENDPOINT: String? = null;
        var LOGGER_URL: String? = null;
        var LOGGER_API_KEY: String? = null;
        var AUTH_CLIENT_URL: String? = null;
        var AUTH_CLIENT_TOKEN: String? = null;
        var ONESIGNAL_MOBILE_ID: String? = null;
        var ONESIGNAL_VOIP_ID: String? = null;
    }

}
