// Stand-in for React Native's HeadlessJsTaskService: hands the task to JS through AppRegistry.
package com.facebook.react;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.modules.appregistry.AppRegistry;

/**
 * Unlike React Native's, this stub never stops itself when its tasks finish.
 */
public abstract class HeadlessJsTaskService extends Service {
  private static PowerManager.WakeLock wakeLock;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    HeadlessJsTaskConfig config = getTaskConfig(intent);
    if (config != null) {
      acquireWakeLockNow(this);
      // Getting the instance manager makes the React context when there is none yet.
      ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager()
          .getCurrentReactContext().getJSModule(AppRegistry.class)
          .startHeadlessTask(startId, config.getTaskKey(), config.getData());
    }
    // Always START_NOT_STICKY here, while React Native's returns START_REDELIVER_INTENT once a
    // task starts.
    return START_NOT_STICKY;
  }

  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    return null;
  }

  public static void acquireWakeLockNow(Context context) {
    if (wakeLock == null || !wakeLock.isHeld()) {
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService.class.getName());
      wakeLock.setReferenceCounted(false);
      wakeLock.acquire();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (wakeLock != null) {
      wakeLock.release();
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
