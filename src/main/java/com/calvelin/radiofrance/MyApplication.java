/*
 * Keeps the application context in a static field so code without a Context can reach it. The
 * field is null until onCreate runs.
 */
package com.calvelin.radiofrance;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {
    private static Context appContext;

    public static Context getContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
