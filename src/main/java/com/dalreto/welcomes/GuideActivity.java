/*
 * Launch screen without a layout. It checks the active network once, starts either
 * NoInternetActivity or MainActivity, and finishes itself so that Back does not return to it.
 */
package com.dalreto.welcomes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.dalreto.mycommunity.MainActivity;
import com.dalreto.utils.NoInternetActivity;

/**
 * 启动页：没有网络时打开提示页，否则进入主界面
 */
public class GuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active. Both null and a present but
        // unconnected network count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            startActivity(new Intent(this, NoInternetActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
