/*
 * Builds the state the share-screen tests start from: the main activity is set up and idled until
 * the phone has an id, then a Snow with a fresh pair code publishes one reading and is stopped.
 * After that, the app's ApiClient pairs it and reloads the device list. call turns each
 * asynchronous ApiClient request into a blocking one by storing the success JSON in a one-slot
 * array and idling until that slot is filled.
 */
package com.brarilor.app.air.activity;

import android.app.Application;

import com.brarilor.app.air.manager.PhoneManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.function.Consumer;

import standin.AppHost;
import standin.snow.SnowDevice;
import unnamed.ApiClient;

/** What the share screens start from: the app started (phone registered) and cards on the server. */
final class ShareFixture {
    static final Application app = RuntimeEnvironment.getApplication();

    /** Sends one request through the app's ApiClient and waits for its answer. */
    static JSONObject call(Consumer<ApiClient.ResponseCallback> request) throws InterruptedException {
        // A one-element array lets the anonymous callback write the answer that the enclosing
        // method later returns. Only onSuccess is overridden, so the wait ends when a success
        // arrives or when idleUntil's 10000 limit is reached.
        JSONObject[] answer = new JSONObject[1];
        request.accept(new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                answer[0] = json;
            }
        });
        AppHost.idleUntil(() -> answer[0] != null, 10000);
        return answer[0];
    }

    /** Starts the app, pairs a new Snow that reported a reading and loads the cards; returns the Snow's id. */
    static String startWithSnow() throws Exception {
        AppHost.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idleUntil(() -> PhoneManager.getInstance(app).hasPhoneId(), 10000);
        // The first eight characters of a random UUID give each run its own pair code. The same
        // code also forms the device id "snow-" + code that is returned.
        String code = UUID.randomUUID().toString().substring(0, 8);
        SnowDevice snow = new SnowDevice("snow-" + code, code, "1.0");
        snow.start("tcp://localhost:1883", AppHost.release.baseUrl());
        snow.publishReading(42, 0.25, 800, 2350, 4500);
        snow.stop();
        ApiClient api = ApiClient.getInstance();
        // Pairing has to finish before fetchMyDevices runs, so that the new Snow is among the
        // cards the app loads.
        call(cb -> api.checkPairCode(code, cb));
        call(api::fetchMyDevices);
        return "snow-" + code;
    }
}
