/*
 * Drives the family-number screens against the test server: binding numbers with SMS codes, the
 * success and list screens, deletion, and the get-code button's countdown. The helper bind fills
 * in a new number, asks for a code, waits for the countdown label and then submits a code. The
 * helper familyList reads the bound numbers straight from the server, so server state is checked
 * apart from the UI. Each test first calls loggedIn, because binding and listing use the token
 * that login stores.
 */
package com.dalreto.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalreto.mycommunity.R;
import com.dalreto.testsupport.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.Supplier;

public class FamilyNumberTest extends AppTestBase {

    /**
     * Asks the server as the user that loggedIn("13900000001") created; the token comes from the
     * app's "tokensp" preferences, and an empty string is sent if none was stored.
     */
    private String familyList(Activity activity) {
        return call("GetFMobileList", "loginid", "13900000001",
                "token", activity.getSharedPreferences("tokensp", Context.MODE_PRIVATE).getString("token", ""));
    }

    /** Asks a code for the mobile on a new binding screen and submits the given code. */
    private static BindingCallActivity bind(String mobile, Supplier<String> code) {
        BindingCallActivity binding = Robolectric.buildActivity(BindingCallActivity.class).setup().get();
        type(binding, R.id.binding_new_call_edit, mobile);
        click(binding, R.id.binding_get_code);
        // The countdown suffix shows that the code request was accepted; the Supplier is evaluated
        // only after this, so lastSmsCode reads the code just sent.
        waitFor(() -> text(binding, R.id.binding_get_code).endsWith("秒后重发"));
        type(binding, R.id.binding_code_edit, code.get());
        click(binding, R.id.binding_submit);
        return binding;
    }

    @Test
    public void codeOfTheMobileBindsItAndTheListShowsAndDeletesIt() {
        loggedIn("13900000001");
        // "000" is a wrong code; the same screen then retries with the real code, so a refused
        // code must leave it usable.
        BindingCallActivity binding = bind("13900000002", () -> "000");
        waitForToast("验证码错误！");
        type(binding, R.id.binding_code_edit, server.lastSmsCode("13900000002"));
        click(binding, R.id.binding_submit);
        assertEquals(BindingSuccessActivity.class.getName(), nextStarted(binding).getComponent().getClassName());

        // a second number binds too; a bound one is refused
        binding = bind("13900000003", () -> server.lastSmsCode("13900000003"));
        Intent success = nextStarted(binding);
        assertEquals(BindingSuccessActivity.class.getName(), success.getComponent().getClassName());
        // 13900000002 is already bound, so this attempt must end in the refusal toast; its screen
        // is not used again.
        bind("13900000002", () -> server.lastSmsCode("13900000002"));
        waitForToast("该手机号码已经绑定！");
        assertTrue(familyList(binding).contains("13900000002") && familyList(binding).contains("13900000003"));

        Activity done = Robolectric.buildActivity(BindingSuccessActivity.class, success).setup().get();
        click(done, R.id.setting_success_yes);
        Intent listIntent = nextStarted(done);
        Activity list = Robolectric.buildActivity(BindingListActivity.class, listIntent).setup().get();
        ListView listView = list.findViewById(R.id.binding_call_lv);
        // The adapter is only checked once it is set, after the server has answered.
        waitFor(() -> listView.getAdapter() != null);
        assertEquals(2, listView.getAdapter().getCount());
        for (String mobile : new String[]{"13900000002", "13900000003"}) {
            // Position 0 every time: deleting the first row is expected to move the next one up.
            // For example, after 13900000002 is removed, 13900000003 is at 0. The server list is
            // polled until the deleted number is gone.
            View row = listView.getAdapter().getView(0, null, listView);
            assertEquals(mobile, ((TextView) row.findViewById(R.id.binding_item_mobile)).getText().toString());
            row.findViewById(R.id.binding_item_delete).performClick();
            waitFor(() -> !familyList(list).contains(mobile));
        }
        assertEquals(0, listView.getAdapter().getCount());

        Robolectric.buildActivity(BindingListActivity.class).setup();
        waitForToast("没有绑定亲情号码！");
    }

    @Test
    public void getCodeComesBackAfterLeavingDuringTheCountdownAndAfterANetworkError() {
        loggedIn("13900000001");
        ActivityController<BindingCallActivity> controller = Robolectric.buildActivity(BindingCallActivity.class).setup();
        BindingCallActivity binding = controller.get();
        type(binding, R.id.binding_new_call_edit, "13900000002");
        click(binding, R.id.binding_get_code);
        waitFor(() -> text(binding, R.id.binding_get_code).endsWith("秒后重发"));
        // away to read the SMS, back: the countdown goes on to its end
        controller.pause().stop().restart().start().resume();
        // Advances the main looper's clock by 60 seconds, after which the countdown must have
        // ended and restored the button's label and clickability.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(binding.findViewById(R.id.binding_get_code).isClickable());
        assertEquals(binding.getString(R.string.getcallcode), text(binding, R.id.binding_get_code));

        // With the server stopped the code request fails, and the button must stay clickable so
        // that the user can retry.
        server.stop();
        BindingCallActivity offline = Robolectric.buildActivity(BindingCallActivity.class).setup().get();
        type(offline, R.id.binding_new_call_edit, "13900000002");
        click(offline, R.id.binding_get_code);
        waitForToast("请检查网络！");
        assertTrue(offline.findViewById(R.id.binding_get_code).isClickable());
    }
}
