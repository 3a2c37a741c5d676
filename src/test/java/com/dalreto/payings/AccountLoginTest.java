/*
 * Robolectric tests of registration, login, password recovery and the payment-password switch, all
 * run against the server kept by AppTestBase. The tests move from screen to screen by taking the
 * intent each screen starts (nextStarted) and building the next activity from it, so extras such
 * as tag travel along. Verification-code buttons are checked through their countdown label, with
 * fake main-looper time moved by whole seconds. Session values are read back from stored
 * preferences. The server is asked for the SMS code it last sent, so tests can type the real code.
 */
package com.dalreto.payings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.mobileim.ChattingActivity;
import com.dalreto.accounts.Accounts;
import com.dalreto.mycommunity.R;
import com.dalreto.mys.My;
import com.dalreto.settings.BindingCallActivity;
import com.dalreto.settings.OpinionCommitActivity;
import com.dalreto.settings.ReportCommitActivity;
import com.dalreto.settings.Setting;
import com.dalreto.testsupport.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class AccountLoginTest extends AppTestBase {

    private static final String M = "13900001111";

    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static int image(Activity activity, int id) {
        // getCreatedFromResId gives the drawable resource the image came from, so switch states
        // compare directly with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A real tap, which a button that is not clickable ignores. */
    private static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Down and up at the same time and point (1,1) inside the view make a single tap through
        // normal touch handling.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Types the card ID and leaves the field (on a new RegisterActivity when reg is null). */
    private static RegisterActivity leaveCard(RegisterActivity reg, String card, String message) {
        RegisterActivity r = reg != null ? reg : Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(r, R.id.register_id_numble_edit, card);
        // Focusing the card field and then the phone field makes the card field lose focus, which
        // starts the check whose toast is awaited.
        r.findViewById(R.id.register_id_numble_edit).requestFocus();
        r.findViewById(R.id.register_call_edit).requestFocus();
        waitForToast(message);
        return r;
    }

    /** The get-code button is free again after the empty-field toast, a paused countdown and a failed request. */
    private void codeButtonComesBack(Class<? extends Activity> screen, int card, int call, int button, String empty) {
        // Screen a keeps its controller so it can be paused and resumed. Screen f is a second
        // screen kept for the failed request.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
        Activity a = c.get(), f = Robolectric.buildActivity(screen).setup().get();
        // The first tap comes while both fields are empty, so only the empty-field toast should
        // follow.
        tap(a, button);
        waitForToast(empty);
        // Both screens get CARDS[2] and a phone number not used elsewhere, so the button gets past
        // its empty check.
        for (Activity x : new Activity[] {a, f}) {
            type(x, card, CARDS[2]);
            type(x, call, "13900002222");
        }
        tap(a, button);
        waitFor(() -> "59秒后重发".equals(text(a, button)));
        // Pausing and resuming mid-countdown must not leave the button stuck. After 60 s of fake
        // time it must be clickable again.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(a.findViewById(button).isClickable());
        // With the server stopped, f's request fails. The button must be released after the
        // network toast rather than stay disabled.
        server.stop();
        tap(f, button);
        waitForToast("请检查网络！");
        assertTrue(f.findViewById(button).isClickable());
    }

    @Test
    public void registerChecksCardCodeAndPasswords() {
        // A card missing from the insured list is refused when the field is left. CARDS[1] is then
        // accepted on the same screen.
        RegisterActivity reg = leaveCard(null, "110000000000000000", "该身份证号不在参保名单中");
        leaveCard(reg, CARDS[1], "身份证号可以注册");
        type(reg, R.id.register_call_edit, M);
        click(reg, R.id.register_code_get);
        // The countdown starting at 59 marks the code request as done. The toast that follows says
        // the phone number passed its check.
        waitFor(() -> "59秒后重发".equals(text(reg, R.id.register_code_get)));
        assertEquals("手机号可以注册", ShadowToast.getTextOfLatestToast());
        // One second of fake time moves the label from 59 to 58.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("58秒后重发", text(reg, R.id.register_code_get));

        type(reg, R.id.register_code_edit, "x");
        click(reg, R.id.register_now);
        waitForToast("验证码输入错误！");
        // a wrong try spends the code: after the countdown a new one is sent
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // After the countdown the label returns to the getcallcode string.
        assertEquals(reg.getString(R.string.getcallcode), text(reg, R.id.register_code_get));
        // first is the code already sent. Waiting until lastSmsCode differs proves a new code went
        // out, so the code typed next is the current one.
        String first = server.lastSmsCode(M);
        click(reg, R.id.register_code_get);
        waitFor(() -> !first.equals(server.lastSmsCode(M)));
        type(reg, R.id.register_code_edit, server.lastSmsCode(M));
        click(reg, R.id.register_now);
        Intent next = nextStarted(reg);
        assertEquals(SettingPasswdActivity.class.getName(), name(next));

        // The intent from registration is passed on, so the password screen receives its extras.
        SettingPasswdActivity set = Robolectric.buildActivity(SettingPasswdActivity.class, next).setup().get();
        type(set, R.id.setting_passwd_edit, "abc123");
        type(set, R.id.setting_passwd_again_edit, "abc124");
        click(set, R.id.register_yes);
        waitForToast("您两次输入的密码不一致，请重新输入！");
        type(set, R.id.setting_passwd_again_edit, "abc123");
        click(set, R.id.register_yes);
        assertEquals(LoginActivity.class.getName(), name(nextStarted(set)));
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // The same card is now refused as already registered.
        leaveCard(null, CARDS[1], "该身份证号已注册");
        codeButtonComesBack(RegisterActivity.class, R.id.register_id_numble_edit, R.id.register_call_edit,
                R.id.register_code_get, "身份证或者手机号为空！");
    }

    @Test
    public void loginStoresTheSessionOpensTheTagsScreenAndKeepsTheSwitch() {
        register(CARDS[0], M, "abc123");
        // The array is indexed by tag - 1. Logging in with tags 1 to 7 must open these screens in
        // order; for example, tag 3 opens Accounts.
        Class<?>[] screens = {Paying.class, My.class, Accounts.class, BindingCallActivity.class,
                OpinionCommitActivity.class, ReportCommitActivity.class, ChattingActivity.class};
        Intent opened = null;
        for (int tag = 1; tag <= 7; tag++) {
            opened = login(M, "abc123", tag);
            assertEquals(screens[tag - 1].getName(), name(opened));
        }
        // After the loop, opened is the tag-7 chat screen, whose intent names admin as the peer.
        assertEquals("admin", opened.getStringExtra("peer"));
        String token = stored("tokensp", "token");
        // The server must accept the stored token on an authenticated call, which shows that login
        // saved the live session token.
        assertTrue(call("GetFMobileList", "loginid", M, "token", token).contains("\"success\":true"));
        assertEquals(M, stored("usernamesp", "username"));
        assertEquals("1", stored("listordersp", "listorder"));
        assertEquals("yes", stored("rememberismainsp", "ismain"));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(M, text(login, R.id.login_edit));
        assertEquals("", text(login, R.id.login_passwd_edit)); // filled only when remembered
        // An empty password must be refused with the empty-fields toast, and a wrong password
        // through loginRefused must fail too.
        type(login, R.id.login_passwd_edit, "");
        click(login, R.id.login_log);
        waitForToast("用户名和密码不能为空！");
        loginRefused(M, "abc999");

        // fk_9 is the remember switch off and fk_8 is on. Turning it on makes a new LoginActivity
        // show it on and fill in the saved password.
        assertEquals(R.drawable.fk_9, image(login, R.id.login_remember_pic));
        click(login, R.id.login_remember_pic);
        assertEquals(R.drawable.fk_8, image(login, R.id.login_remember_pic));
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(R.drawable.fk_8, image(next, R.id.login_remember_pic));
        assertEquals("abc123", text(next, R.id.login_passwd_edit));
        click(next, R.id.login_remember_pic);
        assertEquals(R.drawable.fk_9, image(next, R.id.login_remember_pic));
        // Turning the switch off stores an empty passwdswitch value.
        assertEquals("", stored("passwdswitchs", "passwdswitch"));
    }

    @Test
    public void forgottenPasswordIsReplaced() {
        register(CARDS[0], M, "abc123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.login_forget_passwd);
        SeekPasswdActivity seek = Robolectric.buildActivity(SeekPasswdActivity.class, nextStarted(login)).setup().get();
        type(seek, R.id.seek_passwd_id_numble_edit, CARDS[0]);
        // With the card typed but no phone number, the tap gives the phone-empty toast.
        tap(seek, R.id.seek_passwd_get_code);
        waitForToast("手机号为空！");
        type(seek, R.id.seek_passwd_call_edit, M);
        tap(seek, R.id.seek_passwd_get_code);
        waitFor(() -> "59秒后重发".equals(text(seek, R.id.seek_passwd_get_code)));
        // after the countdown the code is sent again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        String first = server.lastSmsCode(M);
        click(seek, R.id.seek_passwd_get_code);
        waitFor(() -> !first.equals(server.lastSmsCode(M)));
        type(seek, R.id.seek_passwd_code_edit, server.lastSmsCode(M));
        click(seek, R.id.seek_passwd_next);
        Intent next = nextStarted(seek);
        // The recovery path marks the password screen's intent with tagpasswd set to tag.
        assertEquals("tag", next.getStringExtra("tagpasswd"));
        SettingPasswdActivity set = Robolectric.buildActivity(SettingPasswdActivity.class, next).setup().get();
        type(set, R.id.setting_passwd_edit, "new456");
        type(set, R.id.setting_passwd_again_edit, "new456");
        click(set, R.id.register_yes);
        assertEquals(LoginActivity.class.getName(), name(nextStarted(set)));
        // The old password now fails, and the new one logs in with tag 1 to Paying.
        loginRefused(M, "abc123");
        assertEquals(Paying.class.getName(), name(login(M, "new456", 1)));
        codeButtonComesBack(SeekPasswdActivity.class, R.id.seek_passwd_id_numble_edit, R.id.seek_passwd_call_edit,
                R.id.seek_passwd_get_code, "手机号为空！");
    }

    @Test
    public void staleLoginAsksToLogInAgainAndReturns() {
        register(CARDS[0], M, "abc123");
        login(M, "abc123", 2);
        // Each pair is a screen and the tag it must hand to LoginActivity so that login returns
        // there; for example, My goes with 2.
        Object[][] screens = {{My.class, 2}, {Accounts.class, 3}, {Paying.class, 1}, {BindingCallActivity.class, 4},
                {OpinionCommitActivity.class, 5}, {ReportCommitActivity.class, 6}};
        for (Object[] screen : screens) {
            // Logging in again through the API issues a new session, so the token the app stored
            // goes stale before each screen is built.
            call("UserLogin", "loginid", M, "password", "abc123"); // the same user elsewhere
            // The toast list is reset so the toast checked below comes from this screen.
            ShadowToast.reset();
            Activity stale = Robolectric.buildActivity(((Class<?>) screen[0]).asSubclass(Activity.class)).setup().get();
            Intent toLogin = nextStarted(stale);
            assertEquals(LoginActivity.class.getName(), name(toLogin));
            assertEquals(screen[1], toLogin.getIntExtra("tag", 0));
            assertTrue(ShadowToast.getTextOfLatestToast().contains("登录"));

            // The login intent carries the tag. After the password is typed and login succeeds,
            // the same screen opens again.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
            type(login, R.id.login_passwd_edit, "abc123");
            click(login, R.id.login_log);
            assertEquals(((Class<?>) screen[0]).getName(), name(nextStarted(login)));
        }
    }

    @Test
    public void paymentPasswordSwitchGuardsPaying() {
        register(CARDS[0], M, "abc123");
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        // Clicking turns the payment password on, shown by fk_8.
        click(setting, R.id.setting_passwd_pic);
        assertEquals(R.drawable.fk_8, image(setting, R.id.setting_passwd_pic));

        // A login with tag 1 goes to Paying. With the switch on, a dialog first asks for the
        // payment password.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("tag", 1)).setup().get();
        type(login, R.id.login_edit, M);
        type(login, R.id.login_passwd_edit, "abc123");
        click(login, R.id.login_log);
        // Waits until the latest dialog is the one that holds the password field.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_username) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_username)).setText("abc999");
        dialog.findViewById(R.id.change_username_determine).performClick();
        // A wrong password keeps the dialog and shows a toast. The right one opens Paying.
        waitForToast("密码输入错误！");
        ((EditText) dialog.findViewById(R.id.dialog_username)).setText("abc123");
        dialog.findViewById(R.id.change_username_determine).performClick();
        assertEquals(Paying.class.getName(), name(nextStarted(login)));

        // With the switch off again, login goes straight to Paying.
        click(setting, R.id.setting_passwd_pic);
        assertEquals(Paying.class.getName(), name(login(M, "abc123", 1)));
    }
}
