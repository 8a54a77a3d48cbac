/*
 * Shows the invite flow under the theme from the launching intent's THEME_RESOURCE_ID extra,
 * falling back to the default Digits style, and gives back presses to the flow before the default
 * back handling.
 */
package com.digits.sdk.android;

import android.app.Activity;
import android.os.Bundle;

public class InviteActivity extends Activity {//自己定义的，可选主题
    InviteFlow inviteFlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final int themeResId = getIntent().getIntExtra(
                "THEME_RESOURCE_ID", DigitsResources.style.Digits_default);
        setTheme(themeResId);//设置了主题

        inviteFlow = new DefaultInviteFlow(this,
                getIntent().getExtras());
        inviteFlow.start();
    }

    @Override
    public void onBackPressed() {
        inviteFlow.onBackPressed();
        super.onBackPressed();
    }
}
