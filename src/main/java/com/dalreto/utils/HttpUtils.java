/*
 * Static helpers shared by the screens: status bar color, hiding the soft keyboard, dimming the
 * window, storing login data and converting map coordinates. Login data lives in five separate
 * private preference files with one key each. savePasswaCall writes all five, and saveAccount
 * reads them back through get and writes them again.
 */
package com.dalreto.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * 各页面共用的小工具
 */
public class HttpUtils {

    //设置顶部状态栏颜色
    public static void setColor(Activity activity) {
        // setStatusBarColor exists only from API 21 on, so older versions keep their default
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(Color.parseColor("#2E7D32"));
        }
    }

    //点击空白处关闭小键盘
    public static void other(View view, Activity activity) {
        // Both other and editt delegate to hideKeyboard. The view only supplies the window token,
        // so any view attached to the window works.
        hideKeyboard(view, activity);
    }

    //关闭输入框的小键盘
    public static void editt(View view, Activity activity) {
        hideKeyboard(view, activity);
    }

    private static void hideKeyboard(View view, Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    //加载时窗口半透明，加载完恢复
    public static void halfAlpha(Activity activity, boolean half) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Alpha 0.5 dims the whole window and 1 restores it. The changed attributes take effect
        // only once they are passed back through setAttributes.
        lp.alpha = half ? 0.5f : 1f;
        activity.getWindow().setAttributes(lp);
    }

    //保存登录信息：手机号、密码、token、用户名、用户编号（传 "" 即清空）
    public static void savePasswaCall(Context context, String call, String passwd, String token, String username, String listorder) {
        // commit writes synchronously, so each of the five files is saved in this order before the
        // method returns.
        context.getSharedPreferences("remembercallsp", Context.MODE_PRIVATE).edit().putString("callsp", call).commit();
        context.getSharedPreferences("rememberpasswdsp", Context.MODE_PRIVATE).edit().putString("passwdsp", passwd).commit();
        context.getSharedPreferences("tokensp", Context.MODE_PRIVATE).edit().putString("token", token).commit();
        context.getSharedPreferences("usernamesp", Context.MODE_PRIVATE).edit().putString("username", username).commit();
        context.getSharedPreferences("listordersp", Context.MODE_PRIVATE).edit().putString("listorder", listorder).commit();
    }

    //升级安装前把当前的登录信息写入磁盘，安装新版本后仍保持登录
    public static void saveAccount(Context context) {
        savePasswaCall(context,
                get(context, "remembercallsp", "callsp"),
                get(context, "rememberpasswdsp", "passwdsp"),
                get(context, "tokensp", "token"),
                get(context, "usernamesp", "username"),
                get(context, "listordersp", "listorder"));
    }

    /**
     * An absent key gives "", so on a device with no stored login, saveAccount writes empty
     * strings into all five files.
     */
    private static String get(Context context, String name, String key) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    /**
     * Plain immutable latitude and longitude pair used as the conversion result.
     */
    public static class LatLng {
        private double latitude;
        private double longitude;

        public LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    //百度坐标(BD-09)转高德坐标(GCJ-02)
    public static LatLng bd09Decrypt(double lat, double lng) {
        // The fixed offsets are subtracted first. The point is then put into polar form with small
        // sine and cosine corrections, and the result has latitude z·sinθ and longitude z·cosθ.
        double x_pi = Math.PI * 3000.0 / 180.0;
        double x = lng - 0.0065;
        double y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
        // LatLng takes the latitude first, so the sine term comes first.
        return new LatLng(z * Math.sin(theta), z * Math.cos(theta));
    }

    //百度坐标转腾讯坐标（腾讯同样使用 GCJ-02）
    public static LatLng map_bd2tx(double lat, double lng) {
        // Returns the same result as bd09Decrypt under a different name.
        return bd09Decrypt(lat, lng);
    }
}
