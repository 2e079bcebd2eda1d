// Stand-in for React Native's ReadableMap: a map that comes from JS.
package com.facebook.react.bridge;

import java.util.Map;

public interface ReadableMap extends Map<String, Object> {
  default String getString(String name) {
    return (String) get(name);
  }
}
