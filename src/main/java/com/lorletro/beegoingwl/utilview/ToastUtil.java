/*
 * Shows short toasts. The text overload prepares a looper first on threads that lack one. The
 * showToast and showWarning names pass straight to show.
 */
package com.lorletro.beegoingwl.utilview;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    public static void show(Context context, String text) {
        // The crash handler shows its message on the crashing thread, which may have no looper.
        if (Looper.myLooper() == null) {
            // Toast needs a looper on the calling thread; this sets one up but does not run it.
            Looper.prepare();
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, int resId) {
        // The resource overload prepares no looper, so it needs a thread that already has one.
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String text) {
        show(context, text);
    }

    public static void showToast(Context context, int resId) {
        show(context, resId);
    }

    public static void showWarning(Context context, String text) {
        show(context, text);
    }
}
