// Stand-in for the Digits SDK's AuthApiManager: gives the API client of the signed-in user, whose
// service answers the API calls. The service can be replaced with setService (e.g. by a test);
// the one it starts with answers from the invites it holds.
package com.digits.sdk.android;

import java.util.ArrayList;
import java.util.List;

public class AuthApiManager {
    private final AuthApiClient authApiClient = new AuthApiClient();

    public AuthApiClient getAuthApiClient() {
        return authApiClient;
    }

    public static class AuthApiClient {
        private Object service = new LocalUserAuthApi();

        public Object getService() {
            return service;
        }

        public void setService(Object service) {
            this.service = service;
        }
    }

    /** A service kept in memory: joinNotify answers 200 with a copy of the invites list. */
    public static class LocalUserAuthApi implements UserAuthApiInterface {
        public final List<Object> invites = new ArrayList<>();

        @Override
        public Call<ApiResponse<JoinNotifyResponse>> joinNotify() {
            return () -> new ApiResponse<>(200, new JoinNotifyResponse(new ArrayList<>(invites)));
        }
    }
}
