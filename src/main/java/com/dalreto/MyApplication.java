package com.dalreto;

import android.support.multidex.MultiDexApplication;

import com.baidu.mapapi.SDKInitializer;
import com.dalreto.bug.CrashHandler;

public class MyApplication extends MultiDexApplication {

    public static MyApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        SDKInitializer.initialize(this);
        CrashHandler.create(this);
        SDKInitializer.initialize(getApplicationContext());

    }
}
