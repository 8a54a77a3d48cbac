// Stand-in for the HTTP response type of the Digits SDK's API calls: the status code and the
// decoded body.
package com.digits.sdk.android;

public class ApiResponse<T> {
    private final int code;
    private final T body;

    public ApiResponse(int code, T body) {
        this.code = code;
        this.body = body;
    }

    /** True for a 2xx status. */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public int code() {
        return code;
    }

    public T body() {
        return body;
    }
}
