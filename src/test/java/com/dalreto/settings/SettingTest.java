/*
 * Covers the settings screen: the update check and download with its archive checks, the cases
 * that must show no dialog, clearing the cache and databases, and sharing. The helper update
 * clicks the update entry, confirms the dialog that opens and hands back the progress dialog, so
 * each download case can check how it ended. The outcomes checked are the toast, the dismissed
 * dialog, the file kept or deleted, and the install intent started or not. Whether the downloaded
 * archive is accepted is steered through Robolectric's package manager, which the test tells which
 * package and signatures that file path carries.
 */
package com.dalreto.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.dalreto.mycommunity.R;
import com.dalreto.testsupport.AppTestBase;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

public class SettingTest extends AppTestBase {

    /** "Check updates", then "确定" on the dialog it opens; answers the progress dialog. */
    private static ProgressDialog update(Setting setting) {
        // Counting before the click lets the wait see a new dialog, instead of returning at once
        // on a dialog an earlier step already showed.
        int shown = ShadowDialog.getShownDialogs().size();
        click(setting, R.id.setting_look_updates);
        waitFor(() -> ShadowDialog.getShownDialogs().size() > shown);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionDownloadsAndInstallsOnlyAnArchiveWithTheAppsSignature() throws Exception {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        assertEquals("1.0.2", text(setting, R.id.setting_look_updates_tv));
        File apk = new File(Environment.getExternalStorageDirectory(), "updata.apk");

        // the stand-in's archive: Robolectric reads no package and no signature from it -> deleted, refused
        ProgressDialog refused = update(setting);
        waitForToast("文件下载失败");
        assertFalse(refused.isShowing());
        assertFalse(apk.exists());
        assertNull(shadowOf(setting).getNextStartedActivity());

        // an archive of this app signed as the installed app (told to Robolectric's package manager) -> installed
        PackageManager pm = setting.getPackageManager();
        // Any byte value will do here, because the installed package and the archive are given the
        // same array.
        Signature[] signatures = {new Signature("3082010a0282010100c0ffee")};
        shadowOf(pm).getInternalMutablePackageInfo(setting.getPackageName()).signatures = signatures;
        PackageInfo archive = new PackageInfo();
        archive.packageName = setting.getPackageName();
        archive.signatures = signatures;
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        ProgressDialog progress = update(setting);
        // The install intent must open the downloaded file's Uri with the package-archive MIME
        // type.
        Intent install = nextStarted(setting);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        waitForToast("文件下载成功");
        assertTrue(apk.length() > 0);
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());

        // the download fails on the network -> told, dialog closed
        click(setting, R.id.setting_look_updates);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The server is stopped only after the version answer has opened the confirm dialog, so
        // only the download itself fails.
        server.stop();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitForToast("文件下载失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sameVersionOrAnAnswerWithoutUrlOpensNoDialog() throws Exception {
        // Reflection sets the server's private "version" field to the app's own 1.0.2, so the
        // check finds nothing newer.
        Field version = server.getClass().getDeclaredField("version");
        version.setAccessible(true);
        version.set(server, "1.0.2");
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        click(setting, R.id.setting_look_updates);
        // A dialog that never appears has no event to wait for, so the looper runs for 1.5 seconds
        // before the test checks that nothing was shown.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // an answer with a new version but no "url"
        HttpServer empty = serving(answer(200, "{\"versions\":\"9\"}"));
        click(Robolectric.buildActivity(Setting.class).setup().get(), R.id.setting_look_updates);
        long later = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > later);
        empty.stop(0);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void clearCacheEmptiesCacheAndDatabasesAndShareOpensTheChooser() throws Exception {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        assertTrue(new File(setting.getCacheDir(), "picture.tmp").createNewFile());
        SQLiteDatabase db = setting.openOrCreateDatabase("cache.db", 0, null);
        db.close();
        click(setting, R.id.setting_delete_cache);
        // Read without waiting, because the toast is expected right after the click.
        assertEquals("缓存已清空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, setting.getCacheDir().listFiles().length);
        assertEquals(0, setting.databaseList().length);

        click(setting, R.id.setting_share_friend);
        Intent chooser = nextStarted(setting);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent, whose text must start with the share string
        // and end with the share URL string.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(setting.getString(R.string.share))
                && text.endsWith(setting.getString(R.string.shareurl)));
    }
}
