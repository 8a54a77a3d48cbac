// Stand-in for the Digits SDK's InviteFlow: the screens InviteActivity runs.
package com.digits.sdk.android;

public interface InviteFlow {
    void start();

    void onBackPressed();
}
