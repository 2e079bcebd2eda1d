// Stand-in for React Native's ReactInstanceManager: one React context holding every package's
// native modules. No JavaScript engine runs; JS modules are what was registered on the context.
package com.facebook.react;

import android.content.Context;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import java.util.List;

public class ReactInstanceManager {
  private final ReactApplicationContext reactContext;

  ReactInstanceManager(Context application, List<ReactPackage> packages) {
    reactContext = new ReactApplicationContext(application);
    for (ReactPackage reactPackage : packages) {
      reactContext.addNativeModules(reactPackage.createNativeModules(reactContext));
    }
  }

  public ReactContext getCurrentReactContext() {
    return reactContext;
  }
}
