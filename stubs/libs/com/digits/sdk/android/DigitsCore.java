// Stand-in for the Digits SDK's DigitsCore: the single instance that holds the SDK's API manager
// and event recorder.
package com.digits.sdk.android;

public class DigitsCore {
    private static DigitsCore instance;
    private final AuthApiManager authApiManager = new AuthApiManager();
    private final EventRecorder eventRecorder = new EventRecorder();

    public static synchronized DigitsCore getInstance() {
        if (instance == null) {
            instance = new DigitsCore();
        }
        return instance;
    }

    public AuthApiManager getAuthApiManager() {
        return authApiManager;
    }

    public EventRecorder getEventRecorder() {
        return eventRecorder;
    }
}
