// Stand-in for React Native's Callback (com.facebook.react.bridge): a JavaScript callback that a
// module invokes with its results.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
