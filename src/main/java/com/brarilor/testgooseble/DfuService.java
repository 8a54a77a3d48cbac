/*
 * Runs Nordic DFU firmware updates through the library's base service, naming no activity for its
 * notifications to open.
 */
package com.brarilor.testgooseble;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * 固件更新服务，为了固件更新封装
 */
public class DfuService extends DfuBaseService{
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return null;
    }
}
