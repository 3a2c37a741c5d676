/*
 * Checks that the QR screen draws the code of its text and that its long-press dialog loads a page
 * in the web view. The expected image is encoded separately with ZXing, at the same 400×400 size
 * and with the UTF-8 hint, and is then compared with the bitmap on screen.
 */
package com.dalreto.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dalreto.mycommunity.R;
import com.dalreto.testsupport.AppTestBase;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class LongQRTest extends AppTestBase {

    @Test
    public void showsTheQrOfItsTextAndLongPressDialogLoadsThePage() throws Exception {
        LongQRActivity qr = Robolectric.buildActivity(LongQRActivity.class).setup().get();
        ImageView image = qr.findViewById(R.id.imag);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        BitMatrix matrix = new QRCodeWriter().encode("www.baidu.com", BarcodeFormat.QR_CODE, 400, 400,
                Map.of(EncodeHintType.CHARACTER_SET, "utf-8"));
        // Samples every third pixel in both directions, from 0 to 399, which gives 134 × 134 =
        // 17,956 checks; the message names the first x,y that does not match.
        for (int y = 0; y < 400; y += 3) {
            for (int x = 0; x < 400; x += 3) {
                assertEquals(x + "," + y, matrix.get(x, y) ? Color.BLACK : Color.WHITE, bitmap.getPixel(x, y));
            }
        }

        image.performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming the dialog must load the URL into the WebView and also dismiss the dialog.
        dialog.findViewById(R.id.change_username_determine).performClick();
        assertEquals("http://baidu.com", shadowOf((WebView) qr.findViewById(R.id.webView)).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }
}
