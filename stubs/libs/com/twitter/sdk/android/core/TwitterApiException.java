// Stand-in for the Twitter kit's TwitterApiException (com.twitter.sdk.android.core): the error for
// a failed API response, naming its HTTP status.
package com.twitter.sdk.android.core;

import com.digits.sdk.android.ApiResponse;

public class TwitterApiException extends RuntimeException {

    public TwitterApiException(ApiResponse<?> response) {
        super("HTTP request failed, Status: " + response.code());
    }
}
