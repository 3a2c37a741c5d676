/*
 * Renders a string as a CODE_128 barcode bitmap through ZXing, optionally with the text printed
 * under the bars. creatBarcode splits the requested height between the bars and the text, then
 * composes the result. encode turns ZXing's bit matrix into black and white pixels and returns
 * null when ZXing cannot encode the content.
 */
package com.dalreto.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * 生成 CODE_128 条形码
 */
public class CreateBarcode {

    public static Bitmap creatBarcode(Context context, String contents, int desiredWidth, int desiredHeight, boolean displayCode) {
        // A fifth of the height is reserved for the text. With desiredHeight 200, textHeight is
        // 40, so the bars get 160, the text size is 28 and the baseline sits at 190.
        int textHeight = displayCode ? desiredHeight / 5 : 0;
        Bitmap barcode = encode(contents, desiredWidth, desiredHeight - textHeight);
        // A failed encode gives the caller null in both modes.
        if (barcode == null || !displayCode) {
            return barcode;
        }
        //条形码下方写上号码
        Bitmap bitmap = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(barcode, 0, 0, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(textHeight * 0.7f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(contents, desiredWidth / 2f, desiredHeight - textHeight * 0.25f, paint);
        return bitmap;
    }

    private static Bitmap encode(String contents, int width, int height) {
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.CODE_128, width, height);
            // The bitmap takes the matrix's own size, since ZXing may return dimensions other than
            // those requested.
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Pixels are stored row-major at index y * w + x, the layout that setPixels
                    // reads with a stride of w.
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }
}
