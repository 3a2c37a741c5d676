/*
 * Tests the My screen and personal-info screens against the test server for user M. They cover
 * entry navigation, sign-out, and avatar pick, crop and upload. They also cover editing and saving
 * the name, changing the phone with SMS codes to the old and new numbers, and changing the
 * password after a code. Countdowns are run out by advancing the main looper clock rather than
 * waiting. Each flow ends with the server stopped, to check that failures show a toast or leave
 * buttons usable.
 */
package com.dalreto.mys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.mobileim.ChattingActivity;
import com.dalreto.accounts.Accounts;
import com.dalreto.messages.Message;
import com.dalreto.mycommunity.MainActivity;
import com.dalreto.mycommunity.R;
import com.dalreto.payings.LoginActivity;
import com.dalreto.testsupport.AppTestBase;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

public class PersonalCentreTest extends AppTestBase {

    /**
     * M is the logged-in user; N is the number the phone is changed to.
     */
    private static final String M = "13900002222", N = "13900003333";

    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * Waits until the loaded mobile appears, because the screen fills its fields from an
     * asynchronous load.
     */
    private static SetPersonInfoActivity personInfo(String mobile) {
        SetPersonInfoActivity info = Robolectric.buildActivity(SetPersonInfoActivity.class).setup().get();
        waitFor(() -> mobile.equals(text(info, R.id.person_call)));
        return info;
    }

    /** Waits until the get-code answer has come: its countdown shows. */
    private static void countdownShown(View button) {
        // The first countdown text, with 59 s left, appears only once the code request has been
        // answered.
        waitFor(() -> "59秒后重发".equals(((TextView) button).getText().toString()));
    }

    /** Lets the 60 s get-code countdown run out. */
    private static void countdownEnds() {
        // Advancing the main looper by 60 s runs every posted countdown step without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    }

    private String userInfo(String mobile) {
        return call("GetUserInfo", "loginid", mobile, "token", stored("tokensp", "token"), "Ismian", "yes");
    }

    @Test
    public void myShowsTheUserOpensItsEntriesAndSignsOut() {
        loggedIn(M);
        My my = Robolectric.buildActivity(My.class).setup().get();
        assertEquals(M, text(my, R.id.my_name_tv));
        // Pairs of entry view id and the activity it must open. The last pair opens the chat,
        // whose intent is checked for its peer after the loop.
        Object[][] entries = {{R.id.my_account, Accounts.class}, {R.id.my_message, Message.class},
                {R.id.my_setting, SetPersonInfoActivity.class}, {R.id.setting_opinion, ChattingActivity.class}};
        Intent opened = null;
        for (Object[] entry : entries) {
            click(my, (Integer) entry[0]);
            opened = nextStarted(my);
            assertEquals(((Class<?>) entry[1]).getName(), name(opened));
        }
        assertEquals("社区化", opened.getStringExtra("peer"));
        click(my, R.id.my_share);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted(my).getAction());
        click(my, R.id.setting_call);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_call));

        click(my, R.id.my_sign_out);
        assertEquals(MainActivity.class.getName(), name(nextStarted(my)));
        // Sign-out must clear both the token and the remembered number. Joined together, they are
        // empty only if both are.
        assertEquals("", stored("tokensp", "token") + stored("remembercallsp", "callsp"));
        // With no token left, a new My screen sends the user to login with tag 2.
        Intent toLogin = nextStarted(Robolectric.buildActivity(My.class).setup().get());
        assertEquals(LoginActivity.class.getName(), name(toLogin));
        assertEquals(2, toLogin.getIntExtra("tag", 0));
        // without the network the token can't be checked: said so, and the screen still works
        server.stop();
        My off = Robolectric.buildActivity(My.class).setup().get();
        waitForToast("请检查网络！");
        assertTrue(off.findViewById(R.id.my_return).hasOnClickListeners());
    }

    @Test
    public void avatarFromTheAlbumIsUploadedSavedAndShown() throws Exception {
        // External storage is reported as mounted so the avatar can be written under the myHead
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        loggedIn(M);
        My my = Robolectric.buildActivity(My.class).setup().get();
        // The head picture gets its click listener only after the screen has loaded.
        waitFor(() -> my.findViewById(R.id.my_head_pic).hasOnClickListeners());
        click(my, R.id.my_head_pic);
        ShadowDialog.getLatestDialog().findViewById(R.id.change_head_dicm).performClick();
        Intent pick = shadowOf(my).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A real JPEG file gives the pick result a readable file URI, which the screen must pass
        // on unchanged to the crop intent.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        File album = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg");
        try (FileOutputStream out = new FileOutputStream(album)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(my).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));
        Intent crop = shadowOf(my).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(album), crop.getData());

        // A cancelled crop must do nothing. The following OK result carries a 150×150 bitmap in
        // the "data" extra.
        shadowOf(my).receiveResult(crop, Activity.RESULT_CANCELED, new Intent());
        Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        shadowOf(my).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // The static path field is read by reflection; the cropped avatar must be saved in it as M
        // + ".jpg".
        String path = ReflectionHelpers.getStaticField(My.class, "path");
        assertTrue(path.endsWith("/myHead/") && new File(path, M + ".jpg").length() > 0);
        // The local file URI appearing in Fresco's memory cache shows that the saved avatar was
        // displayed.
        waitFor(() -> Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse("file:///" + path + M + ".jpg")));
        String avatar = server.baseUrl() + "/avatar/1.jpg";
        // The uploaded avatar must show up in the user record under the server's /avatar/1.jpg
        // address.
        waitFor(() -> userInfo(M).contains(avatar));

        // A new My screen must load the server avatar URL and store it under the avatarkey
        // preference.
        Robolectric.buildActivity(My.class).setup();
        waitFor(() -> Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(avatar)));
        assertEquals(avatar, stored("avatarkey", "keys"));
    }

    @Test
    public void personalInfoShowsTheUserAndSavesTheName() {
        loggedIn(M);
        SetPersonInfoActivity info = personInfo(M);
        assertEquals(M, text(info, R.id.person_username));
        assertEquals("张伟", text(info, R.id.person_realname));
        // Tapping the name opens an edit dialog; confirming it changes the field on screen only,
        // and save sends it to the server.
        click(info, R.id.person_username);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_username)).setText("小张");
        dialog.findViewById(R.id.change_username_determine).performClick();
        assertEquals("小张", text(info, R.id.person_username));
        click(info, R.id.person_save);
        waitForToast("保存成功！");
        waitFor(() -> userInfo(M).contains("\"username\":\"小张\""));
        // a token made stale by a login elsewhere loads nothing: not shown as loaded
        call("UserLogin", "loginid", M, "password", "abc123");
        // This fresh screen's load is refused with the stale token, and it must report this with
        // the network toast.
        Robolectric.buildActivity(SetPersonInfoActivity.class).setup();
        waitForToast("请检查网络！");
        // With the server stopped, saving on the earlier screen must fail with the same toast.
        server.stop();
        click(info, R.id.person_save);
        waitForToast("请检查网络！");
    }

    @Test
    public void phoneIsChangedWithCodesToTheOldAndTheNewMobile() {
        loggedIn(M);
        SetPersonInfoActivity info = personInfo(M);
        click(info, R.id.person_call);
        Intent toChange = nextStarted(info);
        // The change screen receives the current mobile in the "call" extra.
        assertEquals(M, toChange.getStringExtra("call"));
        ActivityController<ChengeCallActivity> controller = Robolectric.buildActivity(ChengeCallActivity.class, toChange).setup();
        ChengeCallActivity change = controller.get();
        click(change, R.id.change_call_button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The hint shows the number's last four digits: for the 11-digit M, substring(7) is
        // "2222".
        assertEquals("输入手机尾号" + M.substring(7) + "接收到的短信验证码",
                ((TextView) dialog.findViewById(R.id.change_call_remind)).getText().toString());
        View prove = dialog.findViewById(R.id.change_call_get_prove);
        prove.performClick();
        countdownShown(prove);
        // leaving to read the SMS keeps the countdown; the resend can't be tapped twice
        controller.pause().resume();
        countdownEnds();
        // Once the countdown has run out, the button accepts taps again.
        assertTrue(prove.isClickable());
        String old = server.lastSmsCode(M);
        prove.performClick();
        countdownShown(prove);
        // A resend must produce a new code and lock the button again during its countdown.
        assertFalse(old.equals(server.lastSmsCode(M)) || prove.isClickable());
        ((EditText) dialog.findViewById(R.id.change_prove_et)).setText(server.lastSmsCode(M));
        dialog.findViewById(R.id.change_call_yes).performClick();

        // Confirming with the current code starts the new-number screen.
        InitNewCallActivity init = Robolectric.buildActivity(InitNewCallActivity.class, nextStarted(change)).setup().get();
        View get = init.findViewById(R.id.change_new_call_get_code);
        get.performClick();
        waitForToast("请输入手机号！");
        // With no number typed, the request stops at the toast and starts no countdown.
        assertTrue(get.isClickable());
        // after the countdown the code goes to the number now typed, once
        type(init, R.id.change_new_call_edit, "13900004444");
        get.performClick();
        countdownShown(get);
        countdownEnds();
        type(init, R.id.change_new_call_edit, N);
        get.performClick();
        countdownShown(get);
        // Only the second request, made after the countdown, must have sent a code to N.
        assertFalse(server.lastSmsCode(N) == null || get.isClickable());
        type(init, R.id.change_code_edit, server.lastSmsCode(N));
        click(init, R.id.change_new_call_submit);
        // Submitting the code returns to personal info, and the server record then holds N as the
        // mobile.
        assertEquals(SetPersonInfoActivity.class.getName(), name(nextStarted(init)));
        waitForToast("保存成功");
        assertTrue(userInfo(N).contains("\"mobile\":\"" + N + "\""));
        personInfo(N);

        // a send that fails leaves the get-code buttons usable
        server.stop();
        click(change, R.id.change_call_button);
        View again = ShadowDialog.getLatestDialog().findViewById(R.id.change_call_get_prove);
        again.performClick();
        // After the failed send, the button must become clickable again.
        waitFor(again::isClickable);
        // Built without an intent, because sending to the typed number needs no extras.
        InitNewCallActivity off = Robolectric.buildActivity(InitNewCallActivity.class).setup().get();
        type(off, R.id.change_new_call_edit, N);
        click(off, R.id.change_new_call_get_code);
        waitFor(() -> off.findViewById(R.id.change_new_call_get_code).isClickable());
    }

    @Test
    public void passwordIsChangedAfterTheCode() {
        loggedIn(M);
        SetPersonInfoActivity info = personInfo(M);
        click(info, R.id.person_change_passwd);
        ActivityController<ChengePasswdActivity> controller = Robolectric.buildActivity(ChengePasswdActivity.class, nextStarted(info)).setup();
        ChengePasswdActivity change = controller.get();
        View get = change.findViewById(R.id.change_passwd_get_code);
        get.performClick();
        // With no number typed, the request stops at the toast and the button stays usable.
        waitForToast("请输入手机号！");
        assertTrue(get.isClickable());
        // The first code goes to N; after the countdown, a second request goes to M, and only M's
        // new code is entered.
        type(change, R.id.change_passwd_new_call_edit, N);
        get.performClick();
        countdownShown(get);
        controller.pause().resume();
        countdownEnds();
        assertTrue(get.isClickable());
        type(change, R.id.change_passwd_new_call_edit, M);
        String old = server.lastSmsCode(M);
        get.performClick();
        countdownShown(get);
        assertFalse(old.equals(server.lastSmsCode(M)) || get.isClickable());
        type(change, R.id.change_passwd_code_edit, server.lastSmsCode(M));
        click(change, R.id.change_passwd_next);

        InitPasswdActivity init = Robolectric.buildActivity(InitPasswdActivity.class, nextStarted(change)).setup().get();
        // An empty submit shows a toast. Mismatched entries ("new789" and "new780") show another,
        // and only matching entries go through.
        click(init, R.id.change_passwd_submit);
        waitForToast("请输入密码！");
        type(init, R.id.chenge_passwd_new_edit, "new789");
        type(init, R.id.chenge_passwd_determine_edit, "new780");
        click(init, R.id.change_passwd_submit);
        waitForToast("两次密码输入不一致，请重新输入！");
        type(init, R.id.chenge_passwd_determine_edit, "new789");
        click(init, R.id.change_passwd_submit);
        assertEquals(SetPersonInfoActivity.class.getName(), name(nextStarted(init)));
        // The old password must now be refused, while the new one logs in and reaches My through
        // tag 2.
        loginRefused(M, "abc123");
        assertEquals(My.class.getName(), name(login(M, "new789", 2)));

        // Both screens are built while the server still runs, so only the actions after stop fail.
        InitPasswdActivity off = Robolectric.buildActivity(InitPasswdActivity.class).setup().get();
        ChengePasswdActivity offChange = Robolectric.buildActivity(ChengePasswdActivity.class).setup().get();
        server.stop();
        type(off, R.id.chenge_passwd_new_edit, "new456");
        type(off, R.id.chenge_passwd_determine_edit, "new456");
        click(off, R.id.change_passwd_submit);
        waitForToast("请检查网络！");
        type(offChange, R.id.change_passwd_new_call_edit, M);
        click(offChange, R.id.change_passwd_get_code);
        // A failed code request must leave the get-code button clickable.
        waitFor(() -> offChange.findViewById(R.id.change_passwd_get_code).isClickable());
    }
}
