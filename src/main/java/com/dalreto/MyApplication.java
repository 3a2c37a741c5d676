/*
 * Sets up process-wide SDKs when the app starts: the map SDK, CrashHandler, and the IM kit that
 * LoginActivity reads from its static mIMKit field.
 */
package com.dalreto;

import android.support.multidex.MultiDexApplication;

import com.alibaba.mobileim.YWAPI;
import com.baidu.mapapi.SDKInitializer;
import com.dalreto.bug.CrashHandler;
import com.dalreto.payings.LoginActivity;

public class MyApplication extends MultiDexApplication {

    public static MyApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        SDKInitializer.initialize(this);
        CrashHandler.create(this);
        // The IM kit is keyed by the login id saved under callsp, which is an empty string before
        // any login.
        LoginActivity.mIMKit = YWAPI.getIMKitInstance(this, getSharedPreferences("remembercallsp", MODE_PRIVATE).getString("callsp", ""), "YOUR_IM_APP_KEY");
        SDKInitializer.initialize(getApplicationContext());

    }
}
