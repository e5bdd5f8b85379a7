/*
 * Stores the application context statically at startup so that other classes can get a Context
 * without holding one.
 */
package com.lorlalor.fasttranslator;

import android.app.Application;
import android.content.Context;

/**
 * 应用的Application，向其余各处提供Context
 */
public class SysApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }
}
