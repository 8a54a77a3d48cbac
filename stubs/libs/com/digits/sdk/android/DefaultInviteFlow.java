// Stand-in for the Digits SDK's DefaultInviteFlow: shows a plain invite screen in the activity;
// back needs nothing of its own.
package com.digits.sdk.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class DefaultInviteFlow implements InviteFlow {
    private final Activity activity;

    public DefaultInviteFlow(Activity activity, Bundle extras) {
        this.activity = activity;
    }

    @Override
    public void start() {
        TextView text = new TextView(activity);
        text.setGravity(Gravity.CENTER);
        text.setText("Invite friends");
        activity.setContentView(text);
    }

    @Override
    public void onBackPressed() {
    }
}
