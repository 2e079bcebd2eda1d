/*
 * Bridge module that lets JavaScript send a prebuilt log body through Logger.post and get the
 * outcome as a promise. A 2xx status resolves with the HTTP status message. Any other status or
 * exception rejects with code "Error" and the exception text.
 */
package com.lorsavia.unite.v2.logger

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class LoggerModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    @ReactMethod
    fun post(body: String, promise: Promise) {
        try {
            val con = Logger.post(body);
            if (con.responseCode in 200..299) {
              promise.resolve(con.responseMessage.toString());
            } else {
              throw Exception(con.responseMessage.toString());
            }
        } catch (ex: Exception) {
            promise.reject("Error", ex.toString());
        }
    }

    /**
     * JavaScript reaches this module under this name.
     */
    override fun getName(): String {
        return "LoggerModule"
    }

}
