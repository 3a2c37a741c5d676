/*
 * Calls the download helper directly. A good download must hand back "updata.apk" with exactly the
 * bytes the server serves, with progress reaching 100 and the dialog closed. Three failures must
 * leave no file and must also close the dialog. The version-name helper is checked against
 * "1.0.2".
 */
package com.dalreto.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Context;

import com.dalreto.testsupport.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownLoadNewApkTest extends AppTestBase {

    @Test
    public void writesTheServedFileIntoUpdataApkOrNoneWhenItFailsAndGivesTheVersionName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1.0.2", DownLoadNewApk.getVerSionName(context));

        List<Integer> progress = new CopyOnWriteArrayList<>();
        // Records each value passed to setProgress instead of drawing it, so the test can check
        // that 100 was reached.
        ProgressDialog pd = new ProgressDialog(context) {
            @Override
            public void setProgress(int value) {
                progress.add(value);
            }
        };
        String url = server.baseUrl() + "/apk/app.apk";
        byte[] served;
        // The expected bytes are fetched straight from the server, to compare with the written
        // file.
        try (InputStream in = new URL(url).openStream()) {
            served = in.readAllBytes();
        }
        pd.show();
        File file = DownLoadNewApk.getFileFromServer(url, pd);
        // whole when handed back, dialog closed
        assertTrue(progress.contains(100));
        assertFalse(pd.isShowing());
        assertEquals("updata.apk", file.getName());
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));

        // a failed connection, an error status and a cut-off body leave no update, dialog closed
        server.stop();
        // A bare socket gives answers in order, one per connection. First comes a 404. Then comes
        // a 200 whose Content-Length of 9999 is followed by only 2 bytes before the socket closes,
        // which cuts the body off.
        try (ServerSocket raw = new ServerSocket(0)) {
            new Thread(() -> {
                for (String answer : new String[]{"404 Not Found\r\nContent-Length: 2\r\n\r\nno", "200 OK\r\nContent-Length: 9999\r\n\r\nPK"}) {
                    try (Socket s = raw.accept()) {
                        s.getInputStream().read(new byte[8192]);
                        s.getOutputStream().write(("HTTP/1.1 " + answer).getBytes());
                    } catch (IOException e) {
                    }
                }
            }).start();
            String rawUrl = "http://127.0.0.1:" + raw.getLocalPort() + "/a.apk";
            // Three failures in order: the stopped server's URL refuses the connection, then the
            // socket's 404 arrives, then its short body; the dialog is shown again before each
            // case.
            for (String failing : List.of(url, rawUrl, rawUrl)) {
                pd.show();
                assertFalse(failing, DownLoadNewApk.getFileFromServer(failing, pd).exists());
                assertFalse(pd.isShowing());
            }
        }
    }
}
