/*
 * Robolectric tests of the Paying screen, its order-detail screen and the usage explanation.
 * paying registers and logs in a user of a given card, then opens Paying from the home screen's
 * button. It keeps the Paying controller in a field so tests can pause, stop, restart and resume
 * the screen. The shown code is read back from the QR and barcode bitmaps with ZXing and from the
 * grouped text. The server's charge call spends a code as a till would. Order polling is driven by
 * running fake time one second at a time until Paying starts the next screen.
 */
package com.dalreto.payings;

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
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.dalreto.mycommunity.MainActivity;
import com.dalreto.mycommunity.R;
import com.dalreto.testsupport.AppTestBase;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

public class PayingTest extends AppTestBase {

    /**
     * paying sets this controller, and tests use it to move Paying through its lifecycle.
     */
    private ActivityController<Paying> controller;
    /** A logged-in user of the card opens Paying from home; answers it once its code is shown. */
    private Paying paying(String card, String mobile) {
        register(card, mobile, "abc123");
        login(mobile, "abc123", 3);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(home, R.id.main_paying);
        controller = Robolectric.buildActivity(Paying.class, nextStarted(home)).setup();
        Paying paying = controller.get();
        // The progress bar is hidden once the screen has its answer, so the code is readable after
        // this.
        waitFor(() -> paying.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        return paying;
    }

    private static String code(Activity paying) {
        // The label separates groups with runs of tabs. Removing them gives the plain code, so
        // "123\t\t\t\t456" becomes "123456".
        return text(paying, R.id.paying_bar_tv).replace("\t", "");
    }

    /** Like nextStarted, with the clock running a second at a time so the poll's delayed messages run. */
    private static Intent polledNext(Activity activity) {
        // A one-slot array lets the lambda hand out the intent, because it cannot assign a local
        // variable.
        Intent[] next = new Intent[1];
        waitFor(() -> {
            // Each check runs one second of fake time and then takes the next started intent, if
            // there is one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return (next[0] = shadowOf(activity).getNextStartedActivity()) != null;
        });
        return next[0];
    }

    private static Bitmap bitmap(Activity activity, int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    private static String decode(Bitmap b, Reader reader) throws Exception {
        // Copies the ARGB pixels row by row. RGBLuminanceSource turns them into grey levels, and
        // HybridBinarizer turns those into black and white for the reader.
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels);
        return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private static int logo(Activity paying) {
        return shadowOf(((ImageView) paying.findViewById(R.id.pay_log)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theCodeShowsAsQrCodeBarcodeAndGroupedText() throws Exception {
        Paying paying = paying(CARDS[0], "13900000001");
        Bitmap qr = bitmap(paying, R.id.paying_qr_code_iv);
        assertEquals(400, qr.getWidth());
        assertEquals(400, qr.getHeight());
        // The QR text must be at least 12 digits, and the Code 128 barcode must carry the same
        // text.
        String code = decode(qr, new QRCodeReader());
        assertTrue(code, code.matches("\\d{12,}"));
        assertEquals(code, decode(bitmap(paying, R.id.paying_bar_code_iv), new Code128Reader()));
        // The code is grouped 3, 3, 3, then the rest, with four tabs between groups. For example,
        // 123456789012 shows as 123, 456, 789 and 012.
        assertEquals(code.substring(0, 3) + "\t\t\t\t" + code.substring(3, 6) + "\t\t\t\t" + code.substring(6, 9)
                + "\t\t\t\t" + code.substring(9), text(paying, R.id.paying_bar_tv));
        assertEquals("使用购药额度，", text(paying, R.id.paying_pay_type_tv));
        // Charging 1500.00 to the shown code must succeed and return an order id.
        assertNotNull("the purchase quota's current code", server.charge(code, "1500.00", 1));
        // Re-encodes the code at 400x400 in UTF-8 and compares pixel by pixel. Index i is column
        // i%400 and row i/400, so i=401 is column 1 of row 1, black where the matrix bit is set.
        BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 400, 400,
                Map.of(EncodeHintType.CHARACTER_SET, "utf-8"));
        int[] px = new int[400 * 400];
        qr.getPixels(px, 0, 400, 0, 0, 400, 400);
        for (int i = 0; i < px.length; i++) {
            assertEquals(i + "", m.get(i % 400, i / 400) ? Color.BLACK : Color.WHITE, px[i]);
        }
    }

    @Test
    public void choosingAQuotaChangesLabelLogoAndCodeAndIsCheckedNextTime() {
        Paying paying = paying(CARDS[1], "13900000002"); // chronic 1 quota 0; 冠心病, 哮喘
        // choice, option checked when the dialog opens, label, logo
        Object[][] steps = {{R.id.dialog_chronic1, R.id.dialog_buy, "使用慢1（冠心病)额度，", R.drawable.illness},
                {R.id.dialog_chronic2, R.id.dialog_chronic1, "使用慢2（哮喘)额度，", R.drawable.door},
                {R.id.dialog_serious, R.id.dialog_chronic2, "使用大病额度，", R.drawable.zh_3},
                {R.id.dialog_buy, R.id.dialog_serious, "使用购药额度，", R.drawable.zh_1}};
        for (Object[] step : steps) {
            // Each new choice must bring a new code, so the code before the choice is kept for
            // comparison.
            String before = code(paying);
            click(paying, R.id.paying_change);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(((RadioButton) dialog.findViewById((Integer) step[1])).isChecked());
            // The chronic-1 option's text includes the illness name from the user's data.
            assertEquals("慢性病1额度（冠心病)", ((RadioButton) dialog.findViewById(R.id.dialog_chronic1)).getText().toString());
            dialog.findViewById((Integer) step[0]).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(step[2], text(paying, R.id.paying_pay_type_tv));
            assertEquals(step[3], logo(paying));
            waitFor(() -> !code(paying).equals(before));
            // Chronic 1 has a zero balance, so choosing it also raises the no-balance toast.
            if (step[0].equals(R.id.dialog_chronic1)) {
                waitForToast("慢性病1额度余额为0，无法支付");
            }
        }
        // the codes are of the chosen quota: only serious (30000) covers 30000, purchase (800) not 1200
        click(paying, R.id.paying_change);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_serious).performClick();
        // The code read right after the click may still belong to the previous quota, so the test
        // waits for the next code before charging.
        String serious = code(paying);
        waitFor(() -> !code(paying).equals(serious));
        assertNotNull(server.charge(code(paying), "30000.00", 1));
    }

    @Test
    public void aTillChargeOpensTheOrderAndComingBackPollsANewCode() throws Exception {
        Paying paying = paying(CARDS[0], "13900000003");
        String code = code(paying);
        String id = server.charge(code, "12.50", 1);
        // The poll sees the charge and starts PayingDetailActivity with the order id in idaccount.
        Intent opened = polledNext(paying);
        // Paying is paused and stopped, as it would be behind the detail screen.
        controller.pause().stop();
        assertEquals(PayingDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getStringExtra("idaccount"));
        Activity detail = Robolectric.buildActivity(PayingDetailActivity.class, opened).setup().get();
        waitFor(() -> detail.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        // The amount shows with ¥ before it, 元 after it, and two decimals.
        assertEquals("¥ 12.50元", text(detail, R.id.detail_money));
        assertEquals("北京市东城区王府井大街128号", text(detail, R.id.detail_address));
        assertEquals("购药额度", text(detail, R.id.detail_paytype));
        assertEquals(code, text(detail, R.id.detail_paycode));
        assertTrue(text(detail, R.id.detail_createtime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // Coming back restarts Paying, which must fetch a new code because the old one was spent.
        controller.restart().resume();
        waitFor(() -> !code(paying).equals(code));
        String second = server.charge(code(paying), "3.00", 2);
        Intent again = polledNext(paying);
        assertEquals(second, again.getStringExtra("idaccount"));

        // polling goes on after a failed and after a refused (non-2xx) poll
        String shown = code(paying);
        // Pausing and resuming brings another code. Polling then runs against a closed port first
        // and then against the server answering 500.
        controller.pause().resume();
        waitFor(() -> !code(paying).equals(shown));
        HttpServer other = serving(answer(500, "x"));
        // Port 1 on localhost refuses connections. The second URL is the address in use after
        // serving. Three one-second steps with short real sleeps give the background polls time to
        // fail.
        for (String url : new String[] {"http://127.0.0.1:1", System.getProperty("mycommunity.server")}) {
            System.setProperty("mycommunity.server", url);
            for (int i = 0; i < 3; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(200);
            }
        }
        // With the main server back, a third charge must still be picked up, which shows that
        // polling went on.
        System.setProperty("mycommunity.server", server.baseUrl());
        String third = server.charge(code(paying), "2.00", 1);
        assertEquals(third, polledNext(paying).getStringExtra("idaccount"));
        other.stop(0);
    }

    @Test
    public void refusedAndIncompleteAnswersNeitherHangNorCrash() throws Exception {
        Paying paying = paying(CARDS[0], "13900000005");
        HttpServer other = serving(answer(200, "{\"success\":false,\"message\":\"x\"}")); // no code
        controller.pause().resume();
        // An answer with no code sends the user to LoginActivity.
        assertEquals(LoginActivity.class.getName(), polledNext(paying).getComponent().getClassName());

        other.stop(0);
        other = serving(answer(500, "x"));
        // With a 500 answer, both screens must still hide their progress bar.
        for (Class<? extends Activity> c : List.of(Paying.class, PayingDetailActivity.class)) {
            Activity a = Robolectric.buildActivity(c).setup().get();
            waitFor(() -> a.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        }

        other.stop(0);
        other = serving(answer(200, "{\"success\":true}")); // no Data
        Activity detail = Robolectric.buildActivity(PayingDetailActivity.class).setup().get();
        waitFor(() -> detail.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        // With no Data in the answer, the fields stay empty.
        assertEquals("", text(detail, R.id.detail_money));
        Activity explain = Robolectric.buildActivity(UseExplainActivity.class).setup().get();
        // Half a second of real time lets the background request finish, and idling then delivers
        // its result on the main thread.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(explain, R.id.use_explain));
        other.stop(0);
    }

    @Test
    public void useExplanationShowsTheServersHtml() throws Exception {
        Paying paying = paying(CARDS[0], "13900000004");
        click(paying, R.id.paying_use_explain);
        Activity explain = Robolectric.buildActivity(UseExplainActivity.class, nextStarted(paying)).setup().get();
        // Asks the server directly for the same explanation the screen loads.
        String html = new JSONObject(call("Explain")).getJSONObject("Data").getString("content");
        waitFor(() -> text(explain, R.id.use_explain).length() > 0);
        // The text view shows the HTML rendered as text, while the web view is loaded with the raw
        // HTML.
        assertEquals(Html.fromHtml(html).toString(), text(explain, R.id.use_explain));
        WebView web = (WebView) explain.findViewById(R.id.web_view_explain);
        assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);
    }
}
