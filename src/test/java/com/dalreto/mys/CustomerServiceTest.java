/*
 * Checks the customer-service entry points. From home, a registered but logged-out user must log
 * in, and the chat then opens with one peer. After the application's onCreate runs again with the
 * stored login, the My screen's opinion entry opens a chat with another peer. The call dialog
 * shows its prompt and closes on either of its buttons.
 */
package com.dalreto.mys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.mobileim.ChattingActivity;
import com.dalreto.mycommunity.MainActivity;
import com.dalreto.mycommunity.R;
import com.dalreto.payings.LoginActivity;
import com.dalreto.testsupport.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class CustomerServiceTest extends AppTestBase {

    /**
     * Builds the chat activity from the intent and reads its first content child, whose text names
     * the peer. This checks both the target class and the peer the intent carries.
     */
    private static void assertChatWith(Intent intent, String peer) {
        assertEquals(ChattingActivity.class.getName(), intent.getComponent().getClassName());
        Activity chat = Robolectric.buildActivity(ChattingActivity.class, intent).setup().get();
        TextView screen = (TextView) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("与 " + peer + " 聊天", screen.getText().toString());
    }

    @Test
    public void homeAndMyChatEntriesOpenTheChatWithThePeer() {
        // The user is registered but not logged in, so the home service entry starts the login
        // screen; its tag extra is passed back to login().
        register(CARDS[0], "13900000004", "abc123");
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(home, R.id.main_service);
        Intent login = nextStarted(home);
        // LoginActivity tag 7: after login the chat opens
        assertChatWith(login("13900000004", "abc123", login.getIntExtra("tag", 0)), "admin");

        // a later run of the app: the kit comes from MyApplication and the stored login
        LoginActivity.mIMKit = null;
        // With the static kit cleared, re-running onCreate checks that the application rebuilds
        // the kit from the stored login.
        RuntimeEnvironment.getApplication().onCreate();
        Activity my = Robolectric.buildActivity(My.class).setup().get();
        click(my, R.id.setting_opinion);
        assertChatWith(nextStarted(my), "社区化");
    }

    @Test
    public void callDialogShowsTheNumberAndBothButtonsCloseIt() {
        loggedIn("13900000005");
        Activity my = Robolectric.buildActivity(My.class).setup().get();
        // Each button gets a newly opened dialog, because the previous one was closed by its own
        // button.
        for (int button : new int[]{R.id.no_call, R.id.yes_call}) {
            click(my, R.id.setting_call);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("拨打客服电话？", ((TextView) dialog.findViewById(R.id.dialog_call)).getText().toString());
            dialog.findViewById(button).performClick();
            assertFalse(dialog.isShowing());
        }
    }
}
