/*
 * Hooks social login into the host app's lifecycle: creation calls SnsUtil.init, and activity
 * results go to SnsUtil, whose boolean says whether it consumed them.
 */
package com.brarilor.app.air;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brarilor.module.sns.SnsUtil;
import com.alrotix.utils.AppDelegate;

public class PlusAppDelegate extends AppDelegate {

    public PlusAppDelegate(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SnsUtil.init(mContext);
    }

    @Override
    public void onResume() {

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return SnsUtil.onActivityResult(requestCode, resultCode, data);
    }
}
