package com.dalreto.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.ProgressDialog;
import android.content.Context;

import com.dalreto.testsupport.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownLoadNewApkTest extends AppTestBase {

    @Test
    public void writesTheServedFileIntoUpdataApkWithProgressAndGivesTheVersionName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1.0.2", DownLoadNewApk.getVerSionName(context));

        List<Integer> progress = new CopyOnWriteArrayList<>();
        ProgressDialog pd = new ProgressDialog(context) {
            @Override
            public void setProgress(int value) {
                progress.add(value);
            }
        };
        String url = server.baseUrl() + "/apk/app.apk";
        File file = DownLoadNewApk.getFileFromServer(url, pd);
        waitFor(() -> progress.contains(100));
        byte[] served;
        try (InputStream in = new URL(url).openStream()) {
            served = in.readAllBytes();
        }
        assertEquals("updata.apk", file.getName());
        waitFor(() -> file.length() == served.length);
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
    }
}
