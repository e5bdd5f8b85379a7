/*
 * Reads the saved clipboard-detection preference, which defaults to off, whenever a broadcast
 * arrives, and passes it to MainActivity to start or stop the clipboard service.
 */
package com.lorlalor.fasttranslator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 *
 * 开机启动后，自动判断是否应该开启粘贴板探测服务
 *
 */

public class BootReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SysApplication.getContext());
        boolean whetherToDetectClipboard = sharedPreferences.getBoolean("whetherToDetectClipboard", false);
        // The preference is read through the application context, not the receiver's context, so
        // the same stored value is seen here as elsewhere.
        MainActivity.startOrStopClipboardDetectService(whetherToDetectClipboard);
    }
}
