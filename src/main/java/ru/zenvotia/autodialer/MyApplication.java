/*
 * Application subclass whose only added work is calling a_2.k with itself while the base context
 * is attached, and only below API 23.
 */
package ru.zenvotia.autodialer;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import q0.a_2;

public class MyApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            a_2.k(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
