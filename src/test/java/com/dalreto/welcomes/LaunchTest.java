/*
 * Checks the app's entry points. The launcher intent resolves to GuideActivity, which opens the
 * home screen when online and the no-internet screen otherwise. Each home entry must open its
 * screen, and each activity in the manifest must be creatable. Activities are built directly with
 * Robolectric, and nextStarted consumes started intents in order, so each click is matched to its
 * own intent.
 */
package com.dalreto.welcomes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.dalreto.accounts.Accounts;
import com.dalreto.messages.Message;
import com.dalreto.mycommunity.MainActivity;
import com.dalreto.mycommunity.R;
import com.dalreto.mys.My;
import com.dalreto.nearbys.Search;
import com.dalreto.payings.LoginActivity;
import com.dalreto.settings.BindingCallActivity;
import com.dalreto.settings.LongQRActivity;
import com.dalreto.settings.OpinionCommitActivity;
import com.dalreto.settings.ReportCommitActivity;
import com.dalreto.settings.Setting;
import com.dalreto.testsupport.AppTestBase;
import com.dalreto.utils.NoInternetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class LaunchTest extends AppTestBase {

    private static Intent launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The package's launcher intent must target GuideActivity; the tests build the guide with
        // this intent.
        assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void launcherOpensHomeWhoseEntriesOpenEachSection() throws Exception {
        Activity guide = Robolectric.buildActivity(GuideActivity.class, launch()).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(guide).getComponent().getClassName());

        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pairs of home button id and the activity it must open. main_paying and main_service both
        // open LoginActivity and are told apart only by the "tag" extra checked afterwards: 1 and
        // 7, where 0 would mean the extra is absent.
        Object[][] entries = {{R.id.main_paying, LoginActivity.class}, {R.id.main_my, My.class},
                {R.id.main_accounts, Accounts.class}, {R.id.main_search, Search.class},
                {R.id.main_message, Message.class}, {R.id.main_setting, Setting.class},
                {R.id.main_binding, BindingCallActivity.class}, {R.id.main_opinion, OpinionCommitActivity.class},
                {R.id.main_report, ReportCommitActivity.class}, {R.id.main_qr, LongQRActivity.class},
                {R.id.main_service, LoginActivity.class}};
        for (Object[] entry : entries) {
            click(home, (Integer) entry[0]);
            Intent opened = nextStarted(home);
            assertEquals(((Class<?>) entry[1]).getName(), opened.getComponent().getClassName());
        }
        click(home, R.id.main_paying);
        assertEquals(1, nextStarted(home).getIntExtra("tag", 0));
        click(home, R.id.main_service);
        assertEquals(7, nextStarted(home).getIntExtra("tag", 0));
    }

    @Test
    public void withoutNetworkTheLauncherOpensNoInternetWhoseButtonRetries() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the guide must open NoInternetActivity instead of the home
        // screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity guide = Robolectric.buildActivity(GuideActivity.class, launch()).setup().get();
        assertEquals(NoInternetActivity.class.getName(), nextStarted(guide).getComponent().getClassName());

        Activity noInternet = Robolectric.buildActivity(NoInternetActivity.class).setup().get();
        // Its button must start GuideActivity again, so that the check runs once more.
        click(noInternet, R.id.no_internet);
        assertEquals(GuideActivity.class.getName(), nextStarted(noInternet).getComponent().getClassName());
    }

    @Test
    public void everyActivityOfTheManifestIsCreated() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // the detail screens get these extras from their callers
        Intent extras = new Intent().putExtra("money", "12.50").putExtra("balance", "87.50").putExtra("call", "13800000000")
                .putExtra("storeLng", "116.404").putExtra("storeLat", "39.915").putExtra("endlng", "116.404")
                .putExtra("endlat", "39.915").putExtra("address", "东城区");
        // Failures are collected rather than thrown, so a single run lists every activity that
        // cannot be set up; catching Throwable also takes in Errors as well as exceptions.
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : activities) {
            try {
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), extras).setup();
            } catch (Throwable e) {
                failed.add(info.name + ": " + e);
            }
        }
        // The lower bound on the count keeps the test from passing when the manifest yields few
        // activities, and the message lists each failure.
        assertTrue(failed.toString(), activities.length > 30 && failed.isEmpty());
    }
}
