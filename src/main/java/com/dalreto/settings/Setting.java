/*
 * Settings screen that shows the installed version name, keeps a payment-password on/off flag in
 * SharedPreferences, and offers update checking, sharing and cache clearing. btnClick dispatches
 * by view id. An update check fetches version JSON on a network callback, where parseUpJson fills
 * versions and versionUrl; it then posts message 0 to handler, which compares on the main thread
 * and may offer a download. Accepting the offer runs getFileFromServer on a background OkHttp
 * call, which writes the APK, checks its signature against the installed app and only then opens
 * the installer.
 */
package com.dalreto.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.umeng.analytics.MobclickAgent;
import com.dalreto.mycommunity.R;
import com.dalreto.utils.DataSource;
import com.dalreto.utils.DownJson;
import com.dalreto.utils.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends AppCompatActivity {

    /**
     * Filled by getVerSionName from this app's own package lookup.
     */
    private PackageInfo packageInfo;

    /**
     * Must be looked up before seekSetting runs, since seekSetting writes the version name into
     * it.
     */
    private TextView settingVersionsTv;

    /**
     * The update prompt, built anew each time message 0 arrives with a differing server version.
     */
    private AlertDialog dialog;

    /**
     * Installed versionName, the value the server's version string is compared against.
     */
    private String verSionName;

    /**
     * Server version string set by parseUpJson on the network thread; null after a parse failure,
     * which suppresses the prompt.
     */
    private String versions;

    /**
     * APK download address from the same JSON, passed to getFileFromServer once the user accepts.
     */
    private String versionUrl;

    private String passwdYesSP;

    private String callYesSP;

    private ImageView messageNotice;

    // 偶数次点击打开支付密码开关，奇数次关闭
    private int toggleCount = 0;

    private String stringSP;

    private ImageView settingPDPic;

    /**
     * Stored payment-password flag read at start; any non-empty value means the switch is on.
     */
    private String switchs = null;

    private String ismain;

    /**
     * Receives the update-check result posted from the network callback and handles it on the main
     * thread.
     */
    private Handler handler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        //设置顶部颜色
        HttpUtils.setColor(this);
        ImageView settingReturn = (ImageView) findViewById(R.id.setting_return);
        settingVersionsTv = (TextView) findViewById(R.id.setting_look_updates_tv);

        SharedPreferences passwd = getSharedPreferences("rememberpasswdsp", MODE_PRIVATE);
        passwdYesSP = passwd.getString("passwdsp", "");


        // Runs after settingVersionsTv has been found above, because it writes into that view.
        seekSetting();
        stringSP = getSharedPreferences("payinginsertpasswd", MODE_PRIVATE).getString("switch", "");
        ismain = getSharedPreferences("rememberismainsp", MODE_PRIVATE).getString("ismain", "");
        SharedPreferences IntentSP = getSharedPreferences("payinginsertpasswd", MODE_PRIVATE);
        switchs = IntentSP.getString("switch", "");
        settingPDPic = (ImageView) findViewById(R.id.setting_passwd_pic);
        // A stored "on" flag shows fk_8 and sets the count to 1, so the next tap takes the odd
        // branch and turns it off: 1 writes "" and becomes 2, then 2 writes "switch" and becomes
        // 3.
        if (switchs != null && !"".equals(switchs)) {
            settingPDPic.setImageResource(R.drawable.fk_8);
            toggleCount = 1;
        }

        // Built without an explicit Looper inside onCreate, so it binds to the main thread's
        // looper, and the dialog below is shown on the UI thread even though the message comes
        // from an OkHttp thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 0:

                        // Plain string inequality, not an ordering: installed "1.2" with server
                        // "1.3" prompts, server "1.2" does not, and any other differing string
                        // also prompts.
                        if (versions != null && !versions.equals(verSionName)) {
                            dialog = new AlertDialog.Builder(Setting.this)
                                    .setTitle("发现新版本，请升级！")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setPositiveButton("确定", new DialogInterface
                                            .OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            HttpUtils.saveAccount(Setting.this);
                                            downNewApk();

                                        }
                                    }).setNegativeButton("取消", new DialogInterface
                                            .OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {

                                        }
                                    }).create();
                            dialog.show();
                        }
                        break;

                    default:
                        break;
                }
            }

        };


        settingReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Setting.this.finish();
            }
        });
        settingPDPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An even count turns the switch on by storing the string "switch"; commit writes
                // synchronously before the icon changes.
                if (toggleCount % 2 == 0) {
                    getSharedPreferences("payinginsertpasswd", MODE_PRIVATE)
                            .edit().putString("switch", "switch").commit();
                    settingPDPic.setImageResource(R.drawable.fk_8);
                    toggleCount++;
                } else {
                    toggleCount++;
                    settingPDPic.setImageResource(R.drawable.fk_9);
                    getSharedPreferences("payinginsertpasswd", MODE_PRIVATE)
                            .edit().putString("switch", "").commit();

                }
            }
        });
    }

    private void seekSetting() {

        verSionName = getVerSionName();

        settingVersionsTv.setText(verSionName.toString());
    }

    /**
     * Chooses the action by the id of the tapped view; unknown ids do nothing.
     */
    public void btnClick(View view) {

        switch (view.getId()) {
            case R.id.setting_look_updates:
                updates();
                break;
            case R.id.setting_share_friend:
                share();
                break;
            case R.id.setting_delete_cache:

                cache();
                break;
            default:
                break;
        }
    }

    /**
     * The horizontal progress dialog is shown on the main thread first, then a worker thread
     * starts the download and receives the dialog to update and dismiss.
     */
    private void downNewApk() {

        final ProgressDialog pd = new ProgressDialog(this);

        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");
        pd.show();

        new Thread() {
            @Override
            public void run() {
                try {
                    getFileFromServer(versionUrl, pd);

                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }

        }.start();


    }

    /**
     * enqueue is asynchronous, so the File is returned before any bytes are written. Success or
     * failure is reported only through the toasts posted from the callback.
     */
    private File getFileFromServer(String versionsUrl, final ProgressDialog pd) {
        Request request = new Request.Builder().url(versionsUrl).build();
        OkHttpClient client = new OkHttpClient();

        // Fixed name in the external storage root, so each download overwrites the previous file.
        final File file = new File(Environment.getExternalStorageDirectory(), "updata.apk");

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                pd.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Setting.this, "文件下载失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                long sum = 0L;
                FileOutputStream fos = null;
                long total = 0;
                try {
                    is = response.body().byteStream();
                    total = response.body().contentLength();
                    fos = new FileOutputStream(file);

                    while ((len = is.read(buf)) != -1) {

                        fos.write(buf, 0, len);
                        sum += len;
                        // Percent of the reported content length received so far, for example 2048
                        // of 10000 bytes gives 20.
                        int progress = (int) (sum * 1.0f / total * 100);
                        pd.setProgress(progress);

                    }
                    fos.flush();

                    // The file is handed to the installer only when its package name and
                    // signatures match this app. On a mismatch it is deleted and the thrown
                    // exception takes the failure path below.
                    if (!hasSameSignature(file)) {
                        file.delete();
                        throw new IOException("apk signature mismatch");
                    }
                    installApk(file);
                    pd.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Setting.this, "文件下载成功", Toast.LENGTH_SHORT).show();
                        }
                    });

                } catch (Exception e) {
                    // Also reached for stream or file errors and for the signature mismatch above;
                    // each shows the same failure toast.
                    pd.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Setting.this, "文件下载失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    // Closes both streams whatever the outcome, ignoring close errors so they
                    // cannot hide the result already reported.
                    if (is != null)
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    if (fos != null)
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                }
            }
        });
        return file;
    }

    /**
     * Reads the archive's signatures without installing it. It returns false when the archive
     * cannot be parsed, carries no signatures or names another package; otherwise the installed
     * and archive signature arrays must match element by element, in the same order.
     */
    private boolean hasSameSignature(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * ACTION_VIEW with the package-archive MIME type passes the file Uri to whichever activity
     * handles APK installation.
     */
    private void installApk(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Fills a OnekeyShare with title, link, text and image from string resources and
     * DataSource.SHAREDESKTOP, then opens the share UI.
     */
    private void share() {
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // title标题
        oks.setTitle(getString(com.recker.flybanner.R.string.app_name));
        // titleUrl是标题的网络链接
        oks.setTitleUrl(getString(R.string.shareurl));
        // text是分享文本
        oks.setText(getString(R.string.share));
        // url是分享链接
        oks.setUrl(getString(R.string.shareurl));
        // comment是对这条分享的评论
        oks.setComment("");
        // site是分享此内容的网站名称
        oks.setSite(getString(com.recker.flybanner.R.string.app_name));
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(getString(R.string.shareurl));
        // 分享网络图片
        oks.setImageUrl(DataSource.SHAREDESKTOP);
        // 启动分享GUI
        oks.show(this);

    }

    private void cache() {
        CacheClean.cleanDatabases(this);
        CacheClean.cleanInternalCache(this);
        // Shown after both CacheClean calls return, whatever they did.
        Toast.makeText(this, "缓存已清空", Toast.LENGTH_SHORT).show();
    }

    /**
     * Network failures and non-2xx responses are ignored without telling the user. On success,
     * parsing finishes before message 0 is sent, so the handler reads fields that have already
     * been set.
     */
    private void updates() {
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    parseUpJson(response.body().string());
                    handler.sendEmptyMessage(0);
                }
            }
        };
        DownJson.httpjson(DataSource.UPDATERS, callback);
    }

    /**
     * Both "versions" and "url" are required. If "url" is missing, versions has already been set,
     * but the catch resets it to null, so no prompt appears.
     */
    private void parseUpJson(String jsonStr) {
        try {
            JSONObject jo = new JSONObject(jsonStr);
            //获取接口数据的版本号和下载地址
            versions = jo.getString("versions");
            versionUrl = jo.getString("url");
        } catch (JSONException e) {
            versions = null;
            e.printStackTrace();
        }
    }

    /**
     * Looks up this app's own package with no extra flags and returns its versionName.
     */
    private String getVerSionName() {

        PackageManager packageManager = this.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo.versionName;

    }

    @Override
    public void onResume() {
        super.onResume();
        //     友盟统计时长代码
        MobclickAgent.onResume(this);

    }

    @Override
    public void onPause() {
        // Drops messages already queued, such as a pending update result, so no prompt appears
        // after leaving; a message posted later is still delivered.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
//     友盟统计时长代码
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
