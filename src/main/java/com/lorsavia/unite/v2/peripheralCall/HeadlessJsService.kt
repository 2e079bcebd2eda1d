/*
 * Runs the JS task registered as UniteMobileBackgroundMessagingService with the intent extras as
 * arguments, a 60-second timeout, and permission to run in the foreground.
 */
package com.lorsavia.unite.v2.peripheralCall

import android.content.Intent

import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class HeadlessJsService : HeadlessJsTaskService() {
  override fun getTaskConfig(intent: Intent): HeadlessJsTaskConfig {
    return HeadlessJsTaskConfig(
      "UniteMobileBackgroundMessagingService",
      Arguments.fromBundle(intent.extras),
      60000L,
      true
    )
  }
}
