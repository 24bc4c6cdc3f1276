package com.lorletro.beegoingwl.support;

import android.graphics.Bitmap;

import codec.ByteEncoder;

import java.io.ByteArrayOutputStream;

public class BitmapEncoder
{
    public static String encodeBitmap(Bitmap bitmap)
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50 , byteArrayOutputStream);
        int options = 50;
        while (byteArrayOutputStream.toByteArray().length / 1024 > 100 && options > 0)
        {
            byteArrayOutputStream.reset();
            options -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, byteArrayOutputStream);
        }
        byte[] bytes = byteArrayOutputStream.toByteArray();
        String encodedData = new ByteEncoder().encode(bytes);
        return encodedData;
    }
}
