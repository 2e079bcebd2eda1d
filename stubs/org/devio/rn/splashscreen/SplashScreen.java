// Stand-in for react-native-splash-screen: shows nothing, since with no JavaScript nothing would
// ever hide it.
package org.devio.rn.splashscreen;

import android.app.Activity;

public class SplashScreen {
  public static void show(Activity activity) {}
}
