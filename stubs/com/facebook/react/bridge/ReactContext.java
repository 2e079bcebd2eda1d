// Stand-in for React Native's ReactContext: holds the native modules and the JS side's modules.
// JS modules are what the JS side registered with setJSModule; an unregistered one writes each
// call to logcat.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  private final List<NativeModule> nativeModules = new CopyOnWriteArrayList<>();
  private final Map<Class<?>, JavaScriptModule> jsModules = new ConcurrentHashMap<>();

  public ReactContext(Context base) {
    super(base);
  }

  public void addNativeModules(List<NativeModule> modules) {
    nativeModules.addAll(modules);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
    for (NativeModule module : nativeModules) {
      if (moduleInterface.isInstance(module)) {
        return moduleInterface.cast(module);
      }
    }
    return null;
  }

  public <T extends JavaScriptModule> void setJSModule(Class<T> moduleInterface, T module) {
    jsModules.put(moduleInterface, module);
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
    JavaScriptModule module = jsModules.get(moduleInterface);
    if (module == null) {
      // In React Native, calls reach running JavaScript; here an unregistered interface gets a
      // new, unstored proxy each time, which logs and returns null.
      module = (JavaScriptModule) Proxy.newProxyInstance(moduleInterface.getClassLoader(),
          new Class<?>[] {moduleInterface}, (proxy, method, args) -> {
            Log.i("ReactNativeJS", moduleInterface.getSimpleName() + "." + method.getName() + Arrays.toString(args));
            return null;
          });
    }
    return moduleInterface.cast(module);
  }

  public void runOnUiQueueThread(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }
}
