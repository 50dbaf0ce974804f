/*
 * Turns a laid-out View into an ARGB_8888 bitmap, and a bitmap into single-line Base64 PNG text.
 */
package com.telvovik.zlgeros.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap 工具
 */
public class BitmapUtil {

    /**
     * 把已布局的 view 按其大小画进一张 bitmap.
     */
    public static Bitmap loadBitmapFromView(View view) {
        // Bitmap.createBitmap throws when the width or height is 0, so the view must already be
        // measured and laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * PNG 编码后转 Base64 (NO_WRAP, 不带 data: 前缀).
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
