// Stand-in for the Digits SDK's SdkLogs: the SDK's logger, writing to the Android log.
package com.digits.sdk.android;

import android.util.Log;

public class SdkLogs {
    private static final Logger logger = new Logger();

    public static Logger getLogger() {
        return logger;
    }

    public static class Logger {
        public void log(String tag, String msg) {
            Log.d(tag, msg);
        }
    }
}
