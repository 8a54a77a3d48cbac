// Stand-in for the Digits SDK's AttributableInviteEvent: the analytics event saying how many
// invites led to this user joining.
package com.digits.sdk.android;

public class AttributableInviteEvent {
    public final int inviteCount;

    public AttributableInviteEvent(int inviteCount) {
        this.inviteCount = inviteCount;
    }
}
