// Stand-in for React Native's WritableMap (com.facebook.react.bridge): a map a module fills and
// hands back to JavaScript.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putBoolean(String key, boolean value);
}
