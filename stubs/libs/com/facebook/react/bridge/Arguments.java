// Stand-in for React Native's Arguments (com.facebook.react.bridge): makes the maps handed to
// JavaScript, here plain Java maps instead of native ones.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
