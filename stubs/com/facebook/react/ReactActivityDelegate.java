// Stand-in for React Native's ReactActivityDelegate: starts the host and shows the root view.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;

  // No JavaScript runs here, so the component name is not needed.
  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(activity);
  }

  protected void onCreate(Bundle savedInstanceState) {
    ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    activity.setContentView(createRootView());
  }
}
