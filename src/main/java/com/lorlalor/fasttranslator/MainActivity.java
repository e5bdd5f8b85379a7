/*
 * Shows the settings screen built from the preferences XML resource, and keeps
 * ClipboardDetectService running or stopped to match the clipboard-detection setting as the user
 * changes it.
 */
package com.lorlalor.fasttranslator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * 设置界面
 */
public class MainActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The cast to Boolean relies on this preference holding a boolean value, as a checkbox or
        // switch does; returning true lets the new value be saved.
        findPreference("whetherToDetectClipboard").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                startOrStopClipboardDetectService((Boolean) newValue);
                return true;
            }
        });
    }

    /**
     * 开启或关闭粘贴板探测服务
     */
    public static void startOrStopClipboardDetectService(boolean whetherToDetectClipboard) {
        // The context comes from SysApplication, so this static method works without an activity,
        // but only after SysApplication.onCreate has run.
        Context context = SysApplication.getContext();
        Intent intent = new Intent(context, ClipboardDetectService.class);
        if (whetherToDetectClipboard) {
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }
}
