/*
 * Renders a fixed text as a 400 by 400 QR bitmap and shows it in an image view. A long press on
 * the image opens a dialog with one option. Choosing that option loads a fixed address into the
 * page's WebView and closes the dialog. createQRBitmap does the encoding and the pixel conversion,
 * and the dialog field carries the current dialog from dialogView to its click handler.
 */
package com.dalreto.settings;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.dalreto.mycommunity.R;

import java.util.HashMap;
import java.util.Map;

public class LongQRActivity extends AppCompatActivity {

    private ImageView  qrImage;
    private WebView webView;
    private String uri="www.baidu.com";
    /**
     * Holds the dialog most recently built by dialogView; the option's click handler reads it at
     * click time to dismiss it.
     */
    private Dialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_long_qr);

        qrImage=(ImageView)findViewById(R.id.imag);
        webView=(WebView)findViewById(R.id.webView);

        // 载入二维码
        Bitmap bitmap = createQRBitmap(uri, 400, 400);
        qrImage.setImageBitmap(bitmap);
        qrImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dialogView();
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
    }
    private void dialogView(){
        // Reuses the change-username dialog layout, blanking its title and relabelling the option
        // button so that a single choice is offered.
        View view_change_password = LayoutInflater.from(this)
                .inflate(R.layout.dialog_change_username, null);
        TextView dialog_change_username_title = (TextView) view_change_password.findViewById(R.id.dialog_change_username_title);
        dialog_change_username_title.setText("");
        RadioButton change_username_determine = (RadioButton) view_change_password.findViewById(R.id.change_username_determine);
        change_username_determine.setText("识别图中二维码");
        final EditText dialog_username = (EditText) view_change_password.findViewById(R.id.dialog_username);

        change_username_determine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl("http://baidu.com");
                dialog.dismiss();
            }
        });

        // dialog is assigned here before show(), so by the time the option can be clicked the
        // field refers to this dialog.
        dialog = new AlertDialog.Builder(LongQRActivity.this)
                .setView(view_change_password).create();
        dialog.show();
    }

    private Bitmap createQRBitmap(String text, int w, int h) {

        QRCodeWriter writer = new QRCodeWriter();
        Bitmap bitmap = null;
        try {
            Map<EncodeHintType, String> hintTypeEncodeMap = new HashMap<>();
            hintTypeEncodeMap.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // The matrix is requested at w by h, so x and y below index it directly. The UTF-8
            // hint lets non-ASCII text be encoded.
            BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, w, h, hintTypeEncodeMap);
            int[] pixels = new int[w * h];
            // 下面这里按照二维码的算法，逐个生成二维码的图片，
            // 两个for循环是图片横列扫描的结果
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    boolean isBlack = bitMatrix.get(x, y);

                    if (isBlack) {
                        // Pixels are stored row by row, so (x, y) maps to y * w + x; with w = 400,
                        // the module at x = 3, y = 2 lands at index 803. RGB_565 has no alpha
                        // channel, so 0x00000000 draws as black.
                        pixels[y * w + x] = 0x00000000;
                    } else {
                        pixels[y * w + x] = 0xffffffff;
                    }
                }
            }
            // 生成二维码图片的格式，使用RGB_565
            bitmap = Bitmap.createBitmap(pixels, 0, w, w, h, Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // The result is null when encoding throws; onCreate then passes null to setImageBitmap and
        // the view shows no image.
        return bitmap;
    }
}
