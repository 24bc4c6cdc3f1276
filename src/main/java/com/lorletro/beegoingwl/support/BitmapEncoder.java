/*
 * Turns a bitmap into Base64 text of a JPEG, starting at quality 50 and lowering it by 10 until
 * the bytes fit in about 100 KB.
 */
package com.lorletro.beegoingwl.support;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapEncoder
{
    public static String encodeBitmap(Bitmap bitmap)
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50 , byteArrayOutputStream);
        int options = 50;
        // Integer division lets up to 103,423 bytes pass as 100 KB. The loop re-encodes at most
        // five times (40, 30, 20, 10, 0) and stops at quality 0 even if the image is still larger.
        while (byteArrayOutputStream.toByteArray().length / 1024 > 100 && options > 0)
        {
            byteArrayOutputStream.reset();
            options -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, byteArrayOutputStream);
        }
        byte[] bytes = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
}
