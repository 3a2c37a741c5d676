/*
 * Static helpers that download an APK into a fixed file on external storage while driving a
 * progress dialog, and that read the installed version name. The download runs call.execute on the
 * caller's thread and passes the result into the same Callback by hand, so onResponse or onFailure
 * finishes before the File is returned. Because execute blocks on network I/O, the caller has to
 * be off the main thread.
 */
package com.dalreto.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownLoadNewApk {

    /**
     * Shared by every call and overwritten by each getVerSionName lookup.
     */
    private static PackageInfo packageInfo;

    public static File getFileFromServer(String versionsUrl, final ProgressDialog pd) {
        Request request = new Request.Builder().url(versionsUrl).build();
        OkHttpClient client = new OkHttpClient();

        final File file = new File(Environment.getExternalStorageDirectory(), "updata.apk");

        // 同步下载（调用方在子线程中调用）：返回时文件已写完，下载失败时文件已删除
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                file.delete();
                pd.dismiss();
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
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    total = response.body().contentLength();
                    fos = new FileOutputStream(file);

                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        int progress = (int) (sum * 1.0f / total * 100);
                        // 下载中
                        pd.setProgress(progress);
                    }
                    fos.flush();
                    Log.d("lj", "onResponse() returned: " + "文件下载成功");
                } catch (Exception e) {
                    // A partial or rejected download is removed, so the returned File exists only
                    // after a complete write.
                    file.delete();
                    Log.d("lj", "onResponse() returned: " + "文件下载失败");
                } finally {
                    // Dismissing here closes the dialog on success and on every failure path.
                    pd.dismiss();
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
        };
        Call call = client.newCall(request);
        try {
            callback.onResponse(call, call.execute());
        } catch (IOException e) {
            // execute throws on connection or I/O failure; onFailure then deletes the file and
            // dismisses the dialog.
            callback.onFailure(call, e);
        }
        return file;
    }

    public static String getVerSionName(Context context) {

        PackageManager packageManager = context.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo.versionName;

    }

}
