// Stand-in for the HTTP call type of the Digits SDK's API services (a retrofit-style Call): a
// request that execute() runs in the calling thread.
package com.digits.sdk.android;

import java.io.IOException;

public interface Call<T> {
    T execute() throws IOException;
}
