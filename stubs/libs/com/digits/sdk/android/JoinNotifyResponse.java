// Stand-in for the Digits SDK's JoinNotifyResponse: the answer to join/notify, the invites that
// were sent to the user who just joined.
package com.digits.sdk.android;

import java.util.List;

public class JoinNotifyResponse {
    public List invites;

    public JoinNotifyResponse(List invites) {
        this.invites = invites;
    }
}
