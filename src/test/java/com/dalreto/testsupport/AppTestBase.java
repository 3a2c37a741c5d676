package com.dalreto.testsupport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalreto.mycommunity.R;
import com.dalreto.payings.LoginActivity;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubserver.ServerStandIn;

/** Shared test helper: a fresh server stand-in per test (also on port 80), the app pointed at it, and waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** Card IDs of the stand-in's data file. */
    public static final String[] CARDS = {"110101198003124513", "110105197511083026", "110108199005276624", "110222196812030312"};

    protected ServerStandIn server;

    @Before
    public void startServer() {
        server = ServerStandIn.start(0, 80);
        System.setProperty("mycommunity.server", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("mycommunity.server");
    }

    /** Idles the main looper until the condition holds (the stand-in answers on OkHttp's threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Points the app at a server of the test's own, which answers every request with the handler. */
    public static HttpServer serving(HttpHandler handler) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", handler);
        s.start();
        System.setProperty("mycommunity.server", "http://127.0.0.1:" + s.getAddress().getPort());
        return s;
    }

    public static HttpHandler answer(int status, String body) {
        return x -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(status, b.length);
            x.getResponseBody().write(b);
            x.close();
        };
    }

    /** Waits for the next activity the given one starts. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    public static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** One GET on the stand-in; answers its JSON text. */
    public String call(String action, String... params) {
        try {
            StringBuilder url = new StringBuilder(server.baseUrl() + "/index.php?g=App&m=App&a=" + action);
            for (int i = 0; i < params.length; i += 2) {
                url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Checks the SMS code sent to the mobile as the app does, so the next step of that mobile is allowed. */
    public void passCode(String mobile) {
        String send = call("SendVerifyCode", "mobile", mobile).replaceAll("(?s).*\"code\":(\\d+).*", "$1");
        call("CheckVerifyCode", "verifycode", server.lastSmsCode(mobile), "code", send);
    }

    /** Registers a user on the stand-in through its own calls. */
    public void register(String card, String mobile, String password) {
        passCode(mobile);
        call("RegisterUser", "loginid", mobile, "cardID", card, "password", password);
    }

    /** Logs in through LoginActivity with the given tag; answers the screen it opens. */
    public static Intent login(String mobile, String password, int tag) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("tag", tag)).setup().get();
        type(login, R.id.login_edit, mobile);
        type(login, R.id.login_passwd_edit, password);
        click(login, R.id.login_log);
        return nextStarted(login);
    }

    /** A registered user, logged in for My. */
    public void loggedIn(String mobile) {
        register(CARDS[0], mobile, "abc123");
        login(mobile, "abc123", 2);
    }

    /** A value the app stored in its SharedPreferences. */
    public static String stored(String file, String key) {
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
    }

    /** Logs in through LoginActivity and waits for the stand-in's refusal. */
    public static void loginRefused(String mobile, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_edit, mobile);
        type(login, R.id.login_passwd_edit, password);
        click(login, R.id.login_log);
        waitForToast("手机号或密码错误");
    }
}
