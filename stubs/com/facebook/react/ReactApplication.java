// Stand-in for React Native's ReactApplication (see README: React Native cannot run on the JVM).
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
