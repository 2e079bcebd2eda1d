// Stand-in for React Native's AppRegistry JS module: the JS side that runs headless tasks.
package com.facebook.react.modules.appregistry;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableMap;

public interface AppRegistry extends JavaScriptModule {
  void startHeadlessTask(int taskId, String taskKey, WritableMap data);
}
