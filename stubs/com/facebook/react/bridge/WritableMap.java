// Stand-in for React Native's WritableMap: a map that goes to JS.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  default void putMap(String key, ReadableMap value) {
    put(key, value);
  }
}
