/*
 * Sends log entries to a remote endpoint over HTTP. log builds a one-element JSON array from the
 * code, data, trace and level plus session fields from AppSession, then hands it to post. Anything
 * other than a 200 response is treated as failure and is only written to logcat. LoggerModule also
 * calls post directly with a body built elsewhere. The URL and API key come from
 * AppSession.EnvConfig, and post blocks the calling thread on network I/O.
 */
package com.lorsavia.unite.v2.logger

import android.util.Log

import com.lorsavia.unite.v2.Util
import com.lorsavia.unite.v2.appSession.AppSession

import java.io.BufferedInputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

import org.json.JSONObject

object Logger {
    private val TAG = "UniteMobileLogger";

    fun getTAG(): String{
        return TAG;
    }

    enum class Level {
        ERROR,
        INFO,
        TRACE
    }

    enum class Code {
        INCOMING_CALL_NOTIFICATION_RECEIVED,
        CALL_UPDATE_NOTIFICATION_RECEIVED,
        NOTIFICATION_RECEIVED,
        DUPLICATE_INCOMING_CALL_NOTIFICATION_RECEIVED,
        FOREGROUND_NOTIFICATION_STARTED;
    }

    /**
     * A null data prints as the text null, so the entry's data field becomes the JSON value null.
     */
    fun log(code: Code, data: JSONObject?, trace: String = "", level: Level = Level.INFO) {
      Log.d(TAG, code.name)
      Log.d(TAG, data.toString())
      Log.d(TAG, "-------------------------------------\n\n")
      log(code, data.toString(), trace, level);
    }

    /**
     * data is spliced in unquoted, so it must already be JSON text such as {"a":1}. Every
     * exception, including network errors, is caught here and only written to logcat.
     */
    fun log(code: Code, data: String, trace: String = "", level: Level = Level.INFO) {
        var conn: HttpURLConnection? = null;
        try {
            val log = createSplunkLog(code.name, data, trace, level.name);
            conn = if (log != null) {
                post(log);
            } else {
                null
            };
            // Only status 200 counts as delivered; any other code, even another 2xx, is reported
            // as a failure with the code as its message.
            if (conn != null && conn.responseCode == 200) {
              Log.d(TAG, "Log was successfully delivered!")
              Log.d(TAG, conn.toString())
            } else {
              throw Exception(conn?.responseCode.toString())
            }
        } catch (ex: Exception) {
            Log.w(TAG, "Log delivery failed!");
            Log.d(TAG, ex.toString())
        }
    }

    // Builds the JSON array payload sent to the logging endpoint
    private fun createSplunkLog(name: String, data: String, trace: String, level: String): String? {
        // Session values are quoted as they are, so an unset one prints as "env":"null".
        return "[{\"env\":\"${AppSession.EnvConfig.NAME}\"," +
                "\"correlation-id\":\"${AppSession.correlationId}\"," +
                "\"app-id\":\"${AppSession.deviceId}\"," +
                "\"app-version\":\"${AppSession.appVersion}\"," +
                "\"platform\":\"Android\"," +
                "\"platform-version\":\"${Util.getOSVersion()}\"," +
                "\"level\":\"$level\"," +
                "\"data\":$data," +
                "\"message\":\"$name\"," +
                "\"trace\":\"$trace\"" +
                "}]";
    }

    /**
     * Writes the body as UTF-8 and reads the whole response before returning. The connection is
     * left open, and callers read its responseCode.
     */
    fun post(body: String): HttpURLConnection {
        val url = URL(AppSession.EnvConfig.LOGGER_URL)

        val con = url.openConnection() as HttpURLConnection;

        con.requestMethod = "POST"
        con.setRequestProperty("Content-Type", "application/json; utf-8")
        con.setRequestProperty("Accept", "application/json")
        con.setRequestProperty("x-api-key", AppSession.EnvConfig.LOGGER_API_KEY)

        con.doOutput = true

        con.outputStream.use { os: OutputStream ->
            val input = body.toByteArray(Charset.forName("utf-8"))
            os.write(input, 0, input.size)
        }

        // Drain the response body so the request completes
        BufferedInputStream((

                if(con.responseCode in 200..299) {
                    // Non-2xx responses carry their body on errorStream instead of inputStream.
                    con.inputStream
                } else {
                    con.errorStream
                })
                ).use {
            val result = StringBuilder()
            var c: Int
            while (it.read().also { c = it } != -1) {
                result.append(c.toChar())
            }
        }
        return con
    }

}
