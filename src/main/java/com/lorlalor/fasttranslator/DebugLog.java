/*
 * Sends a debug message to Android's log under the fixed tag FastTranslator.
 */
package com.lorlalor.fasttranslator;

import android.util.Log;

/**
 * 调试日志
 */
public class DebugLog {

    public static void d(String message) {
        Log.d("FastTranslator", message);
    }
}
