// Stand-in for React Native's Arguments: converts between Bundles and JS maps.
package com.facebook.react.bridge;

import android.os.Bundle;
import java.util.Map;

public final class Arguments {
  public static WritableMap fromBundle(Bundle bundle) {
    WritableNativeMap map = new WritableNativeMap();
    if (bundle != null) {
      for (String key : bundle.keySet()) {
        Object value = bundle.get(key);
        map.put(key, value instanceof Bundle ? fromBundle((Bundle) value) : value);
      }
    }
    return map;
  }

  public static Bundle toBundle(ReadableMap map) {
    if (map == null) {
      return null;
    }
    Bundle bundle = new Bundle();
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      if (value instanceof Number) {
        bundle.putDouble(key, ((Number) value).doubleValue());
      } else if (value instanceof Boolean) {
        bundle.putBoolean(key, (Boolean) value);
      } else if (value instanceof ReadableMap) {
        bundle.putBundle(key, toBundle((ReadableMap) value));
      } else {
        // Anything else, such as a list, is stored as its string here, while React Native's keeps
        // arrays as ArrayLists.
        bundle.putString(key, value == null ? null : value.toString());
      }
    }
    return bundle;
  }
}
